/*
 * Carries the parameters of a metric data query: target names or node ids, model, main time
 * window, an optional comparison window and a relevant-metric window, aggregation type, interval
 * and dimension configs. Two constructors fill the common combinations and leave the rest at
 * defaults. The dimension getter removes conditions with empty values before returning the config,
 * and it changes the stored config as it does so.
 */
package com.ixnodor.aops.monitor.entity;

import com.ixnodor.aops.monitor.model.DimensionCondition;
import com.ixnodor.aops.monitor.model.DimensionConfig;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;

@Data
@NoArgsConstructor
public class OriginalMetricMetadataQuery {


    /**
     * 调用链id
     */
    private String callChainId;

    /**
     * 实体节点id列表
     */
    private List<String> nodeIds;

    /**
     * 实体对象名称列表
     */
    private List<String> targetNames;

    /**
     * 实体对象名称
     */
    private String targetName;

    /**
     * 模型id
     */
    private String modelId;


    private long startTime;

    /**
     * The window end defaults to the moment the object is created. A query built without setting
     * endTime therefore ends at its construction time, not at the time it runs.
     */
    private long endTime = System.currentTimeMillis();


    private long compareStartTime;

    private long compareEndTime;

    private String metricKey;

    private List<String> metricKeys;

    /**
     * 聚合类型
     */
    private String aggrType;

    /**
     * 间隔时间（单位：秒）
     */
    private Long intervalSeconds;


    /**
     * 相关指标标识
     */
    private String relevantMetricKey;
    /**
     * 相关指标-开始时间
     */
    private long relevantStartTime;
    /**
     * 相关指标-结束时间
     */
    private long relevantEndTime;

    private long aggregationIntervalMs;


    /**
     * 指标按某些维度来聚合的维度字段
     */
    private DimensionConfig dimensionConfig;

    /**
     * 相关指标按某些维度来聚合的维度字段
     */
    private DimensionConfig relevantDimensionConfig;



    /**
     * The list parameter fills targetNames, not the single targetName field. callChainId, nodeIds
     * and the dimension settings stay at their defaults.
     */
    public OriginalMetricMetadataQuery(String modelId, List<String> targetName, long startTime, long endTime, Long intervalSeconds, String metricKey) {
        this.targetNames = targetName;
        this.modelId = modelId;
        this.startTime = startTime;
        this.endTime = endTime;
        this.intervalSeconds = intervalSeconds;
        this.metricKey = metricKey;
    }

    public OriginalMetricMetadataQuery(String modelId, long startTime, long endTime) {
        this.modelId = modelId;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    /**
     * 返回前剔除取值为空（null、"[]"或空列表）的维度条件
     */
    public DimensionConfig getDimensionConfig() {
        // The filtered list is written back into the held DimensionConfig, so the pruning persists
        // and later calls see the already filtered list. A null config or an empty condition list
        // is returned untouched.
        if (dimensionConfig != null) {
            List<DimensionCondition> dimensionConditions = dimensionConfig.getDimensionConditions();
            if (CollectionUtils.isNotEmpty(dimensionConditions)) {
                List<DimensionCondition> filterDimensionConditions = dimensionConditions.stream()
                        .filter(dimensionCondition -> {
                            if (dimensionCondition.getValues() == null) {
                                return false;
                            }
                            // A string value is dropped only when it equals "[]" exactly, so "[ ]"
                            // with a space is kept.
                            if (dimensionCondition.getValues() instanceof String) {
                                return !"[]".equals(dimensionCondition.getValues());
                            }
                            // Only List values are checked for emptiness. Any other non-null value
                            // type always passes.
                            if (dimensionCondition.getValues() instanceof List && ((List<?>) dimensionCondition.getValues()).size() == 0) {
                                return false;
                            }
                            return true;
                        }).collect(Collectors.toList());
                dimensionConfig.setDimensionConditions(filterDimensionConditions);
            }
        }
        return dimensionConfig;
    }
}
