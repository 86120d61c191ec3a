/*
 * Builds one fake metric record per trigger and sends it as a JSON string to a Kafka topic. Each
 * tag gets a value picked at random from its configured candidates. The metric value comes from
 * the abnormal range only when the number of tags matching the abnormal conditions equals the
 * number of condition keys, and from the normal range otherwise. Property values can change
 * through refresh scope between runs.
 */
package com.ixnodor.aops.metric.job.xxljob;

import com.ixnodor.aops.metric.util.JsonMapperUtils;
import com.ixnodor.aops.metric.util.MockUtil;
import com.google.common.base.Splitter;
import com.google.common.collect.Maps;
import com.xxl.job.core.biz.model.ReturnT;
import com.xxl.job.core.biz.model.TriggerParam;
import com.xxl.job.core.handler.IJobHandler;

import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.context.annotation.Configuration;
import org.springframework.kafka.core.KafkaTemplate;

/**
 * @Description: 模拟metric 生成业务数据
 */
@Configuration
@RefreshScope
public class MockDimensionDataJobHandler extends IJobHandler {

    private static final Logger log = LoggerFactory.getLogger(MockDimensionDataJobHandler.class);

    @Autowired
    private KafkaTemplate<String, Object> kafkaTemplate;

    @Value("${mock.dimension.data.topic:dimension_detail_topic}")
    private String mockDimensionDataTopic;

    @Value("${mock.dimension.data.metricKey:mock.dimension.analysis.metric}")
    private String mockDimensionDataMetricKey;

    @Value("${mock.dimension.data.metricName:mock.dimension.analysis.metric}")
    private String mockDimensionDataMetricName;

    @Value("${mock.dimension.data.metricType:counter}")
    private String mockDimensionDataMetricType;

    /**
     * Both ranges are written as "low-high" and split on "-" into two Long bounds.
     */
    @Value("${mock.dimension.data.metricValue:1-200}")
    private String mockDimensionDataMetricValue;

    @Value("${mock.dimension.data.metricAbnormalValue:300-500}")
    private String mockDimensionDataMetricAbnormalValue;

    /**
     * JSON object mapping each tag key to its candidate values. It has no default, so the property
     * must be set for the bean to be created.
     */
    @Value("${mock.dimension.data.tagCollection}")
    private String mockDimensionDataTagCollection;

    /**
     * JSON object mapping tag keys to the values that count as abnormal.
     */
    @Value("${mock.dimension.data.abnormal.condition}")
    private String mockDimensionDataAbnormalCondition;

    private static final Splitter splitter = Splitter.on("-");

    @Override
    public ReturnT<String> execute(TriggerParam triggerParam) {
        try {
            Map<String, Object> metricDataMap = Maps.newHashMap();
            Map<String, Object> tagMap = Maps.newHashMap();

            Map<String, List<String>> parse = JsonMapperUtils.parse(mockDimensionDataTagCollection, Map.class);

            for (Map.Entry<String, List<String>> entry : parse.entrySet()) {
                // Each run picks one value per tag key, so the tag set of a message always covers
                // every configured key.
                tagMap.put(entry.getKey(), MockUtil.getRandomFromList(entry.getValue()));
            }

            Map<String, List<String>> abnormalConditionMap = JsonMapperUtils.parse(mockDimensionDataAbnormalCondition, Map.class);
            // The abnormal branch needs this many matching tags. With an empty condition map, size
            // is 0 and errorSize stays 0, so every run takes the abnormal branch.
            int size = abnormalConditionMap.entrySet().size();
            int errorSize = 0;
            for (Map.Entry<String, Object> entry : tagMap.entrySet()) {
                if (MapUtils.isNotEmpty(abnormalConditionMap)) {
                    List<String> strings = abnormalConditionMap.get(entry.getKey());
                    // A tag counts only if its key is a condition key and its chosen value is in
                    // that key's list.
                    if (CollectionUtils.isNotEmpty(strings) && strings.contains(entry.getValue())) {
                        errorSize++;
                    }
                }
            }

            List<String> strings = splitter.splitToList(mockDimensionDataMetricValue);

            List<String> abmoralStrings = splitter.splitToList(mockDimensionDataMetricAbnormalValue);

            Long randomNumber = MockUtil.getRandomNumber(Long.valueOf(strings.get(0)), Long.valueOf(strings.get(1)));

            Long abmoralNumber = MockUtil.getRandomNumber(Long.valueOf(abmoralStrings.get(0)), Long.valueOf(abmoralStrings.get(1)));

            Double metricValue;
            // Example: conditions {region:[a], host:[h1]} with tags region=a and host=h1 give
            // errorSize 2, which equals size 2, so the value is abnormal. With host=h2 the count
            // is 1 and the value is normal.
            if (size != errorSize) {
                // Both random numbers are always drawn, and only one is used.
                metricValue = 1.0 * randomNumber;
            } else {
                metricValue = 1.0 * abmoralNumber;
            }

            metricDataMap.put("metric_key", mockDimensionDataMetricKey);
            metricDataMap.put("metric_name", mockDimensionDataMetricName);
            metricDataMap.put("metric_type", mockDimensionDataMetricType);
            metricDataMap.put("metric_value", metricValue);
            metricDataMap.put("metric_tags", tagMap);
            metricDataMap.put("metric_time", System.currentTimeMillis());

            log.info("MockDimensionDataJobHandler mock dimensionData:{}", JsonMapperUtils.toJSONString(metricDataMap));
            // The map is sent as a JSON string with no record key. send is asynchronous, so
            // SUCCESS does not confirm that the broker received it.
            kafkaTemplate.send(mockDimensionDataTopic, JsonMapperUtils.toJSONString(metricDataMap));
        } catch (Exception e) {
            log.error("MockDimensionDataJobHandler error!!!!!", e);
            return ReturnT.FAIL;
        }
        return ReturnT.SUCCESS;
    }

}
