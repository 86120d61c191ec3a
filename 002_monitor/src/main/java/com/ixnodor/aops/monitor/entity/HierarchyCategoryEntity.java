/*
 * Persistent category row in tbl_monitor_hierarchy_category: @Data supplies accessors, and the id
 * is filled from database-generated keys on insert.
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
 * 层级拓扑分类；value 为 HierarchyConfig 的 json
 */
@Data
@Table(name = "tbl_monitor_hierarchy_category")
public class HierarchyCategoryEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Null until insert, when useGeneratedKeys writes the database key back here.
     */
    @Id
    @KeySql(useGeneratedKeys = true)
    private Long id;

    @Column(name = "account_id")
    private Long accountId;

    @Column(name = "name")
    private String name;

    @Column(name = "seq")
    private Integer seq;

    @Column(name = "value")
    private String valueStr;

    @Column(name = "create_user_id")
    private Long createUserId;

    @Column(name = "create_time")
    private Date createTime;

    @Column(name = "modified_user_id")
    private Long modifiedUserId;

    @Column(name = "modified_time")
    private Date modifiedTime;
}
