/*
 * Drives the monitor service end to end over HTTP and checks its answers against rows written
 * directly into relational tables through jdbc, into ClickHouse and into Redis. Before every test,
 * setUp creates a fresh strategy, three metrics and two rules under the run-unique prefix P. After
 * every test, cleanUp removes them by account, by model or by time window, along with only the
 * Redis hash fields this class recorded. Every timestamp is offset from T by whole minutes, so
 * each row lands on the edge of a one-minute bucket. The helpers point, health, data, call, ch,
 * jdbc and redis are inherited from JobsTestSupport.
 */
package com.ixnodor.aops.monitor;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.ixnodor.aops.monitor.enums.AggregationInterval;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Health scores, metric charts with algorithm bands and levels, metric correlation over the gRPC
 * ComputeService stand-in, metric display config. Data made here: a model of its own (metrics, a model-wide
 * strategy with a threshold and a baseline rule, health status) in an account of its own, health, metric and
 * algorithm rows in ClickHouse at a time window of this run; correlation uses the CMDB seed (app-pay -> uri-pay-submit).
 */
class HealthChartJobsTest extends JobsTestSupport {

    /**
     * The run-unique prefix serves as the model id, the strategy name and the stem of each metric
     * code, so this run's rows are told apart from those of other runs.
     */
    private static final String P = "hc" + System.nanoTime() % 1_000_000_000L;
    /**
     * A whole-minute timestamp, since both terms are multiples of 60,000 ms. It is shifted by up
     * to a million minutes per run, so ClickHouse rows from different runs seldom share a window.
     */
    private static final long T = 21_700_000L * 60_000L + System.nanoTime() % 1_000_000L * 60_000L;
    /**
     * The account id is varied per run, so the account-scoped deletes in cleanUp reach only this
     * run's rows.
     */
    private static final long ACCOUNT = 8_000_000_000L + System.nanoTime() % 1_000_000_000L;
    private static final String A = P + "-a";
    private static final String B = P + "-b";

    /**
     * Each entry is a key, a newline, then a field, naming a Redis hash field this run created.
     * cleanUp deletes exactly these entries.
     */
    private final List<String> redisFieldsAdded = new ArrayList<>();

    /**
     * Ids of the CPU and MEM metrics, assigned again by setUp before every test.
     */
    private long cpu;
    private long mem;

    HealthChartJobsTest() {
        super(ACCOUNT, "8", "hc");
    }

    @BeforeEach
    void setUp() throws Exception {
        // strategy_scope 1 makes the strategy cover the whole model, so its rules apply to targets
        // A and B without any target rows.
        jdbc.update("INSERT INTO tbl_monitor_strategy (account_id, name, model_id, strategy_scope, is_deleted) VALUES (?, ?, ?, 1, 0)",
                ACCOUNT, P, P);
        // The id is read back by model_id, which is unique to this run because P is.
        long strategy = jdbc.queryForObject("SELECT id FROM tbl_monitor_strategy WHERE model_id = ?", Long.class, P);
        // The levels 3, 2 and 0 become the weights of the health formula checked later. The
        // level-0 LOG metric is left out of that formula.
        cpu = addMetric(P + ".cpu", P + " CPU", 3, P);
        mem = addMetric(P + ".mem", P + " MEM", 2, P);
        addMetric(P + ".log", P + " LOG", 0, P);
        // Rule type 3 is a baseline rule whose condition names algorithm id P. The band it is
        // checked against comes from the algorithm rows that cpuWithBaseline writes.
        jdbc.update("INSERT INTO tbl_monitor_rule (account_id, monitor_strategy_id, metric_id, rule_type, `condition`, is_deleted)"
                + " VALUES (?, ?, ?, 3, ?, 0)", ACCOUNT, strategy, cpu, "{\"compareRule\":\"GT\",\"algorithmEnglishName\":"
                + "\"Dynamic Baseline Forecast\",\"interfaceType\":0,\"algorithmPrimaryId\":\"" + P + "\",\"algorithmScene\":\"forecasting\"}");
        // Rule type 1 is a threshold rule with two levels. A value of 69 is over 50 but not over
        // 90, so it rates 警告.
        jdbc.update("INSERT INTO tbl_monitor_rule (account_id, monitor_strategy_id, metric_id, rule_type, `condition`, is_deleted)"
                + " VALUES (?, ?, ?, 1, ?, 0)", ACCOUNT, strategy, mem,
                "{\"compareRule\":\"GT\",\"monitorAlertLevelList\":[{\"level\":\"严重\",\"value\":90.0},{\"level\":\"警告\",\"value\":50.0}]}");
    }

    @AfterEach
    void cleanUp() throws Exception {
        jdbc.update("DELETE FROM tbl_monitor_rule WHERE account_id = ?", ACCOUNT);
        jdbc.update("DELETE FROM tbl_monitor_strategy WHERE account_id = ?", ACCOUNT);
        jdbc.update("DELETE FROM tbl_monitor_metric_metadata WHERE account_id = ?", ACCOUNT);
        // Health status rows carry no account id, so they are removed by model id.
        jdbc.update("DELETE FROM tbl_monitor_target_health_status WHERE model_id = ?", P);
        jdbc.update("DELETE FROM tbl_monitor_metric_display_config WHERE account_id = ?", ACCOUNT);
        // Removes health rows by time window. The window covers T-120,000 through T, so it also
        // catches the APP row written at T-60,000 for the summary check. ALTER … DELETE runs as a
        // ClickHouse mutation in the background.
        ch("ALTER TABLE cw.monitor_health_message DELETE WHERE health_time > " + (T - 200_000) + " AND health_time <= " + T);
        // Matches metric points by model or by metric-key prefix. The prefix also catches the APP
        // and URI points of the correlation test.
        ch("ALTER TABLE cw.monitor_original_metric_data DELETE WHERE target_model = '" + P + "' OR metric_key LIKE '" + P + "%'");
        ch("ALTER TABLE cw.doia_algorithm_result DELETE WHERE model_id = '" + P + "'");
        // Each entry is split at the newline added when it was recorded. Seed fields that already
        // existed were never recorded, so they survive.
        for (String field : redisFieldsAdded) {
            String[] f = field.split("\n");
            redis.opsForHash().delete(f[0], f[1]);
        }
    }

    private long addMetric(String code, String name, int level, String model) {
        // metric_code and metric_key get the same value, and the level becomes the health weight.
        // The id is then read back by code within this account.
        jdbc.update("INSERT INTO tbl_monitor_metric_metadata (metric_code, metric_key, metric_name, metric_type, metric_scope,"
                + " metric_level, metric_model, metric_interval, is_deleted, account_id) VALUES (?, ?, ?, 1, 1, ?, ?, '1m', 0, ?)",
                code, code, name, level, model, ACCOUNT);
        return jdbc.queryForObject("SELECT id FROM tbl_monitor_metric_metadata WHERE metric_code = ? AND account_id = ?",
                Long.class, code, ACCOUNT);
    }

    /** cpu of target a rises 40..58 over ten minutes to T; its baseline band is 40..52.5 */
    private void cpuWithBaseline() throws Exception {
        // The algorithm rows are keyed by this MD5 of the model, the metric key, target A, the
        // empty tags {} and the algorithm id P, joined with underscores.
        String task = DigestUtils.md5Hex(P + "_" + P + ".cpu_" + A + "_{}_" + P);
        for (int i = 0; i < 10; i++) {
            // i runs from 0 to 9, so the times go from T-9 minutes to T and the values from 40 to
            // 58 in steps of 2.
            long t = T - (9 - i) * 60_000L;
            point(P, A, P + ".cpu", t, 40 + i * 2, "{}");
            // Each minute gets a band with lower 40, baseline 50 and upper 52.5, the values that
            // metricTrend is checked against.
            ch("INSERT INTO cw.doia_algorithm_result (model_id, task_id, data_time, data_json, data_version, algorithm_result_time,"
                    + " status, algorithm_result_type, forecast_code, scene) VALUES ('" + P + "', '" + task + "', " + t
                    + ", '{\"forecast_timestamp\":" + t + ".0,\"forecast_baseline\":50.0,\"forecast_upper\":52.5,\"forecast_lower\":40.0}', 1, "
                    + t + ", 0, 'baselinelist', 'FORECAST', 'forecasting')");
        }
    }

    private void hset(String key, String field, String value) {
        // A field that already exists, such as one from the CMDB seed, is neither overwritten nor
        // recorded, so cleanUp leaves it in place.
        if (!redis.opsForHash().hasKey(key, field)) {
            redis.opsForHash().put(key, field, value);
            redisFieldsAdded.add(key + "\n" + field);
        }
    }

    @Test
    void healthScoresListsTimeAxisAndSummary() throws Exception {
        // Gives A status 1, which singleTargetHealth must report back.
        jdbc.update("INSERT INTO tbl_monitor_target_health_status (model_id, target_name, scope, status) VALUES (?, ?, 2, 1)", P, A);
        // Writes three minutes of scores for A, one score for B at T-60,000, and one for the APP
        // target pay that the summary check reads.
        health(P, A, "", T - 120_000, 90.125);
        health(P, A, "", T - 60_000, 80.555);
        health(P, A, "", T, 85.345);
        health(P, B, "", T - 60_000, 70);
        health("APP", "pay", "", T - 60_000, 66.5);

        JsonNode vo = data("GET", "/api/v1/singleTargetHealth?modelId=" + P + "&targetName=" + A + "&currentTime=" + T, null);
        // The row at T holds 85.345, which is shown with two decimals as 85.35.
        assertThat(vo.path("score").asDouble()).isEqualTo(85.35);
        assertThat(vo.path("status").asInt()).isEqualTo(1);
        // level-weighted, the NORMAL (0) metric left out
        assertThat(vo.path("healthComputeFormula").asText()).isEqualTo("((" + P + " CPU)*3+(" + P + " MEM)*2)/(3+2)");
        // half a minute after the last row: it is still the score (the look-back is intervalSize minutes)
        assertThat(data("GET", "/api/v1/singleTargetHealth?modelId=" + P + "&targetName=" + A + "&currentTime=" + (T + 30_000), null)
                .path("score").asDouble()).isEqualTo(85.35);

        JsonNode list = data("GET", "/api/v1/singleTargetHealthList?modelId=" + P + "&targetName=" + A
                + "&startTime=" + (T - 180_000) + "&endTime=" + T, null).path("healthResultList");
        // Only A's three rows in the window appear, oldest first, with their scores unrounded.
        assertThat(list).hasSize(3);
        assertThat(list.get(0).path("healthScore").asDouble()).isEqualTo(90.125);
        assertThat(list.get(2).path("time").asLong()).isEqualTo(T);

        JsonNode axis = data("POST", "/api/v1/timeAxisHealth", "{\"modelId\":\"" + P + "\",\"targets\":[\"" + A + "\",\"" + B
                + "\"],\"startTime\":" + (T - 180_000) + ",\"endTime\":" + T + "}").path("healthResultList");
        // Four one-minute buckets run from T-180,000 to T inclusive. The first bucket has no row,
        // so its score is null.
        assertThat(axis).hasSize(4);
        assertThat(axis.get(0).path("healthScore").isNull()).isTrue();
        // The bucket at T-60,000 averages A's 80.555 and B's 70, giving 75.2775.
        assertThat(axis.get(2).path("healthScore").asDouble()).isEqualTo((80.555 + 70) / 2);

        // the CI's target name comes from CMDB (APP's key attribute app_code)
        JsonNode summary = data("GET", "/api/v1/health/healthSummary?modelId=APP&ciId=app-pay&currentTime=" + T, null);
        // 66.5 is the APP row for target pay at T-60,000.
        assertThat(summary.path("healthScore").asDouble()).isEqualTo(66.5);
    }

    @Test
    void timeAxisWithoutCisGivesAnEmptyAxisAndWideSpansAggregate() throws Exception {
        health(P, A, "", T - 60_000, 60);
        // An empty ciIds list selects no targets. A's score at T-60,000 is therefore not shown,
        // and all four buckets stay null.
        JsonNode empty = data("POST", "/api/v1/timeAxisHealth", "{\"modelId\":\"" + P + "\",\"ciIds\":[],\"startTime\":"
                + (T - 180_000) + ",\"endTime\":" + T + "}").path("healthResultList");
        assertThat(empty).hasSize(4).allMatch(r -> r.path("healthScore").isNull());

        // no targets: the model's CIs from Redis m_model_<model>; a week is cut into 30-minute buckets
        redis.opsForHash().put("m_model_" + P, A, "{\"ci_id\":\"" + A + "\"}");
        // The m_<model>&<ci> hash gives the CI its target name, A.
        redis.opsForHash().put("m_" + P + "&" + A, "targetName", A);
        redisFieldsAdded.add("m_model_" + P + "\n" + A);
        redisFieldsAdded.add("m_" + P + "&" + A + "\ntargetName");
        JsonNode week = data("POST", "/api/v1/timeAxisHealth", "{\"modelId\":\"" + P + "\",\"startTime\":" + (T - 7 * 86_400_000L)
                + ",\"endTime\":" + T + "}").path("healthResultList");
        // Over seven days, the buckets lie 1,800,000 ms (30 minutes) apart.
        assertThat(week.get(1).path("time").asLong() - week.get(0).path("time").asLong()).isEqualTo(1_800_000L);
        // Only the bucket holding T-60,000 has a score, and its value is A's 60.
        assertThat(week.findValues("healthScore").stream().filter(v -> !v.isNull()).map(JsonNode::asDouble)).containsExactly(60.0);
        // the time axis's 2-minute buckets for 12-24 h are its own: a metric chart over 13 hours keeps 1-minute buckets
        assertThat(AggregationInterval.getAggregationIntervalMs(13 * 3_600_000L, 60_000L)).isEqualTo(60_000L);
    }

    @Test
    void metricTrendOverlaysTheBaselineBandAndFlagsPointsAboveIt() throws Exception {
        cpuWithBaseline();
        JsonNode graph = data("POST", "/api/v1/metric/metadata/metricTrend", "{\"metricId\":" + cpu + ",\"modelId\":\"" + P
                + "\",\"targetName\":\"" + A + "\",\"startTime\":" + (T - 600_000) + ",\"endTime\":" + T + "}");
        // Rule type 3 comes from the baseline rule that setUp put on cpu.
        assertThat(graph.path("ruleType").asInt()).isEqualTo(3);
        JsonNode points = graph.path("result");
        assertThat(points).hasSize(10);
        // The band's upper value of 52.5 is attached to each point.
        assertThat(points.get(0).path("up").asDouble()).isEqualTo(52.5);
        assertThat(points.get(6).path("anomaly").asInt()).isZero();   // 52
        assertThat(points.get(7).path("anomaly").asInt()).isEqualTo(1); // 54
        assertThat(graph.path("metricStatistical").path("max").asDouble()).isEqualTo(58.0);
    }

    @Test
    void metricWithoutRuleChartsItsPointsAlone() throws Exception {
        // A level-1 metric with no rule, so its chart has no rule type and no band.
        long disk = addMetric(P + ".disk", P + " DISK", 1, P);
        point(P, A, P + ".disk", T - 60_000, 7, "{}");
        point(P, A, P + ".disk", T, 9, "{}");
        point(P, A, P + ".disk", T + 60_000, 99, "{}"); // after the chart's end
        JsonNode graph = data("POST", "/api/v1/metric/metadata/metricTrend", "{\"metricId\":" + disk + ",\"modelId\":\"" + P
                + "\",\"targetName\":\"" + A + "\",\"startTime\":" + (T - 300_000) + ",\"endTime\":" + T + "}");
        assertThat(graph.path("ruleType").isNull()).isTrue();
        // The window holds only the rows at T-60,000 and T. Its earlier minutes have no rows and
        // yield no points.
        assertThat(graph.path("result").findValues("currentValue").stream().map(JsonNode::asDouble)).containsExactly(7.0, 9.0);
    }

    @Test
    void metricInfoGivesLatestValuesAndLevelsByRuleType() throws Exception {
        cpuWithBaseline();
        point(P, A, P + ".mem", T - 60_000, 69, "{}");
        // Maps CI P-ci to target A in the model's Redis hash, which metricInfo uses to resolve the
        // ciId.
        hset("m_model_" + P, A, "{\"ci_id\":\"" + P + "-ci\"}");
        JsonNode infos = data("POST", "/api/v1/metric/metadata/metricInfo", "{\"modelId\":\"" + P + "\",\"ciId\":\"" + P
                + "-ci\",\"startTime\":" + (T - 120_000) + ",\"endTime\":" + T + "}");
        // There is one entry per metric of P, in the order cpu, mem, log.
        assertThat(infos).hasSize(3);
        JsonNode cpuInfo = infos.get(0);
        assertThat(cpuInfo.path("targetName").asText()).isEqualTo(A);
        // 58 is cpu's point at T, the latest one in the window.
        assertThat(cpuInfo.path("value").asDouble()).isEqualTo(58.0);
        assertThat(cpuInfo.path("level").asText()).isEqualTo("中等");   // baseline: 58 over 52.5, health from the band
        assertThat(infos.get(1).path("level").asText()).isEqualTo("警告"); // threshold: 69 > 50
        // The log metric has no points, so its value is null.
        assertThat(infos.get(2).path("value").isNull()).isTrue();

        // a CI the Redis cache does not know is refused
        assertThat(call("POST", "/api/v1/metric/metadata/metricInfo", "{\"modelId\":\"" + P + "\",\"ciId\":\"" + P + "-none\"}")
                .path("data").isNull()).isTrue();
    }

    @Test
    void dimensionGraphGivesOneSeriesPerTagSet() throws Exception {
        for (int i = 0; i < 3; i++) {
            // Host x gets the values 60 to 62 and host y gets 30 to 32, spread over T, T-1 minute
            // and T-2 minutes.
            point(P, A, P + ".mem", T - i * 60_000L, 60 + i, "{\"host\":\"x\"}");
            point(P, A, P + ".mem", T - i * 60_000L, 30 + i, "{\"host\":\"y\"}");
        }
        JsonNode graph = data("POST", "/api/v1/metric/metadata/dimensionMetricGraph", "{\"metricId\":" + mem + ",\"targetName\":\""
                + A + "\",\"startTime\":" + (T - 300_000) + ",\"endTime\":" + T + "}");
        assertThat(graph.path("ruleType").asInt()).isEqualTo(1);
        // Each distinct tag JSON forms its own series, keyed by the tag string.
        assertThat(graph.path("dimensionMetricGraphs").findValues("metricDimensionKey").stream().map(JsonNode::asText))
                .containsExactlyInAnyOrder("{\"host\":\"x\"}", "{\"host\":\"y\"}");

        JsonNode filtered = data("POST", "/api/v1/metric/metadata/dimensionMetricGraph", "{\"metricId\":" + mem + ",\"targetName\":\""
                + A + "\",\"startTime\":" + (T - 300_000) + ",\"endTime\":" + T
                + ",\"dimensionConfig\":{\"dimensionConditions\":[{\"key\":\"host\",\"compare\":\"IN\",\"values\":[\"y\"]}]}}");
        // The IN filter on host keeps only y, whose largest value is 32, written at T-2 minutes.
        assertThat(filtered.path("dimensionMetricGraphs")).hasSize(1);
        assertThat(filtered.path("dimensionMetricGraphs").get(0).path("metricStatistical").path("max").asDouble()).isEqualTo(32.0);
    }

    @Test
    void correlationRanksTheTopologysMetricsAgainstTheEntrance() throws Exception {
        // Both metrics have level 2 and sit on the seed models APP and URI. Their keys start with
        // P, so cleanUp's LIKE pattern removes their points.
        addMetric(P + "-rt", P + " rt", 2, "APP");
        addMetric(P + "-err", P + " err", 2, "URI");
        // hset keeps any seed entry already present. These entries map the target names to the
        // seed CIs app-pay and uri-pay-submit.
        hset("m_model_APP", "pay", "{\"ci_id\":\"app-pay\",\"ci_name\":\"支付中心\"}");
        hset("m_model_URI", "/pay/submit", "{\"ci_id\":\"uri-pay-submit\",\"ci_name\":\"/pay/submit\"}");
        // The request carries no time, so the points use real time: ten whole minutes ending one
        // minute before the current minute.
        long now = System.currentTimeMillis() / 60_000L * 60_000L - 60_000L;
        for (int i = 0; i < 10; i++) {
            long t = now - (9 - i) * 60_000L;
            // rt rises linearly from 100 to 145. err runs 0, 3, 4, 7, 8, 11, 12, 15, 16, 19, which
            // is close to linear, hence its correlation above 0.99.
            point("APP", "pay", P + "-rt", t, 100 + i * 5, "{}");
            point("URI", "/pay/submit", P + "-err", t, i * 2 + i % 2, "{}");
        }
        JsonNode result = data("POST", "/api/v1/metric/correlation",
                "{\"ciId\":\"app-pay\",\"metric\":\"" + P + "-rt\",\"top\":5,\"isCallChain\":false}");
        // The two results are the entrance metric itself and the URI metric reached through the
        // topology.
        assertThat(result).hasSize(2);
        assertThat(result.get(0).path("ciId").asText()).isEqualTo("app-pay");
        // The entrance metric correlates perfectly with itself, so it ranks first.
        assertThat(result.get(0).path("correlation").asDouble()).isEqualTo(1.0);
        JsonNode err = result.get(1);
        assertThat(err.path("ciName").asText()).isEqualTo("/pay/submit");
        assertThat(err.path("metricCode").asText()).isEqualTo(P + "-err");
        // The hierarchy label is the CMDB level of the URI model.
        assertThat(err.path("hierarchy").asText()).isEqualTo("接口层");
        assertThat(err.path("correlation").asDouble()).isGreaterThan(0.99);
        // All ten minutes of err are returned.
        assertThat(err.path("metrics")).hasSize(10);

        // an entrance CI without data of its own: nothing to correlate
        assertThat(data("POST", "/api/v1/metric/correlation", "{\"ciId\":\"app-order\",\"metric\":\"" + P
                + "-rt\",\"top\":5,\"isCallChain\":false}")).isEmpty();
    }

    @Test
    void displayConfigFallsBackToTheModelsMetricsUntilEdited() throws Exception {
        // Before any edit, the model's three metrics form the default, and no stored id exists.
        JsonNode defaults = data("GET", "/api/v1/monitor/displayconfig/getDisplayConfig?modelId=" + P, null);
        assertThat(defaults.path("id").isNull()).isTrue();
        assertThat(defaults.path("value")).hasSize(3);

        data("PUT", "/api/v1/monitor/displayconfig/editDisplayConfig", "{\"modelId\":\"" + P + "\",\"value\":[{\"metricId\":" + mem
                + "},{\"metricId\":" + cpu + "}]}");
        // The second edit replaces the first list rather than merging with it.
        data("PUT", "/api/v1/monitor/displayconfig/editDisplayConfig", "{\"modelId\":\"" + P + "\",\"value\":[{\"metricId\":" + mem + "}]}");
        JsonNode stored = data("GET", "/api/v1/monitor/displayconfig/getDisplayConfig?modelId=" + P, null);
        assertThat(stored.path("value").findValues("metricId").stream().map(JsonNode::asLong)).containsExactly(mem);
        // Both edits touched a single row for this account, so an edit updates the stored config
        // in place.
        assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM tbl_monitor_metric_display_config WHERE account_id = ?",
                Integer.class, ACCOUNT)).isEqualTo(1);
    }
}
