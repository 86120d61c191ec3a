/*
 * Maps one initialisation step. type and belong classify the step, template holds the Beetl text,
 * parameter holds its JSON arguments, and status and result record how the step ended. status is a
 * nullable Integer, so a row with no status differs from one marked 0.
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
 * 系统初始化记录：按顺序在 DODB 中创建标签、数据存储、数据源和 pipeline
 */
@Data
@Table(name = "tbl_monitor_system_init")
public class SystemInit implements Serializable {
    private static final long serialVersionUID = 1L;

    @Id
    @KeySql(useGeneratedKeys = true)
    private Long id;

    /**
     * 类型，对应 SystemInitTypeEnum 的名称
     */
    @Column(name = "type")
    private String type;

    /**
     * 归属，如 METRIC、SCENE
     */
    @Column(name = "belong")
    private String belong;

    /**
     * Beetl 模板
     */
    @Column(name = "template")
    private String template;

    /**
     * 模板参数（JSON，值为配置项名称）
     */
    @Column(name = "parameter")
    private String parameter;

    /**
     * 0 未执行，1 成功，2 失败
     */
    @Column(name = "status")
    private Integer status;

    /**
     * 执行结果
     */
    @Column(name = "result")
    private String result;

    @Column(name = "modified_time")
    private Date modifiedTime;
}
