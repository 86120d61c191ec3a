/*
 * Maps a tbl_monitor_template row: name, icon, description and the owning accountId, with id
 * filled from the generated key on insert. Nothing in this class loads the template's metrics.
 */
package com.ixnodor.aops.metric.entity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;
import tk.mybatis.mapper.annotation.KeySql;

/**
 * 监控模板，模板指标见 MonitorTemplateMetric（template_id）
 */
@Data
@Table(name = "tbl_monitor_template")
public class MonitorTemplate implements Serializable {
    private static final long serialVersionUID = 1L;

    @Id
    @KeySql(useGeneratedKeys = true)
    private Long id;

    /**
     * 模板名称
     */
    @Column(name = "name")
    private String name;

    /**
     * 图标
     */
    @Column(name = "icon")
    private String icon;

    @Column(name = "description")
    private String description;

    @Column(name = "account_id")
    private Long accountId;
}
