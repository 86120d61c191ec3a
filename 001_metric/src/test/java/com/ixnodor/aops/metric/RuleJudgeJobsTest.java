/*
 * Tests the rule-judging jobs end to end. Rules, metrics and a running strategy of model APP are
 * inserted directly into MySQL, and metric points and algorithm baselines into ClickHouse. The
 * executor's handlers are then triggered over HTTP, and the alert and health messages they publish
 * to Kafka are read back. setUp syncs the CMDB mirror first, because alerts are sent only for
 * objects the mirror holds. Each test reads its Kafka topics through consumers created after its
 * data is in place. The await helpers filter those messages by ruleId and stop on a caller's
 * condition or a timeout. tearDown closes the consumers and removes the rows, Redis keys and
 * ClickHouse rows keyed by the run prefix p.
 */
package com.ixnodor.aops.metric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixnodor.aops.metric.model.alertStream.AlgorithmJudgeResult;
import com.ixnodor.aops.metric.util.CaffeineRedisCache;
import com.ixnodor.aops.metric.util.JsonMapperUtils;
import com.ixnodor.aops.metric.util.RedisUtil;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.util.SerializationUtils;

/**
 * 规则判定与告警发送：定时判定（executeRuleJobHandler，各规则类型及恢复）、流式算法结果判定、历史回放。
 * 数据：MySQL 的策略/指标/规则，ClickHouse 替身的指标点，CMDB 替身经 syncCmdbJobHandler 同步的镜像（模型 APP 的 order、pay）。
 */
class RuleJudgeJobsTest extends JobsTestSupport {

    /** 本类规则的粒度（别的数据不用），数据按其整周期对齐 */
    private static final String GRAN = "9m";
    /**
     * Nine minutes in milliseconds (9 × 60 × 1000), matching GRAN. Period boundaries are multiples
     * of it.
     */
    private static final long PERIOD = 540_000L;
    /**
     * One second in milliseconds, so offsets read as seconds, e.g. 170 * S = 170000 ms.
     */
    private static final long S = 1000L;
    /**
     * Format for a one-entry level list at the 严重 level. String.format(LEVELS, 80) puts the
     * threshold 80 in as that level's value.
     */
    private static final String LEVELS = "[{\"level\":\"严重\",\"value\":%s}]";

    @Autowired
    private RedisUtil redisUtil;
    @Autowired
    private CaffeineRedisCache caffeineRedisCache;
    @Value("${spring.kafka.consumer.group-id}")
    private String group;
    @Value("${kafka.message.topic}")
    private String alertTopic;
    @Value("${kafka.metricHealth.topic:metric_health_topic}")
    private String healthTopic;

    private final ObjectMapper json = new ObjectMapper();
    private final HttpClient http = HttpClient.newHttpClient();
    /**
     * Every consumer opened by consumer(...), kept so tearDown can close it.
     */
    private final List<KafkaConsumer<String, String>> consumers = new ArrayList<>();
    private JdbcTemplate jdbc;
    private String p;
    private long strategyId;
    private long t;

    @BeforeEach
    void setUp() throws Exception {
        jdbc = new JdbcTemplate(mysql);
        // Prefix of at most ten characters for this test's metric codes and keys, strategy name
        // and algorithm model id. Taking nanoTime modulo 100,000,000 keeps it short.
        p = "rj" + System.nanoTime() % 100_000_000;
        // Floors now to a period boundary. With now = 1,100,000 ms, t = 2 × 540,000 = 1,080,000.
        // The rules are then judged at t + 5 s, just after the period that the points fill.
        t = System.currentTimeMillis() / PERIOD * PERIOD;
        // CMDB 镜像：只给镜像里有的对象（order、pay）发告警
        assertEquals(200, trigger("syncCmdbJobHandler", "", 0));
        // The sync must have filled the mirror hash for order. The alert assertions rely on order
        // being mirrored and on the ghost target not being mirrored.
        assertFalse(redisUtil.hmget("m_APP&order").isEmpty());
        // Running (status 1) with health judging on (health_run_status 1), so its rules are judged
        // as soon as a handler runs.
        strategyId = insert(jdbc, "INSERT INTO tbl_monitor_strategy (account_id, name, model_id, strategy_scope, priority, status, health_run_status, is_deleted)"
                + " VALUES (110, ?, 'APP', 1, 1, 1, 1, 0)", p + "-strategy");
    }

    @AfterEach
    void tearDown() throws Exception {
        // Consumers are closed first, so no poll is left open while the data is removed.
        consumers.forEach(KafkaConsumer::close);
        for (Long id : jdbc.queryForList("SELECT id FROM tbl_monitor_rule WHERE monitor_strategy_id = ?", Long.class, strategyId)) {
            // Per rule, removes the LAP and LAP_DATA alert-state keys, the rule's AL key and its
            // fields in m_rule and m_RULE_WEIGHTS. Otherwise state left from one test could read
            // as an open alert in the next.
            redisUtil.del(redisUtil.getRedisKey(id.toString(), "LAP"), redisUtil.getRedisKey(id.toString(), "LAP_DATA"),
                    redisUtil.getRedisKey("rule", id.toString(), "AL"));
            redisUtil.hdel("m_rule", id.toString());
            redisUtil.hdel("m_RULE_WEIGHTS", id.toString());
        }
        jdbc.update("DELETE FROM tbl_monitor_rule WHERE monitor_strategy_id = ?", strategyId);
        jdbc.update("DELETE FROM tbl_monitor_strategy WHERE id = ?", strategyId);
        jdbc.update("DELETE FROM tbl_monitor_metric_metadata WHERE metric_code LIKE ?", p + "%");
        // ClickHouse removes rows through ALTER TABLE ... DELETE mutations. Points match on the
        // metric key prefix, and baselines on model_id, which is set to p when they are inserted.
        ch("ALTER TABLE cw.monitor_original_metric_data DELETE WHERE metric_key LIKE '" + p + "%'");
        ch("ALTER TABLE cw.doia_algorithm_result DELETE WHERE model_id = '" + p + "'");
    }

    @Test
    void executeRuleJobAlertsOnEachRuleTypeOnlyForAbnormalTargetsOfTheMirror() throws Exception {
        // Types 1 to 5 are threshold, comparison, algorithm, relevant and no-data. The threshold
        // rule gets a template of four placeholders joined by "|".
        long thr = thresholdRule("${alert.targetName}|${alert.value}|${alert.level}|${ci.app_code}");
        long cmp = comparisonRule();
        long alg = rule("alg", 3, "{\"compareRule\":\"GT\",\"totalCount\":3,\"algorithmEnglishName\":\"Dynamic Baseline Forecast\","
                + "\"algorithmPrimaryId\":\"" + p + "\",\"algorithmScene\":\"forecasting\",\"monitorAlertLevelList\":" + String.format(LEVELS, 2) + "}");
        // The relevant rule fires on its own metric above 80 and compares the related metric
        // rel_other against 70. Each rule() call inserts a new metric, so rel_other gets a row of
        // its own.
        long rel = rule("rel", 4, "{\"compareRule\":\"GT\",\"totalCount\":1,\"monitorAlertLevelList\":" + String.format(LEVELS, 80)
                + ",\"relevantMetricId\":" + metric("rel_other") + ",\"relevantCompareRule\":\"GT\",\"relevantAlertLevelList\":" + String.format(LEVELS, 70) + "}");
        long nod = rule("nod", 5, "{\"monitorAlertLevelList\":" + String.format(LEVELS, 300) + "}");
        List<String> points = new ArrayList<>();
        List<String> baselines = new ArrayList<>();
        // order 异常、pay 正常、rj…-ghost 异常但不在 CMDB 镜像里
        for (String target : List.of("order", "pay", p + "-ghost")) {
            // order and the ghost get high values and pay low ones. That makes pay the normal
            // target and leaves order as the only abnormal target inside the mirror.
            boolean high = !"pay".equals(target);
            thresholdPoints(points, target, t, high ? 95 : 20);
            comparisonPoints(points, target, t, high ? 30 : 10);
            // The baseline rows are stored under an MD5 of model, metric key, target, empty tags
            // and algorithm id. This is the task id the judge is expected to look up for each
            // target.
            String task = org.apache.commons.codec.digest.DigestUtils.md5Hex("APP_" + p + "alg_" + target + "_{}_" + p);
            for (long d : new long[] {170, 110, 50}) {
                // Each point falls 10 s after a baseline timestamp. 150 is above the forecast
                // upper bound of 100, while 50 lies inside the 20 to 100 band.
                points.add(point("alg", target, t - d * S, high ? 150 : 50));
            }
            for (long d : new long[] {180, 120, 60}) {
                long at = t - d * S;
                baselines.add(String.format("('%s', '%s', %d, '{\"forecast_timestamp\": %d.0, \"forecast_baseline\": 60.0, \"forecast_upper\": 100.0,"
                        + " \"forecast_lower\": 20.0}', 1, %d, 0, 'forecast', 'FORECAST', 'forecasting')", p, task, at, at, at));
            }
            // For high targets, rel is 90 > 80 and rel_other is 75 > 70, so both sides of the
            // relevant rule are abnormal.
            points.add(point("rel", target, t - 50 * S, high ? 90 : 10));
            points.add(point("rel_other", target, t - 50 * S, high ? 75 : 10));
        }
        // 无数据：order 一小时前停报，pay 仍在上报
        points.add(point("nod", "order", t - 3600 * S, 1));
        points.add(point("nod", "pay", t - 3600 * S, 1));
        points.add(point("nod", "pay", t - 30 * S, 1));
        insertPoints(points);
        ch("INSERT INTO cw.doia_algorithm_result (model_id, task_id, data_time, data_json, data_version, algorithm_result_time, status,"
                + " algorithm_result_type, forecast_code, scene) VALUES " + String.join(", ", baselines));
        // Consumers are opened before the trigger, so reading from the end of each topic does not
        // miss the job's messages.
        KafkaConsumer<String, String> alerts = consumer(alertTopic);
        KafkaConsumer<String, String> health = consumer(healthTopic);

        assertEquals(200, trigger("executeRuleJobHandler", GRAN, t + 5 * S));

        List<Long> ruleIds = List.of(thr, cmp, alg, rel, nod);
        // Keeps messages of these five rules until at least five have arrived. Exactly five are
        // expected, one per rule type and all for order.
        List<Map<String, Object>> sent = await(alerts, m -> ruleIds.contains(ruleId(m)), l -> l.size() >= ruleIds.size());
        assertEquals(ruleIds.size(), sent.size());
        sent.forEach(m -> assertEquals("order", m.get("metricTargetName")));
        assertEquals(ruleIds.stream().sorted().collect(Collectors.toList()), sent.stream().map(this::ruleId).sorted().collect(Collectors.toList()));
        // 规则自己的模板用 Beetl 渲染，其余用 MessageTemplateEnum 的默认模板
        assertEquals("订单中心|95.000|严重|order", byRule(sent, thr).get("description"));
        assertTrue(byRule(sent, cmp).get("description").toString().startsWith("【严重】订单中心 的指标 " + p + "cmp name 同环比异常"));
        assertTrue(byRule(sent, nod).get("description").toString().contains("没有数据"));
        // 镜像外的对象照样判定、记入告警状态，只是不发消息
        assertTrue(redisUtil.hkey(redisUtil.getRedisKey(String.valueOf(thr), "LAP")).stream().anyMatch(k -> k.toString().startsWith(p + "-ghost")));
        // Waits for three health scores on the threshold metric. order is scored 0.0 and pay
        // 100.0.
        List<Map<String, Object>> scores = await(health, m -> (p + "thr").equals(m.get("metric_key")), l -> l.size() >= 3);
        assertEquals(0.0, scores.stream().filter(m -> "order".equals(m.get("target_name"))).findFirst().get().get("metric_health_value"));
        assertEquals(100.0, scores.stream().filter(m -> "pay".equals(m.get("target_name"))).findFirst().get().get("metric_health_value"));

        // 没有粒度：间隔为 0，判定失败返回 500
        assertEquals(500, trigger("executeRuleJobHandler", "", t));
    }

    @Test
    void executeRuleJobAlertsAtTheLevelReachedAndOnTheConfiguredNoDataWindow() throws Exception {
        // 严重（90）只有最新一个点超过，警告（50）有两个：按警告告警
        long thr = thresholdRule(null);
        // 没有告警等级：按配置的无数据时长 10m 和级别判定
        long nod = rule("nod", 5, "{\"monitorAlertLevelList\":[]}");
        // With no levels in the condition, the no-data judgment reads its window of 10m and its
        // level from config.
        jdbc.update("UPDATE tbl_monitor_rule SET config = ? WHERE id = ?", "{\"delay\":0,\"noDataTimeWindow\":\"10m\",\"noDataAlertLevel\":\"严重\"}", nod);
        // Points 20, 60 and 95 with totalCount 3 and abnormalCount 2. Only one point exceeds 90,
        // but two (60 and 95) exceed 50, so the 警告 level is reached.
        List<String> points = new ArrayList<>(List.of(point("thr", "order", t - 170 * S, 20), point("thr", "order", t - 110 * S, 60),
                point("thr", "order", t - 50 * S, 95)));
        points.add(point("nod", "order", t - 3600 * S, 1));
        points.add(point("nod", "pay", t - 3600 * S, 1));
        points.add(point("nod", "pay", t - 30 * S, 1));
        insertPoints(points);
        KafkaConsumer<String, String> alerts = consumer(alertTopic);

        assertEquals(200, trigger("executeRuleJobHandler", GRAN, t + 5 * S));

        Predicate<Map<String, Object>> ours = m -> ruleId(m) == thr || ruleId(m) == nod;
        List<Map<String, Object>> sent = await(alerts, ours, l -> has(l, thr) && has(l, nod));
        // Keeps listening three more seconds with a condition that never ends the wait. Any extra
        // or duplicate messages would then make the list comparisons below fail.
        sent.addAll(await(alerts, ours, l -> false, 3_000));
        assertEquals(List.of("order"), sent.stream().filter(m -> ruleId(m) == thr).map(m -> m.get("metricTargetName")).collect(Collectors.toList()));
        assertTrue(byRule(sent, thr).get("description").toString().startsWith("【警告】订单中心"));
        // pay 30 秒前还有数据，不到 10 分钟
        assertEquals(List.of("order"), sent.stream().filter(m -> ruleId(m) == nod).map(m -> m.get("metricTargetName")).collect(Collectors.toList()));
    }

    @Test
    void recoveryFollowsTheAlertAndTheJointRuleFollowsItsMembers() throws Exception {
        long thr = thresholdRule(null);
        long cmp = comparisonRule();
        // The joint rule is inserted directly with metric 0. Its condition and config name thr and
        // cmp at 严重, with replyAlertState 1 and triggerType 1.
        long joint = insert(jdbc, "INSERT INTO tbl_monitor_rule (account_id, monitor_strategy_id, metric_id, rule_type, `condition`, alert_interval, config,"
                        + " run_status, health_run_status, joint_config_status, message_send, is_deleted) VALUES (110, ?, 0, 6, ?, ?, ?, 1, 1, 1, 1, 0)",
                strategyId, String.format("{\"monitorAlertLevelList\":[{\"level\":\"严重\",\"ruleValue\":[{\"ruleId\":%d,\"alertLevel\":\"严重\"},"
                        + "{\"ruleId\":%d,\"alertLevel\":\"严重\"}]}]}", thr, cmp), GRAN,
                String.format("{\"delay\":0,\"triggerType\":1,\"ruleValue\":[{\"ruleId\":%d,\"replyAlertState\":1},{\"ruleId\":%d,\"replyAlertState\":1}]}", thr, cmp));
        // The second period is normal: threshold 20 is below both levels, and comparison 10
        // against the day-old 10 is a 0% change.
        long t2 = t + PERIOD;
        List<String> points = new ArrayList<>();
        thresholdPoints(points, "order", t, 95);
        comparisonPoints(points, "order", t, 30);
        thresholdPoints(points, "order", t2, 20);
        comparisonPoints(points, "order", t2, 10);
        insertPoints(points);
        KafkaConsumer<String, String> alerts = consumer(alertTopic);

        // 联合规则读成员规则已存下的判定数据（LAP_DATA）：成员的消息到了之后再触发一次
        trigger("executeRuleJobHandler", GRAN, t + 5 * S);
        // The joint rule judges from the LAP_DATA its members stored. It therefore needs a second
        // trigger for the same time, after both member alerts have arrived.
        await(alerts, m -> ruleId(m) == thr || ruleId(m) == cmp, l -> has(l, thr) && has(l, cmp));
        trigger("executeRuleJobHandler", GRAN, t + 5 * S);
        List<Map<String, Object>> alerted = await(alerts, m -> ruleId(m) == joint, l -> !l.isEmpty());
        assertTrue(alerted.get(0).get("description").toString().endsWith("最终触发严重级别的联合告警。"));

        // Recovery messages are told apart by "恢复" in their description. Each of the three rules
        // must send one.
        Predicate<Map<String, Object>> recovered = m -> List.of(thr, cmp, joint).contains(ruleId(m)) && m.get("description").toString().contains("恢复");
        trigger("executeRuleJobHandler", GRAN, t2 + 5 * S);
        List<Map<String, Object>> recoveries = await(alerts, recovered, l -> has(l, thr) && has(l, cmp));
        trigger("executeRuleJobHandler", GRAN, t2 + 5 * S);
        // The joint recovery may have been read already while waiting for the members, so it is
        // awaited only if it is still missing.
        if (!has(recoveries, joint)) {
            recoveries.addAll(await(alerts, recovered, l -> has(l, joint)));
        }
        // Sorted ids are compared with insertion order, because thr, cmp and joint were inserted
        // in that order.
        assertEquals(List.of(thr, cmp, joint), recoveries.stream().map(this::ruleId).sorted().collect(Collectors.toList()));
        assertTrue(byRule(recoveries, thr).get("description").toString().startsWith("【恢复】订单中心"));
        // Recovery clears the threshold rule's LAP hash.
        assertTrue(redisUtil.hmget(redisUtil.getRedisKey(String.valueOf(thr), "LAP")).isEmpty());
    }

    @Test
    void alertStreamJudgeJobJudgesTheAlgorithmResultsOfItsRules() throws Exception {
        long stream = rule("stream", 3, "{\"compareRule\":\"GT\",\"totalCount\":2,\"algorithmEnglishName\":\"Tima Detect\",\"algorithmPrimaryId\":\""
                + p + "\",\"algorithmScene\":\"anomaly_detection\",\"monitorAlertLevelList\":" + String.format(LEVELS, 1) + "}");
        // 规则缓存 m_rule（流式判定从这里取规则）
        assertEquals(200, trigger("cacheMonitorRulerJobHandler", "", 0));
        // Drops the local copy of m_rule, so the stream judge reads the rules the job just cached
        // in Redis.
        caffeineRedisCache.invalidate("m_rule");
        KafkaConsumer<String, String> alerts = consumer(alertTopic);
        // 判定线程的消费者在分组没有已提交位置时从最新处读（latest）：等分区分给成员，再重发到收到告警为止
        // （已退出的成员要等会话超时才让出分区）
        try (AdminClient admin = AdminClient.create(Map.<String, Object>of("bootstrap.servers", bootstrap))) {
            // Waits up to 90 s while every member of the judge's group has an empty assignment.
            // This loop also goes on waiting while the group has no members, since allMatch on an
            // empty stream is true.
            for (long end = System.currentTimeMillis() + 90_000; System.currentTimeMillis() < end
                    && admin.describeConsumerGroups(List.of(group)).all().get().get(group).members().stream()
                    .allMatch(m -> m.assignment().topicPartitions().isEmpty()); ) {
                Thread.sleep(500);
            }
        }
        List<Map<String, Object>> sent = new ArrayList<>();
        // Up to 24 rounds. Each sends one batch and then waits 5 s for an alert. Batches repeat
        // because the judge only reads records sent after it joins.
        for (int i = 0; i < 24 && sent.isEmpty(); i++) {
            long now = System.currentTimeMillis();
            // two tag sets of order, each counted over two points on its own history
            for (String[] r : new String[][] {{"METRIC_RULE-" + stream, "order", "150", "h1"}, {"METRIC_RULE-" + stream, "order", "50", "h2"},
                    {"METRIC_RULE-" + stream, "pay", "50", "h1"}, {"METRIC_RULE-0", "order", "150", "h1"}}) {
                kafkaTemplate.send("doia_stream_result_topic", String.format("{\"unique_id\":\"%s\",\"task_id\":\"%s\",\"metric_key\":\"%sstream\","
                        + "\"target_model\":\"APP\",\"target_name\":\"%s\",\"metric_tags\":{\"host\":\"%s\"},\"timestamp\":%d,\"data_json\":\"{\\\"timestamp\\\":%d,"
                        + "\\\"value\\\":%s,\\\"yhat\\\":60,\\\"yhat_upper\\\":100,\\\"yhat_lower\\\":20}\"}", r[0], p, p, r[1], r[3], now, now, r[2]));
            }
            // 没有 metric_tags 的记录按 "{}" 判定，不让整批失败
            kafkaTemplate.send("doia_stream_result_topic", String.format("{\"unique_id\":\"METRIC_RULE-%d\",\"task_id\":\"%s\",\"metric_key\":\"%sstream\",\"target_model\":\"APP\","
                    + "\"target_name\":\"order\",\"metric_tags\":null,\"timestamp\":%d,\"data_json\":\"{\\\"timestamp\\\":%d,\\\"value\\\":50,\\\"yhat\\\":60,"
                    + "\\\"yhat_upper\\\":100,\\\"yhat_lower\\\":20}\"}", stream, p, p, now, now));
            sent.addAll(await(alerts, m -> ruleId(m) == stream, l -> !l.isEmpty(), 5_000));
        }
        assertFalse(sent.isEmpty());
        sent.forEach(m -> assertEquals("order", m.get("metricTargetName")));
        // The null-tags record is stored under "order&{}", next to the two host-tag keys of order.
        // This shows the batch was judged as a whole.
        assertTrue(redisUtil.hmget(redisUtil.getRedisKey("rule", String.valueOf(stream), "AL")).containsKey("order&{}"));
        assertTrue(redisUtil.hmget(redisUtil.getRedisKey("rule", String.valueOf(stream), "AL")).keySet()
                .containsAll(List.of("order&{\"host\":\"h1\"}", "order&{\"host\":\"h2\"}")));
        assertTrue(sent.get(0).get("description").toString().startsWith("【严重】订单中心 的指标 " + p + "stream name 被算法判为异常"));
        // a result as the job reads it, with its data parsed, can be Java-serialized, as its class declares
        assertNotNull(SerializationUtils.serialize(JsonMapperUtils.parseNoUnescape("{\"data_json\":\"{\\\"value\\\":50}\"}", AlgorithmJudgeResult.class)));
    }

    @Test
    void historyReplayJudgesEachPeriodOfTheRange() throws Exception {
        long thr = thresholdRule(null);
        long t2 = t + PERIOD;
        List<String> points = new ArrayList<>();
        thresholdPoints(points, "order", t, 95);
        thresholdPoints(points, "order", t2, 20);
        insertPoints(points);
        KafkaConsumer<String, String> alerts = consumer(alertTopic);

        HttpHeaders headers = new HttpHeaders();
        // The history endpoint takes the account from this header. 110 is the account every row
        // here uses.
        headers.set("accountId", "110");
        // The range from t + 5 s to t2 + 5 s covers both periods. The threshold rule should alert
        // for the first and recover in the second, which gives two messages in that order.
        Map<?, ?> body = restTemplate.exchange("/api/v1/historyJob/monitorRuleJudge?startTime={s}&endTime={e}&intervalMs=1000", HttpMethod.GET,
                new HttpEntity<>(headers), Map.class, t + 5 * S, t2 + 5 * S).getBody();
        assertEquals(true, body.get("result"));

        // A longer 90 s timeout is used for replays.
        List<Map<String, Object>> sent = await(alerts, m -> ruleId(m) == thr, l -> l.size() >= 2, 90_000);
        assertEquals(2, sent.size());
        assertTrue(sent.get(0).get("description").toString().startsWith("【严重】"));
        assertTrue(sent.get(1).get("description").toString().startsWith("【恢复】"));
    }

    // ---- data ----

    private long thresholdRule(String template) {
        long id = rule("thr", 1, "{\"compareRule\":\"GT\",\"totalCount\":3,\"abnormalCount\":2,\"monitorAlertLevelList\":"
                + "[{\"level\":\"严重\",\"value\":90.0},{\"level\":\"警告\",\"value\":50.0}]}");
        // A null template clears alert_template_content, so alerts use the default message
        // template.
        jdbc.update("UPDATE tbl_monitor_rule SET alert_template_content = ? WHERE id = ?", template, id);
        return id;
    }

    private long comparisonRule() {
        // Compares the 5-minute average with the same window a day earlier, as a percentage,
        // against 50. For example, 30 against 10 is +200% and fires, while 10 against 10 is 0% and
        // does not.
        return rule("cmp", 2, "{\"compareRule\":\"GT\",\"compareType\":\"PERCENT\",\"agg\":\"AVG\",\"timeWindow\":\"5m\",\"offsetTime\":\"1d\","
                + "\"monitorAlertLevelList\":" + String.format(LEVELS, 50) + "}");
    }

    /** 三个点落在 [at - 3m, at) 里，最新的一个在最后一分钟 */
    private void thresholdPoints(List<String> points, String target, long at, double value) {
        for (long d : new long[] {170, 110, 50}) {
            points.add(point("thr", target, at - d * S, value));
        }
    }

    /** 最近 5 分钟的值与一天前同一时段的 10 相比 */
    private void comparisonPoints(List<String> points, String target, long at, double value) {
        for (long d : new long[] {240, 120}) {
            points.add(point("cmp", target, at - d * S, value));
            points.add(point("cmp", target, at - 86_400_000L - d * S, 10));
        }
    }

    /** 模型 APP 的原始指标（作用域模型、核心指标、1m） */
    private long metric(String name) {
        // Metric code and key are both p + name, and the metric name is p + name + " name", which
        // the comparison description is checked against.
        return insert(jdbc, "INSERT INTO tbl_monitor_metric_metadata (metric_code, metric_key, metric_name, metric_type, metric_scope, metric_level,"
                + " metric_model, metric_interval, aggregation_conf, account_id, is_deleted) VALUES (?, ?, ?, 1, 1, 1, 'APP', '1m',"
                + " '{\"interval\":\"1m\",\"intervalSeconds\":60,\"metricType\":1}', 110, 0)", p + name, p + name, p + name + " name");
    }

    /**
     * Each call inserts a new metric with the same name and attaches a running, message-sending
     * rule to it. The rule has zero delay and alert_interval GRAN.
     */
    private long rule(String metric, int type, String condition) {
        return insert(jdbc, "INSERT INTO tbl_monitor_rule (account_id, monitor_strategy_id, metric_id, rule_type, `condition`, alert_interval, config,"
                + " run_status, health_run_status, joint_config_status, message_send, is_deleted) VALUES (110, ?, ?, ?, ?, ?, '{\"delay\":0}', 1, 1, 1, 1, 0)",
                strategyId, metric(metric), type, condition, GRAN);
    }

    /**
     * One VALUES tuple for ClickHouse. The uuid is built from p, metric, target and time, so each
     * point gets its own. Tags are empty, and raw_metric repeats the value.
     */
    private String point(String metric, String target, long time, double value) {
        return String.format("('%s-%s-%s-%d', 'APP', '%s', '%s%s', 'n', '1', %d, %s, '{}', '{\"v\":%s}')",
                p, metric, target, time, target, p, metric, time, value, value);
    }

    private void insertPoints(List<String> points) throws Exception {
        ch("INSERT INTO cw.monitor_original_metric_data (uuid, target_model, target_name, metric_key, metric_name, metric_type,"
                + " metric_time, metric_value, metric_tags, raw_metric) VALUES " + String.join(", ", points));
    }

    // ---- the executor (what the xxl-job admin's "run once" sends) and Kafka ----

    private int trigger(String handler, String param, long time) throws Exception {
        // The body the executor's /run expects. triggerLastTime passes the judged moment, so a
        // test can judge any period it chose.
        String body = json.writeValueAsString(Map.of("executorHandler", handler, "executorParams", param, "broadcastIndex", 0,
                "broadcastTotal", 1, "triggerLastTime", time));
        HttpResponse<String> response = http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + EXECUTOR_PORT + "/run"))
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body)).build(),
                HttpResponse.BodyHandlers.ofString());
        // Returns the executor's code field: 200 when the handler succeeded and 500 when it
        // failed.
        return (Integer) json.readValue(response.body(), Map.class).get("code");
    }

    /** 从现在的末尾开始读 topic */
    private KafkaConsumer<String, String> consumer(String topic) {
        // A fresh group id per consumer, so each one reads the topic on its own, starting from its
        // current end.
        KafkaConsumer<String, String> consumer = consumerAtEnd(topic, p + "-" + UUID.randomUUID());
        consumers.add(consumer);
        return consumer;
    }

    private List<Map<String, Object>> await(KafkaConsumer<String, String> consumer, Predicate<Map<String, Object>> keep,
                                            Predicate<List<Map<String, Object>>> done) throws Exception {
        return await(consumer, keep, done, 40_000);
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> await(KafkaConsumer<String, String> consumer, Predicate<Map<String, Object>> keep,
                                            Predicate<List<Map<String, Object>>> done, long timeoutMs) throws Exception {
        List<Map<String, Object>> kept = new ArrayList<>();
        long end = System.currentTimeMillis() + timeoutMs;
        // Polls in 500 ms steps until done accepts the kept list or the time runs out. It returns
        // what was kept either way, so callers check the size themselves.
        while (!done.test(kept) && System.currentTimeMillis() < end) {
            for (ConsumerRecord<String, String> record : consumer.poll(Duration.ofMillis(500))) {
                Map<String, Object> message = json.readValue(record.value(), Map.class);
                if (keep.test(message)) {
                    kept.add(message);
                }
            }
        }
        return kept;
    }

    private long ruleId(Map<String, Object> message) {
        Object id = message.get("ruleId");
        // Returns -1 when ruleId is absent or not a number, so such messages never match a rule
        // id.
        return id instanceof Number ? ((Number) id).longValue() : -1;
    }

    private boolean has(List<Map<String, Object>> messages, long ruleId) {
        return messages.stream().anyMatch(m -> ruleId(m) == ruleId);
    }

    private Map<String, Object> byRule(List<Map<String, Object>> messages, long ruleId) {
        // Fails the test with NoSuchElementException when no message of that rule was kept.
        return messages.stream().filter(m -> ruleId(m) == ruleId).findFirst().orElseThrow();
    }
}
