/*
 * Maps a name-value pair stored per account in tbl_monitor_system_dict. value is free text, and
 * @Transient keeps diffTime out of the generated insert, update and select statements.
 */
package com.ixnodor.aops.metric.entity;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

import lombok.Data;
import tk.mybatis.mapper.annotation.KeySql;

/**
 * 系统字典：按 (account_id, name) 存放锁和同步状态，如 redis_sub_lock、all_sync_redis_lock
 */
@Data
@Table(name = "tbl_monitor_system_dict")
public class SystemDictEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Filled from the database-generated key after insert.
     */
    @Id
    @KeySql(useGeneratedKeys = true)
    private Long id;

    @Column(name = "account_id")
    private Long accountId;

    @Column(name = "name")
    private String name;

    @Column(name = "value")
    private String value;

    /**
     * 锁和同步时间取这一列
     */
    @Column(name = "modified_time")
    private Date modifiedTime;

    /**
     * 锁超时秒数，仅作为 updateAndInsertIp / updateAndInsertLastTime 的参数，不是列
     */
    @Transient
    private Long diffTime;
}
