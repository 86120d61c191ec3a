/*
 * Serializable value object holding a metric's identity, its group and template ids with names,
 * its key, interval, level, type, rule and health settings, and timestamps; Lombok generates all
 * accessors and both constructors.
 */
package com.ixnodor.aops.metric.model.monitorTemplate;

import java.io.Serializable;
import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The all-args constructor takes parameters in field declaration order, so reordering or inserting
 * fields changes its signature for every caller.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class MonitorTemplateMetricVo implements Serializable {
    private Long    id;

    private Long    groupId;
    private String  groupName;

    private String  metricName;

    private Long    templateId;
    private String  templateName;

    private String  metricCode;

    private String  metricKey;

    private String  metricInterval;

    private Long    metricLevel;

    private String  metricAttribute;

    private Integer metricType;

    private String  description;

    private String  metricRule;

    private String  healthConf;

    private Date    creationTime;

    private Date    modifiedTime;

    /**
     * As a primitive boolean, Lombok names its getter isUsed, and it defaults to false.
     */
    private boolean used;

}
