/*
 * Maps one row of tbl_monitor_call_chain_typology to a serializable bean whose fields bind to
 * columns through the JPA annotations read by the tk.mybatis mapper. Accessors are written by
 * hand, while Lombok adds a toString over every field. Equality and hashing depend on callChainId
 * alone, so rows that differ in id, names or status still count as equal, and a hash set keeps
 * just one entity per chain id.
 */
package com.ixnodor.aops.metric.entity;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.ToString;
import tk.mybatis.mapper.annotation.KeySql;

@Table(name = "tbl_monitor_call_chain_typology")
@ToString
public class CallChainTypologyEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Null until an insert, after which the key generated by the database is written back through
     * JDBC generated keys.
     */
    @Id
    @KeySql(useGeneratedKeys = true)
    private Long id;

    @Column(name = "call_chain_id")
    private String callChainId;

    @Column(name = "call_chain_default_name")
    private String callChainDefaultName;

    @Column(name = "call_chain_name")
    private String callChainName;

    @Column(name = "head_biz_id")
    private String headBizId;

    @Column(name = "head_biz_name")
    private String headBizName;

    @Column(name = "typo_relations")
    private String typoRelations;

    @Column(name = "status")
    private Integer status;

    @Column(name = "creation_time")
    private Date creationTime;

    @Column(name = "modified_time")
    private Date modifiedTime;

    @Override
    public boolean equals(Object o) {
        // Uses getClass rather than instanceof, so an instance of a subclass is never equal to an
        // instance of this class.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CallChainTypologyEntity that = (CallChainTypologyEntity) o;
        // Two entities whose callChainId values are both null compare equal here.
        return Objects.equals(callChainId, that.callChainId);
    }

    @Override
    public int hashCode() {
        // Kept in step with equals; changing callChainId on an object already held in a hash set,
        // or used as a map key, leaves it filed under its old hash.
        return Objects.hash(callChainId);
    }

    public Long getId() {
        return this.id;
    }

    public String getCallChainId() {
        return this.callChainId;
    }

    public String getCallChainDefaultName() {
        return this.callChainDefaultName;
    }

    public String getCallChainName() {
        return this.callChainName;
    }

    public String getHeadBizId() {
        return this.headBizId;
    }

    public String getHeadBizName() {
        return this.headBizName;
    }

    public String getTypoRelations() {
        return this.typoRelations;
    }

    public Integer getStatus() {
        return this.status;
    }

    public Date getCreationTime() {
        return this.creationTime;
    }

    public Date getModifiedTime() {
        return this.modifiedTime;
    }

    public void setId(final Long id) {
        this.id = id;
    }

    public void setCallChainId(final String callChainId) {
        this.callChainId = callChainId;
    }

    public void setCallChainDefaultName(final String callChainDefaultName) {
        this.callChainDefaultName = callChainDefaultName;
    }

    public void setCallChainName(final String callChainName) {
        this.callChainName = callChainName;
    }

    public void setHeadBizId(final String headBizId) {
        this.headBizId = headBizId;
    }

    public void setHeadBizName(final String headBizName) {
        this.headBizName = headBizName;
    }

    public void setTypoRelations(final String typoRelations) {
        this.typoRelations = typoRelations;
    }

    public void setStatus(final Integer status) {
        this.status = status;
    }

    /**
     * Stores the caller's Date object itself, so later changes to that object show through this
     * entity; setModifiedTime behaves the same way.
     */
    public void setCreationTime(final Date creationTime) {
        this.creationTime = creationTime;
    }

    public void setModifiedTime(final Date modifiedTime) {
        this.modifiedTime = modifiedTime;
    }
}
