/*
 * Persistent strategy row of tbl_monitor_strategy with a generated id, account, model id, scope
 * and delete flag, plus a target list that lies outside the column mapping.
 */
package com.ixnodor.aops.monitor.entity;

import java.io.Serializable;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

import lombok.Data;
import tk.mybatis.mapper.annotation.KeySql;

/**
 * 监控策略
 */
@Data
@Table(name = "tbl_monitor_strategy")
public class MonitorStrategyEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Null until insert, when the generated key is written back.
     */
    @Id
    @KeySql(useGeneratedKeys = true)
    private Long id;

    @Column(name = "account_id")
    private Long accountId;

    /**
     * 监控模型ID
     */
    @Column(name = "model_id")
    private String modelId;

    /**
     * 策略范围，对应 StrategyScopeEnum
     */
    @Column(name = "strategy_scope")
    private Integer strategyScope;

    /**
     * Plain Integer with no logic-delete annotation, so deleted rows are not filtered out
     * automatically.
     */
    @Column(name = "is_deleted")
    private Integer isDeleted;

    /**
     * 策略作用的监控对象，来自 tbl_monitor_target_strategy
     */
    @Transient
    private List<MonitorStrategyTargetEntity> targetList;
}
