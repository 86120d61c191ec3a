/*
 * Integration tests for data sources and the jobs around them. The tests create sources over HTTP
 * and check the pipeline that the pipeline RPC service stores for each one. They run system init
 * and the DOIA data-source bootstrap, query the algorithm catalogue and lab, and resend pending
 * algorithm task records through SyncAlgorithmJobHandler. The helpers chain together:
 * addDataSource returns a row id, pipelineOf resolves that row's pipeline_id to the pipeline, and
 * nodes and node pick out pipeline nodes by type. Each test tags its rows with n and removes them
 * in finally, and the handlers are called directly with a TriggerParam.
 */
package com.ixnodor.aops.metric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnodor.aops.metric.job.xxljob.InitAddDatasourceJobHandler;
import com.ixnodor.aops.metric.job.xxljob.SyncAlgorithmJobHandler;
import com.ixnodor.bdp.model.pipeline.Pipeline;
import com.ixnodor.aops.metric.service.AlgorithmService;
import com.ixnodor.bdp.service.rpc.dubbo.IPipelineService;
import com.ixnodor.doia.platform.service.rpc.TuningBenchTaskService;
import com.xxl.job.core.biz.model.TriggerParam;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.util.AopTestUtils;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * Data sources and their DODB pipelines (rendered from templates/metric-*.json), system init of DODB objects,
 * the algorithm catalogue and lab, the DOIA data-source bootstrap and the resending of pending algorithm tasks.
 */
class DataSourceJobsTest extends JobsTestSupport {

    /**
     * Used to read pipelines directly, for account 110, to check what the data-source calls
     * stored.
     */
    @Autowired
    private IPipelineService pipelineService;
    @Autowired
    private InitAddDatasourceJobHandler initAddDatasourceJobHandler;
    @Autowired
    private SyncAlgorithmJobHandler syncAlgorithmJobHandler;
    @Autowired
    private AlgorithmService algorithmService;

    /**
     * A nanoTime suffix keeps this instance's metric codes and uuids apart from other runs, and
     * cleanup matches them by prefix.
     */
    private final String n = "ds-" + System.nanoTime();

    private long addDataSource(String model, String primaryKeys, String tags) {
        // Every source created here uses origin data source 1 and model key target_model. Only the
        // model, primary keys and tag fields vary.
        Map<String, Object> ds = data(call(HttpMethod.POST, "/api/v1/datasources", JSON.parse("{\"dataSourceId\":1,\"modelId\":\"" + model
                + "\",\"modelKeyName\":\"target_model\",\"primaryKeys\":" + primaryKeys + ",\"tagsFields\":" + tags + "}")));
        return ((Number) ds.get("id")).longValue();
    }

    private Pipeline pipelineOf(JdbcTemplate db, long id) {
        // The data-source row holds only pipeline_id. The pipeline itself is fetched from the RPC
        // service, which returns null once it has been deleted.
        Long pipelineId = db.queryForObject("SELECT pipeline_id FROM tbl_monitor_datasource WHERE id = ?", Long.class, id);
        return pipelineService.getPipeline(110L, 1L, pipelineId, null);
    }

    private static JSONArray nodes(Pipeline pipeline) throws Exception {
        // The nodes are serialized with Jackson and re-parsed with fastjson, so the tests can read
        // them as plain JSON whatever class getNodes returns.
        return JSON.parseArray(new ObjectMapper().writeValueAsString(pipeline.getNodes()));
    }

    private static JSONObject node(JSONArray nodes, String type) {
        // Returns the first node of the given type, or null when the pipeline has none. The tests
        // use the null to check that a node was left out.
        return nodes.stream().map(o -> (JSONObject) o).filter(o -> type.equals(o.getString("type"))).findFirst().orElse(null);
    }

    // a data source gets a DODB pipeline rendered from the templates; it is enabled, guarded while active,
    // re-rendered on change, listed after the origin source and removed with its pipeline
    @Test
    @SuppressWarnings("unchecked")
    void dataSourcePipelineLifecycle() throws Exception {
        JdbcTemplate db = new JdbcTemplate(mysql);
        // The padded mapping key " uri " and the tag fields " host " and "" check the input
        // cleanup. The assertions below expect the target template {{#uri}}{{uri}}{{/uri}} and the
        // source fields [region, host].
        long id = addDataSource("URI", "[{\"key\":\"URI\",\"mappingKey\":\" uri \"}]", "[\"region\",\" host \",\"\"]");
        try {
            Pipeline pipeline = pipelineOf(db, id);
            assertEquals("接口-指标原始数据", pipeline.getName());
            assertEquals("指标体系", pipeline.getTags().get(0).getName());
            JSONArray nodes = nodes(pipeline);
            assertEquals(1, node(nodes, "KafkaSource").getJSONObject("config").getIntValue("dataSourceId"));
            assertEquals("{{#uri}}{{uri}}{{/uri}}", node(nodes, "TargetMapping").getJSONObject("config").getString("targetName"));
            assertEquals(Arrays.asList("region", "host"), JSON.parseObject(node(nodes, "JsonString").getString("config")).getJSONArray("sourceFields"));
            JSONObject sink = node(nodes, "KafkaSinkProcessor").getJSONObject("config");
            assertEquals("metric_data_topic", sink.getString("topic"));
            assertEquals("unregisted_metric_topic", sink.getString("unregistedTopic"));
            // With tag fields the display topology has 4 nodes. After a change with no tags the
            // JsonString node is left out and only 3 remain.
            assertEquals(4, JSON.parseObject(pipeline.getDisplayTopology()).getJSONArray("nodes").size());
            // A second source for the same model and origin source is refused with 1010012.
            assertEquals("1010012", call(HttpMethod.POST, "/api/v1/datasources",
                    JSON.parse("{\"dataSourceId\":1,\"modelId\":\"URI\",\"primaryKeys\":[{\"key\":\"URI\",\"mappingKey\":\"uri\"}]}")).get("error_code"));

            // Enabling sets status 1 on both the row and its pipeline. While the source is
            // enabled, a change is refused with 1010000. It is accepted only after disable sets
            // the pipeline to 0.
            call(HttpMethod.PUT, "/api/v1/datasources/" + id + "/enable", null);
            assertEquals(1, db.queryForObject("SELECT status FROM tbl_monitor_datasource WHERE id = ?", Integer.class, id));
            assertEquals(1, pipelineOf(db, id).getStatus());
            String modify = "{\"id\":" + id + ",\"dataSourceId\":1,\"modelId\":\"URI\",\"modelKeyName\":\"target_model\",\"primaryKeys\":[{\"key\":\"URI\",\"mappingKey\":\"uri\"}],\"tagsFields\":[]}";
            assertEquals("1010000", call(HttpMethod.PUT, "/api/v1/datasources", JSON.parse(modify)).get("error_code"));
            call(HttpMethod.PUT, "/api/v1/datasources/" + id + "/disable", null);
            assertEquals(0, pipelineOf(db, id).getStatus());
            data(call(HttpMethod.PUT, "/api/v1/datasources", JSON.parse(modify)));
            assertNull(node(nodes(pipelineOf(db, id)), "JsonString"));
            assertEquals(3, JSON.parseObject(pipelineOf(db, id).getDisplayTopology()).getJSONArray("nodes").size());

            List<Map<String, Object>> list = (List<Map<String, Object>>) ((Map<String, Object>) data(call(HttpMethod.GET,
                    "/api/v1/datasources/URI/list?pageNum=1&pageSize=10&isHiddenOriginMetric=false", null))).get("list");
            assertNull(list.get(0).get("id"));
            assertEquals(1, ((Number) list.get(0).get("dataSourceId")).intValue());
            assertTrue(list.stream().anyMatch(m -> m.get("id") != null && ((Number) m.get("id")).longValue() == id));

            Pipeline before = pipelineOf(db, id);
            // Delete only flags the row with is_deleted, but it removes the pipeline. After that,
            // GET returns null data.
            call(HttpMethod.DELETE, "/api/v1/datasources/" + id, null);
            assertEquals(1, db.queryForObject("SELECT is_deleted FROM tbl_monitor_datasource WHERE id = ?", Integer.class, id));
            assertNull(pipelineService.getPipeline(110L, 1L, before.getId(), null));
            assertNull(data(call(HttpMethod.GET, "/api/v1/datasources/" + id, null)));
        } finally {
            // Removes the flagged row so later runs do not find it.
            db.update("DELETE FROM tbl_monitor_datasource WHERE id = ?", id);
        }
    }

    // a model whose key attributes differ from the stored keys marks the source changed (status 2), disables
    // its pipeline and re-keys it in the model's order; the refresh then re-renders and re-enables the pipelines
    @Test
    @SuppressWarnings("unchecked")
    void changedKeysAreDetectedAndRefreshReenables() {
        JdbcTemplate db = new JdbcTemplate(mysql);
        // This APP source stores the key app_code, which the model's key attributes no longer
        // match. Reading it should mark the source as changed. The URI source is the control that
        // stays unchanged.
        long changed = addDataSource("APP", "[{\"key\":\"app_code\",\"mappingKey\":\"app_code\"}]", "[]");
        long kept = addDataSource("URI", "[{\"key\":\"URI\",\"mappingKey\":\"uri\"}]", "[]");
        try {
            // The check runs on read. A single GET sets status 2, disables the pipeline and
            // returns the keys in the model's current naming.
            Map<String, Object> ds = data(call(HttpMethod.GET, "/api/v1/datasources/" + changed, null));
            assertEquals(true, ds.get("primaryKeysChanged"));
            assertEquals(2, db.queryForObject("SELECT status FROM tbl_monitor_datasource WHERE id = ?", Integer.class, changed));
            assertEquals("应用编码", ((List<Map<String, Object>>) ds.get("primaryKeys")).get(0).get("key"));
            assertEquals(0, pipelineOf(db, changed).getStatus());
            // once the user maps the new key, the refresh re-renders every pipeline and enables it
            data(call(HttpMethod.PUT, "/api/v1/datasources", JSON.parse("{\"id\":" + changed + ",\"dataSourceId\":1,\"modelId\":\"APP\","
                    + "\"primaryKeys\":[{\"key\":\"应用编码\",\"mappingKey\":\"app_code\"}],\"tagsFields\":[]}")));
            call(HttpMethod.PUT, "/api/v1/datasources/" + kept + "/enable", null);
            assertEquals("refresh success", data(call(HttpMethod.POST, "/api/v1/datasources/refresh", null)));
            assertEquals(1, pipelineOf(db, changed).getStatus());
            assertEquals(1, pipelineOf(db, kept).getStatus());
            assertEquals(1, db.queryForObject("SELECT status FROM tbl_monitor_datasource WHERE id = ?", Integer.class, kept));
            // The refresh records user 2, the user the requests run as, as the modifier of the
            // rows it touches.
            assertEquals(2, db.queryForObject("SELECT modified_user_id FROM tbl_monitor_datasource WHERE id = ?", Integer.class, kept));
        } finally {
            db.update("DELETE FROM tbl_monitor_datasource WHERE id IN (?, ?)", changed, kept);
        }
    }

    // metric keys, dimension keys and values of a data source's store; keys with a metric definition are marked
    @Test
    @SuppressWarnings("unchecked")
    void metricKeysAndDimensionsOfDataSource() throws Exception {
        JdbcTemplate db = new JdbcTemplate(mysql);
        long now = System.currentTimeMillis();
        // Three ClickHouse rows are added: _qps for order and pay, and _err for order. Their zone
        // and node tags are set so that keys and values can be told apart. Only node x occurs
        // under both metric keys.
        ch("INSERT INTO cw.monitor_original_metric_data (uuid, target_model, target_name, metric_key, metric_time, metric_value, metric_tags) VALUES "
                + "('" + n + "-1', 'APP', 'order', '" + n + "_qps', " + now + ", 1, '{\"zone\":\"a\",\"node\":\"x\"}'), "
                + "('" + n + "-2', 'APP', 'pay', '" + n + "_qps', " + now + ", 2, '{\"zone\":\"a\",\"node\":\"y\"}'), "
                + "('" + n + "-3', 'APP', 'order', '" + n + "_err', " + now + ", 3, '{\"zone\":\"b\",\"node\":\"x\"}')");
        // Only _qps has a metric definition, so the key page marks it true and _err false.
        db.update("INSERT INTO tbl_monitor_metric_metadata (metric_code, metric_key, metric_name, metric_type, metric_scope, metric_model, metric_interval, is_deleted, account_id) "
                + "VALUES (?, ?, 'qps', 1, 1, 'APP', '1m', 0, 110)", n + "_qps", n + "_qps");
        try {
            Map<String, Object> keys = data(call(HttpMethod.GET, "/api/v1/datasources/metrickey/page?dataSourceId=1&modelId=APP", null));
            assertEquals(true, keys.get(n + "_qps"));
            assertEquals(false, keys.get(n + "_err"));
            // Using the timestamp as a data-source id gives a source that has no data, and the
            // result is an empty map.
            assertTrue(((Map<?, ?>) data(call(HttpMethod.GET, "/api/v1/datasources/metrickey/page?dataSourceId=" + now, null))).isEmpty());

            String query = "{\"dataSourceId\":1,\"modelId\":\"APP\",\"metricKeys\":[\"" + n + "_qps\"]}";
            // The tag keys of _qps are sorted because the endpoint's order is not fixed.
            assertEquals(Arrays.asList("node", "zone"), ((List<String>) data(call(HttpMethod.POST, "/api/v1/datasources/dimension/key", JSON.parse(query))))
                    .stream().sorted().collect(Collectors.toList()));
            String both = "{\"dataSourceId\":1,\"modelId\":\"APP\",\"dimensionKey\":\"node\",\"metricKeys\":[\"" + n + "_qps\",\"" + n + "_err\"]}";
            // The query asks for node values across both keys. y occurs only under _qps and is not
            // returned. x may repeat, which is why the test applies distinct.
            assertEquals(Arrays.asList("x"), ((List<String>) data(call(HttpMethod.POST, "/api/v1/datasources/dimension/value", JSON.parse(both))))
                    .stream().distinct().collect(Collectors.toList()));

            List<Map<String, Object>> derivative = data(call(HttpMethod.GET, "/api/v1/datasources/metrickey/derivative?dataSourceId=1", null));
            // The test expects exactly two derivative entries for the defined key _qps.
            assertEquals(2, derivative.stream().filter(m -> (n + "_qps").equals(m.get("metricKey"))).count());
        } finally {
            // The ClickHouse rows are removed with a delete mutation that matches the n prefix.
            ch("ALTER TABLE cw.monitor_original_metric_data DELETE WHERE metric_key LIKE '" + n + "%'");
            db.update("DELETE FROM tbl_monitor_metric_metadata WHERE metric_code = ?", n + "_qps");
        }
    }

    // each system-init row is rendered from configuration and created in DODB (or the existing object reused);
    // the pipeline row is done once, so a second run creates nothing new
    @Test
    @SuppressWarnings("unchecked")
    void systemInitCreatesDodbObjectsOnce() throws Exception {
        // Resetting the PIPELINE row to status 0 makes the next call create the pipeline again.
        // The later check shows a second call does not.
        new JdbcTemplate(mysql).update("UPDATE tbl_monitor_system_init SET status = 0 WHERE type = 'PIPELINE'");
        List<Map<String, Object>> rows = data(call(HttpMethod.GET, "/api/v1/systemInitData", null));
        // The merge function keeps the last row when a type appears twice, instead of letting
        // toMap throw.
        Map<String, Map<String, Object>> byType = rows.stream().collect(Collectors.toMap(r -> (String) r.get("type"), r -> r, (a, b) -> b));
        assertEquals(Arrays.asList("DATASOURCE", "DATASTORE", "PIPELINE", "TAG"), byType.keySet().stream().sorted().collect(Collectors.toList()));
        byType.values().forEach(r -> assertEquals(1, r.get("status"), String.valueOf(r)));
        JSONObject store = JSON.parseObject((String) byType.get("DATASTORE").get("result"));
        assertEquals("monitor_original_metric_data", store.getString("tableName"));
        assertEquals("metric_data_topic", JSON.parseObject((String) byType.get("DATASOURCE").get("result")).getJSONObject("kafkaConf").getString("kafkaTopic"));
        Long pipelineId = JSON.parseObject((String) byType.get("PIPELINE").get("result")).getLong("id");
        // The init pipeline's ClickhouseSink must write to the datastore that the same init
        // created.
        assertEquals(store.getLong("id"), node(nodes(pipelineService.getPipeline(110L, 1L, pipelineId, null)), "ClickhouseSink").getJSONObject("config").getLong("dataStoreId"));

        // On the second run the PIPELINE row is already done, so it returns the same pipeline id
        // rather than a new one.
        List<Map<String, Object>> again = data(call(HttpMethod.GET, "/api/v1/systemInitData", null));
        assertEquals(pipelineId, again.stream().filter(r -> "PIPELINE".equals(r.get("type")))
                .map(r -> JSON.parseObject((String) r.get("result")).getLong("id")).findFirst().orElse(null));
    }

    // the DOIA data source of the metric store is found or created and its id cached for 600 s
    @Test
    void doiaDataSourceBootstrapCachesId() throws Exception {
        // Runs system init first so its DODB objects exist before the bootstrap job looks for its
        // data source.
        data(call(HttpMethod.GET, "/api/v1/systemInitData", null));
        // Removing the cached id forces the job to resolve the data source instead of reading the
        // cache.
        redis.delete("domm_doia_dataSourceId");
        assertEquals(200, initAddDatasourceJobHandler.execute(new TriggerParam()).getCode());
        String id = redis.opsForValue().get("domm_doia_dataSourceId");
        assertFalse(id == null || id.isEmpty());
        // getExpire returns seconds. A value from 1 to 600 shows the id was stored with the 600 s
        // expiry, which has not yet elapsed.
        long ttl = redis.getExpire("domm_doia_dataSourceId");
        assertTrue(ttl > 0 && ttl <= 600, "ttl " + ttl);
        // the second run finds the same source by name
        redis.delete("domm_doia_dataSourceId");
        initAddDatasourceJobHandler.execute(new TriggerParam());
        assertEquals(id, redis.opsForValue().get("domm_doia_dataSourceId"));
    }

    // the catalogue is named in the request's language and marks stream algorithms
    @Test
    @SuppressWarnings("unchecked")
    void algorithmCatalogueFollowsLanguage() {
        List<Map<String, Object>> en = data(call(HttpMethod.GET, "/api/v1/algorithm?lang=en", null));
        List<Map<String, Object>> zh = data(call(HttpMethod.GET, "/api/v1/algorithm?lang=zh_CN", null));
        // The same catalogue entry has a display name that follows lang. algorithmName stays the
        // same in both languages.
        Map<String, Object> baseline = en.stream().filter(a -> "132053188869500034".equals(a.get("id"))).findFirst().orElseThrow();
        assertEquals("Dynamic Baseline Default", baseline.get("name"));
        assertEquals("动态基线预测", baseline.get("algorithmName"));
        assertEquals(0, baseline.get("interfaceType"));
        assertEquals("动态基线预测默认", zh.stream().filter(a -> "132053188869500034".equals(a.get("id"))).findFirst().orElseThrow().get("name"));
        // interfaceType 0 marks the baseline entry and 1 the dw_tima entry. This is the stream
        // flag the catalogue sets.
        assertEquals(1, en.stream().filter(a -> "dw_tima".equals(a.get("algorithmId"))).findFirst().orElseThrow().get("interfaceType"));
        // Without lang the call is refused with 1000000.
        assertEquals("1000000", call(HttpMethod.GET, "/api/v1/algorithm", null).get("error_code"));
    }

    // an algorithm-lab task for a metric goes to DOIA's tuning bench on the DOIA data source
    @Test
    void algorithmLabTaskIsSentToDoia() {
        JdbcTemplate db = new JdbcTemplate(mysql);
        data(call(HttpMethod.GET, "/api/v1/systemInitData", null));
        db.update("INSERT INTO tbl_monitor_metric_metadata (metric_code, metric_key, metric_name, metric_type, metric_scope, metric_model, metric_interval, is_deleted, account_id) "
                + "VALUES (?, ?, 'm', 1, 1, 'APP', '1m', 0, 110)", n, n);
        Long metricId = db.queryForObject("SELECT id FROM tbl_monitor_metric_metadata WHERE metric_code = ?", Long.class, n);
        long now = System.currentTimeMillis();
        // startTime is 180000000 ms, that is 50 hours, before endTime. metricId is filled in
        // through %s so the same body can be reused with an id that does not exist.
        String body = "{\"metricId\":\"%s\",\"modelId\":\"APP\",\"targetName\":\"order\",\"metricCode\":\"" + n + "\",\"startTime\":" + (now - 180000000L)
                + ",\"endTime\":" + now + ",\"metricAlgorithmCondition\":{\"algorithm\":\"BASELINE\",\"algorithmScene\":\"forecasting\","
                + "\"algorithmPrimaryId\":\"132053188869500034\",\"algorithmEnglishName\":\"Dynamic Baseline Forecast\",\"algorithmVersion\":\"2.1\","
                + "\"name\":\"b\",\"parametersJson\":\"[{\\\"name\\\":\\\"training_days\\\",\\\"value\\\":\\\"14d\\\"}]\"}}";
        // DOIA is handed the user of the request (header userId 2), seen through a recording wrapper of its reference
        Object service = AopTestUtils.getUltimateTargetObject(algorithmService);
        TuningBenchTaskService doia = (TuningBenchTaskService) ReflectionTestUtils.getField(service, "tuningBenchTaskService");
        List<Object> users = new ArrayList<>();
        // The JDK proxy records the second argument of every call, then forwards the call to the
        // real reference. The finally block puts the original back so other tests see the real
        // service.
        ReflectionTestUtils.setField(service, "tuningBenchTaskService", Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {TuningBenchTaskService.class}, (proxy, method, args) -> {
                    users.add(args[1]);
                    return method.invoke(doia, args);
                }));
        try {
            Map<String, Object> task = data(call(HttpMethod.POST, "/api/v1/algorithmLabTask", JSON.parse(String.format(body, metricId))));
            // Exactly one call reached the tuning bench, and it carried user 2 as a string.
            assertEquals(List.of("2"), users);
            // the id DOIA gave the tuning-bench task (its ids are numbers)
            assertTrue(String.valueOf(task.get("algorithmLabTaskId")).matches("[0-9]+"), String.valueOf(task));
            // Sending the task also resolves and caches the DOIA data-source id.
            assertTrue(redis.hasKey("domm_doia_dataSourceId"));
            // The same body with the current time as metricId names no metric and is refused with
            // 1000000.
            assertEquals("1000000", call(HttpMethod.POST, "/api/v1/algorithmLabTask", JSON.parse(String.format(body, now))).get("error_code"));
        } finally {
            ReflectionTestUtils.setField(service, "tuningBenchTaskService", doia);
            db.update("DELETE FROM tbl_monitor_metric_metadata WHERE id = ?", metricId);
        }
    }

    // pending records older than a minute are sent again (stream ones with the rule's latest settings) and marked
    // done, with the rule's notify state; a record under a minute old waits
    @Test
    void pendingAlgorithmTasksAreResent() throws Exception {
        JdbcTemplate db = new JdbcTemplate(mysql);
        data(call(HttpMethod.GET, "/api/v1/systemInitData", null));
        db.update("INSERT INTO tbl_monitor_metric_metadata (metric_code, metric_key, metric_name, metric_type, metric_scope, metric_model, metric_interval, is_deleted, account_id) "
                + "VALUES (?, ?, 'm', 1, 1, 'APP', '1m', 0, 110)", n, n);
        Long metricId = db.queryForObject("SELECT id FROM tbl_monitor_metric_metadata WHERE metric_code = ?", Long.class, n);
        db.update("INSERT INTO tbl_monitor_strategy (account_id, name, model_id, strategy_scope, priority, status, health_run_status, is_deleted) VALUES (110, ?, 'APP', 1, 1, 1, 1, 0)", n);
        Long strategyId = db.queryForObject("SELECT id FROM tbl_monitor_strategy WHERE name = ?", Long.class, n);
        String condition = "{\"algorithm\":\"BASELINE\",\"algorithmScene\":\"forecasting\",\"algorithmPrimaryId\":\"132053188869500034\","
                + "\"algorithmEnglishName\":\"Dynamic Baseline Forecast\",\"algorithmVersion\":\"2.1\",\"parametersJson\":\"[]\"}";
        // Both rules are type 3 and carry the same algorithm condition. Only their descriptions
        // tell them apart when the ids are looked up.
        String rule = "INSERT INTO tbl_monitor_rule (account_id, monitor_strategy_id, metric_id, rule_type, `condition`, alert_interval, run_status, notify_status, is_deleted, description) "
                + "VALUES (110, ?, ?, 3, ?, '1m', 1, 0, 0, ?)";
        db.update(rule, strategyId, metricId, condition, n + "-stream");
        db.update(rule, strategyId, metricId, condition, n + "-batch");
        Long streamRule = db.queryForObject("SELECT id FROM tbl_monitor_rule WHERE description = ?", Long.class, n + "-stream");
        Long batchRule = db.queryForObject("SELECT id FROM tbl_monitor_rule WHERE description = ?", Long.class, n + "-batch");
        String record = "INSERT INTO tbl_monitor_algorithm_task_record (account_id, modifiedUserId, algorithm_unique_id, algorithm_scene_Id, model_id, metric_key, "
                + "scope, interval_second, ext_param, creation_time, run_status, invoke_status, is_deleted, is_stream, invoke_type) VALUES (110, 2, ?, '1', 'APP', ?, 1, 60, ?, ?, 1, 0, 0, ?, 1)";
        String ext = "{\"metricAlgorithmCondition\":" + condition + ",\"aggConfig\":{\"aggFunc\":\"AVG\",\"aggTimeNumber\":1,\"aggTimeUnit\":\"MINUTE\"}}";
        // A stream record without ext_param must take its settings from the rule's current
        // condition. The batch record carries its own condition and aggregation in ext_param.
        db.update(record, "METRIC_RULE-" + streamRule, n, null, "2020-01-01 00:00:01", 1);
        db.update(record, "METRIC_RULE-" + batchRule, n, ext, "2020-01-01 00:00:02", 0);
        // This record is created just now. It sits outside the 2020 window and is used by the
        // second run below.
        db.update(record, "METRIC_RULE-" + streamRule, n, null, new java.sql.Timestamp(System.currentTimeMillis()), 1);
        try {
            // MySQL computes the epoch milliseconds of 2020-01-01 00:00:00 in its own time zone,
            // matching how it stores creation_time. The window up to start + 10000 covers only the
            // two 2020 records.
            long start = db.queryForObject("SELECT UNIX_TIMESTAMP('2020-01-01 00:00:00') * 1000", Long.class);
            TriggerParam param = new TriggerParam();
            param.setExecutorParams("{\"startTime\":\"" + start + "\",\"endTime\":\"" + (start + 10000) + "\"}");
            assertEquals(200, syncAlgorithmJobHandler.execute(param).getCode());
            // The oldest stream record now has invoke_status 1. Its algorithmGeneric_id
            // 132053188869500034 was taken from the rule's condition, since the record had no
            // ext_param.
            Map<String, Object> stream = db.queryForMap("SELECT id, invoke_status, algorithmGeneric_id FROM tbl_monitor_algorithm_task_record WHERE metric_key = ? AND is_stream = 1 ORDER BY id LIMIT 1", n);
            assertEquals(1, ((Number) stream.get("invoke_status")).intValue());
            assertEquals("132053188869500034", stream.get("algorithmGeneric_id"));
            // After the resend, the stream rule has notify_status 1, and its notify_id points at
            // the record that was sent.
            assertEquals(Arrays.asList(1, ((Number) stream.get("id")).intValue()), Arrays.asList(
                    db.queryForObject("SELECT notify_status FROM tbl_monitor_rule WHERE id = ?", Integer.class, streamRule),
                    db.queryForObject("SELECT notify_id FROM tbl_monitor_rule WHERE id = ?", Integer.class, streamRule)));
            Map<String, Object> batch = db.queryForMap("SELECT invoke_status, task_id FROM tbl_monitor_algorithm_task_record WHERE metric_key = ? AND is_stream = 0", n);
            assertEquals(1, ((Number) batch.get("invoke_status")).intValue());
            // the id DOIA gave the batch task (a failed send leaves "")
            assertTrue(String.valueOf(batch.get("task_id")).matches("[0-9]+"), String.valueOf(batch));
            assertEquals(1, db.queryForObject("SELECT notify_status FROM tbl_monitor_rule WHERE id = ?", Integer.class, batchRule));

            // The second run passes an interval instead of a time window. The record created
            // moments ago is still 0 afterwards.
            param.setExecutorParams("{\"interval\":\"30000\"}");
            assertEquals(200, syncAlgorithmJobHandler.execute(param).getCode());
            assertEquals(0, db.queryForObject("SELECT invoke_status FROM tbl_monitor_algorithm_task_record WHERE metric_key = ? ORDER BY id DESC LIMIT 1", Integer.class, n));
        } finally {
            // Records and rules are removed first, then the strategy and metric they reference.
            db.update("DELETE FROM tbl_monitor_algorithm_task_record WHERE metric_key = ?", n);
            db.update("DELETE FROM tbl_monitor_rule WHERE monitor_strategy_id = ?", strategyId);
            db.update("DELETE FROM tbl_monitor_strategy WHERE id = ?", strategyId);
            db.update("DELETE FROM tbl_monitor_metric_metadata WHERE id = ?", metricId);
        }
    }
}
