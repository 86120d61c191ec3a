/*
 * Maps one row of tbl_monitor_algorithm_task_record to a persistent object, with Lombok generating
 * the accessors, equals and hashCode. Two helper methods read the algorithm type and its numeric
 * id out of the combined algorithmUniqueId text rather than storing them separately.
 */
package com.ixnodor.aops.metric.entity;

import com.ixnodor.aops.metric.enums.InvokeAlgorithmTypeEnum;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;
import tk.mybatis.mapper.annotation.KeySql;

@Data
@Table(name = "tbl_monitor_algorithm_task_record")
public class AlgorithmTaskRecord implements Serializable {

    /**
     * Left null before insert; with useGeneratedKeys the mapper writes the database-generated key
     * back into this field.
     */
    @Id
    @KeySql(useGeneratedKeys = true)
    private Long id;

    @Column(name = "account_id")
    private Long accountId;

    @Column(name = "task_id")
    private String taskId;

    @Column(name = "modifiedUserId")
    private Long modifiedUserId;

    @Column(name = "algorithm_unique_id")
    private String algorithmUniqueId;

    @Column(name = "algorithm_scene_Id")
    private String algorithmSceneId;

    @Column(name = "model_id")
    private String modelId;

    @Column(name = "metric_key")
    private String metricKey;

    @Column(name = "scope")
    private Integer scope;

    @Column(name = "target_names")
    private String targetNames;

    @Column(name = "compare_rule")
    private String compareRule;

    @Column(name = "dimension_config")
    private String dimensionConfig;

    @Column(name = "ext_param")
    private String extParam;

    @Column(name = "algorithmGeneric_id")
    private String algorithmGenericId;

    @Column(name = "interval_second")
    private Long intervalSecond;

    @Column(name = "creation_time")
    private Date creationTime;

    @Column(name = "modified_time")
    private Date modifiedTime;

    @Column(name = "run_status")
    private Integer runStatus;

    @Column(name = "invoke_status")
    private Integer invokeStatus;

    @Column(name = "is_deleted")
    private Integer isDeleted;

    /**
     * 是否为实时数据算法
     */
    @Column(name = "is_stream")
    private Integer isStream;


    @Column(name = "invoke_type")
    private Integer invokeType;

    // algorithmUniqueId has the form "<type>-<id>"
    public Boolean isRule() {
        // Only the text before the first dash is compared, case-sensitively, with the enum
        // constant's name, so "METRIC_RULE-42" gives true. algorithmUniqueId must be non-null, or
        // split throws a NullPointerException.
        return InvokeAlgorithmTypeEnum.METRIC_RULE.name().equals(algorithmUniqueId.split("-")[0]);
    }

    /**
     * Parses the piece between the first and second dash, so "METRIC_RULE-42" yields 42. A value
     * with no dash throws ArrayIndexOutOfBoundsException, and a non-numeric piece throws
     * NumberFormatException.
     */
    public Long getMetricRuleOrHealthId() {
        return Long.valueOf(algorithmUniqueId.split("-")[1]);
    }
}
