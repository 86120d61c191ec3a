/*
 * Exercises the monitor service's multi-dimension, algorithm-task, call-chain, scene and
 * saved-data endpoints over data this test seeds itself. The static P, T and ACCOUNT values are
 * shared by every test and make all seeded ids, names, tags and times unique to one run. Each test
 * seeds rows first, often through dimensionData or callChainData, then sends requests and checks
 * the JSON it gets back. Alerts named through submitBody are collected in alerts, and cleanUp uses
 * them after every test, together with the run prefix, to remove the MySQL, ClickHouse and Redis
 * data again.
 */
package com.ixnodor.aops.monitor;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.ixnodor.aops.monitor.entity.CallChainOriginalSourceData;
import com.ixnodor.aops.monitor.mapper.clickhouse.CallChainSourceDataMapper;
import com.ixnodor.aops.monitor.service.SceneService;
import com.ixnodor.cmdb.rpc.api.CiRpcService;
import com.ixnodor.cmdb.rpc.pojo.vo.CiInfoReqVo;

import java.util.ArrayList;
import java.util.List;

import org.apache.dubbo.config.ReferenceConfig;
import org.apache.dubbo.config.spring.ServiceBean;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.SerializationUtils;

import tk.mybatis.mapper.entity.Config;
import tk.mybatis.mapper.entity.Example;
import tk.mybatis.mapper.mapperhelper.EntityHelper;

/**
 * Multi-dimension drill-down and the algorithm task over the gRPC AlgorithmService stand-in (which runs the
 * task's SQL on ClickHouse and writes its results back), call-chain views, scene detail, saved UI data. Data made
 * here: dimension, topology, metric, span, trace and health rows in ClickHouse at a time window of this run, call
 * chains and tasks in MySQL, a scene CI in the CMDB stand-in, Redis keys; all named with this run's prefix.
 */
class MultiDimensionCallChainJobsTest extends JobsTestSupport {

    /**
     * "mdc" plus up to nine digits of the nano clock. Every id, name, alert and Redis key made
     * here starts with it, so the LIKE and exact-name deletes in cleanUp reach only this run's
     * data.
     */
    private static final String P = "mdc" + System.nanoTime() % 1_000_000_000L;
    /**
     * Both terms are whole multiples of 60_000, so T is a whole minute in milliseconds. Points
     * seeded at T minus whole minutes therefore fall on the 1m buckets the requests ask for, and
     * each run moves the window by up to a million minutes.
     */
    private static final long T = 20_000_000L * 60_000L + System.nanoTime() % 1_000_000L * 60_000L;
    /**
     * Per-run account id of at least 8_100_000_000. The datasource and metric metadata rows are
     * deleted by it, and the scene CI and the direct getScene call use it.
     */
    private static final long ACCOUNT = 8_100_000_000L + System.nanoTime() % 1_000_000_000L;
    private static final String TABLE = "monitor_dimension_detail_data";
    /**
     * The only metric key dimensionData writes. Its ClickHouse rows are removed by this exact
     * value.
     */
    private static final String KEY = P + ".rt";

    /**
     * Alert ids submitted or inserted during this test, so cleanUp can find their analysis ids.
     */
    private final List<String> alerts = new ArrayList<>();
    /**
     * Used directly for the Example form of the span lookup, without going through HTTP.
     */
    @Autowired
    private CallChainSourceDataMapper callChainSourceDataMapper;
    /**
     * Called directly only to check that the scene object it returns can be Java-serialized.
     */
    @Autowired
    private SceneService sceneService;

    /**
     * The account and the "8" come back as the account and user of the CMDB CI and as the
     * arguments of sceneService.getScene.
     */
    MultiDimensionCallChainJobsTest() {
        super(ACCOUNT, "8", "mdc");
    }

    /**
     * The ALTER TABLE ... DELETE statements are ClickHouse's mutation form of a row delete. They
     * match on the run prefix or on KEY, so other data in the shared cw tables is left alone.
     */
    @AfterEach
    void cleanUp() throws Exception {
        // Result rows can only be found through the task table's analysis ids, so this loop has to
        // run before the task rows are deleted just below.
        for (String alert : alerts) {
            for (String id : jdbc.queryForList(
                    "SELECT algorithm_analysis_id FROM tbl_monitor_algorithm_dimension_task WHERE alert_id = ?", String.class, alert)) {
                ch("ALTER TABLE cw.multi_dimension_algorithm_result DELETE WHERE algorithm_analysis_id = '" + id + "'");
            }
        }
        jdbc.update("DELETE FROM tbl_monitor_algorithm_dimension_task WHERE alert_id LIKE ?", P + "%");
        jdbc.update("DELETE FROM tbl_monitor_metric_metadata WHERE account_id = ?", ACCOUNT);
        jdbc.update("DELETE FROM tbl_monitor_datasource WHERE account_id = ?", ACCOUNT);
        jdbc.update("DELETE FROM tbl_monitor_call_chain_typology WHERE call_chain_id LIKE ?", P + "%");
        // The scene-to-chain links go before the call chains they point at.
        jdbc.update("DELETE FROM tbl_monitor_scene_callchain WHERE scene_id = ?", P + "-scene");
        jdbc.update("DELETE FROM tbl_monitor_call_chain WHERE call_chain_id LIKE ?", P + "%");
        ch("ALTER TABLE cw." + TABLE + " DELETE WHERE metric_key = '" + KEY + "'");
        ch("ALTER TABLE cw.call_chain_topology_basic DELETE WHERE root_group_id = '" + P + "-rg'");
        ch("ALTER TABLE cw.monitor_original_metric_data DELETE WHERE target_name LIKE '" + P + "%'");
        ch("ALTER TABLE cw.monitor_health_message DELETE WHERE target_name LIKE '" + P + "%'");
        ch("ALTER TABLE cw.call_chain_aggregation_metric_data DELETE WHERE call_chain_id = '" + P + "-cc'");
        ch("ALTER TABLE cw.call_chain_source_data DELETE WHERE trace_id LIKE '" + P + "%'");
        ch("ALTER TABLE cw.call_chain_metric_data DELETE WHERE call_chain_id = '" + P + "-cc'");
        // Redis keys the tests set directly or cause the service to write, deleted by full name.
        redis.delete(List.of("callChainId-" + P + "-cc1", "callChainId-" + P + "-cc2", "flushTimeKeyPrefix-" + P + "-wall"));
    }

    /** 40 minutes to T of four series (region east/west x app a1/a2) at 10; east/a1 jumps to 50 for the last 10 */
    private void dimensionData() throws Exception {
        StringBuilder values = new StringBuilder();
        for (int i = 0; i < 40; i++) {
            // Each element closes the region value and opens the app key. Placed between the fixed
            // prefix and the closing quote, it yields for example {"region":"east","app":"a1"}.
            for (String tags : new String[]{"east\",\"app\":\"a1", "east\",\"app\":\"a2", "west\",\"app\":\"a1", "west\",\"app\":\"a2"}) {
                // i from 30 to 39 are the last ten minutes, ending at T. Only east/a1 gets 50
                // there, so its jump starts at T minus 9 minutes.
                int v = i >= 30 && tags.startsWith("east\",\"app\":\"a1") ? 50 : 10;
                // Row time is T-(39-i) minutes, so i=0 gives T-39 min and i=39 gives T. Forty
                // minutes times four series gives 160 tuples in one INSERT, and only the first
                // tuple has no leading comma.
                values.append(values.length() == 0 ? "" : ",").append("('").append(KEY).append("', 'rt', '1', ")
                        .append(T - (39 - i) * 60_000L).append(", ").append(v).append(", '{\"region\":\"").append(tags).append("\"}')");
            }
        }
        ch("INSERT INTO cw." + TABLE + " (metric_key, metric_name, metric_type, metric_time, metric_value, metric_tags) VALUES " + values);
    }

    /**
     * Records the alert for cleanUp before building the body. The window T-2_400_000..T is the
     * forty minutes dimensionData fills. algorithmParameterStr is a JSON document escaped as a
     * string inside the body, and the table argument lets a test name a table that does not exist.
     */
    private String submitBody(String alert, String table, long abnormal) {
        alerts.add(alert);
        return "{\"algorithmGenericName\":\"change_compare\",\"alertId\":\"" + alert + "\",\"metricKey\":\"" + KEY
                + "\",\"aggFuncEnum\":\"SUM\",\"metricInterval\":\"1m\",\"dimensionConfig\":{\"dimensions\":[\"region\",\"app\"]},"
                + "\"startTime\":" + (T - 2_400_000) + ",\"endTime\":" + T + ",\"abnormalTime\":" + abnormal + ",\"dimensionTable\":\""
                + table + "\",\"algorithmParameterStr\":\"{\\\"depth\\\":1,\\\"k\\\":5,\\\"insight_parameters\\\":{\\\"change_compare\\\":{}}}\","
                + "\"analysisimension\":[\"region\",\"app\"]}";
    }

    /** a call chain of root group P-rg: A -> B -> C and A -> D, with time/fail metrics and health of A and B */
    private void callChainData() throws Exception {
        // Each row is {node, target, previous node, previous target}. The root n1/A has empty
        // previous fields, which the insert keeps as '' instead of prefixing them with P.
        String[][] edges = {{"n1", "A", "", ""}, {"n2", "B", "n1", "A"}, {"n3", "C", "n2", "B"}, {"n4", "D", "n1", "A"}};
        for (String[] e : edges) {
            ch("INSERT INTO cw.call_chain_topology_basic (root_group_id, root_group_name, root_ci_id, root_target_name, ci_id,"
                    + " target_name, previous_ci_id, previous_target_name, target_model, metric_tags, creation_time, update_time) VALUES ('"
                    + P + "-rg', 'g', '" + P + "-n1', '" + P + "-A', '" + P + "-" + e[0] + "', '" + P + "-" + e[1] + "', '"
                    + (e[2].isEmpty() ? "" : P + "-" + e[2]) + "', '" + (e[3].isEmpty() ? "" : P + "-" + e[3]) + "', 'callChainModel', '{\"n\":\""
                    + e[0] + "\"}', " + (T - 60_000) + ", " + (T - 60_000) + ")");
        }
        // Root group tag that ties each metric point to this chain's tree.
        String g = "\"root_group_id\":\"" + P + "-rg\"";
        // A gets two time points (100 and 200) and one fail. B gets one time point with caller A.
        // C gets two fail points, 3 called from B and 5 called from X, and X is not in the tree.
        String[][] metrics = {{"A", "callChainTime", "100", "{" + g + "}"}, {"A", "callChainTime", "200", "{" + g + "}"},
                {"A", "callChainFail", "1", "{" + g + "}"}, {"B", "callChainTime", "50", "{" + g + ",\"preTargetName\":\"" + P + "-A\"}"},
                {"C", "callChainFail", "3", "{" + g + ",\"preTargetName\":\"" + P + "-B\"}"},
                {"C", "callChainFail", "5", "{" + g + ",\"preTargetName\":\"" + P + "-X\"}"}};
        // All points sit at T-60_000, inside the hour the tree queries ask for.
        for (String[] m : metrics) {
            point("callChainModel", P + "-" + m[0], m[1], T - 60_000, Double.parseDouble(m[2]), m[3]);
        }
        health("callChainModel", P + "-A", "", T - 30_000, 91.5);
        health("callChainModel", P + "-B", "", T - 30_000, 77);
    }

    @Test
    void multiDimensionGraphGroupsEachQueryAndShiftsTime() throws Exception {
        dimensionData();
        // Ten-minute window. Query a sums KEY per region; query b averages it over west only. Both
        // are shifted back by 30 minutes, and a is also returned unshifted under DEFAULT_ONE_SELF.
        JsonNode map = data("POST", "/api/v1/monitor/multiDimension/multiDimensionGraph", "{\"startTime\":" + (T - 600_000)
                + ",\"endTime\":" + T + ",\"queryTable\":\"" + TABLE + "\",\"metricInterval\":\"1m\",\"basicMetricQueries\":["
                + "{\"queryName\":\"a\",\"metricKey\":\"" + KEY + "\",\"aggFuncEnum\":\"SUM\",\"groupDimensions\":[[\"region\"]]},"
                + "{\"queryName\":\"b\",\"metricKey\":\"" + KEY + "\",\"aggFuncEnum\":\"AVG\",\"dimensionConfig\":{\"dimensionConditions\":"
                + "[{\"key\":\"region\",\"compare\":\"IN\",\"values\":[\"west\"]}]}}],\"queryFuncDetails\":["
                + "{\"queryFunctionEnum\":\"TIME_SHIFT\",\"values\":[\"a\",1800000]},{\"queryFunctionEnum\":\"DEFAULT_ONE_SELF\",\"values\":[\"a\"]},"
                + "{\"queryFunctionEnum\":\"TIME_SHIFT\",\"values\":[\"b\",1800000]}]}")
                .path("dimensionMetricGraphListsMap");
        // The innermost key is the JSON text of the group-dimension list.
        JsonNode byRegion = map.path("DEFAULT_ONE_SELF").path(KEY).path("[\"region\"]");
        assertThat(byRegion).hasSize(2);
        for (JsonNode series : byRegion) {
            // sums per minute of the region's two apps; the last point is T (a's shift, listed before, shifted a copy)
            double last = "{\"region\":\"east\"}".equals(series.path("metricDimensionKey").asText()) ? 60.0 : 20.0;
            // Minutes T-10 to T give 11 points, so index 10 is T. There east is 50 + 10 = 60 and
            // west is 10 + 10 = 20.
            assertThat(series.path("result").get(10).path("currentValue").asDouble()).isEqualTo(last);
        }
        // half an hour earlier, shifted onto this window: west averaged, before any jump
        JsonNode shifted = map.path("TIME_SHIFT").path(KEY).path("*").get(0).path("result");
        // The shifted series is read from T-40 to T-30 minutes. Its index 10 is T-30 minutes moved
        // onto T, before the jump at T-9 minutes, so west's average is still 10.
        assertThat(shifted.get(10).path("time").asLong()).isEqualTo(T);
        assertThat(shifted.get(10).path("currentValue").asDouble()).isEqualTo(10.0);
    }

    @Test
    void graphDetailRatesChangeAndContributionAndKeyValuesMarkTheSelection() throws Exception {
        dimensionData();
        // Normal time is T-15 min, before the jump; abnormal time is T-1 min, after it. The rows
        // are grouped by app.
        JsonNode detail = data("POST", "/api/v1/monitor/multiDimension/multiDimensionGraphDetail", "{\"metricKey\":\"" + KEY
                + "\",\"dimensionTable\":\"" + TABLE + "\",\"aggFuncEnum\":\"SUM\",\"normalTime\":" + (T - 900_000) + ",\"abnormalTime\":"
                + (T - 60_000) + ",\"metricInterval\":\"1m\",\"groupDimensions\":[[\"app\"]]}").path("resultMap").path("app");
        // "*" is the row for all apps together, listed beside the per-app rows.
        assertThat(detail.findValues("metricTags").stream().map(JsonNode::asText)).containsExactlyInAnyOrder("*", "a1", "a2");
        for (JsonNode row : detail) {
            if ("a1".equals(row.path("metricTags").asText())) {
                // a1 is east 10 + west 10 = 20 at the normal time and 50 + 10 = 60 at the abnormal
                // time. 0.6667 is (60-20)/60. The total moves from 40 to 80, all of it from a1 (a2
                // stays at 20), which gives a contribution of 40/40 = 1.0.
                assertThat(row.path("normalValue").asDouble()).isEqualTo(20.0);
                assertThat(row.path("abnormalValue").asDouble()).isEqualTo(60.0);
                assertThat(row.path("changeRate").asDouble()).isEqualTo(0.6667);
                assertThat(row.path("contributionRate").asDouble()).isEqualTo(1.0);
            }
        }

        // the metric's data source keys region on the target name; the request's tags select app a1
        jdbc.update("INSERT INTO tbl_monitor_datasource (datasource_id, model_id, primary_keys, is_deleted, account_id) VALUES (?, ?, ?, 0, ?)",
                ACCOUNT, P, "[{\"key\":\"region\",\"mappingKey\":\"metric_tags.region\"}]", ACCOUNT);
        // The metric code is KEY and its model is P, the model_id of the datasource row whose id
        // is ACCOUNT.
        jdbc.update("INSERT INTO tbl_monitor_metric_metadata (metric_code, datasource_id, metric_key, metric_name, metric_type, metric_scope,"
                + " metric_level, metric_model, is_deleted, account_id) VALUES (?, ?, 'rt', 'rt', 1, 1, 1, ?, 0, ?)", KEY, ACCOUNT, P, ACCOUNT);
        // The only row with region north, stamped one minute before the current clock rather than
        // near T.
        ch("INSERT INTO cw." + TABLE + " (metric_key, metric_name, metric_type, metric_time, metric_value, metric_tags) VALUES ('"
                + KEY + "', 'rt', '1', " + (System.currentTimeMillis() - 60_000) + ", 1, '{\"region\":\"north\",\"app\":\"a1\"}')");
        // metricTags is itself a JSON string escaped inside the body.
        JsonNode keys = data("POST", "/api/v1/monitor/multiDimension/multiDimensionKeyAndValues", "{\"modelId\":\"" + P + "\",\"metricKey\":\""
                + KEY + "\",\"targetName\":\"north\",\"metricTags\":\"{\\\"app\\\":\\\"a1\\\"}\",\"dimensionTable\":\"" + TABLE
                + "\",\"dimensionKeys\":[\"region\",\"app\"]}").path("dimensionMap");
        // north is listed and marked selected because it matches targetName; app is marked
        // selected because of the a1 tag in the request.
        assertThat(keys.path("region").get(0).path("dimensionValue").asText()).isEqualTo("north");
        assertThat(keys.path("region").get(0).path("select").asBoolean()).isTrue();
        assertThat(keys.path("app").get(0).path("select").asBoolean()).isTrue();
    }

    @Test
    void algorithmTaskRunsOnceAndItsResultsAreReadBack() throws Exception {
        dimensionData();
        // Sent with no body.
        JsonNode generics = data("POST", "/api/v1/monitor/multiDimension/multiDimensionAlgorithmGenericList", null);
        assertThat(generics.findValues("algorithmGenericsName").stream().map(JsonNode::asText)).contains("change_compare");

        String body = submitBody(P + "-alert", TABLE, T - 600_000);
        // A second submit of the same body gives back the same id and leaves a single task row, so
        // repeating a submit for one alert reuses its task.
        String id = data("POST", "/api/v1/monitor/multiDimension/multiDimensionAlgorithmTask", body).path("algorithmAnalysisId").asText();
        assertThat(data("POST", "/api/v1/monitor/multiDimension/multiDimensionAlgorithmTask", body).path("algorithmAnalysisId").asText())
                .isEqualTo(id);
        assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM tbl_monitor_algorithm_dimension_task WHERE algorithm_analysis_id = ?",
                Integer.class, id)).isEqualTo(1);

        JsonNode result = data("POST", "/api/v1/monitor/multiDimension/multiDimensionAlgorithmTaskQuery",
                "{\"alertId\":\"" + P + "-alert\"}");
        // Status 1 is what a completed task reports here, and the row check at the end shows the
        // same value stored.
        assertThat(result.path("status").asInt()).isEqualTo(1);
        // The stored parameters carry the abnormal time as outlier_time, "1m" as 60, and the
        // dimensions as disorder_dimensions.
        assertThat(result.path("algorithmParameterStr").asText()).contains("\"outlier_time\":" + (T - 600_000))
                .contains("\"interval\":60").contains("\"disorder_dimensions\":[\"region\",\"app\"]");
        // the service's SQL sums each minute's rows of a dimension value over (startTime, endTime] and its window is
        // centred on the abnormal time: 20 a minute before it everywhere; from it on (20 + 10 * 60) / 11 in east and a1,
        // whose last ten minutes jumped, and 20 in west and a2
        List<String> means = new ArrayList<>();
        // Everything from ", change" on is dropped, so only the two means in each description are
        // compared.
        result.path("multiDimensionAlgorithmDetails").forEach(d -> means.add(d.path("metricTags").asText() + " "
                + d.path("desc").asText().replaceAll(", change .*", "")));
        // 56.36 is (20 + 10 * 60) / 11 = 620 / 11.
        assertThat(means).containsExactlyInAnyOrder("{\"region\":\"east\"} region=east: normal 20.00, abnormal 56.36",
                "{\"app\":\"a1\"} app=a1: normal 20.00, abnormal 56.36", "{\"region\":\"west\"} region=west: normal 20.00, abnormal 20.00",
                "{\"app\":\"a2\"} app=a2: normal 20.00, abnormal 20.00");
        // highest score first
        JsonNode top = result.path("multiDimensionAlgorithmDetails").get(0);
        // east and a1 carry the same change, so either may be ranked first.
        assertThat(top.path("metricTags").asText()).isIn("{\"region\":\"east\"}", "{\"app\":\"a1\"}");
        assertThat(jdbc.queryForObject("SELECT status FROM tbl_monitor_algorithm_dimension_task WHERE algorithm_analysis_id = ?",
                Integer.class, id)).isEqualTo(1);
    }

    @Test
    void algorithmTaskTimesOutWithoutResultsAndReportsAFailedAnalysis() throws Exception {
        // Registered before the insert, so cleanUp also clears any results for it.
        alerts.add(P + "-old");
        // A pending (status 0) task stamped five minutes ago, whose analysis id and alert id are
        // both P-old.
        jdbc.update("INSERT INTO tbl_monitor_algorithm_dimension_task (algorithm_generic_name, algorithm_analysis_id, alert_id, creation_time,"
                + " modified_time, status) VALUES ('change_compare', ?, ?, NOW() - INTERVAL 5 MINUTE, NOW() - INTERVAL 5 MINUTE, 0)", P + "-old", P + "-old");
        JsonNode old = data("POST", "/api/v1/monitor/multiDimension/multiDimensionAlgorithmTaskQuery",
                "{\"algorithmAnalysisId\":\"" + P + "-old\"}");
        // Reading the stale task reports status 2 with the timeout message, and the next check
        // shows the row itself was moved to 2.
        assertThat(old.path("status").asInt()).isEqualTo(2);
        assertThat(old.path("errorMsg").asText()).isEqualTo("已经超时");
        assertThat(jdbc.queryForObject("SELECT status FROM tbl_monitor_algorithm_dimension_task WHERE alert_id = ?", Integer.class, P + "-old"))
                .isEqualTo(2);

        // the algorithm service cannot run the SQL on a missing table: the submit fails, the task reads as failed
        JsonNode refused = call("POST", "/api/v1/monitor/multiDimension/multiDimensionAlgorithmTask", submitBody(P + "-bad", P + "_none", T));
        assertThat(refused.path("error_msg").asText()).isEqualTo("submit algotithm dimension error");
        JsonNode failed = data("POST", "/api/v1/monitor/multiDimension/multiDimensionAlgorithmTaskQuery", "{\"alertId\":\"" + P + "-bad\"}");
        // The failure is kept on the task, and its message names the missing table.
        assertThat(failed.path("status").asInt()).isEqualTo(2);
        assertThat(failed.path("errorMsg").asText()).contains(P + "_none");
    }

    @Test
    void callChainTreeHorizontalRelationsNodeMetricsAndSpans() throws Exception {
        callChainData();
        // The edge rows were created at T-60_000, inside this hour.
        JsonNode roots = data("GET", "/api/v1/callChainTypology?rootGroupId=" + P + "-rg&startTime=" + (T - 3_600_000) + "&endTime=" + T, null);
        assertThat(roots).hasSize(1);
        // no edges in the window: an empty tree
        assertThat(data("GET", "/api/v1/callChainTypology?rootGroupId=" + P + "-none&startTime=" + (T - 3_600_000) + "&endTime=" + T, null)).isEmpty();
        JsonNode a = roots.get(0);
        assertThat(a.path("targetName").asText()).isEqualTo(P + "-A");
        // 150 is the mean of A's two time points, 100 and 200. The health score comes from the
        // entry written at T-30_000.
        assertThat(a.path("metricMap").path("callChainTime").asDouble()).isEqualTo(150.0);
        assertThat(a.path("metricMap").path("healthScore").asDouble()).isEqualTo(91.5);
        // findParents searches every level below A and returns the objects that have a targetName;
        // the filter then picks B.
        JsonNode b = a.path("callChainTopologyBasicList").findParents("targetName").stream()
                .filter(n -> (P + "-B").equals(n.path("targetName").asText())).findFirst().orElseThrow();
        assertThat(b.path("metricMap").path("callChainTime").asDouble()).isEqualTo(50.0);
        // C counts only the fails reached from B, not those from X
        assertThat(b.path("callChainTopologyBasicList").get(0).path("metricMap").path("callChainFail").asDouble()).isEqualTo(3.0);

        // B's callers and callees in the same hour, together with B's own health.
        JsonNode horizontal = data("GET", "/api/v1/callChainHorizontalRelationship?modelId=callChainModel&targetName=" + P
                + "-B&startTime=" + (T - 3_600_000) + "&endTime=" + T, null);
        assertThat(horizontal.path("previousTargetList").get(0).path("targetName").asText()).isEqualTo(P + "-A");
        assertThat(horizontal.path("nextTargetList").get(0).path("targetName").asText()).isEqualTo(P + "-C");
        assertThat(horizontal.path("callChainTarget").path("healthScore").asDouble()).isEqualTo(77.0);

        // n1 has points of 110 at T-2 min and 120 at T-1 min; n2 has one point of 60 at T-1 min.
        ch("INSERT INTO cw.call_chain_aggregation_metric_data (call_chain_id, head_node_id, head_node_name, node_id, node_name, parent_node_id,"
                + " type, relate_object, metric_key, metric_time, metric_value, metric_tags) VALUES ('" + P + "-cc', 'n1', 'A', 'n1', 'A', '', 's', '',"
                + " 'callChainTime', " + (T - 120_000) + ", 110, '{}'), ('" + P + "-cc', 'n1', 'A', 'n1', 'A', '', 's', '', 'callChainTime', "
                + (T - 60_000) + ", 120, '{}'), ('" + P + "-cc', 'n1', 'A', 'n2', 'B', 'n1', 's', '', 'callChainTime', " + (T - 60_000) + ", 60, '{}')");
        // Only node n1 is requested, over the last ten minutes.
        JsonNode nodes = data("POST", "/api/v1/callChainNodeMetricData", "{\"callChainId\":\"" + P + "-cc\",\"metricKey\":\"callChainTime\","
                + "\"nodes\":[\"n1\"],\"startTime\":" + (T - 600_000) + ",\"endTime\":" + T + "}");
        assertThat(nodes).hasSize(1);
        // One entry for n1, with its two points in time order; n2's 60 is left out.
        assertThat(nodes.get(0).path("metricGraphList").findValues("currentValue").stream().map(JsonNode::asDouble)).containsExactly(110.0, 120.0);

        // s1 is the root, starting at T-60 s and lasting one second. s2 is its failing child. s3
        // is s2's child and starts at T+200 s, 260 s after the trace start.
        ch("INSERT INTO cw.call_chain_source_data (trace_id, service_id, service_caller_id, span_id, parent_span_id, span_start_time,"
                + " span_end_time, collect_resources_type, is_error, metadata) VALUES ('" + P + "-t1', 'A', '', 's1', '', " + (T - 60_000) + ", "
                + (T - 59_000) + ", 'http', 0, '{}'), ('" + P + "-t1', 'B', 'A', 's2', 's1', " + (T - 59_900) + ", " + (T - 59_500)
                + ", 'rpc', 1, '{}'), ('" + P + "-t1', 'C', 'B', 's3', 's2', " + (T + 200_000) + ", " + (T + 200_100) + ", 'db', 0, '{}')");
        // traceStartTime equals s1's start, which puts s3 outside the returned range.
        JsonNode spans = data("GET", "/api/v1/traceSpanStack?pageNum=1&pageSize=10&traceId=" + P + "-t1&traceStartTime=" + (T - 60_000), null);
        // spans from 30 s before to 120 s after the trace start
        assertThat(spans.findValues("spanId").stream().map(JsonNode::asText)).containsExactly("s1", "s2");
        // s2, the span with is_error 1, reports status 1.
        assertThat(spans.get(1).path("status").asInt()).isEqualTo(1);
        // the Example form of the span lookup
        EntityHelper.initEntityNameMap(CallChainOriginalSourceData.class, new Config());
        Example failed = new Example(CallChainOriginalSourceData.class);
        // Matches this trace's spans with isError 1, which is only s2.
        failed.createCriteria().andEqualTo("traceId", P + "-t1").andEqualTo("isError", 1);
        assertThat(callChainSourceDataMapper.selectSpanByTraceId(failed)).extracting(CallChainOriginalSourceData::getSpanId).containsExactly("s2");
    }

    @Test
    void callChainListAndANodesTracesPageWithTheirStatus() throws Exception {
        // cc1 and cc2 both have status 1, and cc2 was modified a day later. cc3 has status 0 and
        // is excluded by status=1.
        jdbc.update("INSERT INTO tbl_monitor_call_chain_typology (call_chain_id, call_chain_default_name, call_chain_name, head_biz_name, status,"
                + " modified_time) VALUES (?, ?, 'x', 'h', 1, '2026-01-01'), (?, ?, 'y', 'h', 1, '2026-01-02'), (?, ?, 'z', 'h', 0, NOW())",
                P + "-cc1", P + "-d1", P + "-cc2", P + "-d2", P + "-cc3", P + "-d3");
        // Epoch milliseconds for cc1, read in place of its modified_time column.
        redis.opsForValue().set("callChainId-" + P + "-cc1", "1700000000000");
        // globalName matches on the run prefix. With a page size of 1, total still counts both
        // status-1 chains.
        JsonNode page = data("GET", "/api/v1/callchains?pageNum=1&pageSize=1&status=1&globalName=" + P, null);
        assertThat(page.path("total").asInt()).isEqualTo(2);
        // cc2, the chain modified later, comes first.
        assertThat(page.path("list").get(0).path("callChainId").asText()).isEqualTo(P + "-cc2");
        // The same two chains matched by default name, page two.
        JsonNode second = data("GET", "/api/v1/callchains?pageNum=2&pageSize=1&status=1&callChainDefaultName=" + P, null).path("list").get(0);
        assertThat(second.path("callChainId").asText()).isEqualTo(P + "-cc1");
        // the modified time the call chain service keeps in Redis wins
        assertThat(second.path("modifiedTime").asText()).startsWith("2023-11-14T22:13:20");
        // A value that cannot be read as a time makes the whole listing fail, and the error code
        // is read from the full response.
        redis.opsForValue().set("callChainId-" + P + "-cc2", "not-a-time");
        assertThat(call("GET", "/api/v1/callchains?pageNum=1&pageSize=5&status=1&globalName=" + P, null).path("error_code").asText())
                .isEqualTo("2020002");

        StringBuilder rows = new StringBuilder();
        // Each row is {trace number, trace_duration, duration, fail value}. A fail value of -1
        // means no callChainFail row is written for that trace.
        long[][] traces = {{1, 1000, 400, 1}, {2, 800, 300, 0}, {3, 500, 200, -1}};
        for (long[] t : traces) {
            // Columns shared by a trace's rows. The trace start is T-60 s plus the trace number
            // times 10 s, so t3 starts last.
            String head = "('" + P + "-cc', 'n1', 'n2', '', '', '', '" + P + "-t" + t[0] + "', '', '', 0, 0, " + (T - 60_000 + t[0] * 10_000) + ", "
                    + t[1] + ", " + t[2] + ", ";
            // Every trace gets a callChainTime point whose value is its duration.
            rows.append(rows.length() == 0 ? "" : ",").append(head).append("'callChainTime', ").append(T).append(", ").append(t[2]).append(", '{}')");
            if (t[3] >= 0) {
                rows.append(",").append(head).append("'callChainFail', ").append(T).append(", ").append(t[3]).append(", '{}')");
            }
        }
        ch("INSERT INTO cw.call_chain_metric_data (call_chain_id, head_node_id, node_id, ci_id, target_name, target_model, trace_id, span_id,"
                + " parent_span_id, start_time, end_time, trace_start_time, trace_duration, duration, metric_key, metric_time, metric_value,"
                + " metric_tags) VALUES " + rows);
        // Traces through node n2, two per page.
        JsonNode first = data("GET", "/api/v1/callChainTraceList?pageNum=1&pageSize=2&callChainId=" + P + "-cc&nodeId=n2", null);
        // Three traces at two per page make two pages.
        assertThat(first.path("total").asLong()).isEqualTo(3);
        assertThat(first.path("pageCount").asLong()).isEqualTo(2);
        assertThat(first.path("list").findValues("traceId").stream().map(JsonNode::asText)).containsExactly(P + "-t3", P + "-t2");
        assertThat(first.path("list").get(1).path("status").asInt()).isEqualTo(1); // a fail value of 0 is no failure
        JsonNode last = data("GET", "/api/v1/callChainTraceList?pageNum=2&pageSize=2&callChainId=" + P + "-cc&nodeId=n2", null).path("list");
        assertThat(last).hasSize(1);
        // 1000 is t1's trace_duration, not its duration of 400.
        assertThat(last.get(0).path("traceCostTime").asLong()).isEqualTo(1000);
        // t1, whose fail value is 1, reports status 2.
        assertThat(last.get(0).path("status").asInt()).isEqualTo(2);
    }

    @Test
    void sceneDetailJoinsItsCiCallChainTreeAndHealth() throws Exception {
        // The first exported service bean is taken only for its scope model, so the client
        // reference is built in the same Dubbo application model as the running service.
        ServiceBean<?> serviceBean = context.getBeansOfType(ServiceBean.class).values().iterator().next();
        ReferenceConfig<CiRpcService> reference = new ReferenceConfig<>(serviceBean.getScopeModel());
        reference.setInterface(CiRpcService.class);
        // A direct URL with group and version reaches the CMDB provider without a registry lookup.
        // Remote scope keeps Dubbo from binding to an in-JVM export.
        reference.setUrl("dubbo://127.0.0.1:20880");
        reference.setGroup("cmdb");
        reference.setVersion("1.0.0");
        reference.setScope("remote");
        CiRpcService cmdb = reference.get();
        // A CI of model METRIC_SCENE whose id is the scene id the request asks for.
        CiInfoReqVo ci = new CiInfoReqVo();
        ci.setAccountId(String.valueOf(ACCOUNT));
        ci.setUserId("8");
        ci.setModelId("METRIC_SCENE");
        ci.setCiId(P + "-scene");
        ci.setCiName(P + "-场景");
        // try/finally removes the CI and destroys the reference even when an assertion fails.
        try {
            cmdb.createCi(ci);
            callChainData();
            // The chain id is the root group id callChainData used, and the tree read back is that
            // group's tree.
            jdbc.update("INSERT INTO tbl_monitor_call_chain (call_chain_id, call_chain_name) VALUES (?, 'chain')", P + "-rg");
            // The link row stores the chain row's numeric id, taken through INSERT ... SELECT.
            jdbc.update("INSERT INTO tbl_monitor_scene_callchain (scene_id, call_chain_id) SELECT ?, id FROM tbl_monitor_call_chain"
                    + " WHERE call_chain_id = ?", P + "-scene", P + "-rg");
            // Health keyed by the scene CI's name and stamped at the requested current time.
            health("METRIC_SCENE", P + "-场景", "", T, 88.888);

            JsonNode scene = data("GET", "/api/v1/sceneDetail?sceneId=" + P + "-scene&currentTime=" + T, null);
            assertThat(scene.path("ciName").asText()).isEqualTo(P + "-场景");
            assertThat(scene.path("callChainVo").path("callChainId").asText()).isEqualTo(P + "-rg");
            assertThat(scene.path("callChainTypologies").get(0).path("targetName").asText()).isEqualTo(P + "-A");
            // The 88.888 written above comes back rounded to 88.89.
            assertThat(scene.path("healthScore").asDouble()).isEqualTo(88.89);
            // the scene with its call chain and tree can be Java-serialized, as its class declares
            assertThat(SerializationUtils.serialize(sceneService.getScene(ACCOUNT, 8, P + "-scene", T))).isNotEmpty();

            // A scene id never created here gives an error whose message contains "not found".
            assertThat(call("GET", "/api/v1/sceneDetail?sceneId=app-order", null).path("error_msg").asText()).contains("not found");
        } finally {
            // Deleted with the same account, user, model and id it was created with.
            cmdb.deleteCi(String.valueOf(ACCOUNT), "8", "METRIC_SCENE", P + "-scene");
            reference.destroy();
        }
    }

    @Test
    void savedDataIsKeptInRedisWithoutExpiry() throws Exception {
        // The value is posted as the string "30".
        data("POST", "/api/v1/saveData", "{\"key\":\"" + P + "-wall\",\"value\":\"30\"}");
        assertThat(data("GET", "/api/v1/saveData?key=" + P + "-wall", null).path("value").asText()).isEqualTo("30");
        // The service stores the value under "flushTimeKeyPrefix-" plus the key. A TTL of -1 means
        // the key exists and never expires, whereas -2 would mean it is missing.
        assertThat(redis.getExpire("flushTimeKeyPrefix-" + P + "-wall")).isEqualTo(-1L);
        // A key that was never saved reads back as a null value, not as an error.
        assertThat(data("GET", "/api/v1/saveData?key=" + P + "-never", null).path("value").isNull()).isTrue();
    }
}
