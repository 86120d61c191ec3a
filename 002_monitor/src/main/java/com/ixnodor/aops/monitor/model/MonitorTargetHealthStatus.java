/*
 * Persistent row of tbl_monitor_target_health_status keyed by a generated id, holding model id,
 * target name, scope and status.
 */
package com.ixnodor.aops.monitor.model;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;
import tk.mybatis.mapper.annotation.KeySql;

/**
 * 监控对象健康度状态：scope 为模型级或对象级，status 为是否计算健康度
 */
@Data
@Table(name = "tbl_monitor_target_health_status")
public class MonitorTargetHealthStatus implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Null until insert fills it from the generated key.
     */
    @Id
    @KeySql(useGeneratedKeys = true)
    private Long id;

    @Column(name = "model_id")
    private String modelId;

    @Column(name = "target_name")
    private String targetName;

    /**
     * Boxed Integer, so an unset scope is null rather than 0.
     */
    @Column(name = "scope")
    private Integer scope;

    @Column(name = "status")
    private Integer status;
}
