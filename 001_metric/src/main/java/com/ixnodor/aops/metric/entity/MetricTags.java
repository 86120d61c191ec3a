/*
 * One row per metric-tag pairing; id is filled from the database-generated key after insert, and
 * nothing in this class stops the same pair from being stored twice.
 */
package com.ixnodor.aops.metric.entity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;
import tk.mybatis.mapper.annotation.KeySql;

/**
 * 指标与标签的关联
 */
@Data
@Table(name = "tbl_monitor_metric_tags")
public class MetricTags implements Serializable {
    private static final long serialVersionUID = 1L;

    @Id
    @KeySql(useGeneratedKeys = true)
    private Long id;

    @Column(name = "metric_id")
    private Long metricId;

    @Column(name = "tag_id")
    private Long tagId;
}
