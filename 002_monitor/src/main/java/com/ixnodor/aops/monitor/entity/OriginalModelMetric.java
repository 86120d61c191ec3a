package com.ixnodor.aops.monitor.entity;

import lombok.Data;

/**
 * @ClassName: OriginalModelMetric
 * @Description: 实例指标数据类
 */
@Data
public class OriginalModelMetric {
  /**数值*/
  private double metricValue;
  /**时间*/
  private long metricTime;
  /**模型ID*/
  private String targetModel;
  /**指标key*/
  private String metricKey;
  /**实例ID*/
  private String targetName;
}
