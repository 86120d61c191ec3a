/*
 * Extends the Metadata entity with a metric's predicted value, level, sign and target name as a
 * Lombok data bean; Jackson leaves algorithmTaskId out of JSON.
 */
package com.ixnodor.aops.monitor.model;

import com.ixnodor.aops.monitor.entity.Metadata;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * @Classname MetricMetadataInfo
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class MetricMetadataInfo extends Metadata implements Serializable {
    /**
     * A fixed version ID lets serialized instances still deserialize after a recompile, as long as
     * the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 预测值
     */
    private Double value;

    /**
     * 等级（正常、警告、错误、严重，critical/warning/error/normal）
     */
    private String level;

    /**
     * 正负情况（-1/0/1）
     */
    private int sign;

    /**
     * 预测任务编号
     */
    @JsonIgnore
    private String algorithmTaskId;

    /**
     * 停运检测指标
     */
    private String targetName;

}
