/*
 * Maps one row of tbl_monitor_target_metric, linking a target name to a metric id plus an optional
 * ci id, with Lombok supplying accessors, equals, hashCode and toString over all four fields.
 */
package com.ixnodor.aops.metric.entity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import tk.mybatis.mapper.annotation.KeySql;

@ToString
@Getter
@Setter
@Table(name = "tbl_monitor_target_metric")
@EqualsAndHashCode
public class TargetMetric implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The id is filled from the database-generated key after insert rather than set by callers.
     */
    @Id
    @KeySql(useGeneratedKeys = true)
    private Long id;
    @NotNull
    @Column(name = "target_name")
    private String targetName;
    @NotNull
    @Column(name = "metric_id")
    private Long metricId;
    @Column(name = "ci_id")
    private String ciId;


}
