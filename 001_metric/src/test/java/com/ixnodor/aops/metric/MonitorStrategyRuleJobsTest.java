/*
 * Drives strategy, rule, joint-rule and scene-rule endpoints over HTTP and checks each outcome in
 * the database, in the m_rule Redis hash and in the algorithm task records. Every row a test makes
 * carries one of two nano-time prefixes: n on names and metric codes, model on the strategy model.
 * The metric and strategy helpers insert metadata directly and add strategies through the API. The
 * rule and joint helpers only build request bodies for a test to post. cleanUp collects the rule
 * ids of the run's strategies before deleting anything, so cache entries and task records keyed by
 * those ids can still be found and removed.
 */
package com.ixnodor.aops.metric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.ixnodor.aops.metric.mapper.mysql.MonitorRuleMapper;
import com.ixnodor.aops.metric.model.monitorrule.MonitorRuleInfo;
import com.ixnodor.aops.metric.model.monitorstrategy.MonitorStrategyTarget;
import com.ixnodor.aops.metric.service.ResourceService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;

/**
 * Monitor strategies, monitor rules (with the m_rule cache and the DOIA algorithm-task pipeline), joint
 * rules, scene rules. Strategies live in a model of their own (mm-...), so no other test's health rows or
 * name/priority checks see them.
 */
class MonitorStrategyRuleJobsTest extends JobsTestSupport {

    /**
     * Prefix for strategy names and metric codes, so cleanUp can match this instance's rows with
     * LIKE n%.
     */
    private final String n = "ms-" + System.nanoTime();
    /**
     * Model id that only this test instance uses, so strategy, rule and health queries filtered by
     * model never see rows from other tests.
     */
    private final String model = "mm-" + System.nanoTime();
    @Autowired
    private MonitorRuleMapper monitorRuleMapper;
    @Autowired
    private ResourceService resourceService;

    /** Chinese messages; the body as fastjson writes it */
    @Override
    protected Map<String, Object> call(HttpMethod method, String path, Object body, Object... vars) {
        // Serialises the body with the base class's json helper before sending it, so the server
        // gets the body as fastjson writes it, and messages come from the Chinese bundle.
        return call(method, Locale.SIMPLIFIED_CHINESE, path, json(body), vars);
    }

    /** an original metric of the test model, 1m unless given; returns its id */
    private long metric(String code, int scope, String interval, String dimensions) {
        return metric(model, code, scope, interval, dimensions);
    }

    /**
     * Inserts a metadata row directly and returns its id. metric_code and metric_key are both n
     * plus code, so each code is unique within a run and cleanUp's prefix delete reaches it.
     * dimension_config holds one dimension, which the joint test uses to make members match or
     * differ. aggregation_conf gives intervalSeconds 300 for "5m" and 60 for the other interval
     * used here, "1m".
     */
    private long metric(String modelId, String code, int scope, String interval, String dimensions) {
        db().update("INSERT INTO tbl_monitor_metric_metadata (metric_code, metric_key, metric_name, metric_type, metric_scope, "
                        + "metric_level, metric_model, metric_interval, dimension_config, is_deleted, account_id, aggregation_conf) "
                        + "VALUES (?, ?, ?, 1, ?, 2, ?, ?, ?, 0, 110, ?)", n + code, n + code, code, scope, modelId, interval,
                "{\"dimensions\":[\"" + dimensions + "\"]}",
                "{\"interval\":\"" + interval + "\",\"intervalSeconds\":" + ("5m".equals(interval) ? 300 : 60) + ",\"metricType\":1}");
        // Looks the id up by metric_code, which the n prefix makes unique, so exactly one row is
        // expected.
        return db().queryForObject("SELECT id FROM tbl_monitor_metric_metadata WHERE metric_code = ?", Long.class, n + code);
    }

    /**
     * Adds a strategy under the test model with the name prefixed by n and returns the id from the
     * response's data. scope and targets may be null, as for strategy b in the first test.
     */
    private long strategy(String name, int priority, Object scope, List<Map<String, Object>> targets) {
        Map<String, Object> s = new HashMap<>();
        s.put("name", n + name);
        s.put("modelId", model);
        s.put("priority", priority);
        s.put("strategyScope", scope);
        s.put("targetList", targets);
        return ((Number) ((Map<?, ?>) data(call(HttpMethod.POST, "/api/v1/monitorstrategy/add", s))).get("id")).longValue();
    }

    /**
     * targetId is "ci-" plus the name, so the target h1 has targetId ci-h1.
     */
    private static Map<String, Object> target(String name) {
        Map<String, Object> t = new HashMap<>();
        t.put("targetName", name);
        t.put("targetId", "ci-" + name);
        return t;
    }

    /**
     * Builds a GT threshold condition that fires on one abnormal point out of one, with a single
     * critical level. The double is concatenated as written, so threshold(95) yields "value":95.0,
     * which still contains the "95" that the update test checks for.
     */
    private static String threshold(double value) {
        return "{\"compareRule\":\"GT\",\"totalCount\":1,\"abnormalCount\":1,\"monitorAlertLevelList\":[{\"level\":\"critical\",\"value\":" + value + "}]}";
    }

    /**
     * Request body for an ordinary rule with zero delay. Callers add an id for updates, or swap
     * the strategy id for model and target fields for scene rules.
     */
    private Map<String, Object> rule(long strategyId, long metricId, int ruleType, String condition) {
        Map<String, Object> r = new HashMap<>();
        r.put("monitorStrategyId", strategyId);
        r.put("metricId", metricId);
        r.put("ruleType", ruleType);
        r.put("condition", condition);
        r.put("config", "{\"delay\":0}");
        return r;
    }

    /**
     * MAX(id) picks the newest rule on this strategy and metric pair, so the id of the rule just
     * added is read back even though the add response is not used.
     */
    private long ruleId(long strategyId, long metricId) {
        return db().queryForObject("SELECT MAX(id) FROM tbl_monitor_rule WHERE monitor_strategy_id = ? AND metric_id = ?",
                Long.class, strategyId, metricId);
    }

    /**
     * Reads the rule's entry in the m_rule hash and parses its JSON. Returns null when the field
     * is absent, which is how removal from the cache is checked after a delete.
     */
    private Map<?, ?> cached(long ruleId) {
        Object v = redis.opsForHash().get("m_rule", String.valueOf(ruleId));
        return v == null ? null : JSON.parseObject((String) v, Map.class);
    }

    /**
     * Builds a joint rule (ruleType 6). config lists each member with replyAlertState 1, and
     * condition holds one critical level listing each member at critical. A HashMap is used for
     * the body because id is null when adding, and Map.of rejects null values.
     */
    private Map<String, Object> joint(long strategyId, Long id, Long... members) {
        List<Map<String, Object>> config = Arrays.stream(members).map(m -> Map.<String, Object>of("ruleId", m, "replyAlertState", 1))
                .collect(Collectors.toList());
        List<Map<String, Object>> levels = Arrays.stream(members).map(m -> Map.<String, Object>of("ruleId", m, "alertLevel", "critical"))
                .collect(Collectors.toList());
        Map<String, Object> r = new HashMap<>();
        r.put("id", id);
        r.put("monitorStrategyId", strategyId);
        r.put("ruleType", 6);
        r.put("config", JSON.toJSONString(Map.of("ruleValue", config)));
        r.put("condition", JSON.toJSONString(Map.of("monitorAlertLevelList", List.of(Map.of("level", "critical", "ruleValue", levels)))));
        return r;
    }

    @AfterEach
    void cleanUp() {
        // Subquery text for this run's strategies. It matches by model and also by name prefix,
        // because the scene strategy lives in model METRIC_SCENE but is named n + "ci_" +
        // metricId.
        String strategies = "SELECT id FROM tbl_monitor_strategy WHERE model_id = '" + model + "' OR name LIKE '" + n + "%'";
        // Rule ids are read before any delete runs, because later deletes remove the rows that
        // identify them.
        List<Long> rules = db().queryForList("SELECT id FROM tbl_monitor_rule WHERE monitor_strategy_id IN (" + strategies + ")", Long.class);
        rules.forEach(id -> {
            redis.opsForHash().delete("m_rule", String.valueOf(id));
            // Task records are keyed by "METRIC_RULE-" plus the rule id, the same unique id the
            // algorithm test polls for.
            db().update("DELETE FROM tbl_monitor_algorithm_task_record WHERE algorithm_unique_id = ?", "METRIC_RULE-" + id);
        });
        // Rules and target links go before the strategies themselves, because both deletes select
        // through the strategies subquery, which is empty once the strategies are gone.
        db().update("DELETE FROM tbl_monitor_rule WHERE monitor_strategy_id IN (" + strategies + ")");
        db().update("DELETE FROM tbl_monitor_target_strategy WHERE strategy_id IN (" + strategies + ")");
        db().update("DELETE FROM tbl_monitor_strategy WHERE model_id = ? OR name LIKE ?", model, n + "%");
        db().update("DELETE FROM tbl_monitor_target_health_status WHERE model_id = ?", model);
        // The prefix delete also removes the scene metric, whose code is n + "scene".
        db().update("DELETE FROM tbl_monitor_metric_metadata WHERE metric_code LIKE ?", n + "%");
    }

    // add (targets, health rows), name/priority checks, list with DOUC names, update, detail, status, delete
    @Test
    void strategyJobsKeepTargetsHealthRowsAndStatus() {
        // Strategy a has priority 1, scope 2 and target h1. b has priority 2 and neither a scope
        // nor targets.
        long a = strategy("a", 1, 2, List.of(target("h1")));
        strategy("b", 2, null, null);
        // Adding a with target h1 is expected to leave one health row for h1 with status 0 in the
        // test model.
        assertEquals(1, db().queryForObject("SELECT COUNT(*) FROM tbl_monitor_target_health_status WHERE model_id = ? AND target_name = 'h1' AND status = 0", Integer.class, model));
        assertEquals(1, db().queryForObject("SELECT COUNT(*) FROM tbl_monitor_target_health_status WHERE model_id = ? AND scope = 1", Integer.class, model));
        // Reuses a's name with a free priority, so only the name check can refuse it, with code
        // 1040002.
        Map<String, Object> dup = Map.of("name", n + "a", "modelId", model, "priority", 3);
        assertEquals("1040002", call(HttpMethod.POST, "/api/v1/monitorstrategy/add", dup).get("error_code"));
        // Uses a new name but priority 2, which b already holds, so the priority check refuses it
        // with code 1040007.
        assertEquals("1040007", call(HttpMethod.POST, "/api/v1/monitorstrategy/add", Map.of("name", n + "c", "modelId", model, "priority", 2)).get("error_code"));

        Map<String, Object> page = data(call(HttpMethod.GET, "/api/v1/monitorstrategy/list?pageNum=1&pageSize=10&modelId={m}", null, model));
        List<Map<String, Object>> list = (List<Map<String, Object>>) page.get("list");
        assertEquals(2, list.size());
        // The first listed row is expected to be a, the one carrying target h1, with creater
        // filled in as admin.
        assertEquals("admin", list.get(0).get("creater"));
        assertEquals("h1", ((Map<?, ?>) ((List<?>) list.get(0).get("targetList")).get(0)).get("targetName"));

        // A copy in a HashMap, so targetList can be put in alongside the six fixed fields. The
        // update replaces h1 with h2 and h3, and the detail returns them in that order.
        Map<String, Object> upd = new HashMap<>(Map.of("id", a, "name", n + "a", "modelId", model, "priority", 1, "strategyScope", 2));
        upd.put("targetList", List.of(target("h2"), target("h3")));
        data(call(HttpMethod.PUT, "/api/v1/monitorstrategy/update", upd));
        Map<String, Object> detail = data(call(HttpMethod.GET, "/api/v1/monitorstrategy/{id}", null, a));
        assertEquals(List.of("h2", "h3"), ((List<Map<String, Object>>) detail.get("targetList")).stream().map(t -> t.get("targetName")).collect(Collectors.toList()));

        // Status 1 marks the strategy as running, which makes the next delete return 0 and leave
        // the row.
        data(call(HttpMethod.PUT, "/api/v1/monitorstrategy/statusupdate", Map.of("id", a, "modelId", model, "status", 1)));
        assertEquals(1, db().queryForObject("SELECT status FROM tbl_monitor_strategy WHERE id = ?", Integer.class, a));
        // a running strategy is not deleted
        assertEquals(0, ((Number) data(call(HttpMethod.DELETE, "/api/v1/monitorstrategy/delete/{id}", null, a))).intValue());
        data(call(HttpMethod.PUT, "/api/v1/monitorstrategy/statusupdate", Map.of("id", a, "modelId", model, "status", 0)));
        // Once stopped, the delete returns 1 and only sets is_deleted, so the row is still there
        // to be queried.
        assertEquals(1, ((Number) data(call(HttpMethod.DELETE, "/api/v1/monitorstrategy/delete/{id}", null, a))).intValue());
        assertEquals(1, db().queryForObject("SELECT is_deleted FROM tbl_monitor_strategy WHERE id = ?", Integer.class, a));
        // the deleted one's name again: a strategy of its own, which holds the new targets
        long again = strategy("a", 3, 2, List.of(target("h4")));
        assertNotEquals(a, again);
        // The target links of the new strategy hold only h4, so nothing of the deleted a's h2 and
        // h3 is carried over.
        assertEquals(List.of("h4"), db().queryForList("SELECT target_name FROM tbl_monitor_target_strategy WHERE strategy_id = ?", String.class, again));
    }

    // add, update, message switch, list, lookups and delete, each keeping m_rule right
    @Test
    void ruleJobsKeepTheRuleCache() {
        long s = strategy("s", 1, 2, List.of(target("h1")));
        // cpu has a 1m interval and mem a 5m interval, and both are core metrics of scope 1.
        long cpu = metric("cpu", 1, "1m", "core");
        long mem = metric("mem", 1, "5m", "core");
        data(call(HttpMethod.POST, "/api/v1/monitorrule/add", rule(s, cpu, 1, threshold(90))));
        data(call(HttpMethod.POST, "/api/v1/monitorrule/add", rule(s, mem, 1, threshold(80))));
        long r = ruleId(s, cpu);
        // alert_interval is expected to follow the metric's interval, so the mem rule gets "5m".
        assertEquals("5m", db().queryForObject("SELECT alert_interval FROM tbl_monitor_rule WHERE id = ?", String.class, ruleId(s, mem)));
        Map<?, ?> entry = cached(r);
        assertEquals(n + "cpu", entry.get("metricKey"));
        assertEquals(1, entry.get("messageSend"));
        // The cached entry carries the strategy's single target, h1, as finalTargetNameList, and
        // messageSend starts at 1.
        assertEquals(List.of("h1"), entry.get("finalTargetNameList"));

        Map<String, Object> upd = rule(s, cpu, 1, threshold(95));
        upd.put("id", r);
        data(call(HttpMethod.PUT, "/api/v1/monitorrule/update", upd));
        assertTrue(((String) cached(r).get("condition")).contains("95"));
        // Updating the condition is expected to leave messageSend at 1 in the cache, and the 95 of
        // the new threshold to replace the 90.
        assertEquals(1, cached(r).get("messageSend"));
        assertTrue((Boolean) data(call(HttpMethod.PUT, "/api/v1/monitorrule/updateMessageSend", Map.of("id", r, "messageSend", 0))));
        assertEquals(0, cached(r).get("messageSend"));
        // An id with no rule makes updateMessageSend return false rather than an error code.
        assertFalse((Boolean) data(call(HttpMethod.PUT, "/api/v1/monitorrule/updateMessageSend", Map.of("id", -1, "messageSend", 0))));

        // metricName=mem filters on the metric name, which is the bare code, so only the mem rule
        // counts: total 1.
        Map<String, Object> page = data(call(HttpMethod.GET, "/api/v1/monitorrule/list?monitorStrategyId={s}&pageNum=1&pageSize=10&metricName=mem", null, s));
        assertEquals(1, ((Number) page.get("total")).intValue());
        // paging is optional
        assertEquals(2, ((List<?>) ((Map<?, ?>) data(call(HttpMethod.GET, "/api/v1/monitorrule/list?monitorStrategyId={s}", null, s))).get("list")).size());
        assertEquals(r, ((Number) ((Map<?, ?>) data(call(HttpMethod.GET, "/api/v1/monitorrule/{id}", null, r))).get("id")).longValue());
        assertEquals(r, ((Number) ((Map<?, ?>) data(call(HttpMethod.GET, "/api/v1/monitorrule/metricid/{m}", null, cpu))).get("id")).longValue());
        // the strategy is optional in the metric list
        assertEquals(2, ((List<?>) ((Map<?, ?>) data(call(HttpMethod.GET, "/api/v1/monitorrule/metriclist?modelId={m}", null, model))).get("list")).size());

        assertEquals(1, ((Number) data(call(HttpMethod.DELETE, "/api/v1/monitorrule/delete/{id}", null, r))).intValue());
        assertEquals(null, cached(r));
        // Deleting a missing id returns 0, and data(...) still unwraps it as a normal response.
        assertEquals(0, ((Number) data(call(HttpMethod.DELETE, "/api/v1/monitorrule/delete/{id}", null, -1))).intValue());
    }

    // a rule of a later strategy keeps only the targets that no earlier strategy's rule on its metric holds
    @Test
    void ruleRealScopeLeavesEarlierStrategiesTargets() {
        // Priority decides precedence: first (1) holds h1 and h2, second (2) holds h2 and h3, and
        // both have a rule on cpu.
        long cpu = metric("cpu", 1, "1m", "core");
        long first = strategy("p1", 1, 2, List.of(target("h1"), target("h2")));
        long second = strategy("p2", 2, 2, List.of(target("h2"), target("h3")));
        data(call(HttpMethod.POST, "/api/v1/monitorrule/add", rule(first, cpu, 1, threshold(90))));
        data(call(HttpMethod.POST, "/api/v1/monitorrule/add", rule(second, cpu, 1, threshold(80))));
        // Reads the active rules of the test model straight through the mapper and keeps the one
        // belonging to the later strategy.
        MonitorRuleInfo later = monitorRuleMapper.getActiveMonitorRuleList(Map.of("isDeleted", 0, "modelId", model)).stream()
                .filter(r -> r.getMonitorStrategyId() == second).findFirst().orElseThrow();
        // Called with account 110, the account_id the metric rows use. The call updates the given
        // rule's strategy target list in place. Here h2 is dropped because the earlier strategy's
        // rule on cpu holds it, which leaves h3.
        resourceService.judgeModelRuleInfoRealScope(110L, model, later);
        assertEquals(List.of("h3"), later.getStrategyTargetList().stream().map(MonitorStrategyTarget::getTargetName).collect(Collectors.toList()));
    }

    // joint rules check their members (2 to 5, one set per strategy, same dimensions); a deleted member is pruned
    @Test
    void jointRulesCheckMembersAndFollowDeletedOnes() {
        // Scope 1 and no targets. The members' metrics a, b and d share the core dimension, c has
        // host, and b alone runs at 5m.
        long s = strategy("j", 1, 1, null);
        long a = metric("a", 1, "1m", "core");
        long b = metric("b", 1, "5m", "core");
        long c = metric("c", 1, "1m", "host");
        long d = metric("d", 1, "1m", "core");
        for (long m : new long[] {a, b, c, d}) {
            data(call(HttpMethod.POST, "/api/v1/monitorrule/add", rule(s, m, 1, threshold(50))));
        }
        long ra = ruleId(s, a), rb = ruleId(s, b), rc = ruleId(s, c), rd = ruleId(s, d);
        data(call(HttpMethod.POST, "/api/v1/monitorrule/addJointRule", joint(s, null, ra, rb)));
        // The joint row is the strategy's only rule of type 6. Its members run at 1m and 5m, and
        // its alert_interval is expected to be 1m.
        long j = db().queryForObject("SELECT id FROM tbl_monitor_rule WHERE monitor_strategy_id = ? AND rule_type = 6", Long.class, s);
        assertEquals("1m", db().queryForObject("SELECT alert_interval FROM tbl_monitor_rule WHERE id = ?", String.class, j));
        // The same two members in reverse order are refused with the code for a bad member set, as
        // is a set of one member on the next line.
        assertEquals("1160001", call(HttpMethod.POST, "/api/v1/monitorrule/addJointRule", joint(s, null, rb, ra)).get("error_code"));
        assertEquals("1160001", call(HttpMethod.POST, "/api/v1/monitorrule/addJointRule", joint(s, null, ra)).get("error_code"));
        // a and c differ in dimension (core and host), which draws the second code, 1160002.
        assertEquals("1160002", call(HttpMethod.POST, "/api/v1/monitorrule/addJointRule", joint(s, null, ra, rc)).get("error_code"));
        // check returns false for ra, which is already in a joint rule of this strategy, and true
        // for rc, which is in none.
        assertFalse((Boolean) data(call(HttpMethod.GET, "/api/v1/monitorrule/check?id={r}&monitorStrategyId={s}", null, ra, s)));
        assertTrue((Boolean) data(call(HttpMethod.GET, "/api/v1/monitorrule/check?id={r}&monitorStrategyId={s}", null, rc, s)));

        // every member's dimensions are compared with the first's, the third's too
        assertEquals("1160002", call(HttpMethod.POST, "/api/v1/monitorrule/updateJointRule", joint(s, j, rb, ra, rc)).get("error_code"));
        // rb, ra and rd share the core dimension, so this update is accepted and the joint rule
        // now has three members.
        data(call(HttpMethod.POST, "/api/v1/monitorrule/updateJointRule", joint(s, j, rb, ra, rd)));
        data(call(HttpMethod.DELETE, "/api/v1/monitorrule/delete/{id}", null, rd));
        // After rd is deleted, two members remain, so joint_config_status stays at 1.
        assertEquals(1, db().queryForObject("SELECT joint_config_status FROM tbl_monitor_rule WHERE id = ?", Integer.class, j));
        data(call(HttpMethod.DELETE, "/api/v1/monitorrule/delete/{id}", null, rb));
        // Deleting rb leaves ra alone. The joint row is expected to drop to status 0 and its
        // config to be pruned to just [ra].
        Map<String, Object> row = db().queryForMap("SELECT config, joint_config_status FROM tbl_monitor_rule WHERE id = ?", j);
        assertEquals(0, ((Number) row.get("joint_config_status")).intValue());
        assertEquals(List.of(ra), JSON.parseObject((String) row.get("config")).getJSONArray("ruleValue").stream()
                .map(v -> ((Map<?, ?>) v).get("ruleId")).map(v -> ((Number) v).longValue()).collect(Collectors.toList()));
    }

    // a scene rule gets its own one-target strategy; detail, update, start/stop, delete with the metric
    @Test
    void sceneRulesOwnAStrategyEach() {
        // A scene metric of model METRIC_SCENE with scope 2 and a host dimension. Its code is n +
        // "scene", within reach of the cleanup prefix.
        long m = metric("METRIC_SCENE", "scene", 2, "1m", "host");
        // The strategy id of 0 is only a placeholder for the rule helper and is removed. A scene
        // add names its model and target instead of a strategy.
        Map<String, Object> add = rule(0, m, 1, threshold(500));
        add.remove("monitorStrategyId");
        add.put("modelId", "METRIC_SCENE");
        add.put("targetId", n + "ci");
        add.put("targetName", "场景" + n);
        data(call(HttpMethod.POST, "/api/v1/monitorrule/scene/add", add));
        // The scene add creates a strategy named targetId + "_" + metric id, which here is n +
        // "ci_" + m.
        long s = db().queryForObject("SELECT id FROM tbl_monitor_strategy WHERE name = ?", Long.class, n + "ci_" + m);
        assertEquals("场景" + n, db().queryForObject("SELECT target_name FROM tbl_monitor_target_strategy WHERE strategy_id = ?", String.class, s));
        Map<String, Object> detail = data(call(HttpMethod.GET, "/api/v1/monitorrule/scene/detail?monitorStrategyId={s}", null, s));
        assertEquals(m, ((Number) detail.get("metricId")).longValue());

        // The update carries the strategy id found above and repeats the target name. The stored
        // condition is then expected to hold 800.
        Map<String, Object> upd = rule(s, m, 1, threshold(800));
        upd.put("targetName", "场景" + n);
        data(call(HttpMethod.PUT, "/api/v1/monitorrule/scene/update", upd));
        assertTrue(db().queryForObject("SELECT `condition` FROM tbl_monitor_rule WHERE monitor_strategy_id = ?", String.class, s).contains("800"));

        // Starting sets status and healthRunStatus to 1 and is expected to set the rule's
        // run_status to 1.
        Map<String, Object> on = Map.of("monitorStrategyId", s, "status", 1, "healthRunStatus", 1, "metricId", m, "modelId", "METRIC_SCENE");
        assertTrue((Boolean) data(call(HttpMethod.PUT, "/api/v1/monitorrule/scene/status", on)));
        assertEquals(1, db().queryForObject("SELECT run_status FROM tbl_monitor_rule WHERE monitor_strategy_id = ?", Integer.class, s));
        // a running scene strategy is kept
        assertFalse((Boolean) data(call(HttpMethod.DELETE, "/api/v1/monitorrule/metadata/scene/{m}?monitorStrategyId={s}", null, m, s)));
        data(call(HttpMethod.PUT, "/api/v1/monitorrule/scene/status", Map.of("monitorStrategyId", s, "status", 0, "metricId", m, "modelId", "METRIC_SCENE")));
        assertTrue((Boolean) data(call(HttpMethod.DELETE, "/api/v1/monitorrule/metadata/scene/{m}?monitorStrategyId={s}", null, m, s)));
        assertEquals(1, db().queryForObject("SELECT is_deleted FROM tbl_monitor_metric_metadata WHERE id = ?", Integer.class, m));
        assertEquals(1, db().queryForObject("SELECT is_deleted FROM tbl_monitor_rule WHERE monitor_strategy_id = ?", Integer.class, s));
    }

    // §2: a stream (new) algorithm rule of a running strategy goes to DOIA's stream tasks and back into the rule
    @Test
    void algorithmRulesGoThroughTheTaskRecords() throws Exception {
        // Scope 1 with no targets. The strategy is set running before the rule is added, because
        // only a running strategy's algorithm rule is sent to the stream tasks.
        long s = strategy("alg", 1, 1, null);
        data(call(HttpMethod.PUT, "/api/v1/monitorstrategy/statusupdate", Map.of("id", s, "modelId", model, "status", 1)));
        long m = metric("alg", 1, "1m", "core");
        // Rule type 3 with interfaceType 1 marks the rule as a stream algorithm rule. The
        // algorithm id and name are passed through as given.
        String condition = JSON.toJSONString(Map.of("compareRule", "GT", "totalCount", 3, "algorithm", "BASELINE", "interfaceType", 1,
                "algorithmPrimaryId", "132053188869500034", "algorithmEnglishName", "Dynamic Baseline Forecast",
                "monitorAlertLevelList", List.of(Map.of("level", "critical"))));
        data(call(HttpMethod.POST, "/api/v1/monitorrule/add", rule(s, m, 3, condition)));
        long r = ruleId(s, m);
        String unique = "METRIC_RULE-" + r;
        Map<String, Object> record = null;
        // The record is written asynchronously, so the join is polled up to 50 times at 100 ms,
        // about five seconds. It matches a record whose id the rule stores as notify_id.
        for (int i = 0; i < 50 && record == null; i++) {
            List<Map<String, Object>> rows = db().queryForList("SELECT r.id, r.is_stream, r.invoke_status, r.metric_key, u.notify_id, u.notify_status "
                    + "FROM tbl_monitor_algorithm_task_record r JOIN tbl_monitor_rule u ON u.notify_id = r.id WHERE r.algorithm_unique_id = ?", unique);
            record = rows.isEmpty() ? null : rows.get(0);
            Thread.sleep(100);
        }
        assertNotNull(record, "no task record joined to rule " + r);
        // is_stream 1 and notify_status 1 show the record went the stream way and was written back
        // into the rule, and the cache shows the rule running.
        assertEquals(1, ((Number) record.get("is_stream")).intValue());
        assertEquals(1, ((Number) record.get("notify_status")).intValue());
        assertEquals(n + "alg", record.get("metric_key"));
        assertEquals(1, cached(r).get("runStatus"));

        data(call(HttpMethod.DELETE, "/api/v1/monitorrule/delete/{id}", null, r));
        int records = 0;
        // Deleting the rule is expected to add a second task record under the same unique id,
        // polled the same way until the count reaches 2.
        for (int i = 0; i < 50 && records < 2; i++) {
            records = db().queryForObject("SELECT COUNT(*) FROM tbl_monitor_algorithm_task_record WHERE algorithm_unique_id = ?", Integer.class, unique);
            Thread.sleep(100);
        }
        assertEquals(2, records);
    }
}
