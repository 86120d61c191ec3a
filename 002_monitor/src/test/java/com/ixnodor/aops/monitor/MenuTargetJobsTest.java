/*
 * Exercises menus, target cards and follows, target info, CI details, search templates, incidents,
 * the Dubbo provider and the test endpoints of the running service, calling as ACCOUNT and USER.
 * Rows a test writes carry the prefix P in menu names, model ids, chain ids and Redis keys, or
 * carry USER. cleanUp deletes all of these from MySQL, ClickHouse and Redis after each test,
 * including health rows in (T - 200000, T]. addMenu posts one menu and returns its new id. find
 * searches a JSON tree depth first. Many expectations rest on CMDB and incident data the service
 * reads: models APP and URI, CIs app-order, app-pay and the URIs, and two incidents of app-order.
 */
package com.ixnodor.aops.monitor;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.ixnodor.aops.monitor.model.GraphResultInfo;
import com.ixnodor.aops.monitor.model.MetricGraphModel;
import com.ixnodor.aops.monitor.service.MonitorDubboRpcService;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.dubbo.config.ReferenceConfig;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Menus, target cards and follows, target overview, CI views, search templates, incidents, the Dubbo
 * provider and the test endpoints, on the CMDB and DOEM stand-ins' seed (models APP/URI, incidents of app-order)
 * and data made here: menu rows, health and metric rows in ClickHouse at a time window of this run, Redis m_model_*.
 */
class MenuTargetJobsTest extends JobsTestSupport {

    /**
     * For example "mt123456789". Every menu name, model id, chain id and Redis key written here
     * starts with it, so cleanUp can match them.
     */
    private static final String P = "mt" + System.nanoTime() % 1_000_000_000L;
    private static final long T = 1_500_000_000_000L + System.nanoTime() % 100_000_000L * 1000L;
    /**
     * USER lies in [700_000_000, 800_000_000). It is sent as the userId header, so follow rows
     * written through the API carry it and cleanUp deletes by it.
     */
    private static final long USER = 700_000_000L + System.nanoTime() % 100_000_000L;
    /** an account of its own: no other metric definitions join the target overviews */
    private static final long ACCOUNT = 7_000_000_000L + System.nanoTime() % 1_000_000_000L;

    MenuTargetJobsTest() {
        super(ACCOUNT, String.valueOf(USER), "mt");
    }

    @AfterEach
    void cleanUp() throws Exception {
        // LIKE with the prefix catches every menu created here, at any depth.
        jdbc.update("DELETE FROM tbl_monitor_menu WHERE name LIKE ?", P + "%");
        jdbc.update("DELETE FROM tbl_monitor_target_user_follow WHERE user_id = ?", USER);
        jdbc.update("DELETE FROM tbl_monitor_scene_callchain WHERE scene_id = ?", P + "-scene");
        jdbc.update("DELETE FROM tbl_monitor_call_chain WHERE call_chain_id = ?", P + "-chain");
        // Rules are found through the metadata rows of model P, so they must go before those
        // metadata rows are deleted two lines below; in the other order the subquery would match
        // nothing.
        jdbc.update("DELETE FROM tbl_monitor_rule WHERE metric_id IN (SELECT id FROM tbl_monitor_metric_metadata WHERE metric_model = ?)", P);
        jdbc.update("DELETE FROM tbl_monitor_strategy WHERE model_id = ?", P);
        jdbc.update("DELETE FROM tbl_monitor_metric_metadata WHERE metric_model = ?", P);
        // The lower bound reaches the oldest health row written, at T - 100_000.
        ch("ALTER TABLE cw.monitor_health_message DELETE WHERE health_time > " + (T - 200_000) + " AND health_time <= " + T);
        ch("ALTER TABLE cw.call_chain_topology_basic DELETE WHERE root_group_id = '" + P + "-chain'");
        ch("ALTER TABLE cw.monitor_original_metric_data DELETE WHERE target_model = '" + P + "'");
        ch("ALTER TABLE cw.doia_algorithm_result DELETE WHERE model_id = '" + P + "'");
        // One call removes the hash m_model_P together with the two per-target keys.
        redis.delete(List.of("m_model_" + P, "m_" + P + "&" + P + "-a", "m_" + P + "&" + P + "-b"));
    }

    private long addMenu(String name, long parentId, String icon) throws Exception {
        // The body is a JSON array of one type 0 menu. iconId is sent only when icon is non-null,
        // and the answer's data is read as the new menu's id.
        JsonNode answer = call("POST", "/api/v1/monitor/menu", "[{\"name\":\"" + name + "\",\"parentMenuId\":" + parentId
                + ",\"type\":0" + (icon == null ? "" : ",\"iconId\":\"" + icon + "\"") + "}]");
        assertThat(answer.path("error_code").asText()).as(answer.toString()).isEqualTo("0");
        return answer.path("data").asLong();
    }

    /**
     * Checks each node before its children, recursing only into "children" arrays, and returns the
     * first match or null. A missing field reads as "", which never equals a non-empty value.
     */
    private static JsonNode find(JsonNode nodes, String field, String value) {
        for (JsonNode node : nodes) {
            if (value.equals(node.path(field).asText())) {
                return node;
            }
            JsonNode inner = find(node.path("children"), field, value);
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }

    @Test
    void menuTreeIsBuiltEditedSortedAndDeleted() throws Exception {
        // The tree is top with two sub-menus, and sub1 holds a type 1 menu for model APP.
        long top = addMenu(P + "-top", 0, "icon");
        long sub1 = addMenu(P + "-sub1", top, null);
        long sub2 = addMenu(P + "-sub2", top, null);
        assertThat(call("POST", "/api/v1/monitor/menu", "[{\"name\":\"" + P + "-app\",\"parentMenuId\":" + sub1
                + ",\"type\":1,\"modelId\":\"APP\"}]").path("error_code").asText()).isEqualTo("0");
        // Renames sub2 and sets its status to 1; the next call sets the status back to 0.
        call("PUT", "/api/v1/monitor/menu", "{\"id\":" + sub2 + ",\"name\":\"" + P + "-sub2x\",\"parentMenuId\":" + top + ",\"status\":1}");
        // a status toggle carries only the id and the status
        assertThat(call("PUT", "/api/v1/monitor/menu", "{\"id\":" + sub2 + ",\"status\":0}").path("error_code").asText()).isEqualTo("0");
        // After this sort, childList lists sub2x first and sub1 second, as the asserts below
        // expect.
        call("POST", "/api/v1/monitor/menuSort", "[{\"id\":" + sub2 + ",\"seq\":2},{\"id\":" + sub1 + ",\"seq\":1}]");

        JsonNode menu = find(data("GET", "/api/v1/monitor/menu", null), "name", P + "-top");
        assertThat(menu.path("iconId").asText()).isEqualTo("icon");
        JsonNode children = menu.path("childList");
        assertThat(children.get(0).path("name").asText()).isEqualTo(P + "-sub2x");
        assertThat(children.get(0).path("status").asInt()).isZero();
        // sub1 is the second child here, and its first child is the APP model menu.
        assertThat(children.get(1).path("childList").get(0).path("modelId").asText()).isEqualTo("APP");

        // APP is marked selected for sub1 because a model menu for APP sits under it, while URI is
        // not.
        JsonNode models = call("GET", "/api/v1/monitor/resource/cmdbModels?parentMenuId=" + sub1, null).path("data");
        assertThat(find(models, "modelId", "APP").path("isSelect").asBoolean()).isTrue();
        assertThat(find(models, "modelId", "URI").path("isSelect").asBoolean()).isFalse();

        // menuDelete takes an array of ids. Both assertions below show that the top menu, its
        // sub-menus and the model row under sub1 are all gone.
        call("POST", "/api/v1/monitor/menuDelete", "[" + top + "]");
        assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM tbl_monitor_menu WHERE id = ? OR parent_menu_id = ?",
                Integer.class, top, top)).isZero();
        // deeper down too: the sub-menu's own model row
        assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM tbl_monitor_menu WHERE parent_menu_id = ?", Integer.class, sub1)).isZero();
    }

    @Test
    void menuLimitsUniqueNamesAndTopMenuIcon() throws Exception {
        long top = addMenu(P + "-top", 0, "icon");
        // A second top menu with the same name is refused with 2020001.
        assertThat(call("POST", "/api/v1/monitor/menu", "[{\"name\":\"" + P + "-top\",\"parentMenuId\":0,\"type\":0,\"iconId\":\"x\"}]")
                .path("error_code").asText()).isEqualTo("2020001");
        // A top menu without an icon is refused and leaves no row, as the count below checks.
        assertThat(call("POST", "/api/v1/monitor/menu", "[{\"name\":\"" + P + "-noicon\",\"parentMenuId\":0,\"type\":0}]")
                .path("error_code").asText()).isNotEqualTo("0");
        assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM tbl_monitor_menu WHERE name = ?", Integer.class, P + "-noicon")).isZero();

        // seven sub-menus under one menu, eleven top menus
        for (int i = 1; i <= 7; i++) {
            addMenu(P + "-sub" + i, top, null);
        }
        // The eighth sub-menu is refused, so the count stays at seven.
        assertThat(call("POST", "/api/v1/monitor/menu", "[{\"name\":\"" + P + "-sub8\",\"parentMenuId\":" + top + ",\"type\":0}]")
                .path("error_code").asText()).isNotEqualTo("0");
        assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM tbl_monitor_menu WHERE parent_menu_id = ?", Integer.class, top)).isEqualTo(7);
        String refused = null;
        // Adds top menus until the first refusal, at most twelve tries, and keeps that refusal's
        // code.
        for (int i = 0; i < 12 && refused == null; i++) {
            JsonNode answer = call("POST", "/api/v1/monitor/menu", "[{\"name\":\"" + P + "-t" + i + "\",\"parentMenuId\":0,\"type\":0,\"iconId\":\"i\"}]");
            refused = "0".equals(answer.path("error_code").asText()) ? null : answer.path("error_code").asText();
        }
        assertThat(refused).isNotNull();
        // The count takes every top-level row in the table with no account filter, so the cap
        // holds whatever top menus existed before this test.
        assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM tbl_monitor_menu WHERE parent_menu_id = 0", Integer.class)).isEqualTo(11);
    }

    @Test
    void targetCardsCarryEachCisOwnHealthAlertsAndFollow() throws Exception {
        // app-order gets two rows, and only the later one at T - 10_000 with 80 counts; app-pay
        // gets 40.
        health("APP", "order", "app-order", T - 10_000, 80);
        health("APP", "order", "app-order", T - 100_000, 10);
        health("APP", "pay", "app-pay", T - 5_000, 40);
        // The follow comes before the listing, so app-order's card carries followType 1.
        call("POST", "/api/v1/monitor/resource/target/follow", "{\"modelId\":\"APP\",\"ciIdList\":[\"app-order\"]}");

        JsonNode cards = call("POST", "/api/v1/monitor/resource/targetList", "{\"modelId\":\"APP\",\"currentTime\":" + T + "}")
                .path("data").path("list");
        // health ascending: app-pay 40 before app-order 80 (its latest row, not the older 10)
        assertThat(cards.get(0).path("ciId").asText()).isEqualTo("app-pay");
        assertThat(cards.get(0).path("healthScore").asDouble()).isEqualTo(40.0);
        assertThat(cards.get(0).path("alertCount").asLong()).isZero();
        JsonNode order = cards.get(1);
        assertThat(order.path("ciId").asText()).isEqualTo("app-order");
        assertThat(order.path("healthScore").asDouble()).isEqualTo(80.0);
        assertThat(order.path("targetName").asText()).isEqualTo("order");
        // The two alerts and the HIGH level come from app-order's two incidents in the data the
        // service reads.
        assertThat(order.path("alertCount").asLong()).isEqualTo(2);
        assertThat(order.path("alertLevel").asText()).isEqualTo("HIGH");
        assertThat(order.path("followType").asInt()).isEqualTo(1);

        // followType 1 keeps only the cards USER follows, here just app-order.
        JsonNode followed = call("POST", "/api/v1/monitor/resource/targetList",
                "{\"modelId\":\"APP\",\"currentTime\":" + T + ",\"followType\":1}").path("data");
        assertThat(followed.path("total").asInt()).isEqualTo(1);
        assertThat(followed.path("list").get(0).path("ciId").asText()).isEqualTo("app-order");

        call("DELETE", "/api/v1/monitor/resource/target/follow", "{\"modelId\":\"APP\",\"ciIdList\":[\"app-order\"]}");
        // The DELETE removed USER's only follow row.
        assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM tbl_monitor_target_user_follow WHERE user_id = ?", Integer.class, USER)).isZero();
    }

    @Test
    void targetCardsPageInMemoryAndKeepOnlyTheSearchTemplatesCis() throws Exception {
        health("APP", "pay", "app-pay", T - 5_000, 40);
        // With page size 1, page 2 holds the second card, so app-pay (the one card with a health
        // row, value 40) cannot be on it.
        JsonNode page = call("POST", "/api/v1/monitor/resource/targetList",
                "{\"modelId\":\"APP\",\"currentTime\":" + T + ",\"pageNum\":2,\"pageSize\":1}").path("data");
        assertThat(page.path("list")).hasSize(1);
        assertThat(page.path("list").get(0).path("ciId").asText()).isNotEqualTo("app-pay");
        // a page past the last card is empty, not an error
        JsonNode beyond = call("POST", "/api/v1/monitor/resource/targetList",
                "{\"modelId\":\"APP\",\"currentTime\":" + T + ",\"pageNum\":99,\"pageSize\":1}");
        assertThat(beyond.path("error_code").asText()).as(beyond.toString()).isEqualTo("0");
        assertThat(beyond.path("data").path("list")).isEmpty();

        // The first path level lists only app-pay, so the filtered list keeps that one card.
        JsonNode filtered = call("POST", "/api/v1/monitor/resource/targetList", "{\"modelId\":\"APP\",\"currentTime\":" + T
                + ",\"searchTemplateId\":\"1\",\"pathCiIds\":[[\"app-pay\"],[]]}").path("data").path("list");
        assertThat(filtered).hasSize(1);
        assertThat(filtered.get(0).path("ciId").asText()).isEqualTo("app-pay");
        // the filter leaves the model's card list whole for the next caller
        assertThat(call("POST", "/api/v1/monitor/resource/targetList", "{\"modelId\":\"APP\",\"currentTime\":" + T + "}")
                .path("data").path("total").asInt()).isEqualTo(page.path("total").asInt()).isGreaterThan(1);
    }

    @Test
    void targetInfoGivesShowNameAndRoundedHealth() throws Exception {
        // 77.345 comes back as 77.35, rounded to two decimal places.
        health("APP", "order", "app-order", T - 1_000, 77.345);
        JsonNode info = call("POST", "/api/v1/monitor/resource/targetInfo",
                "{\"modelId\":\"APP\",\"ciId\":\"app-order\",\"targetName\":\"order\",\"currentTime\":" + T + "}").path("data");
        // The show name is app-order's CI name from CMDB.
        assertThat(info.path("targetShowName").asText()).isEqualTo("订单中心");
        assertThat(info.path("healthScore").asDouble()).isEqualTo(77.35);
        assertThat(info.path("metricMetadataList").isArray()).isTrue();
    }

    @Test
    void targetInfoOfASceneCarriesItsCallChainWithAlerts() throws Exception {
        // The chain row is inserted first, because the scene link stores the chain's numeric id
        // read back on the next line.
        jdbc.update("INSERT INTO tbl_monitor_call_chain (call_chain_id, call_chain_name, creation_time) VALUES (?, 's7 chain', NOW())", P + "-chain");
        Long chainId = jdbc.queryForObject("SELECT id FROM tbl_monitor_call_chain WHERE call_chain_id = ?", Long.class, P + "-chain");
        jdbc.update("INSERT INTO tbl_monitor_scene_callchain (scene_id, call_chain_id) VALUES (?, ?)", P + "-scene", chainId);
        // A shared prefix for both topology rows: root group P-chain, root CI x-a with target P-a.
        // x-a is the root and has no previous CI; x-b has x-a as its previous CI.
        String row = "('" + P + "-chain', 'chain', 'x-a', '" + P + "-a', ";
        ch("INSERT INTO cw.call_chain_topology_basic (root_group_id, root_group_name, root_ci_id, root_target_name, ci_id, target_name,"
                + " previous_ci_id, previous_target_name, target_model, metric_tags, creation_time, update_time) VALUES "
                + row + "'x-a', '" + P + "-a', '', '', '" + P + "', '{\"n\":\"a\"}', " + (T - 60_000) + ", " + (T - 60_000) + "), "
                + row + "'x-b', '" + P + "-b', 'x-a', '" + P + "-a', '" + P + "', '{\"n\":\"b\"}', " + (T - 60_000) + ", " + (T - 60_000) + ")");
        // the index hash 001's CMDB mirror writes: target name -> {ci_id, ci_name}
        redis.opsForHash().put("m_model_" + P, P + "-a", "{\"ci_id\":\"app-order\",\"ci_name\":\"订单中心\"}");
        redis.opsForHash().put("m_model_" + P, P + "-b", "{\"ci_id\":\"uri-pay-submit\",\"ci_name\":\"/pay/submit\"}");

        // The scene id and target name come from P, and the window is the last hour before T.
        JsonNode info = call("POST", "/api/v1/monitor/resource/targetInfo", "{\"modelId\":\"METRIC_SCENE\",\"ciId\":\"" + P
                + "-scene\",\"targetName\":\"" + P + "\",\"currentTime\":" + T + ",\"startTime\":" + (T - 3_600_000) + ",\"endTime\":" + T + "}").path("data");
        assertThat(info.path("callChainVo").path("callChainId").asText()).isEqualTo(P + "-chain");
        // The head node is x-a's target P-a, which the Redis hash maps to app-order, so it carries
        // that CI's two incidents.
        JsonNode head = info.path("callChainTypologies").get(0);
        assertThat(head.path("ciId").asText()).isEqualTo("app-order");
        assertThat(head.path("alertCount").asLong()).isEqualTo(2);
        assertThat(head.path("alertLevel").asText()).isEqualTo("HIGH");
        // x-b sits under x-a, and its target P-b maps to uri-pay-submit.
        JsonNode next = head.path("callChainTopologyBasicList").get(0);
        assertThat(next.path("ciId").asText()).isEqualTo("uri-pay-submit");
        assertThat(next.path("alertLevel").asText()).isEqualTo("AVERAGE");
    }

    @Test
    void ciDetailAttributesHistoryAndModelAttributes() throws Exception {
        // ciDetail answers the CI name and, under content, its attribute values.
        JsonNode detail = call("GET", "/api/v1/monitor/resource/ciDetail?modelId=APP&ciId=app-pay", null).path("data");
        assertThat(detail.path("ciName").asText()).isEqualTo("支付中心");
        assertThat(detail.path("content").path("app_code").asText()).isEqualTo("pay");

        JsonNode fields = call("GET", "/api/v1/monitor/resource/attribute?modelId=APP&ciId=app-pay", null)
                .path("data").get(0).path("attributeFieldList");
        assertThat(find(fields, "attrId", "ci_name").path("attrValue").asText()).isEqualTo("支付中心");
        // The level attribute offers two items.
        assertThat(find(fields, "attrId", "level").path("items")).hasSize(2);

        JsonNode history = call("POST", "/api/v1/monitor/resource/historyChange",
                "{\"modelId\":\"APP\",\"ciId\":\"app-pay\",\"pageNum\":1,\"pageSize\":5}");
        assertThat(history.path("error_code").asText()).isEqualTo("0");

        // With mainAttr true, the answer maps each model id to its main attributes, the first
        // being app_code for APP and uri for URI.
        JsonNode crux = call("POST", "/api/v1/monitor/resource/model/attributes", "{\"modelIds\":[\"APP\",\"URI\"],\"mainAttr\":true}").path("data");
        assertThat(crux.path("APP").get(0).path("attrId").asText()).isEqualTo("app_code");
        assertThat(crux.path("URI").get(0).path("attrId").asText()).isEqualTo("uri");

        // a CI asked under another model: CMDB's refusal comes back as the message
        JsonNode wrong = call("GET", "/api/v1/monitor/resource/ciDetail?modelId=APP&ciId=uri-pay-submit", null);
        assertThat(wrong.path("error_msg").asText()).contains("not found");
        assertThat(wrong.path("data").isNull()).isTrue();
    }

    @Test
    void searchTemplatesListDetailAndCisByPath() throws Exception {
        // The Chinese name filter is percent-encoded as UTF-8 so it survives the query string.
        JsonNode list = call("GET", "/api/v1/monitor/resource/searchTemplatePageList?pageNum=1&pageSize=10&name="
                + URLEncoder.encode("场景", StandardCharsets.UTF_8), null).path("data");
        assertThat(list.path("total").asInt()).isEqualTo(1);
        assertThat(list.path("list").get(0).path("name").asText()).isEqualTo("场景-应用");

        // the path's models only (the relations between them are left out)
        JsonNode path = call("GET", "/api/v1/monitor/resource/searchTemplateInfo?templateId=1", null).path("data");
        assertThat(path).hasSize(2);
        assertThat(path.get(1).path("modelId").asText()).isEqualTo("URI");
        // An unknown template id gives empty data instead of an error.
        assertThat(call("GET", "/api/v1/monitor/resource/searchTemplateInfo?templateId=99", null).path("data")).isEmpty();

        // Three URI CIs match the path; a page size of 2 returns two of them with total 3.
        JsonNode cis = call("POST", "/api/v1/monitor/resource/ciListByPath",
                "{\"modelId\":\"URI\",\"searchTemplateId\":1,\"pageNum\":1,\"pageSize\":2}").path("data");
        assertThat(cis.path("total").asInt()).isEqualTo(3);
        assertThat(cis.path("list")).hasSize(2);
    }

    @Test
    void incidentsOfACiComeNewestFirst() throws Exception {
        // app-order's two incidents come newest first, so INC-1002 leads.
        JsonNode incidents = call("GET", "/api/v1/monitor/incident?ciId=app-order&modelId=APP", null).path("data");
        assertThat(incidents).hasSize(2);
        assertThat(incidents.get(0).path("id").asText()).isEqualTo("INC-1002");
        // A CI with no incidents gives empty data.
        assertThat(call("GET", "/api/v1/monitor/incident?ciId=" + P, null).path("data")).isEmpty();
    }

    @Test
    void dubboProviderDrawsTheRulesMetricByDimension() throws Exception {
        // The metric P_cpu belongs to model P and ACCOUNT, with one dimension, core.
        jdbc.update("INSERT INTO tbl_monitor_metric_metadata (metric_code, metric_key, metric_name, metric_type, metric_scope, metric_level,"
                + " metric_model, metric_interval, dimension_config, is_deleted, account_id) VALUES (?, ?, 'cpu', 1, 1, 1, ?, '1m', ?, 0, ?)",
                P + "_cpu", P + "_cpu", P, "{\"dimensions\":[\"core\"]}", ACCOUNT);
        Long metricId = jdbc.queryForObject("SELECT id FROM tbl_monitor_metric_metadata WHERE metric_model = ?", Long.class, P);
        // A strategy for model P and a type 1 rule on the metric; the rule id is what the Dubbo
        // query carries.
        jdbc.update("INSERT INTO tbl_monitor_strategy (account_id, name, model_id, strategy_scope, is_deleted) VALUES (?, ?, ?, 1, 0)", ACCOUNT, P, P);
        Long strategyId = jdbc.queryForObject("SELECT id FROM tbl_monitor_strategy WHERE model_id = ?", Long.class, P);
        jdbc.update("INSERT INTO tbl_monitor_rule (account_id, monitor_strategy_id, metric_id, rule_type, run_status, is_deleted)"
                + " VALUES (?, ?, ?, 1, 0, 0)", ACCOUNT, strategyId, metricId);
        Long ruleId = jdbc.queryForObject("SELECT id FROM tbl_monitor_rule WHERE metric_id = ?", Long.class, metricId);
        String point = "INSERT INTO cw.monitor_original_metric_data (uuid, metric_time, target_model, target_name, metric_key, metric_name,"
                + " metric_value, metric_tags) VALUES ";
        // core 0 has 11 at T - 120_000 and 13 at T - 60_000, and core 1 has 30 at T - 60_000. The
        // current value of each series is its latest point, so 13 and 30.
        ch(point + "('" + P + "1', " + (T - 120_000) + ", '" + P + "', '" + P + "-a', '" + P + "_cpu', 'cpu', 11, '{\"core\":\"0\"}'), "
                + "('" + P + "2', " + (T - 60_000) + ", '" + P + "', '" + P + "-a', '" + P + "_cpu', 'cpu', 13, '{\"core\":\"0\"}'), "
                + "('" + P + "3', " + (T - 60_000) + ", '" + P + "', '" + P + "-a', '" + P + "_cpu', 'cpu', 30, '{\"core\":\"1\"}')");

        ReferenceConfig<MonitorDubboRpcService> reference = monitorService();
        try {
            // The query is built from JSON with Jackson, so the field names match what
            // MetricGraphModel binds.
            MetricGraphModel query = json.readValue("{\"ruleId\":" + ruleId + ",\"startTime\":" + (T - 3_600_000) + ",\"endTime\":" + T
                    + ",\"targetName\":\"" + P + "-a\",\"dimensionConfig\":{\"dimensions\":[\"core\"]}}", MetricGraphModel.class);
            // This call goes over Dubbo to the service's own provider.
            GraphResultInfo graph = reference.get().getDimensionMetricGraph(ACCOUNT, query);
            assertThat(graph.getMetricKey()).isEqualTo(P + "_cpu");
            assertThat(graph.getRuleType()).isEqualTo(1);
            List<String> series = new ArrayList<>();
            graph.getDimensionMetricGraphs().forEach(g -> series.add(g.getMetricDimensionKey() + "=" + g.getMetricStatistical().getCurrent()));
            assertThat(series).containsExactlyInAnyOrder("{\"core\":\"0\"}=13.0", "{\"core\":\"1\"}=30.0");

            // a baseline rule: each series is valued from its own rows against the band
            jdbc.update("INSERT INTO tbl_monitor_metric_metadata (metric_code, metric_key, metric_name, metric_type, metric_scope, metric_level,"
                    + " metric_model, metric_interval, dimension_config, is_deleted, account_id) VALUES (?, ?, 'mem', 1, 1, 1, ?, '1m', ?, 0, ?)",
                    P + "_mem", P + "_mem", P, "{\"dimensions\":[\"core\"]}", ACCOUNT);
            // A type 3 rule whose condition names a dynamic baseline forecast. The INSERT ...
            // SELECT takes the metric id from the P_mem metadata row.
            jdbc.update("INSERT INTO tbl_monitor_rule (account_id, monitor_strategy_id, metric_id, rule_type, `condition`, run_status, is_deleted)"
                    + " SELECT ?, ?, id, 3, ?, 0, 0 FROM tbl_monitor_metric_metadata WHERE metric_code = ?", ACCOUNT, strategyId,
                    "{\"compareRule\":\"GT\",\"algorithmEnglishName\":\"Dynamic Baseline Forecast\",\"interfaceType\":0,\"algorithmPrimaryId\":\"" + P
                    + "\",\"algorithmScene\":\"forecasting\"}", P + "_mem");
            // The mem points mirror the cpu ones: 13 for core 0 and 30 for core 1, both at T -
            // 60_000.
            ch(point + "('" + P + "4', " + (T - 60_000) + ", '" + P + "', '" + P + "-a', '" + P + "_mem', 'mem', 13, '{\"core\":\"0\"}'), "
                    + "('" + P + "5', " + (T - 60_000) + ", '" + P + "', '" + P + "-a', '" + P + "_mem', 'mem', 30, '{\"core\":\"1\"}')");
            // task_id is the MD5 hex of P, the metric key P_mem, the target P-a, "{}" and P joined
            // by underscores. The band at T - 60_000 is 15 to 25 around a baseline of 20.
            ch("INSERT INTO cw.doia_algorithm_result (model_id, task_id, data_time, data_json, data_version, algorithm_result_time, status,"
                    + " algorithm_result_type, forecast_code, scene) VALUES ('" + P + "', '" + DigestUtils.md5Hex(P + "_" + P + "_mem_" + P + "-a_{}_" + P)
                    + "', " + (T - 60_000) + ", '{\"forecast_timestamp\":" + (T - 60_000) + ".0,\"forecast_baseline\":20.0,\"forecast_upper\":25.0,"
                    + "\"forecast_lower\":15.0}', 1, " + (T - 60_000) + ", 0, 'baselinelist', 'FORECAST', 'forecasting')");
            // MAX(id) under the strategy picks the baseline rule, the later of the two rules
            // inserted.
            query.setRuleId(jdbc.queryForObject("SELECT MAX(id) FROM tbl_monitor_rule WHERE monitor_strategy_id = ?", Long.class, strategyId));
            List<String> baseline = new ArrayList<>();
            reference.get().getDimensionMetricGraph(ACCOUNT, query).getDimensionMetricGraphs()
                    .forEach(g -> baseline.add(g.getMetricDimensionKey() + "=" + g.getMetricStatistical().getCurrent()));
            // The band does not change the series' current values, which stay 13 and 30.
            assertThat(baseline).containsExactlyInAnyOrder("{\"core\":\"0\"}=13.0", "{\"core\":\"1\"}=30.0");
            // a model no menu holds
            assertThat(reference.get().getMonitorMenuInfo(P + "-nomenu")).isNull();
        } finally {
            // The caller owns the reference, so it is destroyed even when an assertion fails.
            reference.destroy();
        }
    }

    @Test
    void testEndpointsAnswer() throws Exception {
        // The row's metric_time places it among the latest points /test reads, so its UUID shows
        // in the answer.
        ch("INSERT INTO cw.monitor_original_metric_data (uuid, metric_time, target_model, target_name, metric_key, metric_value, metric_tags)"
                + " VALUES ('" + P + "t', 4102444800000, '" + P + "', '" + P + "-a', 'k', 1, '{}')");
        HttpResponse<String> test = http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/test")).build(),
                HttpResponse.BodyHandlers.ofString());
        // the latest ten points, written to Redis and read back
        assertThat(test.body()).contains("UUID=" + P + "t").isEqualTo(redis.opsForValue().get("cache-test"));
        long top = addMenu(P + "-top", 0, "icon");
        // The model menu row is inserted directly under the new top menu, and /monitorMenuInfo
        // finds it by model id P.
        jdbc.update("INSERT INTO tbl_monitor_menu (name, parent_menu_id, type, model_id, status, seq, account_id) VALUES (?, ?, 1, ?, 1, 1, ?)",
                P + "-model", top, P, ACCOUNT);
        assertThat(call("GET", "/monitorMenuInfo?modelId=" + P, null).path("name").asText()).isEqualTo(P + "-model");
        HttpResponse<String> demo = http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/demo")).build(),
                HttpResponse.BodyHandlers.ofString());
        // /demo only has to answer with status 200.
        assertThat(demo.statusCode()).isEqualTo(200);
    }
}
