/*
 * Maps a tbl_monitor_menu row. modelId is a String, unlike the Long id, and modifiedTime gets no
 * default here, so it stays null until the caller sets it.
 */
package com.ixnodor.aops.metric.entity;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;
import tk.mybatis.mapper.annotation.KeySql;

/**
 * 监控中心菜单，模型改名或删除时同步
 */
@Data
@Table(name = "tbl_monitor_menu")
public class MonitorMenuEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    @Id
    @KeySql(useGeneratedKeys = true)
    private Long id;

    /**
     * 菜单名称
     */
    @Column(name = "name")
    private String name;

    /**
     * 模型ID
     */
    @Column(name = "model_id")
    private String modelId;

    @Column(name = "modified_time")
    private Date modifiedTime;
}
