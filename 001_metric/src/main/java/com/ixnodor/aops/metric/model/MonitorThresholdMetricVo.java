/*
 * Maps a row of the monitor_threshold_metric_data table through the JPA @Table annotation, with
 * snake_case fields for a metric's model, target, key, name, time and value; Swagger annotations
 * describe each field.
 */
package com.ixnodor.aops.metric.model;

import io.swagger.annotations.ApiModelProperty;

import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode
@ToString
@Table(name = "monitor_threshold_metric_data")
public class MonitorThresholdMetricVo {

    @ApiModelProperty(value = "模型")
    private String metric_model;

    @ApiModelProperty(value = "监控对象")
    private String metric_target;

    @ApiModelProperty(value = "指标的key")
    private String metric_key;

    @ApiModelProperty(value = "指标名称")
    private String metric_name;

    @ApiModelProperty(value = "时间")
    private Long metric_time;

    @ApiModelProperty(value = "指标值")
    private Double metric_value;


}
