/*
 * Persistent row of tbl_monitor_rule linking an account to a metric id, with a delete flag; @Data
 * supplies accessors.
 */
package com.ixnodor.aops.monitor.entity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;
import tk.mybatis.mapper.annotation.KeySql;

/**
 * 监控规则
 */
@Data
@Table(name = "tbl_monitor_rule")
public class MonitorRuleEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @KeySql(useGeneratedKeys = true)
    private Long id;

    @Column(name = "account_id")
    private Long accountId;

    /**
     * 监控指标
     */
    @Column(name = "metric_id")
    private Long metricId;

    @Column(name = "is_deleted")
    private Integer isDeleted;
}
