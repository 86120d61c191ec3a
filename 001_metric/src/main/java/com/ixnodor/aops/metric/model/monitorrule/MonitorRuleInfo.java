/*
 * Holds one monitoring rule's metric settings on top of the inherited MonitorRule fields, for
 * example which metric, how often it is checked, and which targets and dimensions it covers.
 * Setting metricInterval also fills intervalSeconds through TimeIntervalUtils.toSeconds, so the
 * text and the seconds value usually travel together. setIntervalSeconds writes the seconds value
 * on its own, so whichever of the two setters runs last decides intervalSeconds. equals, hashCode
 * and toString are written out field by field and cover only the fields declared here, never the
 * parent's.
 */
package com.ixnodor.aops.metric.model.monitorrule;

import com.ixnodor.aops.metric.model.DimensionConfig;
import com.ixnodor.aops.metric.model.TargetResource;
import com.ixnodor.aops.metric.model.monitorstrategy.MonitorStrategyTarget;
import com.ixnodor.aops.metric.util.TimeIntervalUtils;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * 监测规则信息
 */
public class MonitorRuleInfo extends MonitorRule implements Serializable {
    // 监测对象
    /**
     * 指标key
     */
    private String metricKey;

    // 监测设置

    /** 指标名称 */
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    private String metricName;

    /** 监测周期 */
    private String metricInterval;
    /** 监测周期，单位秒 */
    private long intervalSeconds;

    /** 指标层级 */
    private Integer metricScope;

    /** 指标类型 */
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    private Integer metricType;

    /** 指标级别 */
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    private Integer metricLevel;

    /**
     * 指标筛选实体列表
     */
    private List<TargetResource> metricTargetList;

    /** 策略筛选 */
    private List<MonitorStrategyTarget> strategyTargetList;

    /**
     * 最终监测层级
     */
    private Integer finalScope;

    /**
     * 最终监测目标名称列表
     */
    private List<String> finalTargetNameList;

    /**
     * 监测范围
     */
    private DimensionConfig dimensionConfig;

    /**
     * 指标属性
     */
    private String metricDimensionConfigStr;

    /**
     * 规则属性
     */
    private String ruleDimensionConfigStr;

    /**
     * 策略名称
     */
    private String strategyName;

    /**
     * Stores the interval text and, only when it is non-null and non-empty, recomputes
     * intervalSeconds from it. A null or empty interval leaves the earlier intervalSeconds in
     * place, so after setMetricInterval(null) the seconds value can still describe an older
     * interval. A later call to setIntervalSeconds overwrites the derived value without touching
     * the text.
     */
    public void setMetricInterval(String metricInterval) {
        this.metricInterval = metricInterval;
        if (StringUtils.isNotEmpty(metricInterval)) {
            this.intervalSeconds = TimeIntervalUtils.toSeconds(metricInterval);
        }
    }

    /**
     * Leaves every reference field null and intervalSeconds at 0 until a setter runs, so a caller
     * reading intervalSeconds before any interval is set gets 0.
     */
    public MonitorRuleInfo() {
    }

    public String getMetricKey() {
        return this.metricKey;
    }

    public String getMetricName() {
        return this.metricName;
    }

    public String getMetricInterval() {
        return this.metricInterval;
    }

    /**
     * Returns whatever the last of setMetricInterval (with non-empty text) or setIntervalSeconds
     * stored, or 0 if neither has run.
     */
    public long getIntervalSeconds() {
        return this.intervalSeconds;
    }

    public Integer getMetricScope() {
        return this.metricScope;
    }

    public Integer getMetricType() {
        return this.metricType;
    }

    public Integer getMetricLevel() {
        return this.metricLevel;
    }

    public List<TargetResource> getMetricTargetList() {
        return this.metricTargetList;
    }

    public List<MonitorStrategyTarget> getStrategyTargetList() {
        return this.strategyTargetList;
    }

    public Integer getFinalScope() {
        return this.finalScope;
    }

    public List<String> getFinalTargetNameList() {
        return this.finalTargetNameList;
    }

    /**
     * Overrides the parent's accessor and reads the dimensionConfig field declared in this class,
     * so equals, hashCode and toString here see this class's field.
     */
    @Override
    public DimensionConfig getDimensionConfig() {
        return this.dimensionConfig;
    }

    public String getMetricDimensionConfigStr() {
        return this.metricDimensionConfigStr;
    }

    public String getRuleDimensionConfigStr() {
        return this.ruleDimensionConfigStr;
    }

    public String getStrategyName() {
        return this.strategyName;
    }

    public void setMetricKey(final String metricKey) {
        this.metricKey = metricKey;
    }

    public void setMetricName(final String metricName) {
        this.metricName = metricName;
    }

    /**
     * Writes the seconds directly and does not change metricInterval, so the two can differ after
     * this call.
     */
    public void setIntervalSeconds(final long intervalSeconds) {
        this.intervalSeconds = intervalSeconds;
    }

    public void setMetricScope(final Integer metricScope) {
        this.metricScope = metricScope;
    }

    public void setMetricType(final Integer metricType) {
        this.metricType = metricType;
    }

    public void setMetricLevel(final Integer metricLevel) {
        this.metricLevel = metricLevel;
    }

    public void setMetricTargetList(final List<TargetResource> metricTargetList) {
        this.metricTargetList = metricTargetList;
    }

    public void setStrategyTargetList(final List<MonitorStrategyTarget> strategyTargetList) {
        this.strategyTargetList = strategyTargetList;
    }

    public void setFinalScope(final Integer finalScope) {
        this.finalScope = finalScope;
    }

    public void setFinalTargetNameList(final List<String> finalTargetNameList) {
        this.finalTargetNameList = finalTargetNameList;
    }

    /**
     * Overrides the parent's setter and stores into this class's own field, the one that
     * getDimensionConfig above returns.
     */
    @Override
    public void setDimensionConfig(final DimensionConfig dimensionConfig) {
        this.dimensionConfig = dimensionConfig;
    }

    public void setMetricDimensionConfigStr(final String metricDimensionConfigStr) {
        this.metricDimensionConfigStr = metricDimensionConfigStr;
    }

    public void setRuleDimensionConfigStr(final String ruleDimensionConfigStr) {
        this.ruleDimensionConfigStr = ruleDimensionConfigStr;
    }

    public void setStrategyName(final String strategyName) {
        this.strategyName = strategyName;
    }

    /**
     * Compares the fields declared here one by one in declaration order and returns false at the
     * first difference. It never calls super.equals, so two objects that differ only in inherited
     * MonitorRule fields compare equal. For each reference field, two nulls count as equal, and a
     * null against a non-null counts as different. List fields use List.equals, which compares
     * elements in order.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof MonitorRuleInfo)) return false;
        final MonitorRuleInfo other = (MonitorRuleInfo) o;
        // Asks the other object whether it accepts this one, so a subclass that narrows canEqual
        // can refuse equality even when the instanceof check above passed. This keeps equals
        // symmetric.
        if (!other.canEqual((Object) this)) return false;
        final Object this$metricKey = this.getMetricKey();
        final Object other$metricKey = other.getMetricKey();
        if (this$metricKey == null ? other$metricKey != null : !this$metricKey.equals(other$metricKey)) return false;
        final Object this$metricName = this.getMetricName();
        final Object other$metricName = other.getMetricName();
        if (this$metricName == null ? other$metricName != null : !this$metricName.equals(other$metricName))
            return false;
        final Object this$metricInterval = this.getMetricInterval();
        final Object other$metricInterval = other.getMetricInterval();
        if (this$metricInterval == null ? other$metricInterval != null : !this$metricInterval.equals(other$metricInterval))
            return false;
        // intervalSeconds is a primitive long, so it is compared with != instead of a null-safe
        // equals.
        if (this.getIntervalSeconds() != other.getIntervalSeconds()) return false;
        final Object this$metricScope = this.getMetricScope();
        final Object other$metricScope = other.getMetricScope();
        if (this$metricScope == null ? other$metricScope != null : !this$metricScope.equals(other$metricScope))
            return false;
        final Object this$metricType = this.getMetricType();
        final Object other$metricType = other.getMetricType();
        if (this$metricType == null ? other$metricType != null : !this$metricType.equals(other$metricType))
            return false;
        final Object this$metricLevel = this.getMetricLevel();
        final Object other$metricLevel = other.getMetricLevel();
        if (this$metricLevel == null ? other$metricLevel != null : !this$metricLevel.equals(other$metricLevel))
            return false;
        final Object this$metricTargetList = this.getMetricTargetList();
        final Object other$metricTargetList = other.getMetricTargetList();
        if (this$metricTargetList == null ? other$metricTargetList != null : !this$metricTargetList.equals(other$metricTargetList))
            return false;
        final Object this$strategyTargetList = this.getStrategyTargetList();
        final Object other$strategyTargetList = other.getStrategyTargetList();
        if (this$strategyTargetList == null ? other$strategyTargetList != null : !this$strategyTargetList.equals(other$strategyTargetList))
            return false;
        final Object this$finalScope = this.getFinalScope();
        final Object other$finalScope = other.getFinalScope();
        if (this$finalScope == null ? other$finalScope != null : !this$finalScope.equals(other$finalScope))
            return false;
        final Object this$finalTargetNameList = this.getFinalTargetNameList();
        final Object other$finalTargetNameList = other.getFinalTargetNameList();
        if (this$finalTargetNameList == null ? other$finalTargetNameList != null : !this$finalTargetNameList.equals(other$finalTargetNameList))
            return false;
        final Object this$dimensionConfig = this.getDimensionConfig();
        final Object other$dimensionConfig = other.getDimensionConfig();
        if (this$dimensionConfig == null ? other$dimensionConfig != null : !this$dimensionConfig.equals(other$dimensionConfig))
            return false;
        final Object this$metricDimensionConfigStr = this.getMetricDimensionConfigStr();
        final Object other$metricDimensionConfigStr = other.getMetricDimensionConfigStr();
        if (this$metricDimensionConfigStr == null ? other$metricDimensionConfigStr != null : !this$metricDimensionConfigStr.equals(other$metricDimensionConfigStr))
            return false;
        final Object this$ruleDimensionConfigStr = this.getRuleDimensionConfigStr();
        final Object other$ruleDimensionConfigStr = other.getRuleDimensionConfigStr();
        if (this$ruleDimensionConfigStr == null ? other$ruleDimensionConfigStr != null : !this$ruleDimensionConfigStr.equals(other$ruleDimensionConfigStr))
            return false;
        final Object this$strategyName = this.getStrategyName();
        final Object other$strategyName = other.getStrategyName();
        if (this$strategyName == null ? other$strategyName != null : !this$strategyName.equals(other$strategyName))
            return false;
        return true;
    }

    /**
     * Accepts any MonitorRuleInfo, including subclasses that do not override this method. equals
     * relies on it on the other side of the comparison.
     */
    @Override
    protected boolean canEqual(final Object other) {
        return other instanceof MonitorRuleInfo;
    }

    /**
     * Starts from 1, and for each field it multiplies by 59 and adds the field's hash, or 43 when
     * the field is null. It uses the same fields as equals, so equal objects get equal hashes.
     * Inherited fields are left out here, just as they are in equals. Intermediate results may
     * overflow int and wrap around, which Java allows.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $metricKey = this.getMetricKey();
        result = result * PRIME + ($metricKey == null ? 43 : $metricKey.hashCode());
        final Object $metricName = this.getMetricName();
        result = result * PRIME + ($metricName == null ? 43 : $metricName.hashCode());
        final Object $metricInterval = this.getMetricInterval();
        result = result * PRIME + ($metricInterval == null ? 43 : $metricInterval.hashCode());
        final long $intervalSeconds = this.getIntervalSeconds();
        // Folds the long into an int by XOR-ing its high 32 bits into its low bits. For
        // intervalSeconds = 300 the high half is 0, so 300 is added unchanged.
        result = result * PRIME + (int) ($intervalSeconds >>> 32 ^ $intervalSeconds);
        final Object $metricScope = this.getMetricScope();
        result = result * PRIME + ($metricScope == null ? 43 : $metricScope.hashCode());
        final Object $metricType = this.getMetricType();
        result = result * PRIME + ($metricType == null ? 43 : $metricType.hashCode());
        final Object $metricLevel = this.getMetricLevel();
        result = result * PRIME + ($metricLevel == null ? 43 : $metricLevel.hashCode());
        final Object $metricTargetList = this.getMetricTargetList();
        result = result * PRIME + ($metricTargetList == null ? 43 : $metricTargetList.hashCode());
        final Object $strategyTargetList = this.getStrategyTargetList();
        result = result * PRIME + ($strategyTargetList == null ? 43 : $strategyTargetList.hashCode());
        final Object $finalScope = this.getFinalScope();
        result = result * PRIME + ($finalScope == null ? 43 : $finalScope.hashCode());
        final Object $finalTargetNameList = this.getFinalTargetNameList();
        result = result * PRIME + ($finalTargetNameList == null ? 43 : $finalTargetNameList.hashCode());
        final Object $dimensionConfig = this.getDimensionConfig();
        result = result * PRIME + ($dimensionConfig == null ? 43 : $dimensionConfig.hashCode());
        final Object $metricDimensionConfigStr = this.getMetricDimensionConfigStr();
        result = result * PRIME + ($metricDimensionConfigStr == null ? 43 : $metricDimensionConfigStr.hashCode());
        final Object $ruleDimensionConfigStr = this.getRuleDimensionConfigStr();
        result = result * PRIME + ($ruleDimensionConfigStr == null ? 43 : $ruleDimensionConfigStr.hashCode());
        final Object $strategyName = this.getStrategyName();
        result = result * PRIME + ($strategyName == null ? 43 : $strategyName.hashCode());
        return result;
    }

    /**
     * Prints only the fields declared here. Lists and dimensionConfig are rendered through their
     * own toString.
     */
    @Override
    public String toString() {
        return "MonitorRuleInfo(metricKey=" + this.getMetricKey() + ", metricName=" + this.getMetricName() + ", metricInterval=" + this.getMetricInterval() + ", intervalSeconds=" + this.getIntervalSeconds() + ", metricScope=" + this.getMetricScope() + ", metricType=" + this.getMetricType() + ", metricLevel=" + this.getMetricLevel() + ", metricTargetList=" + this.getMetricTargetList() + ", strategyTargetList=" + this.getStrategyTargetList() + ", finalScope=" + this.getFinalScope() + ", finalTargetNameList=" + this.getFinalTargetNameList() + ", dimensionConfig=" + this.getDimensionConfig() + ", metricDimensionConfigStr=" + this.getMetricDimensionConfigStr() + ", ruleDimensionConfigStr=" + this.getRuleDimensionConfigStr() + ", strategyName=" + this.getStrategyName() + ")";
    }
}
