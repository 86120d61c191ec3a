package com.ixnodor.aops.metric.model.monitorrule;

/**
 * 预警数据进行告警判定的对象数据
 *
 */
public class AlertJudgeData {

}
