/*
 * Maps one row of tbl_monitor_target_metric, tying a target name to a metric id and an optional CI
 * id; the id comes from the database-generated key.
 */
package com.ixnodor.aops.monitor.entity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import lombok.Data;
import tk.mybatis.mapper.annotation.KeySql;

/**
 * @className: TargetMetric
 * @description: 实例与指标关系表
 */
@Data
@Table(name = "tbl_monitor_target_metric")
public class TargetMetric implements Serializable {

  private static final long serialVersionUID = 1L;

  /** Id */
  @Id
  @KeySql(useGeneratedKeys = true)
  private Long id;

  @NotNull
  /** 实例ID*/
  @Column(name = "target_name")
  private String targetName;

  @NotNull
  /** 指标ID */
  @Column(name = "metric_id")
  private Long metricId;

  /** 匹配CIID*/
  @Column(name = "ci_id")
  private String ciId;
}
