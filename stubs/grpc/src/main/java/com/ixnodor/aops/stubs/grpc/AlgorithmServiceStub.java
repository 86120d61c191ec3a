// Stand-in for the rongyao AlgorithmService (multi-dimension root-cause analysis), which cannot be had here.
// It scores every algorithm the same way: the request's algorithmName (a paradigm of paradigm.json, e.g.
// insight_finder or change_compare) is not read. algorithmService runs the request's querySql on ClickHouse over
// HTTP, splits its rows at the abnormal time (the middle of [startTime, endTime], as 002 builds it) into the normal
// window before it and the abnormal window from it on, compares each dimension value's mean between the two, and
// writes the top k values to the results table (algorithm_status 1) keyed by the analysis id; a failed query answers
// code "0" and leaves one row with algorithm_status 2 and the error. algorithmRecommendParadigmService answers the
// JSON of paradigm.json without its "_comment" entry (002 lists every key of the answer as an algorithm).
package com.ixnodor.aops.stubs.grpc;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ixnodor.aops.monitor.rongyao.AlgorithmRecommendParadigmRequest;
import com.ixnodor.aops.monitor.rongyao.AlgorithmRecommendParadigmResponse;
import com.ixnodor.aops.monitor.rongyao.AlgorithmRequest;
import com.ixnodor.aops.monitor.rongyao.AlgorithmResponse;
import com.ixnodor.aops.monitor.rongyao.AlgorithmServiceGrpc;

import io.grpc.Status;
import io.grpc.stub.StreamObserver;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AlgorithmServiceStub extends AlgorithmServiceGrpc.AlgorithmServiceImplBase {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final ClickHouseHttp clickHouse;
    private final String resultTable;
    private final Path paradigmFile;

    public AlgorithmServiceStub(ClickHouseHttp clickHouse, String resultTable, Path paradigmFile) {
        this.clickHouse = clickHouse;
        this.resultTable = resultTable;
        this.paradigmFile = paradigmFile;
    }

    @Override
    public void algorithmService(AlgorithmRequest request, StreamObserver<AlgorithmResponse> observer) {
        String code = "1";
        try {
            List<String> values = analyse(request);
            if (values.isEmpty()) {
                values = List.of(row(request.getAlgorithmAnalysisId(), "{}", 0, 2, "no data in the normal or abnormal window", ""));
            }
            clickHouse.execute("INSERT INTO " + resultTable
                    + " (algorithm_analysis_id, dimensions, score, algorithm_status, algorithm_error_info, `desc`) VALUES "
                    + String.join(",", values));
        } catch (Exception e) {
            code = "0";
            String message = e.getMessage() == null ? e.toString() : e.getMessage();
            System.err.println("algorithmService " + request.getAlgorithmAnalysisId() + " failed: " + message);
            try {
                clickHouse.execute("INSERT INTO " + resultTable
                        + " (algorithm_analysis_id, dimensions, score, algorithm_status, algorithm_error_info, `desc`) VALUES "
                        + row(request.getAlgorithmAnalysisId(), "{}", 0, 2, message, ""));
            } catch (Exception ignored) {
                System.err.println("algorithmService could not record the failure: " + ignored);
            }
        }
        observer.onNext(AlgorithmResponse.newBuilder().setCode(code).build());
        observer.onCompleted();
    }

    @Override
    public void algorithmRecommendParadigmService(AlgorithmRecommendParadigmRequest request,
                                                  StreamObserver<AlgorithmRecommendParadigmResponse> observer) {
        try {
            JsonNode paradigm = MAPPER.readTree(Files.readString(paradigmFile, StandardCharsets.UTF_8));
            if (paradigm instanceof ObjectNode) {
                ((ObjectNode) paradigm).remove("_comment");
            }
            observer.onNext(AlgorithmRecommendParadigmResponse.newBuilder().setParadigm(MAPPER.writeValueAsString(paradigm)).build());
            observer.onCompleted();
        } catch (Exception e) {
            observer.onError(Status.INTERNAL.withDescription("paradigm file " + paradigmFile + ": " + e.getMessage()).asRuntimeException());
        }
    }

    /** The result rows (as SQL VALUES tuples), highest score first; empty when a window has no data. */
    private List<String> analyse(AlgorithmRequest request) throws Exception {
        if (request.getQuerySql().isBlank()) {
            throw new IllegalArgumentException("querySql is empty");
        }
        List<Map<String, String>> rows = clickHouse.select(request.getQuerySql());
        JsonNode parameter = readJson(request.getAlgorithmParameter());
        long abnormalTime = (request.getStartTime() + request.getEndTime()) / 2;

        // dimensions: the parameter's disorder_dimensions, else dimensionConfig.dimensions, else every tag key
        Set<String> dimensions = new LinkedHashSet<>();
        parameter.path("disorder_dimensions").forEach(d -> dimensions.add(d.asText()));
        if (dimensions.isEmpty()) {
            readJson(request.getDimensionConfig()).path("dimensions").forEach(d -> dimensions.add(d.asText()));
        }
        boolean allKeys = dimensions.isEmpty();

        // per window (0 normal, 1 abnormal): bucket times, total and per "dimension\u0000value" sums
        List<Set<Long>> times = List.of(new HashSet<>(), new HashSet<>());
        List<Map<String, Double>> sums = List.of(new HashMap<>(), new HashMap<>());
        double[] totals = new double[2];
        for (Map<String, String> row : rows) {
            if (row.get("metric_time") == null || row.get("metric_value") == null) {
                continue;
            }
            long time = (long) Double.parseDouble(row.get("metric_time"));
            double value = Double.parseDouble(row.get("metric_value"));
            if (Double.isNaN(value)) {
                continue;
            }
            int w = time < abnormalTime ? 0 : 1;
            times.get(w).add(time);
            totals[w] += value;
            JsonNode tags = readJson(row.get("metric_tags"));
            tags.fields().forEachRemaining(tag -> {
                if (!"metric_time".equals(tag.getKey()) && (allKeys || dimensions.contains(tag.getKey())) && !tag.getValue().isNull()) {
                    String key = tag.getKey() + "\u0000" + (tag.getValue().isValueNode() ? tag.getValue().asText() : tag.getValue().toString());
                    sums.get(w).merge(key, value, Double::sum);
                }
            });
        }
        if (times.get(0).isEmpty() || times.get(1).isEmpty()) {
            return Collections.emptyList();
        }

        // score: the value's share of its dimension's absolute change of the mean per bucket
        Set<String> keys = new LinkedHashSet<>(sums.get(0).keySet());
        keys.addAll(sums.get(1).keySet());
        Map<String, double[]> means = new LinkedHashMap<>();
        Map<String, Double> dimensionChange = new HashMap<>();
        for (String key : keys) {
            double normal = sums.get(0).getOrDefault(key, 0.0) / times.get(0).size();
            double abnormal = sums.get(1).getOrDefault(key, 0.0) / times.get(1).size();
            means.put(key, new double[]{normal, abnormal});
            dimensionChange.merge(key.substring(0, key.indexOf('\u0000')), Math.abs(abnormal - normal), Double::sum);
        }
        List<Object[]> scored = new ArrayList<>();
        for (Map.Entry<String, double[]> e : means.entrySet()) {
            String dimension = e.getKey().substring(0, e.getKey().indexOf('\u0000'));
            String value = e.getKey().substring(e.getKey().indexOf('\u0000') + 1);
            double normal = e.getValue()[0];
            double abnormal = e.getValue()[1];
            double all = dimensionChange.get(dimension);
            double score = all == 0 ? 0 : Math.round(Math.abs(abnormal - normal) / all * 10000) / 10000.0;
            String desc = String.format("%s=%s: normal %.2f, abnormal %.2f, change %+.2f%s", dimension, value, normal, abnormal,
                    abnormal - normal, normal == 0 ? "" : String.format(" (%+.2f%%)", (abnormal - normal) / Math.abs(normal) * 100));
            scored.add(new Object[]{score, MAPPER.writeValueAsString(Map.of(dimension, value)), desc});
        }
        scored.sort((a, b) -> Double.compare((double) b[0], (double) a[0]));
        int k = parameter.path("k").asInt(0);
        List<String> result = new ArrayList<>();
        for (Object[] s : k > 0 && scored.size() > k ? scored.subList(0, k) : scored) {
            result.add(row(request.getAlgorithmAnalysisId(), (String) s[1], (double) s[0], 1, "", (String) s[2]));
        }
        return result;
    }

    private static String row(String analysisId, String dimensions, double score, int status, String error, String desc) {
        return "(" + ClickHouseHttp.quote(analysisId) + "," + ClickHouseHttp.quote(dimensions) + "," + score + "," + status
                + "," + ClickHouseHttp.quote(error) + "," + ClickHouseHttp.quote(desc) + ")";
    }

    private static JsonNode readJson(String json) throws Exception {
        return json == null || json.isBlank() ? MAPPER.createObjectNode() : MAPPER.readTree(json);
    }
}
