/*
 * Carries a target name, metric identifiers, tag text and an Integer total for one record. Callers
 * fill it through setters and read it through getters; the tag setter is the one that transforms
 * its input, storing whatever TagsJsonUtil.getTagsOrderJson returns. equals, hashCode and toString
 * work on all six fields.
 */
package com.ixnodor.aops.metric.entity.nodata;

import com.ixnodor.aops.metric.util.TagsJsonUtil;

import javax.persistence.Transient;

/**
 * @Description 无数据
 */
public class OriginalMetricNoData {
    private String targetName;
    @Transient
    private String metricKey;
    @Transient
    private String metricName;
    @Transient
    private String metricModel;
    private String metricTags;
    /**
     * total is a boxed Integer, so null is possible and is distinct from zero in equals and
     * hashCode.
     */
    private Integer total;

    /**
     * Stores the util's result rather than the raw argument, so getMetricTags returns the
     * converted text and equality compares that converted form; this is the only assignment of
     * metricTags in the class.
     */
    public void setMetricTags(String metricTags) {
        this.metricTags = TagsJsonUtil.getTagsOrderJson(metricTags);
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
     * 取得指标Key
     *
     * @return
     */
    public String getMetricKey() {
        return metricKey;
    }

    /**
     * 取得指标名称
     *
     * @return
     */
    public String getMetricName() {
        return metricName;
    }

    /**
     * 取得指标模型
     *
     * @return
     */
    public String getMetricModel() {
        return metricModel;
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
     * 获得合计
     *
     * @return
     */
    public Integer getTotal() {
        return total;
    }


    /**
     * 设置目标姓名
     *
     * @param targetName
     */
    public void setTargetName(final String targetName) {
        this.targetName = targetName;
    }

    /**
     * 设置指标Key
     *
     * @param metricKey
     */
    public void setMetricKey(final String metricKey) {
        this.metricKey = metricKey;
    }

    /**
     * 设置指标名称
     *
     * @param metricName
     */
    public void setMetricName(final String metricName) {
        this.metricName = metricName;
    }

    /**
     * 设置指标模型
     *
     * @param metricModel
     */
    public void setMetricModel(final String metricModel) {
        this.metricModel = metricModel;
    }


    /**
     * 设置总数
     *
     * @param total
     */
    public void setTotal(final Integer total) {
        this.total = total;
    }

    /**
     * Checks field by field through the getters and stops at the first difference; a null matches
     * only another null.
     */
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof OriginalMetricNoData)) return false;
        final OriginalMetricNoData other = (OriginalMetricNoData) o;
        if (!other.canEqual(this)) return false;
        final Object this$targetName = this.getTargetName();
        final Object other$targetName = other.getTargetName();
        if (this$targetName == null ? other$targetName != null : !this$targetName.equals(other$targetName))
            return false;
        final Object this$metricKey = this.getMetricKey();
        final Object other$metricKey = other.getMetricKey();
        if (this$metricKey == null ? other$metricKey != null : !this$metricKey.equals(other$metricKey)) return false;
        final Object this$metricName = this.getMetricName();
        final Object other$metricName = other.getMetricName();
        if (this$metricName == null ? other$metricName != null : !this$metricName.equals(other$metricName))
            return false;
        final Object this$metricModel = this.getMetricModel();
        final Object other$metricModel = other.getMetricModel();
        if (this$metricModel == null ? other$metricModel != null : !this$metricModel.equals(other$metricModel))
            return false;
        final Object this$metricTags = this.getMetricTags();
        final Object other$metricTags = other.getMetricTags();
        if (this$metricTags == null ? other$metricTags != null : !this$metricTags.equals(other$metricTags))
            return false;
        final Object this$total = this.getTotal();
        final Object other$total = other.getTotal();
        if (this$total == null ? other$total != null : !this$total.equals(other$total)) return false;
        return true;
    }

    /**
     * Accepts any instance of this class or of a subclass; equals asks the other object, so a
     * subclass can narrow this.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof OriginalMetricNoData;
    }

    /**
     * Uses the same 59-multiplier, 43-for-null scheme over the same six fields as equals; for an
     * object whose fields are all null, the result after the first field is 1*59+43 = 102.
     */
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $targetName = this.getTargetName();
        result = result * PRIME + ($targetName == null ? 43 : $targetName.hashCode());
        final Object $metricKey = this.getMetricKey();
        result = result * PRIME + ($metricKey == null ? 43 : $metricKey.hashCode());
        final Object $metricName = this.getMetricName();
        result = result * PRIME + ($metricName == null ? 43 : $metricName.hashCode());
        final Object $metricModel = this.getMetricModel();
        result = result * PRIME + ($metricModel == null ? 43 : $metricModel.hashCode());
        final Object $metricTags = this.getMetricTags();
        result = result * PRIME + ($metricTags == null ? 43 : $metricTags.hashCode());
        final Object $total = this.getTotal();
        result = result * PRIME + ($total == null ? 43 : $total.hashCode());
        return result;
    }

    /**
     * Prints all six fields; metricTags appears in its stored, converted form.
     */
    public String toString() {
        return "OriginalMetricNoData(targetName=" + this.getTargetName() + ", metricKey=" + this.getMetricKey() + ", metricName=" + this.getMetricName() + ", metricModel=" + this.getMetricModel() + ", metricTags=" + this.getMetricTags() + ", total=" + this.getTotal() + ")";
    }
}
