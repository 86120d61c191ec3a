/*
 * Integration tests for the Redis mirror of CMDB data and the scene and browsing endpoints. Each
 * test drives the xxl-job handlers directly, publishes change events on a Redis channel, or calls
 * the HTTP API. It then checks Redis hashes, MySQL tables and ClickHouse rows. Effects that come
 * through the asynchronous message listener are polled with await instead of being asserted at
 * once. Rows, CIs and keys are tagged with the per-instance suffix n so that cleanup in finally
 * blocks removes only what the test created.
 */
package com.ixnodor.aops.metric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnodor.aops.metric.job.xxljob.RedisCheckAliveJobHandler;
import com.ixnodor.aops.metric.job.xxljob.SyncCmdbJobHandler;
import com.xxl.job.core.biz.model.TriggerParam;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The CMDB mirror in Redis (full sync, liveness check, change events), CMDB browsing, business scenes, the
 * center menu and /params, against the CMDB stand-in's seed (models APP, URI, METRIC_SCENE).
 */
class CmdbMirrorJobsTest extends JobsTestSupport {

    /**
     * The handlers are called directly with an empty TriggerParam, not by the scheduler, and their
     * ReturnT code 200 is checked as success.
     */
    @Autowired
    private SyncCmdbJobHandler syncCmdbJobHandler;
    @Autowired
    private RedisCheckAliveJobHandler redisCheckAliveJobHandler;

    /**
     * A nanoTime suffix makes the names from each test instance distinct, and lets cleanup match
     * them by prefix with LIKE n%.
     */
    private final String n = "cm-" + System.nanoTime();

    /**
     * Polls up to 100 times with 100 ms sleeps, about 10 s in all, and stops early once the
     * condition holds. The final assertTrue re-checks the condition so a timeout fails with a
     * message.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(done.getAsBoolean(), "not reached in 10 s");
    }

    /**
     * The mirror indexes each model's CIs as fields of the hash m_model_<model>, keyed by target
     * name.
     */
    private boolean mirrored(String model, String targetName) {
        return redis.opsForHash().hasKey("m_model_" + model, targetName);
    }

    /** A CMDB change event as CMDB publishes it: [{eventType, subEventType, eventTime, modelId, ciId, content}]. */
    private void publish(Object... events) {
        // The listener consumes these messages asynchronously, so every publish is followed by an
        // await before the test asserts.
        redis.convertAndSend("cmdbMessageChannel", JSON.toJSONString(Arrays.asList(events)));
    }

    /**
     * Builds an eventType 1 event for an APP CI whose ci_name and app_code are both appCode. The
     * tests use subEventType 1 to add, 2 to re-key and 3 to remove, and the mirror then keys the
     * CI by appCode.
     */
    private static Map<String, Object> appEvent(int subEventType, long time, String ciId, String appCode) {
        return Map.of("eventType", 1, "subEventType", subEventType, "eventTime", time, "modelId", "APP", "ciId", ciId,
                "content", Map.of("ci_id", ciId, "ci_name", appCode, "app_code", appCode));
    }

    // full sync: every model's CIs are written, and what CMDB no longer has is pruned from the index and the CIs
    @Test
    void fullSyncWritesAndPrunesTheMirror() throws Exception {
        // Plants a CI that CMDB does not have, both in the index and as a field of the order CI's
        // hash. It also removes the owner field, so the sync must both prune and rewrite.
        redis.opsForHash().put("m_model_APP", n, "{\"ci_id\":\"" + n + "\",\"ci_name\":\"" + n + "\"}");
        redis.opsForHash().put("m_APP&order", n, "stale");
        redis.opsForHash().delete("m_APP&order", "owner");

        assertEquals(200, syncCmdbJobHandler.execute(new TriggerParam()).getCode());
        assertFalse(mirrored("APP", n));
        assertNull(redis.opsForHash().get("m_APP&order", n));
        // The sync rewrites the whole order hash, which brings back owner and ci_id alongside
        // pruning the stray field.
        assertEquals("admin", redis.opsForHash().get("m_APP&order", "owner"));
        assertEquals("app-order", redis.opsForHash().get("m_APP&order", "ci_id"));
        assertTrue(JSON.parseObject((String) redis.opsForHash().get("m_model_APP", "order")).containsValue("订单中心"));
        // the full sync also takes the scene model, which the start-up load leaves out
        assertTrue(mirrored("METRIC_SCENE", "下单支付"));
    }

    // liveness check: a status other than 1 reloads the models and stores 1; the start-up check holds its lock row
    @Test
    void livenessCheckReloadsWhenNotLoaded() throws Exception {
        JdbcTemplate db = new JdbcTemplate(mysql);
        // ON DUPLICATE KEY makes this work whether or not the status row already exists, so the
        // check always starts from status 0.
        db.update("INSERT INTO tbl_monitor_system_dict (account_id, name, value, modified_time) VALUES (110, 'all_sync_redis_status', '0', NOW()) "
                + "ON DUPLICATE KEY UPDATE value = '0'");
        // Removing one URI from the index gives a visible sign that the reload ran.
        redis.opsForHash().delete("m_model_URI", "/pay/submit");

        assertEquals(200, redisCheckAliveJobHandler.execute(new TriggerParam()).getCode());
        assertEquals("1", db.queryForObject("SELECT value FROM tbl_monitor_system_dict WHERE account_id = 110 AND name = 'all_sync_redis_status'", String.class));
        assertTrue(mirrored("URI", "/pay/submit"));
        // After the check, both the lock row and the last-update-time row must exist. Later tests
        // read and move that time.
        assertNotNull(db.queryForObject("SELECT value FROM tbl_monitor_system_dict WHERE account_id = 110 AND name = 'all_sync_redis_lock'", String.class));
        assertNotNull(db.queryForObject("SELECT modified_time FROM tbl_monitor_system_dict WHERE account_id = 110 AND value = 'redis_ci_last_update_time'", Object.class));
    }

    // change events: CIs are added, re-keyed on change and removed; an event older than the last sync is skipped;
    // model events rename or drop the model's menu
    @Test
    void changeEventsUpdateTheMirrorAndMenus() throws Exception {
        JdbcTemplate db = new JdbcTemplate(mysql);
        // Event times one minute in the future are newer than any stored sync time, so these
        // events are applied. The event stamped 1600000000000 in the second batch is older and is
        // expected to be skipped.
        long t = System.currentTimeMillis() + 60000;
        try {
            publish(appEvent(1, t, n + "-1", n + "-a1"), appEvent(1, t, n + "-2", n + "-a2"));
            await(() -> mirrored("APP", n + "-a1") && mirrored("APP", n + "-a2"));
            assertEquals(n + "-1", redis.opsForHash().get("m_APP&" + n + "-a1", "ci_id"));
            assertEquals("app_code:" + n + "-a1", redis.opsForHash().get("m_APP&" + n + "-a1", "cruxAttr"));

            // Applies three events in one batch: a change re-keys ci -1 from a1 to a1b, a delete
            // removes ci -2, and an old add for a3 is ignored.
            publish(appEvent(2, t + 1, n + "-1", n + "-a1b"), appEvent(3, t + 1, n + "-2", n + "-a2"), appEvent(1, 1600000000000L, n + "-3", n + "-a3"));
            await(() -> mirrored("APP", n + "-a1b") && !mirrored("APP", n + "-a2"));
            // The re-key drops both the old index field and the old per-CI hash m_APP&<old code>.
            assertFalse(mirrored("APP", n + "-a1"));
            assertFalse(redis.hasKey("m_APP&" + n + "-a1"));
            assertFalse(redis.hasKey("m_APP&" + n + "-a2"));
            assertFalse(mirrored("APP", n + "-a3"));

            db.update("INSERT INTO tbl_monitor_menu (name, model_id, account_id) VALUES ('old', ?, 110), ('gone', ?, 110)", n + "-m1", n + "-m2");
            // eventType 2 events act on models: subtype 2 renames model m1's menu to
            // content.model_name, and subtype 3 deletes model m2's menu.
            publish(Map.of("eventType", 2, "subEventType", 2, "eventTime", t, "modelId", n + "-m1", "content", Map.of("model_name", n + "-renamed")),
                    Map.of("eventType", 2, "subEventType", 3, "eventTime", t, "modelId", n + "-m2", "content", Map.of()));
            // The wait ends only when the renamed menu is the sole row left with this prefix,
            // which proves both the rename and the delete.
            await(() -> db.queryForList("SELECT name FROM tbl_monitor_menu WHERE model_id LIKE ?", String.class, n + "%")
                    .equals(Collections.singletonList(n + "-renamed")));

            // a late batch, older than when the batch before it was handled but newer than that batch's events, still applies
            String setLastSync = "UPDATE tbl_monitor_system_dict SET modified_time = ? WHERE account_id = 110 AND value = 'redis_ci_last_update_time'";
            Timestamp lastSync = db.queryForObject("SELECT modified_time FROM tbl_monitor_system_dict WHERE account_id = 110 AND value = 'redis_ci_last_update_time'",
                    Timestamp.class);
            long now = System.currentTimeMillis();
            try {
                // Moves the stored sync time to ten minutes ago. The first event, five minutes
                // ago, is then newer and applies. The second, two minutes ago, tests how a late
                // batch is compared.
                db.update(setLastSync, new Timestamp(now - 600000));
                publish(appEvent(1, now - 300000, n + "-4", n + "-a4"));
                await(() -> mirrored("APP", n + "-a4"));
                publish(appEvent(1, now - 120000, n + "-5", n + "-a5"));
                await(() -> mirrored("APP", n + "-a5"));
            } finally {
                // Restores the saved sync time so later tests see the value the job left.
                db.update(setLastSync, lastSync);
            }
        } finally {
            // Removes every CI name these events could have created, whether or not it was
            // applied.
            redis.opsForHash().delete("m_model_APP", n + "-a1", n + "-a1b", n + "-a2", n + "-a3", n + "-a4", n + "-a5");
            redis.delete(Arrays.asList("m_APP&" + n + "-a1", "m_APP&" + n + "-a1b", "m_APP&" + n + "-a2", "m_APP&" + n + "-a3",
                    "m_APP&" + n + "-a4", "m_APP&" + n + "-a5"));
            db.update("DELETE FROM tbl_monitor_menu WHERE model_id LIKE ?", n + "%");
        }
    }

    // the target page joins CMDB CIs with the latest health score and sorts and pages them; other browsing calls
    @Test
    @SuppressWarnings("unchecked")
    void browsingJoinsCisWithHealthAndLevels() throws Exception {
        long now = System.currentTimeMillis();
        // Adds health scores of 90 and 60 for two URIs. health_composition is set to n so the
        // ALTER ... DELETE in finally removes only these rows.
        ch("INSERT INTO cw.monitor_health_message (health_model, target_name, ci_id, health_time, health_value, health_composition) VALUES "
                + "('URI', '/order/create', 'uri-order-create', " + now + ", 90, '" + n + "'), ('URI', '/pay/submit', 'uri-pay-submit', " + now + ", 60, '" + n + "')");
        try {
            // A page size of 2 with a descending health sort puts 90 before 60. total is 3 because
            // paging applies after the join with all three URI CIs.
            Map<String, Object> page = data(call(HttpMethod.POST, "/api/v1/resource/search/targets",
                    JSON.parse("{\"modelId\":\"URI\",\"pageNum\":1,\"pageSize\":2,\"sortMap\":{\"healthscore\":\"DESC\"}}")));
            List<Map<String, Object>> list = (List<Map<String, Object>>) page.get("list");
            assertEquals(3, ((Number) page.get("total")).intValue());
            assertEquals(Arrays.asList("/order/create", "/pay/submit"), list.stream().map(m -> m.get("targetName")).collect(Collectors.toList()));
            assertEquals(90.0, ((Number) list.get(0).get("healthValue")).doubleValue());

            // A condition on the CI attribute center_group, with type eq, filters the URIs. Two of
            // the URI CIs match.
            Map<String, Object> paged = data(call(HttpMethod.POST, "/api/v1/resource/search/targetsList",
                    JSON.parse("{\"modelId\":\"URI\",\"pageNum\":1,\"pageSize\":10,\"conditions\":{\"center_group\":{\"value\":\"交易\",\"type\":\"eq\"}}}")));
            assertEquals(2, ((List<?>) paged.get("list")).size());
            Map<String, List<Map<String, Object>>> attrs = data(call(HttpMethod.POST, "/api/v1/resource/model/attributes",
                    JSON.parse("{\"modelIds\":[\"APP\"],\"mainAttr\":true}")));
            assertEquals("app_code", attrs.get("APP").get(0).get("attrId"));
            // The level above URI is APP, returned with its level name.
            List<Map<String, Object>> up = data(call(HttpMethod.GET, "/api/v1/resource/search/getUpModel?modelId=URI", null));
            assertEquals("APP", up.get(0).get("modelId"));
            assertEquals("应用层", up.get(0).get("levelName"));
            // the scene model is not offered among the CMDB models; an unknown CI gives an empty detail
            String models = JSON.toJSONString(data(call(HttpMethod.GET, "/api/v1/resource/cmdbModels", null)));
            assertTrue(models.contains("\"APP\"") && !models.contains("METRIC_SCENE"));
            // An unknown CI id yields an empty detail map, not an error.
            assertTrue(((Map<?, ?>) data(call(HttpMethod.POST, "/api/v1/resource/search/target", JSON.parse("{\"modelId\":\"URI\",\"ciId\":\"" + n + "\"}")))).isEmpty());
        } finally {
            // ClickHouse removes rows through an ALTER TABLE ... DELETE mutation rather than a
            // DELETE statement.
            ch("ALTER TABLE cw.monitor_health_message DELETE WHERE health_composition = '" + n + "'");
        }
    }

    // a scene is a CMDB CI with a follow and call-chain link; deleting it in CMDB takes its metrics and strategies
    // (the CI-delete event comes back to the listener)
    @Test
    void sceneLifecycleCascadesOnCmdbDelete() throws Exception {
        JdbcTemplate db = new JdbcTemplate(mysql);
        String ciId = null;
        try {
            // Creating a scene also creates a CMDB CI and returns its ciId. It adds a follow for
            // user 2, the user the requests run as, and stores the call chain and its link to the
            // scene.
            Map<String, Object> scene = data(call(HttpMethod.POST, "/api/v1/scene",
                    JSON.parse("{\"ciName\":\"" + n + "A\",\"modelId\":\"METRIC_SCENE\",\"callChainVo\":{\"callChainId\":\"" + n + "\",\"callChainName\":\"c\"}}")));
            ciId = (String) scene.get("ciId");
            assertEquals(1, db.queryForObject("SELECT COUNT(*) FROM tbl_monitor_target_user_follow WHERE ci_id = ? AND user_id = 2", Integer.class, ciId));
            Long chainId = db.queryForObject("SELECT id FROM tbl_monitor_call_chain WHERE call_chain_id = ?", Long.class, n);
            assertEquals(chainId, db.queryForObject("SELECT call_chain_id FROM tbl_monitor_scene_callchain WHERE scene_id = ?", Long.class, ciId));
            // A second scene with the same name is refused with error code 1050001.
            assertEquals("1050001", call(HttpMethod.POST, "/api/v1/scene", JSON.parse("{\"ciName\":\"" + n + "A\",\"modelId\":\"METRIC_SCENE\"}")).get("error_code"));

            // renamed, with its call chain changed in place
            data(call(HttpMethod.PUT, "/api/v1/scene", JSON.parse("{\"ciId\":\"" + ciId + "\",\"ciName\":\"" + n + "B\",\"modelId\":\"METRIC_SCENE\","
                    + "\"callChainVo\":{\"id\":" + chainId + ",\"callChainId\":\"" + n + "-2\"}}")));
            // The rename reaches the mirror through a CI change event, so the test waits for it.
            await(() -> mirrored("METRIC_SCENE", n + "B"));
            assertFalse(mirrored("METRIC_SCENE", n + "A"));
            assertEquals(n + "-2", db.queryForObject("SELECT call_chain_id FROM tbl_monitor_call_chain WHERE id = ?", String.class, chainId));
            assertEquals(chainId, db.queryForObject("SELECT call_chain_id FROM tbl_monitor_scene_callchain WHERE scene_id = ?", Long.class, ciId));

            // A scope 2 metric on METRIC_SCENE is tied to the scene by a target_metric row, and a
            // strategy named <ciId>_<metricId>. These are the objects the cascade is expected to
            // mark deleted.
            db.update("INSERT INTO tbl_monitor_metric_metadata (metric_code, metric_key, metric_name, metric_type, metric_scope, metric_model, metric_interval, is_deleted, account_id) "
                    + "VALUES (?, ?, 'm', 1, 2, 'METRIC_SCENE', '1m', 0, 110)", n, n);
            Long metricId = db.queryForObject("SELECT id FROM tbl_monitor_metric_metadata WHERE metric_code = ?", Long.class, n);
            db.update("INSERT INTO tbl_monitor_target_metric (target_name, metric_id, ci_id) VALUES (?, ?, ?)", n + "B", metricId, ciId);
            db.update("INSERT INTO tbl_monitor_strategy (account_id, name, model_id, strategy_scope, priority, status, health_run_status, is_deleted) "
                    + "VALUES (110, ?, 'METRIC_SCENE', 2, 1, 1, 1, 0)", ciId + "_" + metricId);

            assertEquals(true, data(call(HttpMethod.DELETE, "/api/v1/scene/" + ciId, null)));
            // The cascade runs when the CMDB delete event comes back through the listener, so the
            // test waits for it.
            await(() -> db.queryForObject("SELECT is_deleted FROM tbl_monitor_metric_metadata WHERE id = ?", Integer.class, metricId) == 1);
            assertEquals(1, db.queryForObject("SELECT is_deleted FROM tbl_monitor_strategy WHERE name = ?", Integer.class, ciId + "_" + metricId));
            assertEquals(0, db.queryForObject("SELECT COUNT(*) FROM tbl_monitor_scene_callchain WHERE scene_id = ?", Integer.class, ciId));
            await(() -> !mirrored("METRIC_SCENE", n + "B"));
            // Deleting a scene id that does not exist returns error code 1050004.
            assertEquals("1050004", call(HttpMethod.DELETE, "/api/v1/scene/" + n + "-none", null).get("error_code"));
        } finally {
            // If creation failed, ciId is null and these deletes match no rows.
            db.update("DELETE FROM tbl_monitor_target_user_follow WHERE ci_id = ?", ciId);
            db.update("DELETE FROM tbl_monitor_scene_callchain WHERE scene_id = ?", ciId);
            db.update("DELETE FROM tbl_monitor_call_chain WHERE call_chain_id LIKE ?", n + "%");
            db.update("DELETE FROM tbl_monitor_strategy WHERE name LIKE ?", ciId + "%");
            db.update("DELETE FROM tbl_monitor_target_metric WHERE ci_id = ?", ciId);
            db.update("DELETE FROM tbl_monitor_metric_metadata WHERE metric_code = ?", n);
        }
    }

    // migrations: legacy scenes become CMDB CIs keeping their follows; a model-wide scene metric becomes one per scene
    @Test
    void legacyScenesAndSceneMetricsMigrate() throws Exception {
        JdbcTemplate db = new JdbcTemplate(mysql);
        String ciId = null;
        db.update("INSERT INTO tbl_monitor_scenes (scene_name, model_id, is_deleted, account_id, creation_user_id, creation_time) VALUES (?, 'METRIC_SCENE', 0, 110, 2, NOW())", n + "L");
        Long legacyId = db.queryForObject("SELECT id FROM tbl_monitor_scenes WHERE scene_name = ?", Long.class, n + "L");
        // A legacy follow points at the old scene as METRIC_SCENE_<legacyId>. The migration must
        // rewrite this to the new CI id.
        db.update("INSERT INTO tbl_monitor_target_user_follow (model_id, ci_id, user_id, account_id) VALUES ('METRIC_SCENE', ?, 2, 110)", "METRIC_SCENE_" + legacyId);
        Long followId = db.queryForObject("SELECT id FROM tbl_monitor_target_user_follow WHERE ci_id = ?", Long.class, "METRIC_SCENE_" + legacyId);
        try {
            // The migration creates a CMDB CI for each legacy scene and rewrites the follow. The
            // new ci_id starts with metric_scene-.
            assertEquals(true, data(call(HttpMethod.GET, "/api/v1/scene/sync", null)));
            ciId = db.queryForObject("SELECT ci_id FROM tbl_monitor_target_user_follow WHERE id = ?", String.class, followId);
            assertTrue(ciId.startsWith("metric_scene-"), ciId);
            await(() -> mirrored("METRIC_SCENE", n + "L"));
            // A second sync is refused with the same error code, 1050001, that a duplicate scene
            // name gives.
            assertEquals("1050001", call(HttpMethod.GET, "/api/v1/scene/sync", null).get("error_code"));

            // A scope 1 metric covers the whole METRIC_SCENE model. The migration deletes it and
            // adds one scope 2 metric per scene, with code <code>_<scene name>, bound to the
            // scene's CI.
            db.update("INSERT INTO tbl_monitor_metric_metadata (metric_code, metric_key, metric_name, metric_type, metric_scope, metric_model, metric_interval, is_deleted, account_id, creation_user_id) "
                    + "VALUES (?, ?, 'm', 1, 1, 'METRIC_SCENE', '1m', 0, 110, 2)", n, n);
            assertEquals(true, data(call(HttpMethod.GET, "/api/v1/sceneMetric/sync", null)));
            assertEquals(1, db.queryForObject("SELECT is_deleted FROM tbl_monitor_metric_metadata WHERE metric_code = ?", Integer.class, n));
            Map<String, Object> perScene = db.queryForMap("SELECT m.metric_scope, t.ci_id FROM tbl_monitor_metric_metadata m JOIN tbl_monitor_target_metric t ON t.metric_id = m.id "
                    + "WHERE m.metric_code = ? AND m.is_deleted = 0", n + "_" + n + "L");
            assertEquals(2, ((Number) perScene.get("metric_scope")).intValue());
            assertEquals(ciId, perScene.get("ci_id"));
        } finally {
            if (ciId != null) {
                // Deleting through the API also removes the migrated scene's CMDB CI and its
                // mirror entries.
                call(HttpMethod.DELETE, "/api/v1/scene/" + ciId, null);
            }
            db.update("DELETE FROM tbl_monitor_scenes WHERE id = ?", legacyId);
            db.update("DELETE FROM tbl_monitor_target_user_follow WHERE id = ?", followId);
            db.update("DELETE t FROM tbl_monitor_target_metric t JOIN tbl_monitor_metric_metadata m ON m.id = t.metric_id WHERE m.metric_code LIKE ?", n + "%");
            db.update("DELETE FROM tbl_monitor_metric_metadata WHERE metric_code LIKE ?", n + "%");
            // Deletes any Redis keys whose names match METRIC_SCENE_ and contain n.
            redis.delete(redis.keys("METRIC_SCENE_*" + n + "*"));
        }
    }

    // CMDB's HTTP CI list of URIs grouped as application -> center group -> URIs
    @Test
    @SuppressWarnings("unchecked")
    void centerMenuGroupsUrisByAppAndCenterGroup() {
        // The menu is built from CMDB's HTTP CI list of URIs, grouped by application and then by
        // center group.
        List<Map<String, Object>> menu = data(call(HttpMethod.GET, "/api/v1/center/menu", null));
        Map<String, Object> order = menu.stream().filter(m -> "订单中心".equals(m.get("applicationName"))).findFirst().orElseThrow();
        List<Map<String, Object>> groups = (List<Map<String, Object>>) order.get("subSystemAndUris");
        // Groups are named <application>-<center group>. They are sorted because their order is
        // not fixed.
        assertEquals(Arrays.asList("订单中心-交易", "订单中心-查询"), groups.stream().map(g -> g.get("appAndSubSystem")).sorted().collect(Collectors.toList()));
        assertTrue(JSON.toJSONString(groups).contains("\"uri\":\"/order/create\""));
    }
}
