/*
 * Persistent row of tbl_monitor_metric_display_config keyed by a generated id, holding account and
 * user ids, a model id, a value string and audit fields; @Data supplies accessors.
 */
package com.ixnodor.aops.monitor.entity;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;
import tk.mybatis.mapper.annotation.KeySql;

/**
 * 指标显示配置，每个账号、用户、模型一行；value 为 DisplayConfig 列表的 json
 */
@Data
@Table(name = "tbl_monitor_metric_display_config")
public class MetricDisplayConfigEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @KeySql(useGeneratedKeys = true)
    private Long id;

    @Column(name = "account_id")
    private Long accountId;

    @Column(name = "user_id")
    private Long userId;

    /**
     * Unlike accountId and userId, modelId is a String, not a Long.
     */
    @Column(name = "model_id")
    private String modelId;

    @Column(name = "value")
    private String valueStr;

    @Column(name = "create_user_id")
    private Long createUserId;

    @Column(name = "create_time")
    private Date createTime;

    @Column(name = "modified_user_id")
    private Long modifiedUserId;

    @Column(name = "modified_time")
    private Date modifiedTime;
}
