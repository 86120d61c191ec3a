/*
 * Maps a tbl_monitor_rule row and adds two checks on its state. needAlgorithmRunning reads the two
 * status columns, and isOldAlgorithm parses the JSON condition of algorithm rules to tell
 * batch-issued rules from streaming ones. The condition, config and dimension columns are held as
 * raw JSON text.
 */
package com.ixnodor.aops.metric.entity;

import com.alibaba.fastjson.JSON;
import com.ixnodor.aops.metric.constant.StatusEnum;
import com.ixnodor.aops.metric.enums.monitorrule.MonitorRuleTypeEnum;
import com.ixnodor.aops.metric.model.monitorrule.condition.MetricAlgorithmCondition;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;
import org.apache.commons.lang3.StringUtils;
import tk.mybatis.mapper.annotation.KeySql;

/**
 * 监控规则表实体。属性名与 MonitorRule 一致，便于 BeanUtils.copyProperties 互相拷贝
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
     * 监控策略ID
     */
    @Column(name = "monitor_strategy_id")
    private Long monitorStrategyId;

    /**
     * 监控指标ID，联合规则为 0
     */
    @Column(name = "metric_id")
    private Long metricId;

    @Column(name = "description")
    private String description;

    @Column(name = "alert_template_content")
    private String alertTemplateContent;

    @Column(name = "recover_template_content")
    private String recoverTemplateContent;

    @Column(name = "template_type")
    private Integer templateType;

    /**
     * 规则类型，对应 MonitorRuleTypeEnum
     */
    @Column(name = "rule_type")
    private Integer ruleType;

    /**
     * 规则条件（JSON）；condition 是 MySQL 保留字，列名需加反引号
     */
    @Column(name = "`condition`")
    private String condition;

    /**
     * 告警间隔
     */
    @Column(name = "alert_interval")
    private String alertInterval;

    /**
     * 监控配置（JSON）
     */
    @Column(name = "config")
    private String config;

    /**
     * 维度配置（JSON）
     */
    @Column(name = "dimension_config")
    private String dimensionConfigStr;

    /**
     * 运行状态，对应 StatusEnum
     */
    @Column(name = "run_status")
    private Integer runStatus;

    /**
     * 健康度运行状态，对应 StatusEnum
     */
    @Column(name = "health_run_status")
    private Integer healthRunStatus;

    /**
     * 联合规则配置状态
     */
    @Column(name = "joint_config_status")
    private Integer jointConfigStatus;

    @Column(name = "message_send")
    private Integer messageSend;

    /**
     * 算法任务记录ID（tbl_monitor_algorithm_task_record.id）
     */
    @Column(name = "notify_id")
    private Long notifyId;

    /**
     * 算法任务下发状态，对应 NotifyStatusEnum
     */
    @Column(name = "notify_status")
    private Integer notifyStatus;

    /**
     * 新增时为未删除（列 NOT NULL，insert 会写入所有列）
     */
    @Column(name = "is_deleted")
    private Integer isDeleted = 0;

    @Column(name = "creation_user_id")
    private Long creationUserId;

    @Column(name = "modified_user_id")
    private Long modifiedUserId;

    @Column(name = "creation_time")
    private Date creationTime;

    @Column(name = "modified_time")
    private Date modifiedTime;

    /**
     * 监控或健康度任一在运行，算法就需要运行；两个状态都不能为空
     */
    public boolean needAlgorithmRunning() {
        // Unboxes both Integers, so a null runStatus or healthRunStatus throws
        // NullPointerException. With runStatus 0 and healthRunStatus 2 (isChanged) the result is
        // true, because any non-zero state counts as running.
        return runStatus != StatusEnum.inactive.getValue() || healthRunStatus != StatusEnum.inactive.getValue();
    }

    /**
     * 旧算法：算法规则的条件不是流式接口（interfaceType != 1），以批量任务下发；流式算法为新算法
     */
    public boolean isOldAlgorithm() {
        // Non-algorithm rules, a null type and an empty condition all return false before any JSON
        // parsing.
        if (ruleType == null || ruleType != MonitorRuleTypeEnum.ALGORITHM.getType() || StringUtils.isEmpty(condition)) {
            return false;
        }
        // A malformed condition string makes fastjson throw instead of returning false.
        MetricAlgorithmCondition algorithmCondition = JSON.parseObject(condition, MetricAlgorithmCondition.class);
        // A missing or non-1 interfaceType counts as old: interfaceType 0 gives true, 1 gives
        // false, and a condition that is the literal JSON null also gives true.
        return algorithmCondition == null || algorithmCondition.getInterfaceType() == null
                || algorithmCondition.getInterfaceType() != 1;
    }
}
