// Stand-in for the csbank ComputeService (metric correlation / root-cause ranking), which cannot be had here:
// scores every node metric series against the entrance's series with a Pearson correlation over the common
// timestamps and answers them ranked, highest first. Topology edges, grain and time unit are not used.
package com.ixnodor.aops.stubs.grpc;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixnodor.aops.monitor.csbank.ComputeServiceGrpc;
import com.ixnodor.aops.monitor.csbank.RCARequest;
import com.ixnodor.aops.monitor.csbank.RCAResponse;
import com.ixnodor.aops.monitor.csbank.Request;
import com.ixnodor.aops.monitor.csbank.node;
import com.ixnodor.aops.monitor.csbank.response;

import io.grpc.Status;
import io.grpc.stub.StreamObserver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ComputeServiceStub extends ComputeServiceGrpc.ComputeServiceImplBase {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Override
    public void compute(RCARequest rcaRequest, StreamObserver<RCAResponse> observer) {
        try {
            observer.onNext(RCAResponse.newBuilder().addAllResult(rank(rcaRequest.getRequest())).build());
            observer.onCompleted();
        } catch (Exception e) {
            observer.onError(Status.INVALID_ARGUMENT.withDescription(String.valueOf(e.getMessage())).asRuntimeException());
        }
    }

    /** Every (ciId, metric) other than the entrance itself whose correlation reaches the valve, highest first. */
    static List<response> rank(Request request) throws Exception {
        String entranceCi = request.getEntrance().getCiId();
        String entranceMetric = request.getEntrance().getMetric();
        Map<Long, Double> entrance = null;
        for (node n : request.getNodesList()) {
            if (n.getCiId().equals(entranceCi)) {
                Map<String, Map<Long, Double>> series = parseMetrics(n.getMetrics());
                if (series.containsKey(entranceMetric)) {
                    entrance = series.get(entranceMetric);
                }
            }
        }
        List<response> result = new ArrayList<>();
        if (entrance == null) {
            return result;
        }
        for (node n : request.getNodesList()) {
            for (Map.Entry<String, Map<Long, Double>> e : parseMetrics(n.getMetrics()).entrySet()) {
                if (n.getCiId().equals(entranceCi) && e.getKey().equals(entranceMetric)) {
                    continue;
                }
                double r = pearson(entrance, e.getValue());
                if (!Double.isNaN(r) && r >= request.getValve()) {
                    result.add(response.newBuilder().setCiId(n.getCiId()).setMetric(e.getKey()).setValue((float) r).build());
                }
            }
        }
        result.sort(Comparator.comparing(response::getValue).reversed());
        return result;
    }

    /**
     * 002 sends {"metric":"[{\"timestamp\":60000,\"value\":1.5},...]"}: each value is a JSON array as a string
     * (an inline array is read too). Returns metric -> timestamp -> value.
     */
    static Map<String, Map<Long, Double>> parseMetrics(String metrics) throws Exception {
        Map<String, Map<Long, Double>> result = new TreeMap<>();
        if (metrics == null || metrics.isBlank()) {
            return result;
        }
        Iterator<Map.Entry<String, JsonNode>> fields = MAPPER.readTree(metrics).fields();
        while (fields.hasNext()) {
            Map.Entry<String, JsonNode> field = fields.next();
            JsonNode points = field.getValue().isTextual() ? MAPPER.readTree(field.getValue().asText()) : field.getValue();
            Map<Long, Double> series = new TreeMap<>();
            for (JsonNode p : points) {
                if (p.hasNonNull("timestamp") && p.hasNonNull("value")) {
                    series.put(p.get("timestamp").asLong(), p.get("value").asDouble());
                }
            }
            result.put(field.getKey(), series);
        }
        return result;
    }

    /** Pearson correlation over the timestamps both series have; NaN with fewer than two or a flat series. */
    static double pearson(Map<Long, Double> a, Map<Long, Double> b) {
        List<double[]> pairs = new ArrayList<>();
        a.forEach((t, v) -> {
            if (b.containsKey(t)) {
                pairs.add(new double[]{v, b.get(t)});
            }
        });
        int n = pairs.size();
        if (n < 2) {
            return Double.NaN;
        }
        double mx = 0, my = 0;
        for (double[] p : pairs) {
            mx += p[0] / n;
            my += p[1] / n;
        }
        double sxy = 0, sxx = 0, syy = 0;
        for (double[] p : pairs) {
            sxy += (p[0] - mx) * (p[1] - my);
            sxx += (p[0] - mx) * (p[0] - mx);
            syy += (p[1] - my) * (p[1] - my);
        }
        return sxx == 0 || syy == 0 ? Double.NaN : sxy / Math.sqrt(sxx * syy);
    }
}
