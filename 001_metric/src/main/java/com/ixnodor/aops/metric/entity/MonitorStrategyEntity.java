/*
 * Maps a tbl_monitor_strategy row. The property desc reads and writes the description column, and
 * relationConfig holds raw JSON text. Because targetList is @Transient, every generated insert,
 * update and select skips it, so targets have to be loaded and saved separately.
 */
package com.ixnodor.aops.metric.entity;

import com.ixnodor.aops.metric.model.monitorstrategy.MonitorStrategyTarget;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

import lombok.Data;
import tk.mybatis.mapper.annotation.KeySql;

/**
 * 监控策略表实体。属性名与 MonitorStrategy 一致，便于 BeanUtils.copyProperties 拷贝
 */
@Data
@Table(name = "tbl_monitor_strategy")
public class MonitorStrategyEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Null before insert; it holds the generated key afterwards.
     */
    @Id
    @KeySql(useGeneratedKeys = true)
    private Long id;

    @Column(name = "account_id")
    private Long accountId;

    /**
     * 策略名称
     */
    @Column(name = "name")
    private String name;

    /**
     * 描述
     */
    @Column(name = "description")
    private String desc;

    /**
     * 模型ID
     */
    @Column(name = "model_id")
    private String modelId;

    /**
     * 监控范围，对应 ScopeEnum / StrategyScopeEnum
     */
    @Column(name = "strategy_scope")
    private Integer strategyScope;

    /**
     * 优先级
     */
    @Column(name = "priority")
    private Integer priority;

    /**
     * 监控状态，对应 StatusEnum
     */
    @Column(name = "status")
    private Integer status;

    /**
     * 健康度运行状态，对应 StatusEnum
     */
    @Column(name = "health_run_status")
    private Integer healthRunStatus;

    /**
     * 关联配置（JSON）
     */
    @Column(name = "relation_config")
    private String relationConfig;

    /**
     * 新增时为未删除（列 NOT NULL，insert 会写入所有列）
     */
    @Column(name = "is_deleted")
    private Integer isDeleted = 0;

    @Column(name = "creation_user_id")
    private Long creationUserId;

    @Column(name = "modified_user_id")
    private Long modifiedUserId;

    /**
     * creationTime and modifiedTime have no default here, so they stay null unless the caller sets
     * them.
     */
    @Column(name = "creation_time")
    private Date creationTime;

    @Column(name = "modified_time")
    private Date modifiedTime;

    /**
     * 监控对象，存于 tbl_monitor_target_strategy，不是本表的列
     */
    @Transient
    private List<MonitorStrategyTarget> targetList;
}
