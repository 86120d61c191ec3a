/*
 * Maps one row of tbl_monitor_metric_relation, which pairs a derivative metric id with an original
 * metric id. Lombok generates the accessors and the no-argument constructor used when rows are
 * mapped. tk.mybatis fills id from the database-generated key on insert.
 */
package com.ixnodor.aops.metric.entity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;
import lombok.NoArgsConstructor;
import tk.mybatis.mapper.annotation.KeySql;

@Data
@NoArgsConstructor
@Table(name = "tbl_monitor_metric_relation")
public class MetricRelation implements Serializable {
    private static final long serialVersionUID = 1L;

    @Id
    @KeySql(useGeneratedKeys = true)
    private Long id;

    // This is a derivative metric Id
    @Column(name = "derivative_metric_id")
    private Long derivativeMetricId;

    // This is a original metric Id
    @Column(name = "original_metric_id")
    private Long originalMetricId;

    /**
     * Leaves id null, so an insert takes the generated key instead of a caller-chosen one.
     */
    public MetricRelation(Long derivativeMetricId, Long originalMetricId) {
        this.derivativeMetricId = derivativeMetricId;
        this.originalMetricId = originalMetricId;
    }
}
