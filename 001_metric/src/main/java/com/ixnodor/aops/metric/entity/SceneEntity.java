/*
 * Maps one row of tbl_monitor_scenes: a scene name tied to a model and instance, its tenant, and
 * who created or last changed it and when. Lombok @Data supplies accessors, equals and hashCode,
 * and id receives the generated key.
 */
package com.ixnodor.aops.metric.entity;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;
import tk.mybatis.mapper.annotation.KeySql;
import tk.mybatis.mapper.annotation.LogicDelete;

@Data
@Table(name = "tbl_monitor_scenes")
public class SceneEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    @Id
    @KeySql(useGeneratedKeys = true)
    private Long id;
    /**
     * 场景名称
     */
    @Column(name = "scene_name")
    private String sceneName;
    /**
     * 模型ID
     */
    @Column(name = "model_id")
    private String modelId;
    /**
     * 实例ID
     */
    @Column(name = "ci_id")
    private String ciId;
    /**
     * 逻辑删除标记：1 已删除，0 未删除
     */
    @Column(name = "is_deleted")
    @LogicDelete(isDeletedValue = 1, notDeletedValue = 0)
    private Integer isDeleted;

    /**
     * 所属是的哪一个租户
     */
    @Column(name = "account_id")
    private Long accountId;
    /**
     * 创建人
     */
    @Column(name = "creation_user_id")
    private Long creationUserId;
    /**
     * 更新人
     */
    @Column(name = "modified_user_id")
    private Long modifiedUserId;
    /**
     * 创建时间
     */
    @Column(name = "creation_time")
    private Date creationTime;
    /**
     * 更新时间活动日志时间
     */
    @Column(name = "modified_time")
    private Date modifiedTime;

}
