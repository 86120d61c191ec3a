/*
 * Describes one node of a call-chain topology, mapped to the call_chain_topology_bacis table. It
 * records the root group and root target the node belongs to, the node's own ciId and target, and
 * its previous hop, with creation and update times as Long values. Outside the mapped columns it
 * holds a per-node metric map, a set of predecessor ids that callers build up through the two add
 * methods, and transient child nodes and alert figures.
 */
package com.ixnodor.aops.monitor.entity;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Table;
import javax.persistence.Transient;

import lombok.Data;

@SuppressWarnings("Duplicates")
@Data
@Table(name = "call_chain_topology_bacis")
public class CallChainTopologyBasic implements Serializable {
    @Column(name = "root_group_id")
    private String rootGroupId;

    @Column(name = "root_group_name")
    private String rootGroupName;

    @Column(name = "root_ci_id")
    private String rootCiId;

    @Column(name = "root_target_name")
    private String rootTargetName;

    @Column(name = "ci_Id")
    private String ciId;

    @Column(name = "target_name")
    private String targetName;

    @Column(name = "previous_ci_id")
    private String previousCiId;

    @Column(name = "previous_target_name")
    private String previousTargetName;

    @Column(name = "target_model")
    private String targetModel;

    @Column(name = "metric_tags")
    private String metricTags;

    @Column(name = "creation_time")
    private Long creationTime;

    @Column(name = "update_time")
    private Long updateTime;

    /**
     * Both collections start as empty HashMaps or HashSets, so the add methods never meet a null
     * set unless a Lombok setter replaces one.
     */
    private Map<String, BigDecimal> metricMap = Maps.newHashMap();
    /**
     * A Set, so adding the same predecessor id twice keeps only one entry.
     */
    private Set<String> preSet = Sets.newHashSet();

    /**
     * Transient: the child nodes are filled in memory and never stored.
     */
    @Transient
    private List<CallChainTopologyBasic> callChainTopologyBasicList;

    @Transient
    private String alertLevel;

    /**
     * A primitive long, so a node with no alerts counted reads 0 rather than null.
     */
    @Transient
    private long alertCount;

    public void addPreSet(String perCid){
        this.preSet.add(perCid);
    }

    /**
     * HashSet.addAll throws NullPointerException when given a null set.
     */
    public void addAllPreSet(Set<String> preSet){
        this.preSet.addAll(preSet);
    }

}
