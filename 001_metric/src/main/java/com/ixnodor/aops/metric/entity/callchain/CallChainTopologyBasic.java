/*
 * Holds one row of call-chain topology data: a node (ciId, targetName), the node recorded before
 * it (previousCiId, previousTargetName), the root group and root node of its chain, and model, tag
 * and timestamp values. The scalar fields are bound to columns of the table named in @Table and
 * are read and written only through plain getters and setters. preSet collects string ids through
 * addPreSet and addAllPreSet, and callChainTopologyBasicList can hold nested instances of this
 * same class. equals, hashCode and toString cover all fourteen fields, both collections included,
 * so two instances are equal only when their sets and lists match as well.
 */
package com.ixnodor.aops.metric.entity.callchain;

import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * @description 调用链组的基本数据
 */
@Table(name = "call_chain_topology_bacis")
public class CallChainTopologyBasic {

    /**
     * Nothing in this class checks that the root, current and previous values agree with each
     * other, and any of them may be null; equals and hashCode treat null as a value of its own.
     */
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
    /**
     * creationTime and updateTime are boxed Long values, so null is a valid state, and the class
     * neither fills them in nor checks their order.
     */
    @Column(name = "creation_time")
    private Long creationTime;
    @Column(name = "update_time")
    private Long updateTime;

    /**
     * Starts as an empty HashSet so addPreSet works right after construction; being a Set, it
     * keeps one entry when the same id is added twice.
     */
    private Set<String> preSet = Sets.newHashSet();
    @Transient
    private List<CallChainTopologyBasic> callChainTopologyBasicList;


    /**
     * Adds one id to the current set; this needs preSet to be non-null, which holds unless
     * setPreSet(null) has been called.
     */
    public void addPreSet(String perCid) {
        preSet.add(perCid);
    }

    /**
     * Copies the argument's elements into this object's own set instead of replacing it, so later
     * changes to the caller's set do not reach this object; a null argument throws
     * NullPointerException from addAll.
     */
    public void addAllPreSet(Set<String> preSet) {
        this.preSet.addAll(preSet);
    }

    /**
     * 获取根组ID
     *
     * @return
     */
    public String getRootGroupId() {
        return rootGroupId;
    }

    /**
     * 获取根组姓名
     *
     * @return
     */
    public String getRootGroupName() {
        return rootGroupName;
    }

    /**
     * 获取根CID
     *
     * @return
     */
    public String getRootCiId() {
        return rootCiId;
    }

    /**
     * 获取根目标姓名
     *
     * @return
     */
    public String getRootTargetName() {
        return rootTargetName;
    }

    /**
     * 取得Ci Id
     *
     * @return
     */
    public String getCiId() {
        return ciId;
    }

    /**
     * 获取目标名称
     *
     * @return
     */
    public String getTargetName() {
        return targetName;
    }

    /**
     * 取得previous Ci Id
     *
     * @return
     */
    public String getPreviousCiId() {
        return previousCiId;
    }

    /**
     * 获取previous目标姓名
     *
     * @return
     */
    public String getPreviousTargetName() {
        return previousTargetName;
    }

    /**
     * 获取目标模型
     *
     * @return
     */
    public String getTargetModel() {
        return targetModel;
    }

    /**
     * 获取指标标签
     *
     * @return
     */
    public String getMetricTags() {
        return metricTags;
    }

    /**
     * 获取创建时间
     *
     * @return
     */
    public Long getCreationTime() {
        return creationTime;
    }

    /**
     * 获取更新时间
     *
     * @return
     */
    public Long getUpdateTime() {
        return updateTime;
    }

    /**
     * 获取前置CI集合
     *
     * @return
     */
    public Set<String> getPreSet() {
        // Returns the field itself, not a copy, so changes made through the returned set alter
        // this object, its equality and its hashCode.
        return preSet;
    }

    /**
     * 获取调用链组的Basic列表
     *
     * @return
     */
    public List<CallChainTopologyBasic> getCallChainTopologyBasicList() {
        // Returns the stored list as it is, which is null until a list has been set.
        return callChainTopologyBasicList;
    }


    /**
     * 设置根组ID
     *
     * @param rootGroupId
     */
    public void setRootGroupId(final String rootGroupId) {
        this.rootGroupId = rootGroupId;
    }

    /**
     * 设置根组名
     *
     * @param rootGroupName
     */
    public void setRootGroupName(final String rootGroupName) {
        this.rootGroupName = rootGroupName;
    }

    /**
     * 设置根CID
     *
     * @param rootCiId
     */
    public void setRootCiId(final String rootCiId) {
        this.rootCiId = rootCiId;
    }

    /**
     * 设置根目标姓名
     *
     * @param rootTargetName
     */
    public void setRootTargetName(final String rootTargetName) {
        this.rootTargetName = rootTargetName;
    }

    /**
     * 设置Ci Id
     *
     * @param ciId
     */
    public void setCiId(final String ciId) {
        this.ciId = ciId;
    }

    /**
     * 设置目标名称
     *
     * @param targetName
     */
    public void setTargetName(final String targetName) {
        this.targetName = targetName;
    }

    /**
     * 设置previous Ci Id
     *
     * @param previousCiId
     */
    public void setPreviousCiId(final String previousCiId) {
        this.previousCiId = previousCiId;
    }

    /**
     * 设置previous目标名称
     *
     * @param previousTargetName
     */
    public void setPreviousTargetName(final String previousTargetName) {
        this.previousTargetName = previousTargetName;
    }

    /**
     * 设置目标模型
     *
     * @param targetModel
     */
    public void setTargetModel(final String targetModel) {
        this.targetModel = targetModel;
    }

    /**
     * 设置指标标签
     *
     * @param metricTags
     */
    public void setMetricTags(final String metricTags) {
        this.metricTags = metricTags;
    }

    /**
     * 设置创建时间
     *
     * @param creationTime
     */
    public void setCreationTime(final Long creationTime) {
        this.creationTime = creationTime;
    }

    /**
     * 设置更新时间
     *
     * @param updateTime
     */
    public void setUpdateTime(final Long updateTime) {
        this.updateTime = updateTime;
    }

    /**
     * 设置前置CI集合
     *
     * @param preSet
     */
    public void setPreSet(final Set<String> preSet) {
        // Replaces the set reference, so later addPreSet calls write into the caller's set;
        // passing null makes addPreSet and addAllPreSet throw NullPointerException.
        this.preSet = preSet;
    }

    /**
     * 设置调用链组的Basic列表
     *
     * @param callChainTopologyBasicList
     */
    public void setCallChainTopologyBasicList(final List<CallChainTopologyBasic> callChainTopologyBasicList) {
        // Stores the given list reference, so later changes made to that list through other
        // references show up in this object.
        this.callChainTopologyBasicList = callChainTopologyBasicList;
    }

    /**
     * Compares the fourteen fields one by one through their getters and returns false at the first
     * mismatch; two nulls count as equal, while a null and a non-null count as different.
     */
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof CallChainTopologyBasic)) return false;
        final CallChainTopologyBasic other = (CallChainTopologyBasic) o;
        // canEqual is asked of the other object, so a subclass that overrides it can refuse
        // equality with a plain instance, which keeps equals symmetric.
        if (!other.canEqual(this)) return false;
        final Object this$rootGroupId = this.getRootGroupId();
        final Object other$rootGroupId = other.getRootGroupId();
        if (this$rootGroupId == null ? other$rootGroupId != null : !this$rootGroupId.equals(other$rootGroupId))
            return false;
        final Object this$rootGroupName = this.getRootGroupName();
        final Object other$rootGroupName = other.getRootGroupName();
        if (this$rootGroupName == null ? other$rootGroupName != null : !this$rootGroupName.equals(other$rootGroupName))
            return false;
        final Object this$rootCiId = this.getRootCiId();
        final Object other$rootCiId = other.getRootCiId();
        if (this$rootCiId == null ? other$rootCiId != null : !this$rootCiId.equals(other$rootCiId)) return false;
        final Object this$rootTargetName = this.getRootTargetName();
        final Object other$rootTargetName = other.getRootTargetName();
        if (this$rootTargetName == null ? other$rootTargetName != null : !this$rootTargetName.equals(other$rootTargetName))
            return false;
        final Object this$ciId = this.getCiId();
        final Object other$ciId = other.getCiId();
        if (this$ciId == null ? other$ciId != null : !this$ciId.equals(other$ciId)) return false;
        final Object this$targetName = this.getTargetName();
        final Object other$targetName = other.getTargetName();
        if (this$targetName == null ? other$targetName != null : !this$targetName.equals(other$targetName))
            return false;
        final Object this$previousCiId = this.getPreviousCiId();
        final Object other$previousCiId = other.getPreviousCiId();
        if (this$previousCiId == null ? other$previousCiId != null : !this$previousCiId.equals(other$previousCiId))
            return false;
        final Object this$previousTargetName = this.getPreviousTargetName();
        final Object other$previousTargetName = other.getPreviousTargetName();
        if (this$previousTargetName == null ? other$previousTargetName != null : !this$previousTargetName.equals(other$previousTargetName))
            return false;
        final Object this$targetModel = this.getTargetModel();
        final Object other$targetModel = other.getTargetModel();
        if (this$targetModel == null ? other$targetModel != null : !this$targetModel.equals(other$targetModel))
            return false;
        final Object this$metricTags = this.getMetricTags();
        final Object other$metricTags = other.getMetricTags();
        if (this$metricTags == null ? other$metricTags != null : !this$metricTags.equals(other$metricTags))
            return false;
        final Object this$creationTime = this.getCreationTime();
        final Object other$creationTime = other.getCreationTime();
        if (this$creationTime == null ? other$creationTime != null : !this$creationTime.equals(other$creationTime))
            return false;
        final Object this$updateTime = this.getUpdateTime();
        final Object other$updateTime = other.getUpdateTime();
        if (this$updateTime == null ? other$updateTime != null : !this$updateTime.equals(other$updateTime))
            return false;
        final Object this$preSet = this.getPreSet();
        final Object other$preSet = other.getPreSet();
        // Set equality ignores insertion order, so two objects whose sets hold the same ids, added
        // in any order, pass this check.
        if (this$preSet == null ? other$preSet != null : !this$preSet.equals(other$preSet)) return false;
        final Object this$callChainTopologyBasicList = this.getCallChainTopologyBasicList();
        final Object other$callChainTopologyBasicList = other.getCallChainTopologyBasicList();
        // List equality compares element by element in order and calls this same equals on each
        // nested instance, so nested trees are compared node by node.
        if (this$callChainTopologyBasicList == null ? other$callChainTopologyBasicList != null : !this$callChainTopologyBasicList.equals(other$callChainTopologyBasicList))
            return false;
        return true;
    }

    /**
     * Returns true for any instance of this class or of a subclass; a subclass that adds state
     * would override it to narrow that.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof CallChainTopologyBasic;
    }

    /**
     * Folds the same fourteen fields in the same order as equals, so equal objects get equal
     * hashes; each step is result times 59 plus the field's hash, or 43 for a null. With
     * rootGroupId and rootGroupName both null: 1*59+43 = 102, then 102*59+43 = 6061.
     */
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $rootGroupId = this.getRootGroupId();
        result = result * PRIME + ($rootGroupId == null ? 43 : $rootGroupId.hashCode());
        final Object $rootGroupName = this.getRootGroupName();
        result = result * PRIME + ($rootGroupName == null ? 43 : $rootGroupName.hashCode());
        final Object $rootCiId = this.getRootCiId();
        result = result * PRIME + ($rootCiId == null ? 43 : $rootCiId.hashCode());
        final Object $rootTargetName = this.getRootTargetName();
        result = result * PRIME + ($rootTargetName == null ? 43 : $rootTargetName.hashCode());
        final Object $ciId = this.getCiId();
        result = result * PRIME + ($ciId == null ? 43 : $ciId.hashCode());
        final Object $targetName = this.getTargetName();
        result = result * PRIME + ($targetName == null ? 43 : $targetName.hashCode());
        final Object $previousCiId = this.getPreviousCiId();
        result = result * PRIME + ($previousCiId == null ? 43 : $previousCiId.hashCode());
        final Object $previousTargetName = this.getPreviousTargetName();
        result = result * PRIME + ($previousTargetName == null ? 43 : $previousTargetName.hashCode());
        final Object $targetModel = this.getTargetModel();
        result = result * PRIME + ($targetModel == null ? 43 : $targetModel.hashCode());
        final Object $metricTags = this.getMetricTags();
        result = result * PRIME + ($metricTags == null ? 43 : $metricTags.hashCode());
        final Object $creationTime = this.getCreationTime();
        result = result * PRIME + ($creationTime == null ? 43 : $creationTime.hashCode());
        final Object $updateTime = this.getUpdateTime();
        result = result * PRIME + ($updateTime == null ? 43 : $updateTime.hashCode());
        // preSet can change after construction, so adding an id after the object has been put into
        // a hash-based collection changes this hash, and the object can then no longer be found
        // there.
        final Object $preSet = this.getPreSet();
        result = result * PRIME + ($preSet == null ? 43 : $preSet.hashCode());
        final Object $callChainTopologyBasicList = this.getCallChainTopologyBasicList();
        result = result * PRIME + ($callChainTopologyBasicList == null ? 43 : $callChainTopologyBasicList.hashCode());
        return result;
    }

    /**
     * Prints every field through its getter; elements of the nested list print through this same
     * method, so the output grows with the depth of the nesting.
     */
    public String toString() {
        return "CallChainTopologyBasic(rootGroupId=" + this.getRootGroupId() + ", rootGroupName=" + this.getRootGroupName() + ", rootCiId=" + this.getRootCiId() + ", rootTargetName=" + this.getRootTargetName() + ", ciId=" + this.getCiId() + ", targetName=" + this.getTargetName() + ", previousCiId=" + this.getPreviousCiId() + ", previousTargetName=" + this.getPreviousTargetName() + ", targetModel=" + this.getTargetModel() + ", metricTags=" + this.getMetricTags() + ", creationTime=" + this.getCreationTime() + ", updateTime=" + this.getUpdateTime() + ", preSet=" + this.getPreSet() + ", callChainTopologyBasicList=" + this.getCallChainTopologyBasicList() + ")";
    }
}
