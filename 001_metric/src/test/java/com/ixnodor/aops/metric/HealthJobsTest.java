/*
 * Integration tests drive the derived-metric and health-compute xxl-job handlers and the health
 * REST endpoints against MySQL, Redis, ClickHouse and Kafka, each test under a model id of its
 * own. Helpers seed metric metadata, per-minute ClickHouse points, a strategy with rules, and a
 * Redis target mirror. kafka() opens a consumer, runs the trigger and collects this model's
 * messages, which by() and num() then pick apart. Sharding is set on the calling thread before a
 * handler runs, and cleanUp removes the model's rows from each store after every test.
 */
package com.ixnodor.aops.metric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.ixnodor.aops.metric.job.xxljob.ExecuteDerivedMetricJobHandler;
import com.ixnodor.aops.metric.job.xxljob.ExecuteHealthComputeHandler;
import com.ixnodor.aops.metric.model.custommetric.CustomMeticParam;
import com.ixnodor.aops.metric.model.custommetric.CustomMetricTagHelp;
import com.ixnodor.aops.metric.util.CustomMetricUtils;
import com.xxl.job.core.biz.model.TriggerParam;
import com.xxl.job.core.util.ShardingUtil;

import io.micrometer.core.instrument.MeterRegistry;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Derived metrics computed from ClickHouse to Kafka, health scores from metric health to Kafka (scheduled
 * and replayed), the health queries and switch. Everything lives in a model of its own (hm-...).
 */
class HealthJobsTest extends JobsTestSupport {

    @Autowired
    private ExecuteDerivedMetricJobHandler derivedMetricJobHandler;
    @Autowired
    private ExecuteHealthComputeHandler healthComputeHandler;
    @Autowired
    private CustomMetricUtils customMetricUtils;
    @Autowired
    private MeterRegistry meterRegistry;

    /**
     * JUnit 5 builds a fresh instance per test method by default, so each test gets its own
     * nanoTime-based model and cannot see another test's rows.
     */
    private final String model = "hm-" + System.nanoTime();
    /**
     * Set only by healthData; in tests that never call it, it stays 0 when cleanUp deletes rules
     * by strategy.
     */
    private long strategyId;

    @AfterEach
    void cleanUp() throws Exception {
        JdbcTemplate db = new JdbcTemplate(mysql);
        // Execution records are found through the metadata table, so they must go before the
        // metadata rows; deleting metadata first would leave the subquery empty.
        db.update("DELETE FROM tbl_monitor_derived_metric_execute WHERE metric_id IN (SELECT id FROM tbl_monitor_metric_metadata WHERE metric_model = ?)", model);
        db.update("DELETE FROM tbl_monitor_metric_metadata WHERE metric_model = ?", model);
        db.update("DELETE FROM tbl_monitor_rule WHERE monitor_strategy_id = ?", strategyId);
        db.update("DELETE FROM tbl_monitor_strategy WHERE model_id = ?", model);
        db.update("DELETE FROM tbl_monitor_target_health_status WHERE model_id = ?", model);
        redis.delete("m_model_" + model);
        redis.opsForHash().delete("m_MODEL_WEIGHTS", model);
        // These are ClickHouse ALTER ... DELETE mutations, matched by the model name spliced into
        // the SQL text.
        ch("ALTER TABLE cw.monitor_original_metric_data DELETE WHERE target_model = '" + model + "'");
        ch("ALTER TABLE cw.monitor_metric_health DELETE WHERE metric_model = '" + model + "'");
        ch("ALTER TABLE cw.monitor_health_message DELETE WHERE health_model = '" + model + "'");
    }

    /** a metric of the test model: type 1 original, 2-4 derived with the aggregation config given */
    private long metric(String code, int type, int level, String interval, String aggregationConf) {
        // Stores the code as metric_key and metric_name too, with scope 1 and account 110, and
        // returns the id that insert gives back; a null aggregationConf gives a metric with no
        // aggregation config.
        return insert(new JdbcTemplate(mysql), "INSERT INTO tbl_monitor_metric_metadata (metric_code, metric_key, metric_name, metric_type,"
                + " metric_scope, metric_level, metric_model, metric_interval, account_id, aggregation_conf) VALUES (?, ?, ?, ?, 1, ?, ?, ?, 110, ?)",
                code, code, code, type, level, model, interval, aggregationConf);
    }

    /** the messages of the test model that reach the topic while the action runs */
    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> kafka(String topic, String modelKey, int count, Callable<?> action) throws Exception {
        List<Map<String, Object>> found = new java.util.ArrayList<>();
        // The consumer is opened before the action runs, so messages produced during the action
        // can be read from it.
        try (KafkaConsumer<String, String> consumer = consumerAtEnd(topic, null)) {
            action.call();
            // Polls in 500 ms steps until count matching messages arrive or 20 seconds pass; a
            // final batch can push the list past count.
            long deadline = System.currentTimeMillis() + 20000;
            while (found.size() < count && System.currentTimeMillis() < deadline) {
                for (ConsumerRecord<String, String> r : consumer.poll(Duration.ofMillis(500))) {
                    Map<String, Object> m = JSON.parseObject(r.value(), Map.class);
                    // The topics are shared, so only records whose modelKey field equals this
                    // test's model are kept.
                    if (model.equals(m.get(modelKey))) {
                        found.add(m);
                    }
                }
            }
        }
        // Fails with the collected messages as its text when fewer than count arrived in time.
        assertTrue(found.size() >= count, String.valueOf(found));
        return found;
    }

    /**
     * keyAndValues alternates field name and expected text; the first row matching every pair is
     * returned, otherwise an AssertionError lists the pairs and all rows.
     */
    private static Map<String, Object> by(List<Map<String, Object>> rows, String... keyAndValues) {
        return rows.stream().filter(r -> {
            for (int i = 0; i < keyAndValues.length; i += 2) {
                // Values are compared as strings, so a long metric_time must be passed as
                // String.valueOf(long), and a missing field compares as "null".
                if (!keyAndValues[i + 1].equals(String.valueOf(r.get(keyAndValues[i])))) {
                    return false;
                }
            }
            return true;
        }).findFirst().orElseThrow(() -> new AssertionError(List.of(keyAndValues) + " not in " + rows));
    }

    private static double num(Map<String, Object> row, String key) {
        // A missing field throws NullPointerException and a non-numeric one ClassCastException.
        return ((Number) row.get(key)).doubleValue();
    }

    private void points(String key, String target, long start, double... values) throws Exception {
        // Writes one multi-row INSERT with one point per minute from start; each uuid is
        // model-target-index and the tags hold {"host":target}, which the metadata query later
        // returns as dimensions.
        StringBuilder sql = new StringBuilder("INSERT INTO cw.monitor_original_metric_data (uuid, target_model, target_name, metric_key,"
                + " metric_name, metric_time, metric_value, metric_tags, raw_metric) VALUES ");
        for (int i = 0; i < values.length; i++) {
            sql.append(i == 0 ? "" : ", ").append(String.format("('%s-%s-%d', '%s', '%s', '%s', '%s', %d, %s, '{\"host\":\"%s\"}', '')",
                    model, target, i, model, target, key, key, start + i * 60000L, values[i], target));
        }
        ch(sql.toString());
    }

    // single (sum), delta (last value minus the period before; a drop keeps the raw value) and composite (A/B)
    // rows per target and period go to Kafka, and the last execution time is kept; a metric without its aggregation
    // config is skipped alone
    @Test
    void derivedMetricJobSendsSingleDeltaAndCompositeRows() throws Exception {
        // b is three periods before t on a 3-minute boundary, so the points cover the periods [b,
        // b+3m) and [b+3m, t) plus one point at t.
        long b = System.currentTimeMillis() / 180000 * 180000 - 360000;
        long t = b + 360000;
        // For target a the first period sums 10+20+30 = 60 and the second 40+50+60 = 150; the 70
        // at t lies outside both.
        points("k1", "a", b, 10, 20, 30, 40, 50, 60, 70);
        points("k1", "b", b, 100, 110, 120, 5, 6, 7, 8);
        points("k2", "a", b, 1, 1, 1, 1, 1, 1, 1);
        long sum = metric("k1_sum", 2, 1, "3m", "{\"interval\":\"3m\",\"intervalSeconds\":180,\"metricType\":2,"
                + "\"metrics\":[{\"key\":\"A\",\"metricCode\":\"k1\",\"aggFunction\":\"sum\"}],\"allowedLateness\":0,\"timeUnit\":\"SECOND\"}");
        metric("k1_delta", 4, 1, "3m", "{\"interval\":\"3m\",\"intervalSeconds\":180,\"metricType\":4,"
                + "\"metrics\":[{\"key\":\"A\",\"metricCode\":\"k1\"}],\"allowedLateness\":0,\"timeUnit\":\"SECOND\"}");
        metric("k2_ratio", 3, 1, "3m", "{\"interval\":\"3m\",\"intervalSeconds\":180,\"metricType\":3,\"metrics\":[{\"key\":\"A\","
                + "\"metricCode\":\"k2\",\"aggFunction\":\"sum\"},{\"key\":\"B\",\"metricCode\":\"k1\",\"aggFunction\":\"sum\"}],\"computeFormula\":\"A/B\","
                + "\"allowedLateness\":0,\"timeUnit\":\"SECOND\"}");
        // Has no aggregation config; the other three metrics must still produce their rows.
        metric("k1_broken", 2, 1, "3m", null);
        TriggerParam param = new TriggerParam();
        // "3m" picks the 3-minute metrics, and the trigger time t is where the newest period ends.
        param.setExecutorParams("3m");
        param.setTriggerLastTime(t);

        List<Map<String, Object>> rows = kafka("derived_metric_topic", "target_model", 10, () -> {
            // Shard 0 of 1, so this single executor takes every metric; it is set inside the
            // action so it holds on the thread that calls execute.
            ShardingUtil.setShardingVo(new ShardingUtil.ShardingVO(0, 1));
            return derivedMetricJobHandler.execute(param);
        });
        // Each row is stamped with the end of its period: b+3m carries 60 and t carries 150.
        assertEquals(60.0, num(by(rows, "metric_key", "k1_sum", "target_name", "a", "metric_time", String.valueOf(b + 180000)), "metric_value"));
        assertEquals(150.0, num(by(rows, "metric_key", "k1_sum", "target_name", "a", "metric_time", String.valueOf(t)), "metric_value"));
        // Delta for a: last value of the period ending at t (60) minus the last value of the
        // period before (30) gives 30.
        assertEquals(30.0, num(by(rows, "metric_key", "k1_delta", "target_name", "a", "metric_time", String.valueOf(t)), "metric_value"));
        // For b, 7 minus 120 would be negative, so the raw last value 7 is sent instead.
        assertEquals(7.0, num(by(rows, "metric_key", "k1_delta", "target_name", "b", "metric_time", String.valueOf(t)), "metric_value"));
        Map<String, Object> ratio = by(rows, "metric_key", "k2_ratio", "target_name", "a", "metric_time", String.valueOf(t));
        // A is k2's sum 1+1+1 = 3, B is k1's sum 150 for target a, and 3/150 = 0.02; raw_metric
        // keeps both inputs in key order.
        assertEquals(0.02, num(ratio, "metric_value"), 1e-9);
        assertEquals("[{\"raw_name\":\"k2\",\"raw_value\":3.0},{\"raw_name\":\"k1\",\"raw_value\":150.0}]", JSON.toJSONString(ratio.get("raw_metric")));
        // The half-second pause comes before reading the execution record, so a record written
        // after the Kafka rows still gets counted.
        Thread.sleep(500);
        assertEquals(t, new JdbcTemplate(mysql).queryForObject("SELECT last_execute_time FROM tbl_monitor_derived_metric_execute WHERE metric_id = ?",
                Long.class, sum));
    }

    // /metric/metadata/test runs the 2m derived metrics outside an xxl-job thread
    @Test
    void metadataTestRunsTheTwoMinuteJob() throws Exception {
        // a is the current 2-minute boundary; points fall at a-3m, a-2m, a-1m and a with values 1
        // to 4.
        long a = System.currentTimeMillis() / 120000 * 120000;
        points("k1", "a", a - 180000, 1, 2, 3, 4);
        metric("k1_max", 2, 1, "2m", "{\"interval\":\"2m\",\"intervalSeconds\":120,\"metricType\":2,"
                + "\"metrics\":[{\"key\":\"A\",\"metricCode\":\"k1\",\"aggFunction\":\"max\"}],\"allowedLateness\":0,\"timeUnit\":\"SECOND\"}");
        List<Map<String, Object>> rows = kafka("derived_metric_topic", "target_model", 2,
                () -> call(HttpMethod.GET, "/api/v1/metric/metadata/test", null));
        // The period [a-2m, a) holds 2 and 3, so max gives 3 at metric_time a.
        assertEquals(3.0, num(by(rows, "metric_key", "k1_max", "metric_time", String.valueOf(a)), "metric_value"));
    }

    /** two targets in the Redis mirror, cpu (level 1, delay 1) and mem (level 10, a life-line metric), their health */
    private void healthData(long t) throws Exception {
        JdbcTemplate db = new JdbcTemplate(mysql);
        // Level is the weight in the health mean; mem's level 10 also marks it as the life-line
        // metric.
        long cpu = metric("cpu", 1, 1, "1m", null);
        long mem = metric("mem", 1, 10, "1m", null);
        strategyId = insert(db, "INSERT INTO tbl_monitor_strategy (account_id, name, model_id, strategy_scope, priority, status, health_run_status,"
                + " creation_user_id) VALUES (110, ?, ?, 1, 1600, 1, 1, 2)", model, model);
        // cpu's rule has delay 1 and mem's delay 0, which is why a job at t also scores t minus
        // one minute.
        for (Object[] r : new Object[][] {{cpu, 1}, {mem, 0}}) {
            db.update("INSERT INTO tbl_monitor_rule (account_id, monitor_strategy_id, metric_id, rule_type, `condition`, alert_interval, config,"
                    + " run_status, health_run_status, joint_config_status, message_send) VALUES (110, ?, ?, 1, '{\"compareRule\":\"GT\"}', '1m', ?, 1, 1, 1, 1)",
                    strategyId, r[0], "{\"delay\":" + r[1] + "}");
        }
        // The Redis hash keyed m_model_ plus the model maps each target name to its CI id and
        // name, which the scores carry as ci_id.
        redis.opsForHash().put("m_model_" + model, "a", "{\"ci_id\":\"ci-a\",\"ci_name\":\"A\"}");
        redis.opsForHash().put("m_model_" + model, "b", "{\"ci_id\":\"ci-b\",\"ci_name\":\"B\"}");
        // Health values: a has cpu 70 at t-1m, cpu 90 and mem 40 at t; b has cpu 60 at t-1m and 50
        // at t.
        ch(String.format("INSERT INTO cw.monitor_metric_health (metric_model, metric_key, target_name, metric_time, metric_health_value, metric_tags)"
                + " VALUES ('%1$s', 'cpu', 'a', %2$d, 70, '{}'), ('%1$s', 'cpu', 'a', %3$d, 90, '{}'), ('%1$s', 'mem', 'a', %3$d, 40, '{}'),"
                + " ('%1$s', 'cpu', 'b', %2$d, 60, '{}'), ('%1$s', 'cpu', 'b', %3$d, 50, '{}')", model, t - 60000, t));
    }

    // per target the level-weighted mean, capped by the lowest life-line metric, at the trigger time and, for the
    // rule delay of 1 minute, one minute earlier; the shard gets the model through its weight in m_MODEL_WEIGHTS
    @Test
    void healthComputeScoresEachTargetOfTheShard() throws Exception {
        // Two whole minutes back, so both t and t-1m already have health data.
        long t = System.currentTimeMillis() / 60000 * 60000 - 120000;
        healthData(t);
        // With two shards, this large weight for the model is what the test relies on for shard 0
        // to receive it.
        redis.opsForHash().put("m_MODEL_WEIGHTS", model, "1000000000");
        TriggerParam param = new TriggerParam();
        param.setExecutorParams("1m");
        param.setTriggerLastTime(t);
        List<Map<String, Object>> rows = kafka("health_score_topic", "health_model", 4, () -> {
            ShardingUtil.setShardingVo(new ShardingUtil.ShardingVO(0, 2));
            return healthComputeHandler.execute(param);
        });
        Map<String, Object> a = by(rows, "target_name", "a", "health_time", String.valueOf(t));
        // For a at t the weighted mean is (90*1 + 40*10)/11 ≈ 44.5, capped by the life-line mem
        // value 40.
        assertEquals(40.0, num(a, "health_value"));
        assertEquals("ci-a", a.get("ci_id"));
        assertEquals(50.0, num(by(rows, "target_name", "b", "health_time", String.valueOf(t)), "health_value"));
        // At t-1m only cpu has data, so a scores 70 and b scores 60, stamped one minute before the
        // trigger.
        assertEquals(70.0, num(by(rows, "target_name", "a", "health_time", String.valueOf(t - 60000)), "health_value"));
        assertEquals(60.0, num(by(rows, "target_name", "b", "health_time", String.valueOf(t - 60000)), "health_value"));
        // the model's queue size gauge reports the newest value, not the first
        String queueSize = "domm_health_compute_queue_size_gauge";
        // After the run the model's queue gauge reads 2.0; registering the same name and tags
        // again with 7 must replace that value.
        assertEquals(2.0, meterRegistry.get(queueSize).tag("model_id", model).gauge().value());
        customMetricUtils.guageMeter(CustomMeticParam.build(gauge -> {
            gauge.setName(queueSize);
            gauge.setTags(CustomMetricTagHelp.buildGaugeTags(CustomMetricTagHelp.build(tag -> tag.setModelId(model))));
            gauge.setMedian(7);
        }));
        assertEquals(7.0, meterRegistry.get(queueSize).tag("model_id", model).gauge().value());
    }

    // the replay runs the health job at each minute of the range
    @Test
    void historyHealthComputeReplaysEachMinute() throws Exception {
        long t = System.currentTimeMillis() / 60000 * 60000 - 120000;
        healthData(t);
        // Replays from t-1m to t, so both minutes are scored; for a, t-1m gives 70 and t gives 40
        // as in the scheduled job.
        List<Map<String, Object>> rows = kafka("health_score_topic", "health_model", 3, () -> call(HttpMethod.GET,
                "/api/v1/historyJob/healthCompute?startTime=" + (t - 60000) + "&endTime=" + t + "&intervalMs=10", null));
        assertEquals(70.0, num(by(rows, "target_name", "a", "health_time", String.valueOf(t - 60000)), "health_value"));
        assertEquals(40.0, num(by(rows, "target_name", "a", "health_time", String.valueOf(t)), "health_value"));
    }

    /** the body as fastjson writes it */
    @Override
    protected Map<String, Object> call(HttpMethod method, String path, Object body, Object... vars) {
        // Serialises the body with json() before passing it on, so these requests carry fastjson's
        // rendering of the maps.
        return super.call(method, path, json(body), vars);
    }

    // the latest score with its formula, the per-target switch (an inactive row, removed again when switched on),
    // refused while the strategy computes no health; the derived metrics with their dimensions
    @Test
    void healthQueriesAndSwitch() throws Exception {
        // Seeds the current minute so the strategy, rules and Redis mirror exist for the queries
        // below.
        healthData(System.currentTimeMillis() / 60000 * 60000);
        long now = System.currentTimeMillis();
        // The newer message (now-30s, score 40) must win over the older one (now-90s, score 70).
        ch(String.format("INSERT INTO cw.monitor_health_message (health_model, target_name, ci_id, health_time, health_value, health_composition)"
                + " VALUES ('%1$s', 'a', 'ci-a', %2$d, 40, '[]'), ('%1$s', 'a', 'ci-a', %3$d, 70, '[]')", model, now - 30000, now - 90000));
        Map<String, Object> score = data(call(HttpMethod.GET, "/api/v1/health?healthModel=" + model + "&healthTarget=a", null));
        assertEquals(40.0, num(score, "score"));
        assertEquals(1, score.get("scope"));
        // The formula shows the level weights from healthData: cpu times 1 and mem times 10,
        // divided by 1+10.
        assertEquals("((cpu)*1+(mem)*10)/(1+10)", score.get("healthComputeFormula"));

        Map<String, Object> off = new HashMap<>(Map.of("modelId", model, "targetName", "a", "ciId", "ci-a", "status", 0));
        data(call(HttpMethod.PUT, "/api/v1/health/status", off));
        Map<String, Object> status = data(call(HttpMethod.GET, "/api/v1/health/status?modelId=" + model + "&targetName=a", null));
        // Switching off stores an inactive row for the target, which the status query reports as
        // status 0 with scope 2.
        assertEquals(List.of(0, 2), List.of(status.get("status"), status.get("scope")));
        off.put("status", 1);
        data(call(HttpMethod.PUT, "/api/v1/health/status", off));
        status = data(call(HttpMethod.GET, "/api/v1/health/status?modelId=" + model + "&targetName=a", null));
        // Switching back on removes that row, so the query falls back to status 1 and scope 1.
        assertEquals(List.of(1, 1), List.of(status.get("status"), status.get("scope")));
        new JdbcTemplate(mysql).update("UPDATE tbl_monitor_strategy SET health_run_status = 0 WHERE id = ?", strategyId);
        // With the strategy's health_run_status at 0, the switch request is refused with error
        // code 1030046.
        assertEquals("1030046", call(HttpMethod.PUT, "/api/v1/health/status", off).get("error_code"));

        long derived = metric("cpu_max", 2, 1, "1m", null);
        points("cpu_max", "a", now - 120000, 1);
        List<Map<String, Object>> metrics = data(call(HttpMethod.GET, "/api/v1/health/metadata?modelId=" + model + "&targetId=ci-a", null));
        // The entries are keyed as the metric id plus "_0", and the dimensions come from the host
        // tag that points() wrote.
        assertEquals(List.of(derived + "_0", derived + "_0", "{host=a}"), List.of(metrics.get(0).get("parentKey"), metrics.get(1).get("key"),
                String.valueOf(metrics.get(0).get("dimensions"))));
    }
}
