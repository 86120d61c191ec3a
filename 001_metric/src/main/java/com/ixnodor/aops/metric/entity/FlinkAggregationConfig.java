/*
 * Maps one row of tbl_monitor_flink_aggregation_config to a serializable bean. Lombok generates
 * accessors, toString and equality over all instance fields, plus an empty constructor and an
 * all-fields constructor that takes the fields in declaration order.
 */
package com.ixnodor.aops.metric.entity;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;
import tk.mybatis.mapper.annotation.KeySql;

@Table(name = "tbl_monitor_flink_aggregation_config")
@ToString
@AllArgsConstructor
@NoArgsConstructor
@Data
public class FlinkAggregationConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    @Id
    @KeySql(useGeneratedKeys = true)
    private Long id;

    @Column(name = "target_model")
    private String targetModel;

    @Column(name = "target_name")
    private String targetName;

    @Column(name = "metric_key")
    private String metricKey;

    @Column(name = "name")
    private String name;

    @Column(name = "metric_code")
    private String metricCode;

    @Column(name = "metric_name")
    private String metricName;

    @Column(name = "metric_value")
    private String metricValue;

    @Column(name = "aggregation_type")
    private String aggregationType;

    @Column(name = "aggregation_inteval")
    private Long aggregationInteval;

    /**
     * Named with an underscore, so the generated accessors are getCreation_time and
     * setCreation_time.
     */
    @Column(name = "creation_time")
    private Date creation_time;

    @Column(name = "metric_scope")
    private Integer metricScope;

    @Column(name = "lateness_second")
    private Long latenessSecond;

    @Column(name = "task_type")
    private Integer taskType;

    @Column(name = "task_id")
    private String taskId;

    /**
     * Not mapped to any column, yet still part of equals, hashCode, toString and the all-fields
     * constructor.
     */
    @Transient
    private String key;

    /**
     * Sets only the id, scope and target name; because id and metricScope are passed as
     * primitives, they are never null on this path, while all other fields stay null.
     */
    public FlinkAggregationConfig(long id, int metricScope, String targetName) {
        this.id = id;
        this.metricScope = metricScope;
        this.targetName = targetName;
    }
}
