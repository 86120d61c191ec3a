/*
 * Maps a tbl_monitor_tags row. Nothing in this class checks that tagName is unique within
 * accountId. The creation and modification user and time fields get no default, so they stay null
 * until set.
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
 * 指标标签，标签名在租户内唯一
 */
@Data
@Table(name = "tbl_monitor_tags")
public class Tag implements Serializable {
    private static final long serialVersionUID = 1L;

    @Id
    @KeySql(useGeneratedKeys = true)
    private Long id;

    @Column(name = "tag_name")
    private String tagName;

    @Column(name = "account_id")
    private Long accountId;

    @Column(name = "creation_user_id")
    private Long creationUserId;

    @Column(name = "modified_user_id")
    private Long modifiedUserId;

    @Column(name = "creation_time")
    private Date creationTime;

    @Column(name = "modified_time")
    private Date modifiedTime;
}
