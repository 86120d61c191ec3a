/*
 * Maps one metric entry of a monitor template to tbl_monitor_template_metric. Rows are grouped by
 * templateId and groupId, and each row holds the metric's identifying key, code and name along
 * with its rule, health configuration, interval, level, type and attribute.
 */
package com.ixnodor.aops.metric.entity;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;
import tk.mybatis.mapper.annotation.KeySql;

@Data
@Table(name = "tbl_monitor_template_metric")
public class MonitorTemplateMetric  {
    @Id
    @KeySql(useGeneratedKeys = true)
    private Long id;

    @Column(name = "template_id")
    private Long templateId;

    @Column(name = "group_id")
    private Long groupId;

    @Column(name = "metric_key")
    private String metricKey;

    @Column(name = "metric_code")
    private String metricCode;

    @Column(name = "metric_name")
    private String metricName;

    @Column(name = "metric_rule")
    private String metricRule;

    @Column(name = "health_conf")
    private String healthConf;

    /**
     * The interval is stored as text, so any parsing into a duration happens outside this class.
     */
    @Column(name = "metric_interval")
    private String metricInterval;

    /**
     * Level and type are Integer rather than int, so a missing column value maps to null instead
     * of zero.
     */
    @Column(name = "metric_level")
    private Integer metricLevel;

    @Column(name = "metric_type")
    private Integer metricType;

    @Column(name = "metric_attribute")
    private String metricAttribute;

    @Column(name = "description")
    private String description;

    /**
     * Nothing in this class sets the timestamps; callers must fill them before saving.
     */
    @Column(name = "creation_time")
    private Date creationTime;

    @Column(name = "modified_time")
    private Date modifiedTime;

}
