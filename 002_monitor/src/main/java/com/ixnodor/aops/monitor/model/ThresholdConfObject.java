/*
 * Abstract threshold setting that Jackson reads as a concrete subclass, picked by the existing
 * thresholdType property; because visible is set, that value is also stored in thresholdType,
 * while interval is left out of JSON entirely.
 */
package com.ixnodor.aops.monitor.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import java.io.Serializable;

/**
 * @description: 阈值
 */
@EqualsAndHashCode
@ToString
@NoArgsConstructor
@AllArgsConstructor
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "thresholdType", visible = true)
@JsonSubTypes({
        // Type name 1 maps to ManualThresholdConf and 3 to AutoThresholdConf, matching the
        // thresholdType codes.
        @JsonSubTypes.Type(value = ManualThresholdConf.class, name = "1"),
        @JsonSubTypes.Type(value = AutoThresholdConf.class, name = "3"),
})
public abstract class ThresholdConfObject implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * 阈值类型:1:手动;3:自动
     */
    @Getter
    @Setter
    private Integer thresholdType;

    /**
     * 持续时间
     */
    @Getter
    @Setter
    @JsonIgnore
    private Integer interval;

}
