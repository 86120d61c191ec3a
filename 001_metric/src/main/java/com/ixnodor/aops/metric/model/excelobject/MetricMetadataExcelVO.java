/*
 * Holds one metric's metadata for spreadsheet export, Swagger documentation and JSON. The
 * aggregation setting is kept in two forms: the JSON string aggregationConf and the parsed
 * AggregationConfExcelObject. Two converting setters keep the forms in step, each going through
 * one shared static ObjectMapper. The plain object setter, the constructor and the builder store
 * whichever forms they are given and convert nothing. equals and hashCode compare both forms, and
 * only annotated fields become sheet columns.
 */
package com.ixnodor.aops.metric.model.excelobject;

import cn.afterturn.easypoi.excel.annotation.Excel;
import cn.afterturn.easypoi.excel.annotation.ExcelEntity;
import cn.afterturn.easypoi.excel.annotation.ExcelTarget;

import com.ixnodor.aops.metric.model.TargetResource;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.swagger.annotations.ApiModel;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

@ApiModel(value = "MetricMetadata", description = "指标元数据")
@ExcelTarget("metricMetadataExcelVO")
public class MetricMetadataExcelVO implements Serializable {

    /**
     * A single mapper is shared by every instance and both converting setters. The static block
     * below configures it once, when the class is loaded.
     */
    @JsonIgnore
    private static final ObjectMapper objectMapper = new ObjectMapper();

    static {
        // With this feature off, JSON that carries keys AggregationConfExcelObject has no property
        // for is parsed without error, and those keys are dropped.
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    /**
     * The id has no Excel annotation, so it never becomes a sheet column; it still shows up in
     * equality, hashing and toString.
     */
    private Long id;

    @Excel(name = "指标标识")
    private String metricCode;

    @Excel(name = "指标名称")
    private String metricName;

    /**
     * Primitive int, so an unset type reads as 0; the same holds for metricScope below.
     */
    @Excel(name = "指标类型")
    private int metricType;

    @Excel(name = "作用域")
    private int metricScope;

    @Excel(name = "所属模型")
    private String metricModel;

    /**
     * JSON form of aggregationConfExcelObject, left out of JSON output
     */
    @JsonIgnore
    private String aggregationConf;

    /**
     * With show = true, EasyPOI writes the nested object's annotated fields, including its metric
     * sub-rows, under the 聚合配置 header. It reads this field, never the JSON string.
     */
    @ExcelEntity(name = "聚合配置", show = true)
    private AggregationConfExcelObject aggregationConfExcelObject;

    /**
     * The attribute is left out of JSON and has no Excel column, so it travels only through Java
     * code.
     */
    @JsonIgnore
    private String metricAttribute;

    /**
     * The list has no Excel annotation and is not ignored for JSON, so it is kept in JSON but
     * absent from the sheet.
     */
    private List<TargetResource> targetList;


    /**
     * The object is stored first and then serialized into aggregationConf, using its getters for
     * interval, formula, lateness and unit values and the metrics list. Passing null stores null
     * but leaves aggregationConf holding whatever JSON it had. If serialization throws, the new
     * object is already stored while the string still holds its old value.
     */
    public void setAggregationConfObject(AggregationConfExcelObject aggregationConfExcelObject) throws JsonProcessingException {
        this.aggregationConfExcelObject = aggregationConfExcelObject;
        if (null != aggregationConfExcelObject) {
            //预计算表达式
            this.aggregationConf = objectMapper.writeValueAsString(aggregationConfExcelObject);
        }
    }

    /**
     * The string is stored first and then parsed into aggregationConfExcelObject. A null or empty
     * string leaves the previous object untouched. If parsing throws, the new string is kept and
     * the object keeps its old value.
     */
    public void setAggregationConf(String aggregationConf) throws JsonProcessingException {
        this.aggregationConf = aggregationConf;
        if (StringUtils.isNotEmpty(aggregationConf)) {
            //预计算表达式
            this.aggregationConfExcelObject = objectMapper.readValue(aggregationConf, AggregationConfExcelObject.class);
        }
    }

    /**
     * This package-private constructor is reached through the builder. It copies all ten values as
     * given, so aggregationConf and aggregationConfExcelObject are not derived from each other
     * here.
     */
    MetricMetadataExcelVO(final Long id, final String metricCode, final String metricName, final int metricType, final int metricScope, final String metricModel, final String aggregationConf, final AggregationConfExcelObject aggregationConfExcelObject, final String metricAttribute, final List<TargetResource> targetList) {
        this.id = id;
        this.metricCode = metricCode;
        this.metricName = metricName;
        this.metricType = metricType;
        this.metricScope = metricScope;
        this.metricModel = metricModel;
        this.aggregationConf = aggregationConf;
        this.aggregationConfExcelObject = aggregationConfExcelObject;
        this.metricAttribute = metricAttribute;
        this.targetList = targetList;
    }

    /**
     * Each call returns a fresh builder whose fields start as null or 0.
     */
    public static MetricMetadataExcelVOBuilder builder() {
        return new MetricMetadataExcelVOBuilder();
    }

    public Long getId() {
        return this.id;
    }

    public String getMetricCode() {
        return this.metricCode;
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

    public String getAggregationConf() {
        return this.aggregationConf;
    }

    public AggregationConfExcelObject getAggregationConfExcelObject() {
        return this.aggregationConfExcelObject;
    }

    public String getMetricAttribute() {
        return this.metricAttribute;
    }

    public List<TargetResource> getTargetList() {
        return this.targetList;
    }

    public void setId(final Long id) {
        this.id = id;
    }

    public void setMetricCode(final String metricCode) {
        this.metricCode = metricCode;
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

    /**
     * Unlike setAggregationConfObject, this setter leaves aggregationConf unchanged, so the two
     * forms can hold different settings afterwards.
     */
    public void setAggregationConfExcelObject(final AggregationConfExcelObject aggregationConfExcelObject) {
        this.aggregationConfExcelObject = aggregationConfExcelObject;
    }

    public void setMetricAttribute(final String metricAttribute) {
        this.metricAttribute = metricAttribute;
    }

    public void setTargetList(final List<TargetResource> targetList) {
        this.targetList = targetList;
    }

    @Override
    public boolean equals(final Object o) {
        if(o == this) {
            return true;
        }
        if(!(o instanceof MetricMetadataExcelVO)) {
            return false;
        }
        final MetricMetadataExcelVO other = (MetricMetadataExcelVO) o;
        if(!other.canEqual((Object) this)) {
            return false;
        }
        final Object this$id = this.getId();
        final Object other$id = other.getId();
        if(this$id == null ? other$id != null : !this$id.equals(other$id)) {
            return false;
        }
        final Object this$metricCode = this.getMetricCode();
        final Object other$metricCode = other.getMetricCode();
        if(this$metricCode == null ? other$metricCode != null : !this$metricCode.equals(other$metricCode)) {
            return false;
        }
        final Object this$metricName = this.getMetricName();
        final Object other$metricName = other.getMetricName();
        if(this$metricName == null ? other$metricName != null : !this$metricName.equals(other$metricName)) {
            return false;
        }
        // The primitive type and scope are compared with != because they have no null case.
        if(this.getMetricType() != other.getMetricType()) {
            return false;
        }
        if(this.getMetricScope() != other.getMetricScope()) {
            return false;
        }
        final Object this$metricModel = this.getMetricModel();
        final Object other$metricModel = other.getMetricModel();
        if(this$metricModel == null ? other$metricModel != null : !this$metricModel.equals(other$metricModel)) {
            return false;
        }
        final Object this$aggregationConf = this.getAggregationConf();
        final Object other$aggregationConf = other.getAggregationConf();
        if(this$aggregationConf == null ? other$aggregationConf != null : !this$aggregationConf.equals(other$aggregationConf)) {
            return false;
        }
        final Object this$aggregationConfExcelObject = this.getAggregationConfExcelObject();
        final Object other$aggregationConfExcelObject = other.getAggregationConfExcelObject();
        if(this$aggregationConfExcelObject == null ? other$aggregationConfExcelObject != null : !this$aggregationConfExcelObject.equals(other$aggregationConfExcelObject)) {
            return false;
        }
        final Object this$metricAttribute = this.getMetricAttribute();
        final Object other$metricAttribute = other.getMetricAttribute();
        if(this$metricAttribute == null ? other$metricAttribute != null : !this$metricAttribute.equals(other$metricAttribute)) {
            return false;
        }
        final Object this$targetList = this.getTargetList();
        final Object other$targetList = other.getTargetList();
        if(this$targetList == null ? other$targetList != null : !this$targetList.equals(other$targetList)) {
            return false;
        }
        return true;
    }

    /**
     * This is overridden by subclasses to refuse equality with plain instances; equals calls it on
     * the other object.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof MetricMetadataExcelVO;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $id = this.getId();
        result = result * PRIME + ($id == null ? 43 : $id.hashCode());
        final Object $metricCode = this.getMetricCode();
        result = result * PRIME + ($metricCode == null ? 43 : $metricCode.hashCode());
        final Object $metricName = this.getMetricName();
        result = result * PRIME + ($metricName == null ? 43 : $metricName.hashCode());
        // The ints are added directly with no null case; metricType 0 and metricScope 0 add
        // nothing beyond the multiplications.
        result = result * PRIME + this.getMetricType();
        result = result * PRIME + this.getMetricScope();
        final Object $metricModel = this.getMetricModel();
        result = result * PRIME + ($metricModel == null ? 43 : $metricModel.hashCode());
        final Object $aggregationConf = this.getAggregationConf();
        result = result * PRIME + ($aggregationConf == null ? 43 : $aggregationConf.hashCode());
        final Object $aggregationConfExcelObject = this.getAggregationConfExcelObject();
        result = result * PRIME + ($aggregationConfExcelObject == null ? 43 : $aggregationConfExcelObject.hashCode());
        final Object $metricAttribute = this.getMetricAttribute();
        result = result * PRIME + ($metricAttribute == null ? 43 : $metricAttribute.hashCode());
        final Object $targetList = this.getTargetList();
        result = result * PRIME + ($targetList == null ? 43 : $targetList.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // The nested config object prints through its own toString, so its metric list appears
        // inline after the raw JSON string.
        return "MetricMetadataExcelVO(id=" + this.getId() + ", metricCode=" + this.getMetricCode() + ", metricName=" + this.getMetricName() + ", metricType=" + this.getMetricType() + ", metricScope=" + this.getMetricScope() + ", metricModel=" + this.getMetricModel() + ", aggregationConf=" + this.getAggregationConf() + ", aggregationConfExcelObject=" + this.getAggregationConfExcelObject() + ", metricAttribute=" + this.getMetricAttribute() + ", targetList=" + this.getTargetList() + ")";
    }

    /**
     * The builder collects values in fields that mirror the outer class and applies no checks or
     * conversion. Any value never set reaches the built object as null or 0.
     */
    public static class MetricMetadataExcelVOBuilder {
        private Long id;
        private String metricCode;
        private String metricName;
        private int metricType;
        private int metricScope;
        private String metricModel;
        private String aggregationConf;
        private AggregationConfExcelObject aggregationConfExcelObject;
        private String metricAttribute;
        private List<TargetResource> targetList;

        MetricMetadataExcelVOBuilder() {
        }

        public MetricMetadataExcelVOBuilder id(final Long id) {
            this.id = id;
            return this;
        }

        public MetricMetadataExcelVOBuilder metricCode(final String metricCode) {
            this.metricCode = metricCode;
            return this;
        }

        public MetricMetadataExcelVOBuilder metricName(final String metricName) {
            this.metricName = metricName;
            return this;
        }

        public MetricMetadataExcelVOBuilder metricType(final int metricType) {
            this.metricType = metricType;
            return this;
        }

        public MetricMetadataExcelVOBuilder metricScope(final int metricScope) {
            this.metricScope = metricScope;
            return this;
        }

        public MetricMetadataExcelVOBuilder metricModel(final String metricModel) {
            this.metricModel = metricModel;
            return this;
        }

        public MetricMetadataExcelVOBuilder aggregationConf(final String aggregationConf) {
            this.aggregationConf = aggregationConf;
            return this;
        }

        public MetricMetadataExcelVOBuilder aggregationConfExcelObject(final AggregationConfExcelObject aggregationConfExcelObject) {
            this.aggregationConfExcelObject = aggregationConfExcelObject;
            return this;
        }

        public MetricMetadataExcelVOBuilder metricAttribute(final String metricAttribute) {
            this.metricAttribute = metricAttribute;
            return this;
        }

        public MetricMetadataExcelVOBuilder targetList(final List<TargetResource> targetList) {
            this.targetList = targetList;
            return this;
        }

        /**
         * Each call builds a new instance from the current values. Building twice from one builder
         * gives two objects that share the same targetList and config object references.
         */
        public MetricMetadataExcelVO build() {
            return new MetricMetadataExcelVO(this.id, this.metricCode, this.metricName, this.metricType, this.metricScope, this.metricModel, this.aggregationConf, this.aggregationConfExcelObject, this.metricAttribute, this.targetList);
        }

        @Override
        public String toString() {
            // The text form prints the builder's pending values by reading its fields directly,
            // without calling any getters.
            return "MetricMetadataExcelVO.MetricMetadataExcelVOBuilder(id=" + this.id + ", metricCode=" + this.metricCode + ", metricName=" + this.metricName + ", metricType=" + this.metricType + ", metricScope=" + this.metricScope + ", metricModel=" + this.metricModel + ", aggregationConf=" + this.aggregationConf + ", aggregationConfExcelObject=" + this.aggregationConfExcelObject + ", metricAttribute=" + this.metricAttribute + ", targetList=" + this.targetList + ")";
        }
    }
}
