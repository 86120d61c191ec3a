/*
 * Stores one saved call-chain topology row in tbl_monitor_call_chain_typology, with a
 * database-generated id, the chain's names, its head business item, its relations as a single
 * string, a status and timestamps. Equality and hashing use callChainId alone.
 */
package com.ixnodor.aops.monitor.entity;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;
import tk.mybatis.mapper.annotation.KeySql;

@Data
@Table(name = "tbl_monitor_call_chain_typology")
public class CallChainTypologyEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The key comes from the database's generated keys on insert.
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
    private int status;

    @Column(name = "creation_time")
    private Date creationTime;

    @Column(name = "modified_time")
    private Date modifiedTime;

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // getClass, not instanceof, so an instance of a subclass never equals an instance of this
        // class.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        CallChainTypologyEntity that = (CallChainTypologyEntity) o;
        return Objects.equals(callChainId, that.callChainId);
    }

    /**
     * Hashes the same single field that equals compares, so equal entities land in the same hash
     * bucket.
     */
    @Override
    public int hashCode() {
        return Objects.hash(callChainId);
    }
}
