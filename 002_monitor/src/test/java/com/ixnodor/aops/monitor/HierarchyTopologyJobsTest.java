/*
 * Drives the hierarchy-category, system-config and topology HTTP endpoints of the running service
 * end to end, each call sent with the account headers that JobsTestSupport.call builds. Tests
 * create categories through addCategory, which posts the category and then reads its id back from
 * MySQL. cleanUp runs after every test and deletes both accounts' categories and the ClickHouse
 * health rows in the window (T - 60000, T]. The account ids and T come from System.nanoTime, so
 * repeated runs write to rows of their own. The test that writes the shared hierarchy system
 * config puts the saved value back in a finally block.
 */
package com.ixnodor.aops.monitor;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Hierarchy categories, system config and the business topology, on the CMDB stand-in's business-level
 * templates (1: APP/URI levels, 2: scene/APP/URI) and CIs, categories of two accounts of this run and health rows
 * in ClickHouse at a time window of this run.
 */
class HierarchyTopologyJobsTest extends JobsTestSupport {

    /**
     * Always in [7_000_000_000, 8_000_000_000); a nanoTime ending in 123456789 gives 7_123_456_789
     * here and 7_123_456_790 for OTHER, and cleanUp deletes the categories of both.
     */
    private static final long ACCOUNT = 7_000_000_000L + System.nanoTime() % 1_000_000_000L;
    private static final long OTHER = ACCOUNT + 1;
    /**
     * % and * bind left to right, so the offset is (nanoTime % 100_000_000) * 1000 and T is a
     * whole second in epoch milliseconds. The health rows written at T - 2_000 and T - 1_000 fall
     * inside the window cleanUp deletes.
     */
    private static final long T = 1_400_000_000_000L + System.nanoTime() % 100_000_000L * 1000L;

    HierarchyTopologyJobsTest() {
        // Every call from this class sends user id "7" and user name "ht" unless an account is
        // passed explicitly.
        super(ACCOUNT, "7", "ht");
    }

    @AfterEach
    void cleanUp() throws Exception {
        jdbc.update("DELETE FROM tbl_monitor_hierarchy_category WHERE account_id IN (?, ?)", ACCOUNT, OTHER);
        // The bounds must cover every health_time a test writes, or rows would stay behind and
        // colour a later run's topology.
        ch("ALTER TABLE cw.monitor_health_message DELETE WHERE health_time > " + (T - 60_000) + " AND health_time <= " + T);
    }

    /**
     * The assertion comes first so that a refused add fails here rather than in the lookup, which
     * expects exactly one row for the account and name and so relies on names being unique per
     * account.
     */
    private long addCategory(long account, String name) throws Exception {
        assertThat(call(account, "POST", "/api/v1/monitor/hierarchy/category", "{\"name\":\"" + name + "\"}")
                .path("error_code").asText()).isEqualTo("0");
        return jdbc.queryForObject("SELECT id FROM tbl_monitor_hierarchy_category WHERE account_id = ? AND name = ?",
                Long.class, account, name);
    }

    @Test
    void categoriesAreAddedListedEditedAndDeleted() throws Exception {
        long first = addCategory(ACCOUNT, "ht-a");
        long second = addCategory(ACCOUNT, "ht-b");
        JsonNode list = call(ACCOUNT, "GET", "/api/v1/monitor/hierarchy/category", null).path("data");
        // The list comes back in creation order: the first category added is at index 0 and the
        // second carries seq 1.
        assertThat(list).hasSize(2);
        assertThat(list.get(0).path("id").asLong()).isEqualTo(first);
        assertThat(list.get(1).path("seq").asInt()).isEqualTo(1);

        call(ACCOUNT, "PUT", "/api/v1/monitor/hierarchy/category", "{\"id\":" + second + ",\"name\":\"ht-b2\"}");
        assertThat(call(ACCOUNT, "GET", "/api/v1/monitor/hierarchy/categoryDetail?hierarchyId=" + second, null)
                .path("data").path("name").asText()).isEqualTo("ht-b2");
        assertThat(call(ACCOUNT, "GET", "/api/v1/monitor/hierarchy/template", null).path("data").get(0).path("name").asText())
                .isEqualTo("应用架构");

        // DELETE answers with the number of rows removed as data, here 1 for the account's own
        // category.
        assertThat(call(ACCOUNT, "DELETE", "/api/v1/monitor/hierarchy/category", "{\"id\":" + first + "}").path("data").asInt()).isEqualTo(1);
        assertThat(call(ACCOUNT, "GET", "/api/v1/monitor/hierarchy/category", null).path("data")).hasSize(1);
    }

    @Test
    void categoryChecksAndAccountBounds() throws Exception {
        long mine = addCategory(ACCOUNT, "ht-a");
        String path = "/api/v1/monitor/hierarchy/category";
        // A second add of the same name in the same account is refused with 2090001.
        assertThat(call(ACCOUNT, "POST", path, "{\"name\":\"ht-a\"}").path("error_code").asText()).isEqualTo("2090001");
        // a refusal answers its code with the bundle's message in the request's language
        JsonNode blank = call(ACCOUNT, "POST", path + "?lang=zh_CN", "{\"name\":\" \"}");
        assertThat(blank.path("error_code").asText()).isEqualTo("2090004");
        assertThat(blank.path("error_msg").asText()).isEqualTo("层级分类名称不能为空");
        assertThat(call(ACCOUNT, "POST", path + "?lang=en", "{\"name\":\" \"}").path("error_msg").asText())
                .isEqualTo("The hierarchy category name is required");
        // An id in a POST body is refused with 2090002, and a PUT without an id is refused with
        // 2090003 on the next line.
        assertThat(call(ACCOUNT, "POST", path, "{\"id\":1,\"name\":\"ht-x\"}").path("error_code").asText()).isEqualTo("2090002");
        assertThat(call(ACCOUNT, "PUT", path, "{\"name\":\"ht-x\"}").path("error_code").asText()).isEqualTo("2090003");
        // names are unique per account; another account neither sees, reads nor deletes this one
        long others = addCategory(OTHER, "ht-a");
        // Read as another account, the detail comes back with a null id instead of the row.
        assertThat(call(OTHER, "GET", "/api/v1/monitor/hierarchy/categoryDetail?hierarchyId=" + mine, null).path("data").path("id").isNull()).isTrue();
        // Deleting by another account's id removes nothing, so data is 0.
        assertThat(call(OTHER, "DELETE", path, "{\"id\":" + mine + "}").path("data").asInt()).isZero();
        assertThat(others).isNotEqualTo(mine);
    }

    @Test
    void syncedCmdbHierarchyLandsOnTheCategoryOfTheRequestsAccount() throws Exception {
        long mine = addCategory(ACCOUNT, "ht-a");
        long others = addCategory(OTHER, "ht-a");
        // Syncing template 1 into the category answers the stored value; its second level maps to
        // the CMDB level L_URI, and the same JSON lands in the row's value column.
        JsonNode synced = call(ACCOUNT, "GET", "/api/v1/monitor/hierarchy/syncCmdbHierarchy?hierarchyId=" + mine + "&templateId=1", null)
                .path("data").path("value");
        assertThat(synced.path("templateId").asInt()).isEqualTo(1);
        assertThat(synced.path("hierarchyMap").get(1).path("cmdbLevels").get(0).path("id").asText()).isEqualTo("L_URI");
        assertThat(jdbc.queryForObject("SELECT value FROM tbl_monitor_hierarchy_category WHERE id = ?", String.class, mine))
                .contains("\"templateId\":1").contains("L_APP");

        // another account's category id is not touched
        call(ACCOUNT, "GET", "/api/v1/monitor/hierarchy/syncCmdbHierarchy?hierarchyId=" + others + "&templateId=2", null);
        assertThat(jdbc.queryForObject("SELECT value FROM tbl_monitor_hierarchy_category WHERE id = ?", String.class, others)).isNull();
    }

    @Test
    void systemConfigIsReadWrittenCheckedAndSyncedFromCmdb() throws Exception {
        // The hierarchy config row is shared by all accounts, so its value is saved here and
        // written back in the finally block.
        String original = jdbc.queryForObject("SELECT config_value FROM tbl_monitor_system_config WHERE config_key = 'hierarchy'", String.class);
        String path = "/api/v1/monitor/system/config";
        try {
            // %s fills the second level's name: "ht-api" is accepted, while "ht-biz" repeats the
            // first level's name and is refused.
            String levels = "{\"configKey\":\"hierarchy\",\"configValue\":{\"templateId\":1,\"hierarchyMap\":["
                    + "{\"monitorLevelName\":\"ht-biz\",\"cmdbLevels\":[{\"id\":\"L_APP\"}]},{\"monitorLevelName\":\"%s\",\"cmdbLevels\":[{\"id\":\"L_URI\"}]}]}}";
            assertThat(call(ACCOUNT, "PUT", path, String.format(levels, "ht-api")).path("error_code").asText()).isEqualTo("0");
            JsonNode read = call(ACCOUNT, "GET", path + "?configKey=hierarchy", null).path("data");
            assertThat(read.path("configValue").path("hierarchyMap").get(1).path("monitorLevelName").asText()).isEqualTo("ht-api");
            assertThat(read.path("configDescription").asText()).isNotEmpty();

            // level names must not repeat; the stored value stays
            assertThat(call(ACCOUNT, "PUT", path, String.format(levels, "ht-biz")).path("error_code").asText()).isEqualTo("2010003");
            assertThat(jdbc.queryForObject("SELECT config_value FROM tbl_monitor_system_config WHERE config_key = 'hierarchy'", String.class))
                    .contains("ht-api");
            // An unknown config key is answered with 2010000.
            assertThat(call(ACCOUNT, "GET", path + "?configKey=ht-none", null).path("error_code").asText()).isEqualTo("2010000");

            // Template 2 has three levels (scene, APP, URI), so the synced map has three entries
            // and the stored value names L_SCENE.
            JsonNode synced = call(ACCOUNT, "PUT", "/api/v1/monitor/system/syncCmdbHierarchy?templateId=2", null).path("data");
            assertThat(synced.path("configValue").path("hierarchyMap")).hasSize(3);
            assertThat(jdbc.queryForObject("SELECT config_value FROM tbl_monitor_system_config WHERE config_key = 'hierarchy'", String.class))
                    .contains("L_SCENE");
        } finally {
            jdbc.update("UPDATE tbl_monitor_system_config SET config_value = ? WHERE config_key = 'hierarchy'", original);
        }
    }

    @Test
    void topologyOfAHierarchyIsColouredByHealth() throws Exception {
        // Template 1 gives two CMDB levels, with L_APP first.
        JsonNode levels = call(ACCOUNT, "GET", "/api/v1/monitor/topology/cmdbHierarchy?templateId=1", null).path("data");
        assertThat(levels).hasSize(2);
        assertThat(levels.get(0).path("id").asText()).isEqualTo("L_APP");

        long hierarchyId = addCategory(ACCOUNT, "ht-topo");
        call(ACCOUNT, "GET", "/api/v1/monitor/hierarchy/syncCmdbHierarchy?hierarchyId=" + hierarchyId + "&templateId=1", null);
        // Both rows fall inside the window cleanUp deletes. app-order gets 66 and uri-order-create
        // gets 55.
        health("APP", "order", "app-order", T - 2_000, 66);
        health("URI", "/order/create", "uri-order-create", T - 1_000, 55);

        JsonNode topology = call(ACCOUNT, "POST", "/api/v1/monitor/topology/info", "{\"hierarchyId\":" + hierarchyId
                + ",\"modelId\":\"APP\",\"ciId\":\"app-order\",\"currentTime\":" + T + "}").path("data");
        // With two levels the graph from app-order has three nodes and two edges, one edge to each
        // URI node below it.
        assertThat(topology.path("hierarchy")).hasSize(2);
        assertThat(topology.path("edges")).hasSize(2);
        assertThat(topology.path("nodes")).hasSize(3);
        for (JsonNode node : topology.path("nodes")) {
            String ciId = node.path("ciId").asText();
            // uri-order-query is the one node without a health row, so it is the only node whose
            // health must be null.
            assertThat(node.path("health").isNull()).isEqualTo("uri-order-query".equals(ciId));
            if ("app-order".equals(ciId)) {
                assertThat(node.path("health").asDouble()).isEqualTo(66.0);
                assertThat(node.path("levelName").asText()).isEqualTo("应用层");
                assertThat(node.path("modelName").asText()).isEqualTo("应用");
            }
        }
        // a model outside the hierarchy's template gives an empty topology
        assertThat(call(ACCOUNT, "POST", "/api/v1/monitor/topology/info", "{\"hierarchyId\":" + hierarchyId
                + ",\"modelId\":\"METRIC_SCENE\",\"ciId\":\"scene-checkout\",\"currentTime\":" + T + "}").path("data").path("nodes").isNull()).isTrue();
    }
}
