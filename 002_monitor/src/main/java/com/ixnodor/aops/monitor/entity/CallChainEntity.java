/*
 * Maps one row of tbl_monitor_call_chain with hand-written accessors. Identity rests on
 * callChainId alone, so equals, hashCode and any hash-based collection treat rows with the same
 * callChainId as one entity, whatever their id.
 */
package com.ixnodor.aops.monitor.entity;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.Table;

import tk.mybatis.mapper.annotation.KeySql;

@Table(name = "tbl_monitor_call_chain")
public class CallChainEntity implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Filled from the database's generated key after insert.
     */
    @Id
    @KeySql(useGeneratedKeys = true)
    private Long id;
    @Column(name = "call_chain_id")
    private String callChainId;
    @Column(name = "call_chain_name")
    private String callChainName;
    @Column(name = "call_chain_show_rule")
    private String callChainShowRule;
    @Column(name = "creation_time")
    private Date creationTime;
    @Column(name = "modified_time")
    private Date modifiedTime;

    /**
     * Compares callChainId only, so two unsaved entities that both have a null callChainId are
     * equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Uses getClass rather than instanceof, so an instance of a subclass is never equal to a
        // CallChainEntity.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        CallChainEntity that = (CallChainEntity) o;

        return Objects.equals(callChainId, that.callChainId);
    }

    /**
     * Hashes the same single field as equals, keeping the two consistent.
     */
    @Override
    public int hashCode() {
        return Objects.hash(callChainId);
    }

    public Long getId() {
        return this.id;
    }

    public String getCallChainId() {
        return this.callChainId;
    }

    public String getCallChainName() {
        return this.callChainName;
    }

    public String getCallChainShowRule() {
        return this.callChainShowRule;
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

    public void setCallChainName(final String callChainName) {
        this.callChainName = callChainName;
    }

    public void setCallChainShowRule(final String callChainShowRule) {
        this.callChainShowRule = callChainShowRule;
    }

    public void setCreationTime(final Date creationTime) {
        this.creationTime = creationTime;
    }

    public void setModifiedTime(final Date modifiedTime) {
        this.modifiedTime = modifiedTime;
    }

    /**
     * Lists every field, including the show rule text.
     */
    public String toString() {
        return "CallChainEntity(id=" + this.getId() + ", callChainId=" + this.getCallChainId() + ", callChainName=" + this.getCallChainName() + ", callChainShowRule=" + this.getCallChainShowRule() + ", creationTime=" + this.getCreationTime() + ", modifiedTime=" + this.getModifiedTime() + ")";
    }
}
