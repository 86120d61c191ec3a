/*
 * Maps one tbl_monitor_target_health_status row. modelId and ciId are strings, scope and status
 * are nullable Integer codes, and id is filled from the database-generated key after insert.
 */
package com.ixnodor.aops.metric.entity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;
import tk.mybatis.mapper.annotation.KeySql;

/**
 * 健康度状态：只记录被关闭健康度计算的模型（scope=模型）或实例（scope=实例）
 */
@Data
@Table(name = "tbl_monitor_target_health_status")
public class MonitorTargetHealthStatus implements Serializable {
    private static final long serialVersionUID = 1L;

    @Id
    @KeySql(useGeneratedKeys = true)
    private Long id;

    /**
     * 模型ID
     */
    @Column(name = "model_id")
    private String modelId;

    /**
     * 实例名称，模型范围时为空
     */
    @Column(name = "target_name")
    private String targetName;

    /**
     * 实例ID
     */
    @Column(name = "ci_id")
    private String ciId;

    /**
     * 范围，对应 ScopeEnum
     */
    @Column(name = "scope")
    private Integer scope;

    /**
     * 健康度状态，对应 StatusEnum
     */
    @Column(name = "status")
    private Integer status;
}
