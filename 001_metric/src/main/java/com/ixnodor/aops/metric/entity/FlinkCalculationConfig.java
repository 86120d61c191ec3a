/*
 * Maps one row of the tbl_monitor_flink_calculation_config table to a mutable bean through the
 * tk.mybatis mapper annotations, with Lombok generating accessors, equality, toString and both
 * constructors.
 */
package com.ixnodor.aops.metric.entity;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import tk.mybatis.mapper.annotation.KeySql;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Table(name = "tbl_monitor_flink_calculation_config")
public class FlinkCalculationConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Primary key; with useGeneratedKeys the database-generated id is written back into this field
     * after an insert.
     */
    @Id
    @KeySql(useGeneratedKeys = true)
    private Long id;

    /** 产生计算结果的指标编码 */
    @Column(name = "metric_code")
    private String metricCode;

    /** 产生计算结果的指标名称 */
    @Column(name = "metric_name")
    private String metricName;

    /**
     * The t1 to t5 columns start as empty strings, so an object built with the no-args constructor
     * holds "" rather than null in each, while the all-args constructor stores whatever values it
     * is given.
     */
    @Column(name = "t1")
    private String t1 = "";

    @Column(name = "t2")
    private String t2 = "";

    @Column(name = "t3")
    private String t3 = "";

    @Column(name = "t4")
    private String t4 = "";

    @Column(name = "t5")
    private String t5 = "";

    @Column(name = "calculation_num")
    private Integer calculationNum;

    @Column(name = "calculation_formula")
    private String calculationFormula;

    /** 聚合时间窗口 */
    @Column(name = "aggregation_inteval")
    private Integer aggregationInteval;

    @Column(name = "creation_time")
    private Date creationTime;

    @Column(name = "lateness_second")
    private Long latenessSecond;

    @Column(name = "task_id")
    private String taskId;
}
