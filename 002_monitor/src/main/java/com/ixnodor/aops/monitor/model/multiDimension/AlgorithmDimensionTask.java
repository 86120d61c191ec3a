package com.ixnodor.aops.monitor.model.multiDimension;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;
import tk.mybatis.mapper.annotation.KeySql;

/**
 * One row of tbl_monitor_algorithm_dimension_task. The analysis start, end and abnormal times are
 * kept as strings, while the creation and modified times are dates.
 */
@Data
@Table(name = "tbl_monitor_algorithm_dimension_task")
public class AlgorithmDimensionTask {

    /**
     * Left null until insert; the database assigns the key and MyBatis writes it back here through
     * JDBC generated keys.
     */
    @Id
    @KeySql(useGeneratedKeys = true)
    private Long id;

    /*算法名称*/
    @Column(name = "algorithm_generic_name")
    private String algorithmGenericName;

    /**算法模板ID/**/
    @Column(name = "algorithm_analysis_id")
    private String algorithmAnalysisId;

    /**开始时间**/
    @Column(name = "start_time")
    private String startTime;

    /**结束时间**/
    @Column(name = "end_time")
    private String endTime;

    /**异常时间**/
    @Column(name = "abnormal_time")
    private String abnormalTime;

    /*
    *
    * The metricKey filed to find the abnormal metric, if the algorithm is symptom analysis or multi-metric association analysis.
    * */
    @Column(name = "metric_key")
    private String metricKey;

    /*
    *
    * The alertId field to store the alertID, if the algorithm is event association analysis.
     **/
    @Column(name = "alert_id")
    private String alertId;

    @Column(name = "dimension_config")
    private String dimensionConfig;

    /**分析维度**/
    @Column(name = "analysis_dimension")
    private String analysisDimension;

    /**维度表**/
    @Column(name = "dimension_table")
    private String dimensionTable;

    /**算法参数**/
    @Column(name = "algorithm_parameter")
    private String algorithmParameter;

    @Column(name = "creation_time")
    private Date creationTime;

    @Column(name = "modified_time")
    private Date modifiedTime;

    /**
     * Boxed, so a row read back may hold no status.
     */
    @Column(name = "status")
    private Integer status;
}
