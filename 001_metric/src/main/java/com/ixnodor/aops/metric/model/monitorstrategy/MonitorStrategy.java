/*
 * Carries a monitoring strategy: its owner, name, scope, priority, run states, target list and a
 * related configuration kept both as JSON text and as the object parsed from it. setRelationConfig
 * parses the text into relationConfigObject, which keeps the two in step; Lombok supplies the
 * other accessors, equals and hashCode.
 */
package com.ixnodor.aops.metric.model.monitorstrategy;

import com.alibaba.fastjson.JSON;
import com.ixnodor.aops.metric.model.RelationConfigObject;

import java.io.Serializable;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;
import org.apache.commons.lang3.StringUtils;

/**
 * 监控策略
 */
@Data
@NoArgsConstructor
public class MonitorStrategy implements Serializable {

    // 主键
    private Long id;

    // accountId
    private long accountId;

    // 创建用户id
    private long creationUserId;

    // 创建者
    private String creater;

    // 策略名称
    private String name;

    // 描述
    private String desc;

    // 模型Id
    private String modelId;

    /**
     *  配置的监控范围配置
     */
    private Integer strategyScope;

    // 监控优先级
    private Integer priority;

    // 策略状态
    private Integer status;

    // 巡检状态
    private Integer healthRunStatus;

    // 配置的监控对象
    private List<MonitorStrategyTarget> targetList;

    // 关联配置(JSON)
    private String relationConfig;

    private RelationConfigObject relationConfigObject;

    /**
     * Sets only status, scope and targets; every other field keeps its default, so healthRunStatus
     * stays null.
     */
    public MonitorStrategy(final Integer status, final Integer strategyScope, final List<MonitorStrategyTarget> targetList) {
        this.status = status;
        this.strategyScope = strategyScope;
        this.targetList = targetList;
    }

    /**
     * 监控策略需要运行的情况(包含正常监控和异常巡检)
     */
    public boolean needAlgorithmRunning(){
        // Unboxing needs status to be non-null, and healthRunStatus to be non-null whenever status
        // is 0; for example status 0 with healthRunStatus 1 gives true, and both 0 gives false.
        return this.status != 0 || this.healthRunStatus != 0;
    }

    public void setRelationConfig(String relationConfig) {
        this.relationConfig = relationConfig;
        // Null or empty text skips parsing, so relationConfigObject keeps whatever value it held
        // before.
        if (StringUtils.isNotEmpty(relationConfig)) {
            this.relationConfigObject = JSON.parseObject(relationConfig, RelationConfigObject.class);
        }
    }
}
