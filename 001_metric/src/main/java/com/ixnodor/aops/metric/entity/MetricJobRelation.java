/*
 * Join row linking a metric to an aggregation job. The two-argument constructor leaves id null so
 * the database generates it on insert. @NoArgsConstructor restores the no-argument constructor
 * that the explicit constructor would otherwise remove.
 */
package com.ixnodor.aops.metric.entity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;
import lombok.NoArgsConstructor;
import tk.mybatis.mapper.annotation.KeySql;

/**
 * 指标与 flink 聚合任务（FlinkAggregationConfig）的关联
 */
@Data
@NoArgsConstructor
@Table(name = "tbl_monitor_metric_job_relation")
public class MetricJobRelation implements Serializable {
    private static final long serialVersionUID = 1L;

    @Id
    @KeySql(useGeneratedKeys = true)
    private Long id;

    @Column(name = "metric_id")
    private Long metricId;

    @Column(name = "job_id")
    private Long jobId;

    public MetricJobRelation(Long metricId, Long jobId) {
        this.metricId = metricId;
        this.jobId = jobId;
    }
}
