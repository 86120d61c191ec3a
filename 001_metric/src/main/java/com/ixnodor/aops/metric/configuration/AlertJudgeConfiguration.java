/*
 * Holds the alert-judging settings read from the environment: Kafka topics and consumer settings,
 * the query batch size, decimal places, and delay and expiry windows. Each field is filled from a
 * @Value placeholder. Most have a default after the colon, but topic, bootstrap servers and
 * consumer group have none and must resolve from configuration. @RefreshScope lets a context
 * refresh rebuild the bean with new values, and Lombok @Data supplies the accessors.
 */
package com.ixnodor.aops.metric.configuration;

import java.io.Serializable;

import lombok.Data;
import lombok.EqualsAndHashCode;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.context.annotation.Configuration;

@Configuration
@RefreshScope
@Data
@EqualsAndHashCode
public class AlertJudgeConfiguration implements Serializable {

    private static final long serialVersionUID = 1880444317201112271L;

    @Value("${kafka.message.topic}")
    protected String topic;

    @Value("${kafka.metricHealth.topic:metric_health_topic}")
    protected String metricHealthTopic;

    /**
     * Defaults to 3000 rows per ClickHouse query batch for monitor rules.
     */
    @Value("${metric.monitorRule.ck.query.batchSize:3000}")
    int batchSize;

    /**
     * 监控告警的数据过期判定时间，单位：秒
     **/
    @Value("${monitor.alert.alertExpireSeconds:86400}")
    long alertExpireSeconds;

    /**
     * 告警生效数据保留的小数位数
     **/
    @Value("${monitor.alert.alertEffectiveDecimal:2}")
    int alertEffectiveDecimal;

    /**
     * 告警数据保留的小数位数
     **/
    @Value("${monitor.alert.alertDecimal:3}")
    int alertDecimal;

    @Value("${alertStream.algorithmJudgeResult.topic:doia_stream_result_topic}")
    private String algorithmResultTopic;

    @Value("${spring.kafka.bootstrap-servers}")
    private String bootStrapServer;

    @Value("${spring.kafka.consumer.group-id}")
    private String consumerGroupId;

    /**
     * Boxed Long, unlike the other numeric settings, so the getter can return null only if the
     * placeholder resolves to nothing convertible.
     */
    @Value("${spring.kafka.consumer.maxPollRecords:10000}")
    private Long maxPollRecordsConfig;

    /**
     * The default of 300000 ms is five minutes, the same default used by earlyMaxMs below.
     */
    @Value("${alertStream.judge.delayMaxMs:300000}")
    private long delayMaxMs;

    /**
     * 延时数据的最大允许总间隔
     */
    @Value("${alertStream.judge.delayMaxTotalInterval:1}")
    private int delayMaxTotalInterval;

    @Value("${alertStream.judge.earlyMaxMs:300000}")
    private long earlyMaxMs;

    /**
     * 监控维度无数据上报的判定时长,单位：秒
     */
    @Value("${monitor.alert.noDate.dimensionSampleSeconds:43200}")
    private long noDateDimensionSampleSeconds;

    /**
     * 联合规则等待延时时间
     */
    @Value("${alertStream.jointRule.delayTime:10000}")
    private long jointRuleDelayTime;
    /**
     * 联合告警允许的同一维度相关规则数据延迟跨度
     */
    @Value("${alertStream.jointRule.dataDelayTime:0}")
    private long jointRuleDataDelayTime;
}
