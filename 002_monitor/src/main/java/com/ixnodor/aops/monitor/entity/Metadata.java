/*
 * Maps one row of tbl_monitor_metric_metadata through tk.mybatis annotations, with a
 * database-generated id and is_deleted as a 1/0 logical delete flag. The stored dimension_config
 * JSON text and its parsed DimensionConfig are kept in step by their two setters. Each setter
 * writes the other field directly, not through the other setter, so the pair never calls back and
 * forth. setTargetList also derives targetNames from the targets, but only while targetNames is
 * still null or empty. Fields marked @NotNull carry validation messages that apply wherever bean
 * validation is run on this entity.
 */
package com.ixnodor.aops.monitor.entity;

import com.ixnodor.aops.monitor.model.DimensionConfig;
import com.ixnodor.aops.monitor.model.TagInfo;
import com.ixnodor.aops.monitor.model.TargetResource;
import com.ixnodor.aops.monitor.util.JsonMapperUtils;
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
    private String analysisDimension;

    /**
     * Parsed form of dimensionConfigStr, written only by the two dimension setters below.
     */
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
     * Held as raw text, with no parsing or sync logic in this class.
     */
    @Column(name = "aggregation_conf")
    private String  aggregationConf;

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




    /**
     * Derives targetNames from the targets, but only when names are not already present. For
     * example, targets named a and b give [a, b]. A later call with a target named c keeps [a, b],
     * because targetNames is no longer empty.
     */
    public void setTargetList(List<TargetResource> targetList) {
        this.targetList = targetList;
        // A null or empty targetList stores the list but leaves targetNames untouched.
        if (CollectionUtils.isNotEmpty(targetList) && CollectionUtils.isEmpty(targetNames) ) {

            List<String> targetNameList = Lists.newArrayList();
            // Each target's name is added as returned, so a null name becomes a null entry, and
            // duplicates are kept.
            targetList.stream().forEach(t->targetNameList.add(t.getTargetName()));
            this.targetNames = targetNameList;
        }
    }

    /**
     * A null or "" string leaves dimensionConfig as it was rather than clearing it. A
     * whitespace-only string passes isNotEmpty, but JsonMapperUtils.parse returns null for blank
     * text, so dimensionConfig becomes null.
     */
    public void setDimensionConfigStr(String dimensionConfigStr) throws JsonProcessingException {
        this.dimensionConfigStr = dimensionConfigStr;
        if (StringUtils.isNotEmpty(dimensionConfigStr)) {
            // Malformed JSON makes JsonMapperUtils.parse throw IllegalArgumentException after the
            // raw string has already been stored in dimensionConfigStr.
            dimensionConfig    = JsonMapperUtils.parse(dimensionConfigStr, DimensionConfig.class);
        }
    }

    /**
     * A null config is stored as null but leaves the previous dimensionConfigStr in place, so the
     * two fields can disagree after clearing.
     */
    public void setDimensionConfig(DimensionConfig dimensionConfig) throws JsonProcessingException {
        this.dimensionConfig = dimensionConfig;
        if (null != dimensionConfig) {
            // Overwrites any JSON text set earlier, so whichever of the two dimension setters runs
            // last decides the stored text.
            dimensionConfigStr = JsonMapperUtils.toJSONString(dimensionConfig);
        }
    }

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

    public String getAnalysisDimension() {
        return analysisDimension;
    }

    /**
     * Returns whatever the last of setDimensionConfigStr or setDimensionConfig left; it is not
     * re-parsed on read.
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
     * Either set directly or derived from the first non-empty targetList; see setTargetList.
     */
    public List<String> getTargetNames() {
        return targetNames;
    }

    public List<TargetResource> getTargetList() {
        return targetList;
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

    public void setMetricInterval(final String metricInterval) {
        this.metricInterval = metricInterval;
    }

    public void setAnalysisDimension(final String analysisDimension) {
        this.analysisDimension = analysisDimension;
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
     * Setting non-empty names before setTargetList keeps them, since setTargetList only fills
     * targetNames when it is empty.
     */
    public void setTargetNames(final List<String> targetNames) {
        this.targetNames = targetNames;
    }
}
