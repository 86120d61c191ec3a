/*
 * Maps one scene-to-user link. sceneId is a String while userId is a Long, and id is taken from
 * the generated key after insert.
 */
package com.ixnodor.aops.metric.entity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;
import tk.mybatis.mapper.annotation.KeySql;

/**
 * 场景与用户的关联
 */
@Data
@Table(name = "tbl_monitor_scene_user_ref")
public class SceneUserRefEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    @Id
    @KeySql(useGeneratedKeys = true)
    private Long id;

    @Column(name = "scene_id")
    private String sceneId;

    @Column(name = "user_id")
    private Long userId;
}
