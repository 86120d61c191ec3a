/*
 * Persistent row of tbl_monitor_menu holding name, parent id, type, icon, model id, status, seq
 * and timestamps; @Data supplies accessors, and insert fills the id from generated keys.
 */
package com.ixnodor.aops.monitor.entity;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;
import tk.mybatis.mapper.annotation.KeySql;

/**
 * 监控目标菜单：type=0 为菜单，type=1 为菜单下的监控模型；一级菜单的 parentMenuId 为 0
 */
@Data
@Table(name = "tbl_monitor_menu")
public class MonitorMenuEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @KeySql(useGeneratedKeys = true)
    private Long id;

    @Column(name = "name")
    private String name;

    @Column(name = "parent_menu_id")
    private Long parentMenuId;

    /**
     * Boxed Integer, so an unset type is null and matches neither 0 nor 1.
     */
    @Column(name = "type")
    private Integer type;

    @Column(name = "icon_id")
    private String iconId;

    @Column(name = "model_id")
    private String modelId;

    /**
     * Boxed like type and given no default, so a new instance has a null status.
     */
    @Column(name = "status")
    private Integer status;

    /**
     * 同级排序
     */
    @Column(name = "seq")
    private Integer seq;

    @Column(name = "account_id")
    private Long accountId;

    @Column(name = "creation_time")
    private Date creationTime;

    @Column(name = "modified_time")
    private Date modifiedTime;
}
