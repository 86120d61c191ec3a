package com.ixnodor.aops.monitor.model.scene;

import com.ixnodor.aops.monitor.entity.CallChainTopologyBasic;
import com.ixnodor.aops.monitor.entity.MonitorStrategyEntity;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * 场景
 */
@Data
public class Scene implements Serializable {


    /**
     * 序列号
     */
    private static final long serialVersionUID = 1L;


    /**
     * 场景ciId
     */
    private String ciId;

    /**
     * 场景名
     */
    private String ciName;

    /**
     * 模型Id
     */
    private String modelId;

    /**
     * 场景配置信息
     */
    private Map<String, Object> content;

    /**
     * 调用链展示初始数据
     */
    private CallChainVo callChainVo;

    /**
     * 调用链
     */
    private List<CallChainTopologyBasic> CallChainTypologies;

    /**
     * 健康分
     */
    private Double healthScore;

    /**
     * 告警数量
     */
    private Long alertCount;

    /**
     * 告警级别
     */
    private String alertLevel;

    /**
     * 该ci的健康分计算公式
     */
    private String healthComputeFormula;

    /**
     * 场景是否被修改
     */
    private Boolean isModify;

    /**
     * 采集项监控点所关联的策略
     */
    private List<MonitorStrategyEntity> monitorStrategyList;


}
