/*
 * Holds one monitoring metric definition as a row of tbl_monitor_metric_metadata, mapped through
 * tk.mybatis and JPA annotations: the id comes from the database's generated key, and is_deleted
 * is a logical-delete flag. Most fields are plain getter and setter pairs. Two setters keep the
 * dimension configuration in two forms, JSON text and a parsed DimensionConfig, converting with
 * JsonMapperUtils so that whichever form is set, the other follows. setTargetList fills
 * targetNames from the targets' names the first time a non-empty list arrives. equals, hashCode
 * and toString all walk every instance field in declaration order, including the list fields and
 * both copies of the dimension configuration.
 */
package com.ixnodor.aops.metric.entity;

import com.ixnodor.aops.metric.model.DataSource;
import com.ixnodor.aops.metric.model.DimensionConfig;
import com.ixnodor.aops.metric.model.TagInfo;
import com.ixnodor.aops.metric.model.TargetResource;
import com.ixnodor.aops.metric.util.JsonMapperUtils;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import javax.persistence.Transient;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

import tk.mybatis.mapper.annotation.KeySql;
import tk.mybatis.mapper.annotation.LogicDelete;

/**
 * 监控指标
 */

@Table(name = "tbl_monitor_metric_metadata")
public class Metadata implements Serializable{

    private static final long serialVersionUID = 1L;
    /**
     * With useGeneratedKeys the mapper copies the database-generated key into this field after an
     * insert, so it stays null on a new instance until it is saved.
     */
    @Id
    @KeySql(useGeneratedKeys = true )
    private Long id;
    /**
     * 指标标示
     */
    @NotNull(message = "指标标示不能空")
    @Column(name = "metric_code")
    private String  metricCode;
    /**
     * 数据源id
     */
    @Column(name = "datasource_id")
    private Long    dataSourceId;
    /**
     * 数据源表
     */
    @Column(name = "datasource_table")
    private String  dataSourceTable;

    /**
     * 原始指标名
     */
    @NotNull(message = "原始指标名不能空")
    @Column(name = "metric_key")
    private String  metricKey;

    /**
     * 指标别名
     */
    @NotNull(message = "指标名称不能空")
    @Column(name = "metric_name")
    private String metricName ;

    /**
     * 指标类型
     */
    @NotNull(message = "指标类型")
    @Column(name = "metric_type")
    private Integer metricType;

    /**
     * 指标作用域
     */
    @NotNull(message = "作用域不能空")
    @Column(name = "metric_scope")
    private Integer metricScope;

    /**
     * 指标等级
     */
    @NotNull(message = "指标等级不能为空")
    @Column(name = "metric_level")
    private Integer metricLevel;

    /**
     * 指标模型model:
     */
    @NotNull(message = "模型不能空")
    @Column(name = "metric_model")
    private String metricModel ;


    /**
     * 目标匹配规则target_match_rule:
     */
    @Column(name = "target_match_rule")
    private String targetMatchRule ;

    /**
     * 指标频率metric_interval:
     */
    @Column(name = "metric_interval")
    private String metricInterval = "1m";

    /**
     * dimension_config 维度 JSON
     */
    @Column(name = "dimension_config")
    private String dimensionConfigStr ;

    /**
     * analysis_dimension 分析维度 JSON
     */
    @Column(name = "analysis_dimension")
    private String analysisDimensionsStr;

    private DimensionConfig dimensionConfig;

    /**
     * 是否删除is_deleted:
     */
    @Column(name = "is_deleted")
    @LogicDelete(isDeletedValue = 1, notDeletedValue = 0)
    private Integer isDeleted;

    /**
     * 账号ID
     */
    @Column(name = "account_id")
    private Long    accountId;

    /**
     * 创建用户ID
     */
    @Column(name = "creation_user_id")
    private Long    creationUserId;

    /**
     * 修改用户ID
     */
    @Column(name = "modified_user_id")
    private Long    modifiedUserId;
    /**
     * 创建时间
     */
    @Column(name = "creation_time")
    private Date    creationTime;

    /**
     * 修改时间
     */
    @Column(name = "modified_time")
    private Date    modifiedTime;

    /**
     * Kept as raw text. Unlike dimension_config, no setter here parses it, so any structure inside
     * is read by callers.
     */
    @Column(name = "aggregation_conf")
    private String  aggregationConf;

    /**
     * Raw text, stored and returned unchanged by its getter and setter.
     */
    @Column(name = "metric_attribute")
    private String metricAttribute;

    @Column(name = "template_id")
    private Long    templateId;


    @Column(name = "metric_group_id")
    private Long    metricGroupId;


    /**
     * 标签信息
     */
    private List<TagInfo> tags;

    /**
     * 目标名称列表
     */
    @Transient
    private List<String> targetNames;

    /**
     * 目标资源列表
     */
    private List<TargetResource> targetList;


    private List<DataSource> dataSources;



    /**
     * Besides storing the list, derives targetNames from it. Callers that set both should note the
     * order: whichever of setTargetNames and setTargetList fills targetNames first wins.
     */
    public void setTargetList(List<TargetResource> targetList) {
        this.targetList = targetList;
        // Derivation runs only when the new list has elements and targetNames is still null or
        // empty. For example, setTargetList([a, b]) fills two names; a later setTargetList([c])
        // leaves those two names in place, and a null or empty list leaves targetNames untouched.
        if (CollectionUtils.isNotEmpty(targetList) && CollectionUtils.isEmpty(targetNames) ) {

            // A fresh list is built rather than reusing any earlier one, so later changes to
            // targetList do not show up in targetNames.
            List<String> targetNameList = Lists.newArrayList();
            // One name per target, in list order, and duplicates are kept. A target whose name is
            // null adds a null entry; a null element in the list throws NullPointerException here,
            // after targetList has already been assigned.
            targetList.stream().forEach(t->targetNameList.add(t.getTargetName()));
            // Replaces the null or empty targetNames found by the check above.
            this.targetNames = targetNameList;
        }
    }

    /**
     * Assigns the text first, then parses it. If parsing throws JsonProcessingException,
     * dimensionConfigStr already holds the new text while dimensionConfig keeps its earlier value,
     * so the two forms disagree.
     */
    public void setDimensionConfigStr(String dimensionConfigStr) throws JsonProcessingException {
        this.dimensionConfigStr = dimensionConfigStr;
        // Null or "" skips parsing, and the previous dimensionConfig is kept rather than cleared.
        // Clearing both forms needs setDimensionConfig(null) as well as this call.
        if (StringUtils.isNotEmpty(dimensionConfigStr)) {
            // The only place text becomes a DimensionConfig. Its result also feeds equals and
            // hashCode through getDimensionConfig.
            dimensionConfig    = JsonMapperUtils.parse(dimensionConfigStr, DimensionConfig.class);
        }
    }

    /**
     * Mirror of setDimensionConfigStr: the object is stored first and then serialized, so a
     * serialization failure leaves the new object paired with the old text.
     */
    public void setDimensionConfig(DimensionConfig dimensionConfig) throws JsonProcessingException {
        this.dimensionConfig = dimensionConfig;
        // A null argument clears only the object, leaving the previous JSON text in
        // dimensionConfigStr.
        if (null != dimensionConfig) {
            // Writing JSON back keeps the dimension_config column in line with the object, so an
            // update through the mapper persists edits made on the parsed form.
            dimensionConfigStr = JsonMapperUtils.toJSONString(dimensionConfig);
        }
    }

    /**
     * Null before the first insert, because the key is generated by the database.
     */
    public Long getId() {
        return id;
    }

    public String getMetricCode() {
        return metricCode;
    }

    public Long getDataSourceId() {
        return dataSourceId;
    }

    public String getDataSourceTable() {
        return dataSourceTable;
    }

    public String getMetricKey() {
        return metricKey;
    }

    public String getMetricName() {
        return metricName;
    }

    public Integer getMetricType() {
        return metricType;
    }

    public Integer getMetricScope() {
        return metricScope;
    }

    public Integer getMetricLevel() {
        return metricLevel;
    }

    public String getMetricModel() {
        return metricModel;
    }

    public String getTargetMatchRule() {
        return targetMatchRule;
    }

    public String getMetricInterval() {
        return metricInterval;
    }

    public String getDimensionConfigStr() {
        return dimensionConfigStr;
    }

    public String getAnalysisDimensionsStr() {
        return analysisDimensionsStr;
    }

    /**
     * Null until one of the two dimension setters has run with a usable value. A row read from the
     * table gets it only if its text passes through setDimensionConfigStr.
     */
    public DimensionConfig getDimensionConfig() {
        return dimensionConfig;
    }

    public Integer getIsDeleted() {
        return isDeleted;
    }

    public Long getAccountId() {
        return accountId;
    }

    public Long getCreationUserId() {
        return creationUserId;
    }

    public Long getModifiedUserId() {
        return modifiedUserId;
    }

    public Date getCreationTime() {
        return creationTime;
    }

    public Date getModifiedTime() {
        return modifiedTime;
    }

    public String getAggregationConf() {
        return aggregationConf;
    }

    public String getMetricAttribute() {
        return metricAttribute;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public Long getMetricGroupId() {
        return metricGroupId;
    }

    public List<TagInfo> getTags() {
        return tags;
    }

    /**
     * May have been filled by setTargetList or set directly. The list itself is returned, so
     * changes to it change this entity.
     */
    public List<String> getTargetNames() {
        return targetNames;
    }

    public List<TargetResource> getTargetList() {
        return targetList;
    }

    public List<DataSource> getDataSources() {
        return dataSources;
    }

    public void setId(final Long id) {
        this.id = id;
    }

    public void setMetricCode(final String metricCode) {
        this.metricCode = metricCode;
    }

    public void setDataSourceId(final Long dataSourceId) {
        this.dataSourceId = dataSourceId;
    }

    public void setDataSourceTable(final String dataSourceTable) {
        this.dataSourceTable = dataSourceTable;
    }

    public void setMetricKey(final String metricKey) {
        this.metricKey = metricKey;
    }

    public void setMetricName(final String metricName) {
        this.metricName = metricName;
    }

    public void setMetricType(final Integer metricType) {
        this.metricType = metricType;
    }

    public void setMetricScope(final Integer metricScope) {
        this.metricScope = metricScope;
    }

    public void setMetricLevel(final Integer metricLevel) {
        this.metricLevel = metricLevel;
    }

    public void setMetricModel(final String metricModel) {
        this.metricModel = metricModel;
    }

    public void setTargetMatchRule(final String targetMatchRule) {
        this.targetMatchRule = targetMatchRule;
    }

    /**
     * Replaces the "1m" default from the field initializer. Passing null stores null instead of
     * falling back to "1m".
     */
    public void setMetricInterval(final String metricInterval) {
        this.metricInterval = metricInterval;
    }

    /**
     * Stored as text only; unlike dimensionConfigStr, there is no parsed counterpart to keep in
     * step.
     */
    public void setAnalysisDimensionsStr(final String analysisDimensionsStr) {
        this.analysisDimensionsStr = analysisDimensionsStr;
    }

    public void setIsDeleted(final Integer isDeleted) {
        this.isDeleted = isDeleted;
    }

    public void setAccountId(final Long accountId) {
        this.accountId = accountId;
    }

    public void setCreationUserId(final Long creationUserId) {
        this.creationUserId = creationUserId;
    }

    public void setModifiedUserId(final Long modifiedUserId) {
        this.modifiedUserId = modifiedUserId;
    }

    public void setCreationTime(final Date creationTime) {
        this.creationTime = creationTime;
    }

    public void setModifiedTime(final Date modifiedTime) {
        this.modifiedTime = modifiedTime;
    }

    public void setAggregationConf(final String aggregationConf) {
        this.aggregationConf = aggregationConf;
    }

    public void setMetricAttribute(final String metricAttribute) {
        this.metricAttribute = metricAttribute;
    }

    public void setTemplateId(final Long templateId) {
        this.templateId = templateId;
    }

    public void setMetricGroupId(final Long metricGroupId) {
        this.metricGroupId = metricGroupId;
    }

    public void setTags(final List<TagInfo> tags) {
        this.tags = tags;
    }

    /**
     * Setting a non-empty list before setTargetList stops that setter from deriving names. Setting
     * it afterwards overwrites the derived names.
     */
    public void setTargetNames(final List<String> targetNames) {
        this.targetNames = targetNames;
    }

    public void setDataSources(final List<DataSource> dataSources) {
        this.dataSources = dataSources;
    }

    /**
     * Two instances are equal only when every instance field matches. That includes id, timestamps
     * and attached lists, so identical metric settings saved as different rows are not equal.
     */
    @Override
    public boolean equals(final Object o) {
        // Same reference is equal at once and skips the field walk.
        if (o == this) return true;
        // Rejects null and non-Metadata objects; instanceof is false for null.
        if (!(o instanceof Metadata)) return false;
        final Metadata other = (Metadata) o;
        // Asks the other object whether it accepts this one. A subclass that overrides canEqual
        // can then refuse, which keeps a.equals(b) and b.equals(a) in agreement.
        if (!other.canEqual((Object) this)) return false;
        final Object this$id = this.getId();
        final Object other$id = other.getId();
        // Null-safe comparison used for every field: two nulls match, one null does not, and
        // otherwise the field's own equals decides.
        if (this$id == null ? other$id != null : !this$id.equals(other$id)) return false;
        final Object this$metricCode = this.getMetricCode();
        final Object other$metricCode = other.getMetricCode();
        if (this$metricCode == null ? other$metricCode != null : !this$metricCode.equals(other$metricCode))
            return false;
        final Object this$dataSourceId = this.getDataSourceId();
        final Object other$dataSourceId = other.getDataSourceId();
        if (this$dataSourceId == null ? other$dataSourceId != null : !this$dataSourceId.equals(other$dataSourceId))
            return false;
        final Object this$dataSourceTable = this.getDataSourceTable();
        final Object other$dataSourceTable = other.getDataSourceTable();
        if (this$dataSourceTable == null ? other$dataSourceTable != null : !this$dataSourceTable.equals(other$dataSourceTable))
            return false;
        final Object this$metricKey = this.getMetricKey();
        final Object other$metricKey = other.getMetricKey();
        if (this$metricKey == null ? other$metricKey != null : !this$metricKey.equals(other$metricKey)) return false;
        final Object this$metricName = this.getMetricName();
        final Object other$metricName = other.getMetricName();
        if (this$metricName == null ? other$metricName != null : !this$metricName.equals(other$metricName))
            return false;
        final Object this$metricType = this.getMetricType();
        final Object other$metricType = other.getMetricType();
        if (this$metricType == null ? other$metricType != null : !this$metricType.equals(other$metricType))
            return false;
        final Object this$metricScope = this.getMetricScope();
        final Object other$metricScope = other.getMetricScope();
        if (this$metricScope == null ? other$metricScope != null : !this$metricScope.equals(other$metricScope))
            return false;
        final Object this$metricLevel = this.getMetricLevel();
        final Object other$metricLevel = other.getMetricLevel();
        if (this$metricLevel == null ? other$metricLevel != null : !this$metricLevel.equals(other$metricLevel))
            return false;
        final Object this$metricModel = this.getMetricModel();
        final Object other$metricModel = other.getMetricModel();
        if (this$metricModel == null ? other$metricModel != null : !this$metricModel.equals(other$metricModel))
            return false;
        final Object this$targetMatchRule = this.getTargetMatchRule();
        final Object other$targetMatchRule = other.getTargetMatchRule();
        if (this$targetMatchRule == null ? other$targetMatchRule != null : !this$targetMatchRule.equals(other$targetMatchRule))
            return false;
        final Object this$metricInterval = this.getMetricInterval();
        final Object other$metricInterval = other.getMetricInterval();
        if (this$metricInterval == null ? other$metricInterval != null : !this$metricInterval.equals(other$metricInterval))
            return false;
        final Object this$dimensionConfigStr = this.getDimensionConfigStr();
        final Object other$dimensionConfigStr = other.getDimensionConfigStr();
        if (this$dimensionConfigStr == null ? other$dimensionConfigStr != null : !this$dimensionConfigStr.equals(other$dimensionConfigStr))
            return false;
        final Object this$analysisDimensionsStr = this.getAnalysisDimensionsStr();
        final Object other$analysisDimensionsStr = other.getAnalysisDimensionsStr();
        if (this$analysisDimensionsStr == null ? other$analysisDimensionsStr != null : !this$analysisDimensionsStr.equals(other$analysisDimensionsStr))
            return false;
        // Both the JSON text and the parsed DimensionConfig are compared, so the result also
        // depends on how DimensionConfig defines equals.
        final Object this$dimensionConfig = this.getDimensionConfig();
        final Object other$dimensionConfig = other.getDimensionConfig();
        if (this$dimensionConfig == null ? other$dimensionConfig != null : !this$dimensionConfig.equals(other$dimensionConfig))
            return false;
        final Object this$isDeleted = this.getIsDeleted();
        final Object other$isDeleted = other.getIsDeleted();
        if (this$isDeleted == null ? other$isDeleted != null : !this$isDeleted.equals(other$isDeleted)) return false;
        final Object this$accountId = this.getAccountId();
        final Object other$accountId = other.getAccountId();
        if (this$accountId == null ? other$accountId != null : !this$accountId.equals(other$accountId)) return false;
        final Object this$creationUserId = this.getCreationUserId();
        final Object other$creationUserId = other.getCreationUserId();
        if (this$creationUserId == null ? other$creationUserId != null : !this$creationUserId.equals(other$creationUserId))
            return false;
        final Object this$modifiedUserId = this.getModifiedUserId();
        final Object other$modifiedUserId = other.getModifiedUserId();
        if (this$modifiedUserId == null ? other$modifiedUserId != null : !this$modifiedUserId.equals(other$modifiedUserId))
            return false;
        final Object this$creationTime = this.getCreationTime();
        final Object other$creationTime = other.getCreationTime();
        if (this$creationTime == null ? other$creationTime != null : !this$creationTime.equals(other$creationTime))
            return false;
        final Object this$modifiedTime = this.getModifiedTime();
        final Object other$modifiedTime = other.getModifiedTime();
        if (this$modifiedTime == null ? other$modifiedTime != null : !this$modifiedTime.equals(other$modifiedTime))
            return false;
        final Object this$aggregationConf = this.getAggregationConf();
        final Object other$aggregationConf = other.getAggregationConf();
        if (this$aggregationConf == null ? other$aggregationConf != null : !this$aggregationConf.equals(other$aggregationConf))
            return false;
        final Object this$metricAttribute = this.getMetricAttribute();
        final Object other$metricAttribute = other.getMetricAttribute();
        if (this$metricAttribute == null ? other$metricAttribute != null : !this$metricAttribute.equals(other$metricAttribute))
            return false;
        final Object this$templateId = this.getTemplateId();
        final Object other$templateId = other.getTemplateId();
        if (this$templateId == null ? other$templateId != null : !this$templateId.equals(other$templateId))
            return false;
        final Object this$metricGroupId = this.getMetricGroupId();
        final Object other$metricGroupId = other.getMetricGroupId();
        if (this$metricGroupId == null ? other$metricGroupId != null : !this$metricGroupId.equals(other$metricGroupId))
            return false;
        // List fields compare by List.equals, which checks size and elements pairwise in order, so
        // the same tags in a different order make the entities unequal.
        final Object this$tags = this.getTags();
        final Object other$tags = other.getTags();
        if (this$tags == null ? other$tags != null : !this$tags.equals(other$tags)) return false;
        final Object this$targetNames = this.getTargetNames();
        final Object other$targetNames = other.getTargetNames();
        if (this$targetNames == null ? other$targetNames != null : !this$targetNames.equals(other$targetNames))
            return false;
        final Object this$targetList = this.getTargetList();
        final Object other$targetList = other.getTargetList();
        if (this$targetList == null ? other$targetList != null : !this$targetList.equals(other$targetList))
            return false;
        final Object this$dataSources = this.getDataSources();
        final Object other$dataSources = other.getDataSources();
        if (this$dataSources == null ? other$dataSources != null : !this$dataSources.equals(other$dataSources))
            return false;
        // Reached only when all fields have matched.
        return true;
    }

    /**
     * Accepts any Metadata, including subclasses. A subclass adding its own fields can override
     * this to return false for plain Metadata.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof Metadata;
    }

    /**
     * Combines the same fields as equals, in the same order, so equal instances always get equal
     * hashes. Changing a field of an entity held in a HashSet or HashMap key changes its hash and
     * strands it in the wrong bucket.
     */
    @Override
    public int hashCode() {
        // Each step computes result = result * 59 + fieldHash, with int overflow wrapping
        // silently.
        final int PRIME = 59;
        int result = 1;
        final Object $id = this.getId();
        // A null field contributes 43. With every field null, the first step gives 1 * 59 + 43 =
        // 102 and the second gives 102 * 59 + 43 = 6061.
        result = result * PRIME + ($id == null ? 43 : $id.hashCode());
        final Object $metricCode = this.getMetricCode();
        result = result * PRIME + ($metricCode == null ? 43 : $metricCode.hashCode());
        final Object $dataSourceId = this.getDataSourceId();
        result = result * PRIME + ($dataSourceId == null ? 43 : $dataSourceId.hashCode());
        final Object $dataSourceTable = this.getDataSourceTable();
        result = result * PRIME + ($dataSourceTable == null ? 43 : $dataSourceTable.hashCode());
        final Object $metricKey = this.getMetricKey();
        result = result * PRIME + ($metricKey == null ? 43 : $metricKey.hashCode());
        final Object $metricName = this.getMetricName();
        result = result * PRIME + ($metricName == null ? 43 : $metricName.hashCode());
        final Object $metricType = this.getMetricType();
        result = result * PRIME + ($metricType == null ? 43 : $metricType.hashCode());
        final Object $metricScope = this.getMetricScope();
        result = result * PRIME + ($metricScope == null ? 43 : $metricScope.hashCode());
        final Object $metricLevel = this.getMetricLevel();
        result = result * PRIME + ($metricLevel == null ? 43 : $metricLevel.hashCode());
        final Object $metricModel = this.getMetricModel();
        result = result * PRIME + ($metricModel == null ? 43 : $metricModel.hashCode());
        final Object $targetMatchRule = this.getTargetMatchRule();
        result = result * PRIME + ($targetMatchRule == null ? 43 : $targetMatchRule.hashCode());
        final Object $metricInterval = this.getMetricInterval();
        result = result * PRIME + ($metricInterval == null ? 43 : $metricInterval.hashCode());
        final Object $dimensionConfigStr = this.getDimensionConfigStr();
        result = result * PRIME + ($dimensionConfigStr == null ? 43 : $dimensionConfigStr.hashCode());
        final Object $analysisDimensionsStr = this.getAnalysisDimensionsStr();
        result = result * PRIME + ($analysisDimensionsStr == null ? 43 : $analysisDimensionsStr.hashCode());
        final Object $dimensionConfig = this.getDimensionConfig();
        result = result * PRIME + ($dimensionConfig == null ? 43 : $dimensionConfig.hashCode());
        final Object $isDeleted = this.getIsDeleted();
        result = result * PRIME + ($isDeleted == null ? 43 : $isDeleted.hashCode());
        final Object $accountId = this.getAccountId();
        result = result * PRIME + ($accountId == null ? 43 : $accountId.hashCode());
        final Object $creationUserId = this.getCreationUserId();
        result = result * PRIME + ($creationUserId == null ? 43 : $creationUserId.hashCode());
        final Object $modifiedUserId = this.getModifiedUserId();
        result = result * PRIME + ($modifiedUserId == null ? 43 : $modifiedUserId.hashCode());
        final Object $creationTime = this.getCreationTime();
        result = result * PRIME + ($creationTime == null ? 43 : $creationTime.hashCode());
        final Object $modifiedTime = this.getModifiedTime();
        result = result * PRIME + ($modifiedTime == null ? 43 : $modifiedTime.hashCode());
        final Object $aggregationConf = this.getAggregationConf();
        result = result * PRIME + ($aggregationConf == null ? 43 : $aggregationConf.hashCode());
        final Object $metricAttribute = this.getMetricAttribute();
        result = result * PRIME + ($metricAttribute == null ? 43 : $metricAttribute.hashCode());
        final Object $templateId = this.getTemplateId();
        result = result * PRIME + ($templateId == null ? 43 : $templateId.hashCode());
        final Object $metricGroupId = this.getMetricGroupId();
        result = result * PRIME + ($metricGroupId == null ? 43 : $metricGroupId.hashCode());
        final Object $tags = this.getTags();
        result = result * PRIME + ($tags == null ? 43 : $tags.hashCode());
        final Object $targetNames = this.getTargetNames();
        result = result * PRIME + ($targetNames == null ? 43 : $targetNames.hashCode());
        final Object $targetList = this.getTargetList();
        result = result * PRIME + ($targetList == null ? 43 : $targetList.hashCode());
        final Object $dataSources = this.getDataSources();
        result = result * PRIME + ($dataSources == null ? 43 : $dataSources.hashCode());
        // Reflects all fields, list contents included, so hashing cost grows with the sizes of the
        // attached lists.
        return result;
    }

    /**
     * Prints every field in declaration order. Null fields print as "null", lists print through
     * their elements' toString, and the dimension configuration appears twice, as text and as an
     * object.
     */
    @Override
    public String toString() {
        // Includes timestamps and user IDs alongside metric settings, and nothing is truncated, so
        // entities with long lists produce long strings.
        return "Metadata(id=" + this.getId() + ", metricCode=" + this.getMetricCode() + ", dataSourceId=" + this.getDataSourceId() + ", dataSourceTable=" + this.getDataSourceTable() + ", metricKey=" + this.getMetricKey() + ", metricName=" + this.getMetricName() + ", metricType=" + this.getMetricType() + ", metricScope=" + this.getMetricScope() + ", metricLevel=" + this.getMetricLevel() + ", metricModel=" + this.getMetricModel() + ", targetMatchRule=" + this.getTargetMatchRule() + ", metricInterval=" + this.getMetricInterval() + ", dimensionConfigStr=" + this.getDimensionConfigStr() + ", analysisDimensionsStr=" + this.getAnalysisDimensionsStr() + ", dimensionConfig=" + this.getDimensionConfig() + ", isDeleted=" + this.getIsDeleted() + ", accountId=" + this.getAccountId() + ", creationUserId=" + this.getCreationUserId() + ", modifiedUserId=" + this.getModifiedUserId() + ", creationTime=" + this.getCreationTime() + ", modifiedTime=" + this.getModifiedTime() + ", aggregationConf=" + this.getAggregationConf() + ", metricAttribute=" + this.getMetricAttribute() + ", templateId=" + this.getTemplateId() + ", metricGroupId=" + this.getMetricGroupId() + ", tags=" + this.getTags() + ", targetNames=" + this.getTargetNames() + ", targetList=" + this.getTargetList() + ", dataSources=" + this.getDataSources() + ")";
    }
}
