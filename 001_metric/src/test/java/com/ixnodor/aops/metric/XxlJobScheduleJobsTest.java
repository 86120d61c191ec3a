/*
 * Integration tests that run the xxl-job handlers and job shortcut endpoints against the business
 * MySQL, the xxl-job admin database and Redis, then check the rows and hash entries left behind.
 * Each test seeds rows tagged with the per-instance name n and calls a handler, a private manager
 * method or an HTTP endpoint. It then asserts on the results and deletes its own rows in a finally
 * block, so a failed assertion does not leave data for later tests. The mysql and redis handles
 * and the insert and get helpers come from JobsTestSupport.
 */
package com.ixnodor.aops.metric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnodor.aops.metric.enums.XxlJobHandlerEnum;
import com.ixnodor.aops.metric.job.xxljob.CacheMonitorRuleJobHandler;
import com.ixnodor.aops.metric.job.xxljob.QueryRuleJobHandler;
import com.ixnodor.aops.metric.job.xxljob.SyncCmdbRelationJobHandler;
import com.ixnodor.aops.metric.job.xxljob.XxlJobManager;
import com.xxl.job.core.biz.model.ReturnT;
import com.xxl.job.core.biz.model.TriggerParam;

import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpHeaders;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * Xxl-job rows (seeding at start, reconciling per granularity, the admin shortcuts), the m_rule and CMDB
 * relation cache, and relation-scoped strategies kept in step with CMDB (stand-in seed: app-order -> URIs).
 */
class XxlJobScheduleJobsTest extends JobsTestSupport {

    /**
     * The xxl-job admin tables live in their own database, so they are read through this
     * separately qualified data source rather than the mysql one.
     */
    @Autowired
    @Qualifier("xxljobDataSource")
    private DataSource xxlJob;
    @Autowired
    private QueryRuleJobHandler queryRuleJobHandler;
    @Autowired
    private CacheMonitorRuleJobHandler cacheMonitorRuleJobHandler;
    @Autowired
    private SyncCmdbRelationJobHandler syncCmdbRelationJobHandler;
    @Autowired
    private XxlJobManager xxlJobManager;

    /**
     * Unique per test instance through nanoTime; JUnit's default per-method lifecycle gives every
     * test a fresh value, which then serves as strategy name, metric code, key and name, and group
     * app_name so cleanup only deletes this test's rows.
     */
    private final String n = "xj-" + System.nanoTime();

    /**
     * Creates an enabled URI strategy for account 110 with the given relation_config, which may be
     * null, and links exactly one target to it; returns the strategy id that insert reports.
     */
    private long strategy(JdbcTemplate db, String relationConfig, String target, String ciId) {
        long id = insert(db, "INSERT INTO tbl_monitor_strategy (account_id, name, model_id, strategy_scope, priority, status,"
                + " health_run_status, relation_config, creation_user_id) VALUES (110, ?, 'URI', 3, 1400, 1, 1, ?, 2)", n, relationConfig);
        db.update("INSERT INTO tbl_monitor_target_strategy (target_name, strategy_id, ci_id) VALUES (?, ?, ?)", target, id, ciId);
        return id;
    }

    /** a threshold rule of the strategy on an original URI metric of its own (metric_code n) */
    private long rule(JdbcTemplate db, long strategyId, String interval) {
        // Each call adds a fresh metric row with the same code n, so cleanup can remove all of
        // them with one delete by metric_code.
        long metric = insert(db, "INSERT INTO tbl_monitor_metric_metadata (metric_code, metric_key, metric_name, metric_type, metric_scope,"
                + " metric_level, metric_model, metric_interval, account_id) VALUES (?, ?, ?, 1, 1, 1, 'URI', '1m', 110)", n, n, n);
        // The interval argument lands in alert_interval, which is what the granularity
        // reconciliation groups rules by; the condition is a GT rule with a single critical level
        // at 90.
        return insert(db, "INSERT INTO tbl_monitor_rule (account_id, monitor_strategy_id, metric_id, description, rule_type, `condition`,"
                + " alert_interval, config, run_status, health_run_status, joint_config_status, message_send) VALUES (110, ?, ?, ?, 1,"
                + " '{\"compareRule\":\"GT\",\"totalCount\":1,\"abnormalCount\":1,\"monitorAlertLevelList\":[{\"level\":\"critical\",\"value\":90}]}',"
                + " ?, '{\"delay\":0}', 1, 1, 1, 1)", strategyId, metric, n, interval);
    }

    // the executor's start seeded one row per fixed job of the monitor-rule group, crons from GranularityUnitEnum
    @Test
    void startSeedsTheFixedJobRows() {
        // Only rows of the monitor-rule group count, found by joining each job to its group's
        // app_name.
        List<Map<String, Object>> rows = new JdbcTemplate(xxlJob).queryForList("SELECT i.executor_handler, i.job_cron, i.executor_param"
                + " FROM xxl_job_info i JOIN xxl_job_group g ON g.id = i.job_group WHERE g.app_name = 'monitor-rule'");
        Map<String, String> crons = new java.util.HashMap<>();
        // Builds a handler-to-cron map; if a handler had several rows, only the last read would
        // remain in the map.
        rows.forEach(r -> crons.put((String) r.get("executor_handler"), (String) r.get("job_cron")));
        // Handler crons in Quartz format with seconds first, so this one fires at second 30 of
        // every minute.
        assertEquals("30 0/1 * * * ? *", crons.get("executeHealthJobHandler"));
        assertEquals("0 0 0/12 * * ? *", crons.get("syncCmdbJobHandler"));
        assertEquals("0 0/1 * * * ? *", crons.get("redisCheckAliveHandler"));
        assertEquals("0 0 0/1 * * ? *", crons.get("cacheMonitorRulerJobHandler"));
        assertEquals("0 0/5 * * * ? *", crons.get("syncCmdbRelationJobHandler"));
        assertEquals("0 0/1 * * * ? *", crons.get("queryRuleJobHandler"));
        assertEquals("0 0 0 * * ? *", crons.get("trainAlgorithmJobHandler"));

        // a start with another granularity rewrites the handler's row instead of adding a second one
        JdbcTemplate jobs = new JdbcTemplate(xxlJob);
        Integer group = jobs.queryForObject("SELECT id FROM xxl_job_group WHERE app_name = 'monitor-rule'", Integer.class);
        String relationRows = "SELECT job_cron FROM xxl_job_info WHERE executor_handler = 'syncCmdbRelationJobHandler'";
        try {
            // Calls the private seeding method directly with a 7m granularity; the expected cron 0
            // 0/7 shows the minute step is taken from the granularity.
            ReflectionTestUtils.invokeMethod(xxlJobManager, "initXxlFistJobInfo", group, "7m", "DISCARD_LATER", "ROUND",
                    XxlJobHandlerEnum.SYNC_CMDB_RELATION_JOB_HANDLER, 0);
            // Comparing with a one-element list proves the row was updated in place and not
            // duplicated.
            assertEquals(List.of("0 0/7 * * * ? *"), jobs.queryForList(relationRows, String.class));
        } finally {
            // Restores the 5m cron even if the assertion failed, so the seeded row matches what
            // the first part of this test expects on the next run.
            ReflectionTestUtils.invokeMethod(xxlJobManager, "initXxlFistJobInfo", group, "5m", "DISCARD_LATER", "ROUND",
                    XxlJobHandlerEnum.SYNC_CMDB_RELATION_JOB_HANDLER, 0);
        }
    }

    // a row per rule granularity and derived-metric interval; a granularity no rule uses any more is switched off
    @Test
    void queryRuleJobAddsEnablesAndDisablesGranularityRows() throws Exception {
        JdbcTemplate db = new JdbcTemplate(mysql);
        JdbcTemplate jobs = new JdbcTemplate(xxlJob);
        long s = strategy(db, null, "/order/query", "uri-order-query");
        // The 47m rule id is kept so it can be soft-deleted later to check that its granularity
        // row gets switched off.
        long r47 = rule(db, s, "47m");
        rule(db, s, "53m");
        rule(db, s, "");
        // metric_type 2 marks a derived metric, and its 59m interval must get its own
        // executeDerivedMetricJobHandler row.
        db.update("INSERT INTO tbl_monitor_metric_metadata (metric_code, metric_name, metric_type, metric_model, metric_interval,"
                + " account_id) VALUES (?, ?, 2, 'URI', '59m', 110)", n, n);
        String status = "SELECT trigger_status FROM xxl_job_info WHERE executor_handler = ? AND executor_param = ?";
        try {
            assertEquals(ReturnT.SUCCESS.getCode(), queryRuleJobHandler.execute(new TriggerParam()).getCode());
            assertEquals(1, jobs.queryForObject(status, Integer.class, "executeRuleJobHandler", "47m"));
            assertEquals(1, jobs.queryForObject(status, Integer.class, "executeRuleJobHandler", "53m"));
            assertEquals(1, jobs.queryForObject(status, Integer.class, "executeDerivedMetricJobHandler", "59m"));
            // The 47m row gets the cron 10 0/47, firing at second 10 every 47 minutes.
            assertEquals("10 0/47 * * * ? *", jobs.queryForObject("SELECT job_cron FROM xxl_job_info WHERE executor_param = '47m'", String.class));
            assertEquals(0, jobs.queryForObject("SELECT COUNT(*) FROM xxl_job_info WHERE executor_param = ''"
                    + " AND executor_handler = 'executeRuleJobHandler'", Integer.class));

            // Soft delete only: the rule row stays, but with is_deleted 1 it must no longer count
            // as a user of 47m.
            db.update("UPDATE tbl_monitor_rule SET is_deleted = 1 WHERE id = ?", r47);
            queryRuleJobHandler.execute(new TriggerParam());
            // The 47m row is disabled rather than removed, since trigger_status reads 0 and not
            // null.
            assertEquals(0, jobs.queryForObject(status, Integer.class, "executeRuleJobHandler", "47m"));
            // The second run leaves exactly one 53m row, so reconciling is idempotent for
            // granularities still in use.
            assertEquals(1, jobs.queryForObject("SELECT COUNT(*) FROM xxl_job_info WHERE executor_param = '53m'", Integer.class));
        } finally {
            jobs.update("DELETE FROM xxl_job_info WHERE executor_param IN ('47m', '53m', '59m')");
            db.update("DELETE FROM tbl_monitor_rule WHERE monitor_strategy_id = ?", s);
            db.update("DELETE FROM tbl_monitor_target_strategy WHERE strategy_id = ?", s);
            db.update("DELETE FROM tbl_monitor_strategy WHERE id = ?", s);
            db.update("DELETE FROM tbl_monitor_metric_metadata WHERE metric_code = ?", n);
        }
    }

    // the live rules go to m_rule, and cmdb.relationCache.modelIds (APP -> URI) to <from>_toTargetName_<to>
    @Test
    void cacheJobWritesRulesAndCmdbRelations() throws Exception {
        JdbcTemplate db = new JdbcTemplate(mysql);
        long s = strategy(db, null, "/order/query", "uri-order-query");
        long r = rule(db, s, "1m");
        try {
            redis.delete("APP_toTargetName_/order/create");
            assertEquals(ReturnT.SUCCESS.getCode(), cacheMonitorRuleJobHandler.execute(null).getCode());
            // m_rule is a hash keyed by rule id as text; the stored JSON must list the strategy's
            // single target name.
            assertTrue(String.valueOf(redis.opsForHash().get("m_rule", String.valueOf(r))).contains("\"finalTargetNameList\":[\"/order/query\"]"));
            // Relation keys take the form APP_toTargetName_ followed by the URI, with field APP
            // holding the app name the URI belongs to.
            assertEquals("order", redis.opsForHash().get("APP_toTargetName_/order/create", "APP"));
            assertEquals("pay", redis.opsForHash().get("APP_toTargetName_/pay/submit", "APP"));
            assertEquals("order", redis.opsForHash().get("APP_toTargetName_/order/query", "APP"));
        } finally {
            redis.opsForHash().delete("m_rule", String.valueOf(r));
            db.update("DELETE FROM tbl_monitor_rule WHERE id = ?", r);
            db.update("DELETE FROM tbl_monitor_target_strategy WHERE strategy_id = ?", s);
            db.update("DELETE FROM tbl_monitor_metric_metadata WHERE metric_code = ?", n);
            db.update("DELETE FROM tbl_monitor_strategy WHERE id = ?", s);
        }
    }

    // an auto-synced relation strategy takes the URIs below app-order (health rows and m_rule follow); one
    // that is not auto-synced keeps its targets
    @Test
    void relationSyncRewritesTargetsOfAutoSyncedStrategies() throws Exception {
        JdbcTemplate db = new JdbcTemplate(mysql);
        // Both strategies point at the same relation target app-order, and only autoSync differs,
        // so any difference in the results comes from that flag.
        long auto = strategy(db, "{\"autoSync\":1,\"relationTarget\":[{\"modelId\":\"APP\",\"relationTargetId\":\"app-order\"}]}",
                "/order/query", "uri-order-query");
        long manual = strategy(db, "{\"autoSync\":0,\"relationTarget\":[{\"modelId\":\"APP\",\"relationTargetId\":\"app-order\"}]}",
                "/order/query", "uri-order-query");
        long r = rule(db, auto, "1m");
        // The highest existing health id, or 0 on an empty table, marks where this test's rows
        // start so cleanup removes only rows the sync added.
        long healthBefore = db.queryForObject("SELECT COALESCE(MAX(id), 0) FROM tbl_monitor_target_health_status", Long.class);
        String targets = "SELECT ci_id FROM tbl_monitor_target_strategy WHERE strategy_id = ? ORDER BY ci_id";
        try {
            assertEquals(ReturnT.SUCCESS.getCode(), syncCmdbRelationJobHandler.execute(null).getCode());
            // Sorted by ci_id, the auto-synced strategy now holds all three URIs the test expects
            // under app-order, its original target included.
            assertEquals(List.of("uri-order-create", "uri-order-query", "uri-pay-submit"), db.queryForList(targets, String.class, auto));
            // The strategy with autoSync 0 keeps its single original target.
            assertEquals(List.of("uri-order-query"), db.queryForList(targets, String.class, manual));
            // The cached rule is refreshed with the new target names in the same sorted order.
            assertTrue(String.valueOf(redis.opsForHash().get("m_rule", String.valueOf(r)))
                    .contains("\"finalTargetNameList\":[\"/order/create\",\"/order/query\",\"/pay/submit\"]"));
            // unchanged targets: nothing to rewrite
            db.update("UPDATE tbl_monitor_target_strategy SET target_name = 'renamed' WHERE strategy_id = ?", auto);
            // A second sync with the same target set must not rewrite rows, so the hand-made
            // renames survive.
            syncCmdbRelationJobHandler.execute(null);
            assertEquals(3, db.queryForObject("SELECT COUNT(*) FROM tbl_monitor_target_strategy WHERE strategy_id = ? AND target_name = 'renamed'",
                    Integer.class, auto));
        } finally {
            redis.opsForHash().delete("m_rule", String.valueOf(r));
            // Only URI health rows above the recorded maximum are removed, which leaves older rows
            // alone.
            db.update("DELETE FROM tbl_monitor_target_health_status WHERE model_id = 'URI' AND id > ?", healthBefore);
            db.update("DELETE FROM tbl_monitor_rule WHERE id = ?", r);
            db.update("DELETE FROM tbl_monitor_target_strategy WHERE strategy_id IN (?, ?)", auto, manual);
            db.update("DELETE FROM tbl_monitor_metric_metadata WHERE metric_code = ?", n);
            db.update("DELETE FROM tbl_monitor_strategy WHERE id IN (?, ?)", auto, manual);
        }
    }

    // start enables the group's rows of the handler with a next trigger time; stop disables them (not start)
    @Test
    void jobShortcutsStartAndStopTheHandlerRows() {
        JdbcTemplate jobs = new JdbcTemplate(xxlJob);
        // A fresh group named n keeps the shortcut endpoints from touching the real monitor-rule
        // rows.
        long g = insert(jobs, "INSERT INTO xxl_job_group (app_name, title, address_type) VALUES (?, 't14', 1)", n);
        // Two disabled rows for handler h and one for handler other, which must stay untouched by
        // both calls.
        jobs.update("INSERT INTO xxl_job_info (job_group, job_cron, job_desc, executor_handler, glue_type, trigger_status) VALUES"
                + " (?, '0 0/1 * * * ? *', 'a', 'h', 'BEAN', 0), (?, '0 0/5 * * * ? *', 'b', 'h', 'BEAN', 0), (?, '0 0/1 * * * ? *', 'c', 'other', 'BEAN', 0)",
                g, g, g);
        HttpHeaders headers = new HttpHeaders();
        headers.set("accountId", "110");
        // Packs two facts into one number: trigger_status times 10 plus 1 when a next trigger time
        // is set, so 11 means enabled and scheduled and 0 means disabled with no next time.
        String rows = "SELECT trigger_status * 10 + (trigger_next_time > 0) FROM xxl_job_info WHERE job_group = ? ORDER BY id";
        try {
            assertEquals("0", get(headers, "/api/v1/job/start?appName=" + n + "&executorHandler=h").get("error_code"));
            assertEquals(List.of(11, 11, 0), jobs.queryForList(rows, Integer.class, g));
            assertEquals("0", get(headers, "/api/v1/job/stop?appName=" + n + "&executorHandler=h").get("error_code"));
            assertEquals(List.of(0, 0, 0), jobs.queryForList(rows, Integer.class, g));
            // Without appName the stop call fails with error code 1000000 instead of 0.
            assertEquals("1000000", get(headers, "/api/v1/job/stop?executorHandler=h").get("error_code"));
        } finally {
            jobs.update("DELETE FROM xxl_job_info WHERE job_group = ?", g);
            jobs.update("DELETE FROM xxl_job_group WHERE id = ?", g);
        }
    }
}
