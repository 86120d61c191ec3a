/*
 * Carries a summary of one metric for a monitoring rule: its identifiers, key, type, interval,
 * data source and raw aggregation text, plus its dimension parameters. The dimension parameters
 * exist in two forms, JSON text and a parsed DimensionConfig, and the two custom setters convert
 * through JsonMapperUtils, so setting either one fills the other. Only the text is marked
 * @JsonIgnore, so a Jackson round trip carries the parsed object and relies on setDimensionConfig
 * to rebuild the text. The other fields are plain values with no conversion, and aggregationConf
 * is held only as text.
 */
package com.ixnodor.aops.metric.model.monitorrule;

import com.ixnodor.aops.metric.model.DimensionConfig;
import com.ixnodor.aops.metric.util.JsonMapperUtils;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;

import org.apache.commons.lang3.StringUtils;

/**
 * Equality, hashing and printing cover all twelve fields, both dimension forms included.
 */
public class MetricSummaryView {
    //指标ID
    private Long metricId;
    //是否替换key
    private boolean replication;
    //指标从属模块的code
    private String metricCode;
    //代表指标的key，例如：jvm.used.gc，cpu_util
    private String metricKey;
    //指标类型
    private Integer metricType;
    //指标的聚合配置
    private String aggregationConf;
    //指标名称
    private String metricName;
    //监控规则ID
    private Long monitorRuleId;
    //指标的采集周期
    private String metricInterval;
    //指标数据源ID
    private Long metricDataSourceId;
    //维度参数配置
    @JsonIgnore
    private String dimensionConfigStr;
    //维度参数配置
    private DimensionConfig dimensionConfig;

    /**
     * Sole constructor; a new view has every reference field null and replication false until the
     * setters fill it.
     */
    public MetricSummaryView() {
    }

    /**
     * Stores the text and, when it is neither null nor empty, parses it into dimensionConfig. Null
     * or empty text leaves the previous dimensionConfig in place. A JsonProcessingException from
     * parsing leaves the new text stored beside the old object.
     */
    public void setDimensionConfigStr(String dimensionConfigStr) throws JsonProcessingException {
        this.dimensionConfigStr = dimensionConfigStr;
        if (StringUtils.isNotEmpty(dimensionConfigStr)) {
            this.dimensionConfig = JsonMapperUtils.parse(dimensionConfigStr, DimensionConfig.class);
        }
    }

    /**
     * Stores the object and writes its JSON form into dimensionConfigStr. A null argument leaves
     * the previous text untouched, so the text can go on describing a config that is no longer
     * set.
     */
    public void setDimensionConfig(DimensionConfig dimensionConfig) throws JsonProcessingException {
        this.dimensionConfig = dimensionConfig;
        if (null != dimensionConfig) {
            this.dimensionConfigStr = JsonMapperUtils.toJSONString(dimensionConfig);
        }
    }

    public Long getMetricId() {
        return this.metricId;
    }

    /**
     * Uses the is prefix for the boolean, so bean tools see the property under the name
     * replication.
     */
    public boolean isReplication() {
        return this.replication;
    }

    public String getMetricCode() {
        return this.metricCode;
    }

    public String getMetricKey() {
        return this.metricKey;
    }

    /**
     * Boxed Integer, so an unset type reads as null rather than 0, and equals and hashCode treat
     * null as a distinct value.
     */
    public Integer getMetricType() {
        return this.metricType;
    }

    public String getAggregationConf() {
        return this.aggregationConf;
    }

    public String getMetricName() {
        return this.metricName;
    }

    public Long getMonitorRuleId() {
        return this.monitorRuleId;
    }

    public String getMetricInterval() {
        return this.metricInterval;
    }

    public Long getMetricDataSourceId() {
        return this.metricDataSourceId;
    }

    public String getDimensionConfigStr() {
        return this.dimensionConfigStr;
    }

    public DimensionConfig getDimensionConfig() {
        return this.dimensionConfig;
    }

    public void setMetricId(final Long metricId) {
        this.metricId = metricId;
    }

    public void setReplication(final boolean replication) {
        this.replication = replication;
    }

    public void setMetricCode(final String metricCode) {
        this.metricCode = metricCode;
    }

    public void setMetricKey(final String metricKey) {
        this.metricKey = metricKey;
    }

    public void setMetricType(final Integer metricType) {
        this.metricType = metricType;
    }

    /**
     * Raw text only; nothing in this class parses it.
     */
    public void setAggregationConf(final String aggregationConf) {
        this.aggregationConf = aggregationConf;
    }

    public void setMetricName(final String metricName) {
        this.metricName = metricName;
    }

    public void setMonitorRuleId(final Long monitorRuleId) {
        this.monitorRuleId = monitorRuleId;
    }

    public void setMetricInterval(final String metricInterval) {
        this.metricInterval = metricInterval;
    }

    public void setMetricDataSourceId(final Long metricDataSourceId) {
        this.metricDataSourceId = metricDataSourceId;
    }

    /**
     * Compares all twelve fields one by one and stops at the first difference. Both dimension
     * forms are checked, so equal parsed configs with differently formatted text still compare
     * unequal.
     */
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof MetricSummaryView)) return false;
        final MetricSummaryView other = (MetricSummaryView) o;
        // The other object's canEqual must also accept this one, so a subclass overriding canEqual
        // can opt out and equality stays symmetric.
        if (!other.canEqual((Object) this)) return false;
        final Object this$metricId = this.getMetricId();
        final Object other$metricId = other.getMetricId();
        if (this$metricId == null ? other$metricId != null : !this$metricId.equals(other$metricId)) return false;
        if (this.isReplication() != other.isReplication()) return false;
        final Object this$metricCode = this.getMetricCode();
        final Object other$metricCode = other.getMetricCode();
        if (this$metricCode == null ? other$metricCode != null : !this$metricCode.equals(other$metricCode))
            return false;
        final Object this$metricKey = this.getMetricKey();
        final Object other$metricKey = other.getMetricKey();
        if (this$metricKey == null ? other$metricKey != null : !this$metricKey.equals(other$metricKey)) return false;
        final Object this$metricType = this.getMetricType();
        final Object other$metricType = other.getMetricType();
        if (this$metricType == null ? other$metricType != null : !this$metricType.equals(other$metricType))
            return false;
        final Object this$aggregationConf = this.getAggregationConf();
        final Object other$aggregationConf = other.getAggregationConf();
        if (this$aggregationConf == null ? other$aggregationConf != null : !this$aggregationConf.equals(other$aggregationConf))
            return false;
        final Object this$metricName = this.getMetricName();
        final Object other$metricName = other.getMetricName();
        if (this$metricName == null ? other$metricName != null : !this$metricName.equals(other$metricName))
            return false;
        final Object this$monitorRuleId = this.getMonitorRuleId();
        final Object other$monitorRuleId = other.getMonitorRuleId();
        if (this$monitorRuleId == null ? other$monitorRuleId != null : !this$monitorRuleId.equals(other$monitorRuleId))
            return false;
        final Object this$metricInterval = this.getMetricInterval();
        final Object other$metricInterval = other.getMetricInterval();
        if (this$metricInterval == null ? other$metricInterval != null : !this$metricInterval.equals(other$metricInterval))
            return false;
        final Object this$metricDataSourceId = this.getMetricDataSourceId();
        final Object other$metricDataSourceId = other.getMetricDataSourceId();
        if (this$metricDataSourceId == null ? other$metricDataSourceId != null : !this$metricDataSourceId.equals(other$metricDataSourceId))
            return false;
        final Object this$dimensionConfigStr = this.getDimensionConfigStr();
        final Object other$dimensionConfigStr = other.getDimensionConfigStr();
        if (this$dimensionConfigStr == null ? other$dimensionConfigStr != null : !this$dimensionConfigStr.equals(other$dimensionConfigStr))
            return false;
        final Object this$dimensionConfig = this.getDimensionConfig();
        final Object other$dimensionConfig = other.getDimensionConfig();
        if (this$dimensionConfig == null ? other$dimensionConfig != null : !this$dimensionConfig.equals(other$dimensionConfig))
            return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof MetricSummaryView;
    }

    /**
     * Combines the fields in equals order with multiplier 59, adding 43 for a null reference and
     * 79 or 97 for replication true or false. With metricId null and replication true, the first
     * two steps give 1*59+43 = 102, then 102*59+79 = 6097.
     */
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $metricId = this.getMetricId();
        result = result * PRIME + ($metricId == null ? 43 : $metricId.hashCode());
        result = result * PRIME + (this.isReplication() ? 79 : 97);
        final Object $metricCode = this.getMetricCode();
        result = result * PRIME + ($metricCode == null ? 43 : $metricCode.hashCode());
        final Object $metricKey = this.getMetricKey();
        result = result * PRIME + ($metricKey == null ? 43 : $metricKey.hashCode());
        final Object $metricType = this.getMetricType();
        result = result * PRIME + ($metricType == null ? 43 : $metricType.hashCode());
        final Object $aggregationConf = this.getAggregationConf();
        result = result * PRIME + ($aggregationConf == null ? 43 : $aggregationConf.hashCode());
        final Object $metricName = this.getMetricName();
        result = result * PRIME + ($metricName == null ? 43 : $metricName.hashCode());
        final Object $monitorRuleId = this.getMonitorRuleId();
        result = result * PRIME + ($monitorRuleId == null ? 43 : $monitorRuleId.hashCode());
        final Object $metricInterval = this.getMetricInterval();
        result = result * PRIME + ($metricInterval == null ? 43 : $metricInterval.hashCode());
        final Object $metricDataSourceId = this.getMetricDataSourceId();
        result = result * PRIME + ($metricDataSourceId == null ? 43 : $metricDataSourceId.hashCode());
        final Object $dimensionConfigStr = this.getDimensionConfigStr();
        result = result * PRIME + ($dimensionConfigStr == null ? 43 : $dimensionConfigStr.hashCode());
        final Object $dimensionConfig = this.getDimensionConfig();
        result = result * PRIME + ($dimensionConfig == null ? 43 : $dimensionConfig.hashCode());
        return result;
    }

    /**
     * Lists every field, with both dimension forms printed side by side.
     */
    public String toString() {
        return "MetricSummaryView(metricId=" + this.getMetricId() + ", replication=" + this.isReplication() + ", metricCode=" + this.getMetricCode() + ", metricKey=" + this.getMetricKey() + ", metricType=" + this.getMetricType() + ", aggregationConf=" + this.getAggregationConf() + ", metricName=" + this.getMetricName() + ", monitorRuleId=" + this.getMonitorRuleId() + ", metricInterval=" + this.getMetricInterval() + ", metricDataSourceId=" + this.getMetricDataSourceId() + ", dimensionConfigStr=" + this.getDimensionConfigStr() + ", dimensionConfig=" + this.getDimensionConfig() + ")";
    }
}
