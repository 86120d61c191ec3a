// Stand-in for the DOIA algorithm platform (com.ixnodor.doia.platform), which cannot be had here: the algorithm
// catalogue from the "doia" part of the seed; data sources, batch tasks, stream tasks and tuning-bench tasks kept in
// memory by id; and the synchronous algorithm call, which reads the series of the call's data source (a DODB data store,
// i.e. a ClickHouse table, read over the ClickHouse HTTP interface of the first node in the DODB seed) and answers a
// trailing moving mean with a band of k standard deviations.
package com.ixnodor.aops.stubs.providers;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ixnodor.bdp.model.data.DataStore;
import com.ixnodor.doia.platform.model.BaseException;
import com.ixnodor.doia.platform.model.PageRequest;
import com.ixnodor.doia.platform.model.PageResult;
import com.ixnodor.doia.platform.model.ResultEntity;
import com.ixnodor.doia.platform.model.algorithmcall.DataCoordinate;
import com.ixnodor.doia.platform.model.algorithmcall.DetectionDrawingData;
import com.ixnodor.doia.platform.model.algorithmcall.ForecastDrawingData;
import com.ixnodor.doia.platform.model.algorithmcall.SyncTask;
import com.ixnodor.doia.platform.model.algorithmgeneric.AlgorithmGeneric;
import com.ixnodor.doia.platform.model.algorithmgeneric.AlgorithmGenericParameter;
import com.ixnodor.doia.platform.model.batchtask.AggConfig;
import com.ixnodor.doia.platform.model.batchtask.Task;
import com.ixnodor.doia.platform.model.batchtask.TimeConfig;
import com.ixnodor.doia.platform.model.dataSource.DataSource;
import com.ixnodor.doia.platform.model.dataSource.fieldConfigs.TimeSeriesMapping;
import com.ixnodor.doia.platform.model.dataSource.sourceConfigs.DODBMapping;
import com.ixnodor.doia.platform.model.tuningBench.TuningBenchResult;
import com.ixnodor.doia.platform.model.tuningBench.TuningBenchTask;
import com.ixnodor.doia.platform.model.vo.AlgorithmGenericQueryParam;
import com.ixnodor.doia.platform.model.vo.MetricStreamTaskVo;
import com.ixnodor.doia.platform.service.rpc.AlgorithmCallService;
import com.ixnodor.doia.platform.service.rpc.AlgorithmGenericService;
import com.ixnodor.doia.platform.service.rpc.DataSourceService;
import com.ixnodor.doia.platform.service.rpc.MetricStreamTaskService;
import com.ixnodor.doia.platform.service.rpc.TaskHandleService;
import com.ixnodor.doia.platform.service.rpc.TuningBenchTaskService;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;

import static com.ixnodor.aops.stubs.providers.ProvidersMain.JSON;
import static com.ixnodor.aops.stubs.providers.ProvidersMain.slice;

public class DoiaStandIn implements TaskHandleService, MetricStreamTaskService, AlgorithmCallService, DataSourceService,
        AlgorithmGenericService, TuningBenchTaskService {

    /** The platform's code for a missing data source, which the metric service tests. */
    static final String NO_DATA_SOURCE = "800012";
    private static final Map<String, Long> UNIT_MS = Map.of("SECOND", 1000L, "MINUTE", 60_000L, "HOUR", 3_600_000L,
            "DAY", 86_400_000L, "WEEK", 604_800_000L);

    private final List<JsonNode> catalogue = new ArrayList<>();
    private final Map<String, DataSource> dataSources = new LinkedHashMap<>();
    private final Map<String, String> dataSourceIdByName = new LinkedHashMap<>();
    private final Map<String, Task> tasks = new LinkedHashMap<>();
    private final Map<String, MetricStreamTaskVo> streamTasks = new LinkedHashMap<>();
    private final Map<String, TuningBenchTask> benchTasks = new LinkedHashMap<>();
    private final AtomicLong ids = new AtomicLong(System.currentTimeMillis());
    private final DodbStandIn dodb;
    private final HttpClient http = HttpClient.newHttpClient();

    DoiaStandIn(JsonNode seed, DodbStandIn dodb) {
        this.dodb = dodb;
        seed.path("algorithms").forEach(catalogue::add);
    }

    private String newId() {
        return String.valueOf(ids.incrementAndGet());
    }

    // ---- catalogue ----

    /** The published algorithm generics of the business scene (entries without bizSceneId belong to every scene). */
    @Override
    public synchronized PageResult<AlgorithmGeneric> listAlgorithmGenerics(String accountId, PageRequest<AlgorithmGenericQueryParam> pageRequest) {
        AlgorithmGenericQueryParam query = pageRequest == null || pageRequest.getQuery() == null
                ? new AlgorithmGenericQueryParam() : pageRequest.getQuery();
        List<AlgorithmGeneric> found = new ArrayList<>();
        for (JsonNode entry : catalogue) {
            String bizSceneId = entry.path("bizSceneId").asText(null);
            if (query.getBizSceneId() != null && bizSceneId != null && !bizSceneId.equals(query.getBizSceneId())) {
                continue;
            }
            if (Boolean.TRUE.equals(query.getIsPublish()) && !entry.path("isPublish").asBoolean(true)) {
                continue;
            }
            ObjectNode generic = entry.deepCopy();
            generic.remove(Arrays.asList("bizSceneId", "isPublish"));
            AlgorithmGeneric algorithmGeneric = JSON.convertValue(generic, AlgorithmGeneric.class);
            if (Boolean.FALSE.equals(query.getIsIncludeAlgorithm())) {
                algorithmGeneric.setAlgorithm(null);
            }
            found.add(algorithmGeneric);
        }
        PageResult<AlgorithmGeneric> result = new PageResult<>();
        result.setContent(pageRequest == null ? found : slice(found, pageRequest.getPageNum(), pageRequest.getPageSize()));
        return result;
    }

    // ---- data sources ----

    @Override
    public synchronized String addDataSource(String accountId, String userId, DataSource dataSource) {
        String key = accountId + "/" + dataSource.getName();
        if (dataSourceIdByName.containsKey(key)) {
            throw new BaseException("800011", "数据源名称已存在: " + dataSource.getName());
        }
        dataSource.setId(newId());
        dataSources.put(dataSource.getId(), dataSource);
        dataSourceIdByName.put(key, dataSource.getId());
        return dataSource.getId();
    }

    @Override
    public synchronized DataSource getDataSourceByName(String accountId, String name) {
        String id = dataSourceIdByName.get(accountId + "/" + name);
        return id == null ? null : dataSources.get(id);
    }

    // ---- batch, stream and tuning-bench tasks ----

    @Override
    public synchronized Task addTask(String accountId, String userId, Task task) {
        task.setId(newId());
        task.setAccountId(accountId);
        if (task.getState() == null) {
            task.setState(1);
        }
        tasks.put(task.getId(), task);
        return task;
    }

    @Override
    public synchronized int onOrOffTask(String accountId, String userId, String taskId, Integer state) {
        Task task = tasks.get(taskId);
        if (task == null || Objects.equals(task.getState(), state)) {
            return 0;
        }
        task.setState(state);
        return 1;
    }

    @Override
    public synchronized int removeTasks(String accountId, String userId, List<String> taskIds, boolean deleteData) {
        int removed = 0;
        for (String id : taskIds == null ? List.<String>of() : taskIds) {
            removed += tasks.remove(id) == null ? 0 : 1;
        }
        return removed;
    }

    /** Adds the stream task, or replaces the one with the same uniqueId and sceneId. */
    @Override
    public synchronized ResultEntity metricStreamAddTask(MetricStreamTaskVo task) {
        MetricStreamTaskVo old = streamTasks.put(task.getUniqueId() + "@" + task.getSceneId(), task);
        return result("0", old == null ? "added" : "updated");
    }

    @Override
    public synchronized ResultEntity metricStreamDeleteTask(String uniqueId, String sceneId) {
        return streamTasks.remove(uniqueId + "@" + sceneId) == null ? result("404", "no stream task " + uniqueId)
                : result("0", "deleted");
    }

    private static ResultEntity result(String code, String message) {
        ResultEntity result = new ResultEntity();
        result.setCode(code);
        result.setMessage(message);
        return result;
    }

    @Override
    public synchronized String addTuningBenchTask(String accountId, String userId, TuningBenchTask task) {
        String id = newId();
        benchTasks.put(id, task);
        return id;
    }

    // ---- synchronous algorithm call ----

    /**
     * Reads the series of the call's data coordinate from the data source's store, aggregates it by aggConfig, and
     * answers for each point the mean of the previous windows_length points (default 10) with a band of k standard
     * deviations (k from sigma_num or sigma, default 3). Scene anomaly_detection answers DetectionDrawingData,
     * any other scene ForecastDrawingData.
     */
    @Override
    public TuningBenchResult synchronousCallAlgorithm(SyncTask syncTask) {
        DataSource dataSource;
        synchronized (this) {
            dataSource = dataSources.get(syncTask.getDataSourceId());
        }
        if (dataSource == null) {
            throw new BaseException(NO_DATA_SOURCE, "未查询到数据源");
        }
        TimeSeriesMapping fields = dataSource.getFieldConfig() != null ? dataSource.getFieldConfig()
                : read(dataSource.getFieldConfigJson(), TimeSeriesMapping.class);
        DODBMapping source = dataSource.getSourceConfig() != null ? dataSource.getSourceConfig()
                : read(dataSource.getSourceConfigJson(), DODBMapping.class);
        DataStore store = source == null ? null : dodb.dataStore(source.getDataStoreId());
        TuningBenchResult result = new TuningBenchResult();
        if (fields == null || store == null) {
            result.setStatus("error");
            result.setMessage_ZH("数据源未关联数据表");
            return result;
        }
        List<double[]> series;
        try {
            series = aggregate(query(store, fields, syncTask), syncTask.getAggConfig());
        } catch (IOException | RuntimeException e) {
            result.setStatus("error");
            result.setMessage_ZH("读取数据失败: " + e.getMessage());
            return result;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
        List<AlgorithmGenericParameter> params = syncTask.getAlgorithmGenerics() == null || syncTask.getAlgorithmGenerics().isEmpty()
                ? null : syncTask.getAlgorithmGenerics().get(0).getParameters();
        int window = (int) param(params, 10, "windows_length");
        double k = param(params, 3, "sigma_num", "sigma");
        List<List<Double>> points = new ArrayList<>();
        List<List<Double>> baseline = new ArrayList<>();
        List<List<Double>> upper = new ArrayList<>();
        List<List<Double>> lower = new ArrayList<>();
        for (int i = 0; i < series.size(); i++) {
            double time = series.get(i)[0];
            points.add(pair(time, series.get(i)[1]));
            List<double[]> previous = series.subList(Math.max(0, i - Math.max(window, 2)), i);
            if (previous.size() < 2) {
                baseline.add(pair(time, null));
                upper.add(pair(time, null));
                lower.add(pair(time, null));
                continue;
            }
            double mean = previous.stream().mapToDouble(p -> p[1]).average().orElse(0);
            double sd = Math.sqrt(previous.stream().mapToDouble(p -> (p[1] - mean) * (p[1] - mean)).sum() / previous.size());
            baseline.add(pair(time, mean));
            upper.add(pair(time, mean + k * sd));
            lower.add(pair(time, mean - k * sd));
        }
        if ("anomaly_detection".equals(syncTask.getScene())) {
            DetectionDrawingData data = new DetectionDrawingData();
            data.setProcessedData(points);
            data.setBaseline(baseline);
            data.setUpper(upper);
            data.setLower(lower);
            result.setData(data);
        } else {
            ForecastDrawingData data = new ForecastDrawingData();
            data.setSeriesData(points);
            data.setFitBaseline(baseline);
            data.setFitUpper(upper);
            data.setFitLower(lower);
            result.setData(data);
        }
        result.setStatus(series.isEmpty() ? "warning" : "success");
        result.setMessage_ZH(series.isEmpty() ? "时间范围内没有数据" : "成功");
        return result;
    }

    private static List<Double> pair(double time, Double value) {
        List<Double> pair = new ArrayList<>(2);
        pair.add(time);
        pair.add(value);
        return pair;
    }

    private static <T> T read(String json, Class<T> type) {
        try {
            return json == null || json.isBlank() ? null : JSON.readValue(json, type);
        } catch (IOException e) {
            return null;
        }
    }

    private static double param(List<AlgorithmGenericParameter> params, double fallback, String... names) {
        for (String name : names) {
            for (AlgorithmGenericParameter p : params == null ? List.<AlgorithmGenericParameter>of() : params) {
                if (name.equals(p.getName()) && p.getValue() != null) {
                    try {
                        double value = Double.parseDouble(p.getValue());
                        if (value > 0) {
                            return value;
                        }
                    } catch (NumberFormatException ignored) {
                        // not a number: try the next name
                    }
                }
            }
        }
        return fallback;
    }

    /** [time ms, value] points of the coordinate within the time range, in time order; the tags must hold the call's tags. */
    private List<double[]> query(DataStore store, TimeSeriesMapping f, SyncTask task) throws IOException, InterruptedException {
        DataCoordinate c = task.getDataCoordinate() == null ? new DataCoordinate() : task.getDataCoordinate();
        TimeConfig time = task.getTimeConfig() == null ? new TimeConfig() : task.getTimeConfig();
        StringBuilder sql = new StringBuilder("SELECT ").append(name(f.getTime())).append(", ").append(name(f.getValue()))
                .append(", ").append(f.getTags() == null ? "''" : name(f.getTags()))
                .append(" FROM ").append(name(store.getDatabaseName())).append('.').append(name(store.getTableName())).append(" WHERE 1 = 1");
        condition(sql, f.getModel(), c.getModel());
        condition(sql, f.getMetric(), c.getMetric());
        condition(sql, f.getTarget(), c.getTarget());
        if (time.getStartTime() != null) {
            sql.append(" AND ").append(name(f.getTime())).append(" >= ").append(time.getStartTime());
        }
        if (time.getEndTime() != null) {
            sql.append(" AND ").append(name(f.getTime())).append(" <= ").append(time.getEndTime());
        }
        sql.append(" ORDER BY ").append(name(f.getTime())).append(" FORMAT TabSeparated");
        Map<String, Object> wanted = c.getTags() == null || c.getTags().isBlank() ? Map.of()
                : JSON.readValue(c.getTags(), new TypeReference<Map<String, Object>>() { });
        Map<String, Object> node = dodb.clickhouseNodes().stream().findFirst().orElse(Map.of());
        String url = "http://" + node.getOrDefault("host", "127.0.0.1") + ":" + node.getOrDefault("httpPort", 8123) + "/";
        HttpResponse<String> response = http.send(HttpRequest.newBuilder(URI.create(url))
                .POST(HttpRequest.BodyPublishers.ofString(sql.toString(), StandardCharsets.UTF_8)).build(),
                HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        if (response.statusCode() != 200) {
            throw new IOException("ClickHouse answered " + response.statusCode() + ": " + response.body().trim());
        }
        List<double[]> points = new ArrayList<>();
        for (String line : response.body().split("\n")) {
            String[] cols = line.split("\t", -1);
            if (cols.length < 3 || "\\N".equals(cols[1])) {
                continue;
            }
            if (!wanted.isEmpty()) {
                String tags = cols[2].replace("\\\\", "\u0000").replace("\\t", "\t").replace("\\n", "\n").replace("\\'", "'")
                        .replace("\u0000", "\\");
                Map<String, Object> have = tags.isBlank() ? Map.of() : JSON.readValue(tags, new TypeReference<Map<String, Object>>() { });
                if (!wanted.entrySet().stream().allMatch(e -> String.valueOf(e.getValue()).equals(String.valueOf(have.get(e.getKey()))))) {
                    continue;
                }
            }
            points.add(new double[]{millis(cols[0]), Double.parseDouble(cols[1])});
        }
        return points;
    }

    private static String name(String identifier) {
        return "`" + identifier.replace("`", "") + "`";
    }

    private static void condition(StringBuilder sql, String column, String value) {
        if (column != null && value != null) {
            sql.append(" AND ").append(name(column)).append(" = '").append(value.replace("\\", "\\\\").replace("'", "\\'")).append('\'');
        }
    }

    /** Epoch ms from epoch ms, epoch seconds or a 'yyyy-MM-dd HH:mm:ss' UTC time. */
    private static double millis(String text) {
        try {
            double t = Double.parseDouble(text);
            return t < 1e11 ? t * 1000 : t;
        } catch (NumberFormatException e) {
            return LocalDateTime.parse(text, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")).toInstant(ZoneOffset.UTC).toEpochMilli();
        }
    }

    /** Buckets of aggTimeNumber aggTimeUnit (SECOND..WEEK), each at its start, with AVG (default), MAX, MIN, SUM, COUNT or LAST. */
    private static List<double[]> aggregate(List<double[]> points, AggConfig agg) {
        Long unit = agg == null || agg.getAggTimeUnit() == null ? null : UNIT_MS.get(agg.getAggTimeUnit().toUpperCase());
        if (unit == null || agg.getAggTimeNumber() == null || agg.getAggTimeNumber() < 1) {
            return points;
        }
        long bucket = unit * agg.getAggTimeNumber();
        Map<Long, List<Double>> buckets = new TreeMap<>();
        points.forEach(p -> buckets.computeIfAbsent((long) p[0] / bucket * bucket, b -> new ArrayList<>()).add(p[1]));
        String func = agg.getAggFunc() == null ? "AVG" : agg.getAggFunc().toUpperCase();
        List<double[]> result = new ArrayList<>();
        buckets.forEach((start, values) -> {
            double value;
            switch (func) {
                case "MAX": value = values.stream().mapToDouble(Double::doubleValue).max().orElse(0); break;
                case "MIN": value = values.stream().mapToDouble(Double::doubleValue).min().orElse(0); break;
                case "SUM": value = values.stream().mapToDouble(Double::doubleValue).sum(); break;
                case "COUNT": value = values.size(); break;
                case "LAST": value = values.get(values.size() - 1); break;
                default: value = values.stream().mapToDouble(Double::doubleValue).average().orElse(0);
            }
            result.add(new double[]{start, value});
        });
        return result;
    }
}
