/*
 * A serializable metric definition bean that holds several configurations twice: as a JSON string
 * and as a parsed object. Its custom setters keep each pair in step by deriving one side from the
 * other through one shared Jackson mapper. An empty or null input updates only its own side, so
 * the two sides of a pair can then disagree. Call order matters: the interval setter changes the
 * aggregation config only if one already exists. The list of target names is filled from the
 * target list only while it is still empty.
 */
package com.ixnodor.aops.metric.model;

import com.ixnodor.aops.metric.util.JsonMapperUtils;
import com.ixnodor.aops.metric.util.TimeIntervalUtils;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Lombok's equals and hashCode cover every instance field, both sides of each pair included, so
 * two beans with the same parsed object but different stored strings compare unequal.
 */
@Data
@ToString
@EqualsAndHashCode
public class MetricMetadata implements Serializable {


    /**
     * One static mapper serves every instance, and all string-to-object and object-to-string
     * conversions below go through it.
     */
    @JsonIgnore
    private static final ObjectMapper objectMapper;
    static {
        objectMapper = new ObjectMapper();
        // With this off, a stored string carrying keys the target class lacks still parses instead
        // of throwing from the setters.
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    private Long id;
    private boolean metricRelationHealth;
    private Long dataSourceId;
    private String dataSourceTable;
    private String metricCode;
    private String metricKey;
    private String metricName;
    private int metricType;
    private int metricScope;
    private String metricModel;
    private Integer metricLevel;
    private String targetMatchRule;
    private List<String> analysisDimensions;
    private String analysisDimensionsStr;
    /**
     * This default holds until the interval setter runs; it is not pushed into an aggregation
     * config that is set later.
     */
    private String metricInterval = "1m";

    /**
     * With the string form ignored, this bean's JSON carries only the object; reading that JSON
     * back calls the object setter, which rebuilds this string.
     */
    @JsonIgnore
    private String aggregationConf;
    private AggregationConfObject aggregationConfObject;

    @JsonIgnore
    private String metricAttribute;
    private MetricAttributeObject metricAttributeObject;
    private String dimensionConfigStr;
    private DimensionConfig dimensionConfig;
    private String actualDimensionConfigStr;
    private DimensionConfig actualDimensionConfig;
    private List<TagInfo> tags;

    private List<String> targetNames;

    private List<TargetResource> targetList;
    private Boolean isDataAccess;

    private Long monitorStrategyId;
    private Integer monitorStrategyStatus;
    private Integer monitorStrategyHealthRunStatus;


    /**
     * These four fields are left out of the JSON output when null, rather than written as null.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Integer ruleType;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Long ruleId;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String strategyName;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private List<DimensionMetricGraph> dimensionMetricGraphs;

    /**
     * A blank string is stored as given but leaves the parsed list as it was. For example, a
     * string holding the JSON array of "host" and "region" yields a two-element list.
     */
    public void setAnalysisDimensionsStr(String analysisDimensionsStr) {
        this.analysisDimensionsStr = analysisDimensionsStr;
        if (StringUtils.isNotBlank(analysisDimensionsStr)) {
            this.analysisDimensions = JsonMapperUtils.parseList(analysisDimensionsStr, String.class);
        }
    }

    /**
     * A null or empty list leaves the stored string as it was, so the string may still describe an
     * older list.
     */
    public void setAnalysisDimensions(List<String> analysisDimensions) {
        this.analysisDimensions = analysisDimensions;
        if (CollectionUtils.isNotEmpty(analysisDimensions)) {
            this.analysisDimensionsStr = JsonMapperUtils.toJSONString(analysisDimensions);
        }
    }

    /**
     * A null object leaves the previous string in place. If writing fails, the object is already
     * assigned and the exception reaches the caller.
     */
    public void setAggregationConfObject(AggregationConfObject aggregation) throws JsonProcessingException {
        this.aggregationConfObject = aggregation;
        if (null != aggregation) {
            this.aggregationConf = objectMapper.writeValueAsString(aggregation);
        }
    }

    /**
     * On a parse failure the new string is already stored while the object keeps its old value, so
     * the pair disagrees until the next successful set.
     */
    public void setAggregationConf(String aggregationConf) throws JsonProcessingException {
        this.aggregationConf = aggregationConf;
        if(StringUtils.isNotEmpty(aggregationConf)) {
            this.aggregationConfObject = objectMapper.readValue(aggregationConf, AggregationConfObject.class);
        }
    }

    public void setMetricAttribute(String metricAttribute) throws JsonProcessingException {
        this.metricAttribute = metricAttribute;
        if(StringUtils.isNotEmpty(metricAttribute)) {
            this.metricAttributeObject = objectMapper.readValue(metricAttribute, MetricAttributeObject.class);

        }
    }

    /**
     * The mirror of setMetricAttribute: a null argument clears the object but keeps the old
     * string.
     */
    public void setMetricAttributeObject(MetricAttributeObject metricAttributeObject) throws JsonProcessingException {
        this.metricAttributeObject = metricAttributeObject;
        if (null != metricAttributeObject) {
            this.metricAttribute = objectMapper.writeValueAsString(metricAttributeObject);
        }
    }

    /**
     * Names are derived only when the list is non-empty and no names exist yet. Targets A and B
     * yield the names [A, B] in list order; a target without a name adds null.
     */
    public void setTargetList(List<TargetResource> targetList) {
        this.targetList = targetList;
        if(CollectionUtils.isNotEmpty(targetList) && CollectionUtils.isEmpty(this.targetNames)) {
            List<String> targetNameList = Lists.newArrayList();
            targetList.stream().forEach(t -> {
                targetNameList.add(t.getTargetName());
            });
            this.targetNames = targetNameList;
        }
    }

    /**
     * While names are present, later calls are ignored. While the field is null or empty, any
     * value is accepted, null included. To replace names that are already set, use
     * updateTargetNames.
     */
    public void setTargetNames(List<String> targetNames) {
        if(CollectionUtils.isEmpty(this.targetNames)) {
            this.targetNames = targetNames;
        }
    }

    /**
     * Overwrites without conditions, bypassing the keep-first rule of setTargetNames.
     */
    public void updateTargetNames(List<String> targetNames) {
        this.targetNames = targetNames;
    }

    /**
     * Without an aggregation config, only the string is stored. With one, the config gets the
     * interval text and its seconds value, and then is written out again so the stored string
     * matches.
     */
    public void setMetricInterval(String metricInterval) throws JsonProcessingException {
        this.metricInterval = metricInterval;
        if (aggregationConfObject != null) {
            this.aggregationConfObject.setInterval(metricInterval);
            // 将原 TimeInterval 转换为对应的秒数
            this.aggregationConfObject.setIntervalSeconds(TimeIntervalUtils.toSeconds(metricInterval));
            this.aggregationConf = objectMapper.writeValueAsString(this.aggregationConfObject);
        }
    }

    /**
     * This pair and the one below follow the same rules as the aggregation pair: empty input
     * touches only its own side, and parse or write errors propagate.
     */
    public void setDimensionConfigStr(String dimensionConfigStr) throws JsonProcessingException {
        this.dimensionConfigStr = dimensionConfigStr;
        if(StringUtils.isNotEmpty(dimensionConfigStr)) {
            this.dimensionConfig = objectMapper.readValue(dimensionConfigStr, DimensionConfig.class);

        }
    }

    public void setDimensionConfig(DimensionConfig dimensionConfig) throws JsonProcessingException {
        this.dimensionConfig = dimensionConfig;
        if (null != dimensionConfig) {
            this.dimensionConfigStr = objectMapper.writeValueAsString(dimensionConfig);
        }
    }

    /**
     * A second, independent dimension configuration parsed into the same type; changing one pair
     * never touches the other.
     */
    public void setActualDimensionConfigStr(String actualDimensionConfigStr) throws JsonProcessingException {
        this.actualDimensionConfigStr = actualDimensionConfigStr;
        if(StringUtils.isNotEmpty(actualDimensionConfigStr)) {
            this.actualDimensionConfig = objectMapper.readValue(actualDimensionConfigStr, DimensionConfig.class);
        }
    }

    public void setActualDimensionConfig(DimensionConfig actualDimensionConfig) throws JsonProcessingException {
        this.actualDimensionConfig = actualDimensionConfig;
        if (null != actualDimensionConfig) {
            this.actualDimensionConfigStr = objectMapper.writeValueAsString(actualDimensionConfig);
        }
    }

    /**
     * Written-out accessors; Lombok does not generate a method that already exists, so these take
     * precedence. The getters for paired fields return whatever each side currently holds, without
     * converting anything.
     */
    public Long getId() {
        return this.id;
    }

    public boolean isMetricRelationHealth() {
        return this.metricRelationHealth;
    }

    public Long getDataSourceId() {
        return this.dataSourceId;
    }

    public String getDataSourceTable() {
        return this.dataSourceTable;
    }

    public String getMetricCode() {
        return this.metricCode;
    }

    public String getMetricKey() {
        return this.metricKey;
    }

    public String getMetricName() {
        return this.metricName;
    }

    public int getMetricType() {
        return this.metricType;
    }

    public int getMetricScope() {
        return this.metricScope;
    }

    public String getMetricModel() {
        return this.metricModel;
    }

    public Integer getMetricLevel() {
        return this.metricLevel;
    }

    public String getTargetMatchRule() {
        return this.targetMatchRule;
    }

    public List<String> getAnalysisDimensions() {
        return this.analysisDimensions;
    }

    public String getAnalysisDimensionsStr() {
        return this.analysisDimensionsStr;
    }

    public String getMetricInterval() {
        return this.metricInterval;
    }

    public String getAggregationConf() {
        return this.aggregationConf;
    }

    public AggregationConfObject getAggregationConfObject() {
        return this.aggregationConfObject;
    }

    public String getMetricAttribute() {
        return this.metricAttribute;
    }

    public MetricAttributeObject getMetricAttributeObject() {
        return this.metricAttributeObject;
    }

    public String getDimensionConfigStr() {
        return this.dimensionConfigStr;
    }

    public DimensionConfig getDimensionConfig() {
        return this.dimensionConfig;
    }

    public String getActualDimensionConfigStr() {
        return this.actualDimensionConfigStr;
    }

    public DimensionConfig getActualDimensionConfig() {
        return this.actualDimensionConfig;
    }

    public List<TagInfo> getTags() {
        return this.tags;
    }

    public List<String> getTargetNames() {
        return this.targetNames;
    }

    public List<TargetResource> getTargetList() {
        return this.targetList;
    }

    /**
     * The getter keeps the field's "is" prefix, so bean tools name this property after the full
     * getter suffix.
     */
    public Boolean getIsDataAccess() {
        return this.isDataAccess;
    }

    public Long getMonitorStrategyId() {
        return this.monitorStrategyId;
    }

    public Integer getMonitorStrategyStatus() {
        return this.monitorStrategyStatus;
    }

    public Integer getMonitorStrategyHealthRunStatus() {
        return this.monitorStrategyHealthRunStatus;
    }

    public Integer getRuleType() {
        return this.ruleType;
    }

    public Long getRuleId() {
        return this.ruleId;
    }

    public String getStrategyName() {
        return this.strategyName;
    }

    public List<DimensionMetricGraph> getDimensionMetricGraphs() {
        return this.dimensionMetricGraphs;
    }

    /**
     * Plain setters for fields with no paired form; none of them triggers any derivation.
     */
    public void setId(final Long id) {
        this.id = id;
    }

    public void setMetricRelationHealth(final boolean metricRelationHealth) {
        this.metricRelationHealth = metricRelationHealth;
    }

    public void setDataSourceId(final Long dataSourceId) {
        this.dataSourceId = dataSourceId;
    }

    public void setDataSourceTable(final String dataSourceTable) {
        this.dataSourceTable = dataSourceTable;
    }

    public void setMetricCode(final String metricCode) {
        this.metricCode = metricCode;
    }

    public void setMetricKey(final String metricKey) {
        this.metricKey = metricKey;
    }

    public void setMetricName(final String metricName) {
        this.metricName = metricName;
    }

    public void setMetricType(final int metricType) {
        this.metricType = metricType;
    }

    public void setMetricScope(final int metricScope) {
        this.metricScope = metricScope;
    }

    public void setMetricModel(final String metricModel) {
        this.metricModel = metricModel;
    }

    public void setMetricLevel(final Integer metricLevel) {
        this.metricLevel = metricLevel;
    }

    public void setTargetMatchRule(final String targetMatchRule) {
        this.targetMatchRule = targetMatchRule;
    }

    /**
     * Stores the caller's list reference as is.
     */
    public void setTags(final List<TagInfo> tags) {
        this.tags = tags;
    }

    public void setIsDataAccess(final Boolean isDataAccess) {
        this.isDataAccess = isDataAccess;
    }

    public void setMonitorStrategyId(final Long monitorStrategyId) {
        this.monitorStrategyId = monitorStrategyId;
    }

    public void setMonitorStrategyStatus(final Integer monitorStrategyStatus) {
        this.monitorStrategyStatus = monitorStrategyStatus;
    }

    public void setMonitorStrategyHealthRunStatus(final Integer monitorStrategyHealthRunStatus) {
        this.monitorStrategyHealthRunStatus = monitorStrategyHealthRunStatus;
    }

    public void setRuleType(final Integer ruleType) {
        this.ruleType = ruleType;
    }

    public void setRuleId(final Long ruleId) {
        this.ruleId = ruleId;
    }

    public void setStrategyName(final String strategyName) {
        this.strategyName = strategyName;
    }

    /**
     * Stores the graph list reference; when null, it is omitted from JSON because of its NON_NULL
     * rule.
     */
    public void setDimensionMetricGraphs(final List<DimensionMetricGraph> dimensionMetricGraphs) {
        this.dimensionMetricGraphs = dimensionMetricGraphs;
    }

}
