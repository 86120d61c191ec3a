/*
 * Serializable holder for one metric of a CI: its identity, health score, alert count and highest
 * level, follow type, formula, metadata, tags and call-chain data. Lombok supplies the accessors,
 * equals and hashCode, and an all-fields constructor. Fields marked NON_NULL are dropped from
 * Jackson output while null, so callers can leave the heavy parts unset.
 */
package com.ixnodor.aops.monitor.model;

import com.ixnodor.aops.monitor.entity.CallChainTopologyBasic;
import com.ixnodor.aops.monitor.model.scene.CallChainVo;
import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.io.Serializable;
import java.util.List;

/**
 * @description :指标对象
 */
@Data
@EqualsAndHashCode
@AllArgsConstructor
public class TargetInfo implements Serializable {

    /**
     * Fixed serialization version; changing it makes instances serialized earlier unreadable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * CI中的属性IDs
     */
    private String ciId;

    /**
     * 指标英文名称
     */
    private String targetName;


    /**
     * 国际化展示名称
     */
    private String targetShowName;

    /**
     * 模型ID
     */
    private String modelId;

    /**
     * 健康值
     */
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    private Double healthScore;

    /**
     * 告警数量
     */
    private long alertCount;

    /**
     * 最高告警等级
     */
    private String alertLevel;

    /**
     * 是否包含自定义指标
     */
    private Boolean isModify = false;

    /**
     * 指标类型，1:关注指标
     */
    private int followType;

    /**
     * 健康值计算公式
     */
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    private String healthComputeFormula;

    /**
     * 指标元数据信息
     */
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    private List<MetricMetadataInfo> metricMetadataList;

    /**
     * 指标标签
     */
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    private List<TagInfo> tags;


    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    private CallChainVo callChainVo;


    List<CallChainTopologyBasic> CallChainTypologies;

    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    private List<CallChainTopologyBasic> callChainTypologies;

    private boolean configHealth;

    /**
     * Sets only the identity fields. The others keep their defaults (isModify false, counts 0) or
     * stay null, so the NON_NULL fields stay out of the JSON.
     */
    public TargetInfo(String modelId, String ciId, String targetName, String targetShowName) {
        this.modelId = modelId;
        this.ciId = ciId;
        this.targetName = targetName;
        this.targetShowName = targetShowName;
    }

    /**
     * Written out because declaring any constructor stops Java from generating the default one.
     */
    public TargetInfo() {
    }
}
