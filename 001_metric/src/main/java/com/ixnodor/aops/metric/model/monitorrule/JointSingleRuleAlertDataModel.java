package com.ixnodor.aops.metric.model.monitorrule;

import lombok.Data;

/**
 * 联合规则计算behaviorBatch时所需要的批量查询数据
 */
@Data
public class JointSingleRuleAlertDataModel {
    /**
     * 单规则主键
     */
    Long singleRuleId ;
    /**
     * 多规则的一致性 -1为无 0为有 1为多规则内匹配
     */
    Long replyAlertState;
    /**
     * 当前单规则最高的预警等级
     */
    String currentAlertLevel;
    /**
     * 当前单规则最高的预警等级对应的数值
     */
    Integer currentAlertLevelNumber;
}
