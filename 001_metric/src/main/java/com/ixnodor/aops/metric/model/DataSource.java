/*
 * Maps one row of tbl_monitor_datasource, linking a model to its DODB data source and processing
 * pipeline. Primary keys and tag fields are each held twice, as a JSON string column and as a
 * transient list. Each setter of a pair refreshes its partner, so an object filled from either the
 * database or a request has both forms. The getters are generated and convert nothing.
 */
package com.ixnodor.aops.metric.model;

import com.ixnodor.aops.metric.util.JsonMapperUtils;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

import tk.mybatis.mapper.annotation.KeySql;

/**
 * 指标数据源：一个模型接入的 DODB 数据源及其数据处理流程
 */
@Data
@Table(name = "tbl_monitor_datasource")
public class DataSource {

    /**
     * Filled from the key the database generates on insert.
     */
    @Id
    @KeySql(useGeneratedKeys = true)
    private Long id;

    /**
     * DODB 数据源id
     */
    @Column(name = "datasource_id")
    private Long dataSourceId;

    @Column(name = "model_id")
    private String modelId;

    @Column(name = "model_key_name")
    private String modelKeyName;

    /**
     * DODB 数据处理流程id
     */
    @Column(name = "pipeline_id")
    private Long pipelineId;

    /**
     * primary_keys 主键 JSON，与 primaryKeys 由两个 setter 保持一致
     */
    @JsonIgnore
    @Column(name = "primary_keys")
    private String primaryKeysStr;

    /**
     * Not persisted; it is rebuilt when primaryKeysStr is set.
     */
    @Transient
    private List<PrimaryKey> primaryKeys;

    /**
     * tags_fields 标签字段 JSON，与 tagsFields 由两个 setter 保持一致
     */
    @JsonIgnore
    @Column(name = "tags_fields")
    private String tagsFieldsStr;

    @Transient
    private List<String> tagsFields;

    @Column(name = "status")
    private Integer status;

    @Column(name = "is_deleted")
    private Integer isDeleted;

    @Column(name = "account_id")
    private Long accountId;

    @Column(name = "creation_user_id")
    private Long creationUserId;

    @Column(name = "modified_user_id")
    private Long modifiedUserId;

    @Column(name = "creation_time")
    private Date creationTime;

    @Column(name = "modified_time")
    private Date modifiedTime;

    /**
     * 模型当前主键与已存主键不同（不入库）
     */
    @Transient
    private Boolean primaryKeysChanged;

    /**
     * Stores the list and writes it into primaryKeysStr. A null list leaves the string as it was.
     */
    public void setPrimaryKeys(List<PrimaryKey> primaryKeys) throws JsonProcessingException {
        this.primaryKeys = primaryKeys;
        if (null != primaryKeys) {
            // A JsonProcessingException propagates after primaryKeys has already been replaced,
            // leaving primaryKeysStr with its old text.
            this.primaryKeysStr = JsonMapperUtils.getMapper().writeValueAsString(primaryKeys);
        }
    }

    /**
     * Stores the JSON text and parses it into primaryKeys; blank text is stored but not parsed.
     */
    public void setPrimaryKeysStr(String primaryKeysStr) throws JsonProcessingException {
        this.primaryKeysStr = primaryKeysStr;
        if (StringUtils.isNotBlank(primaryKeysStr)) {
            // Malformed JSON throws after primaryKeysStr has been replaced, so the string and the
            // list can then disagree.
            this.primaryKeys = JsonMapperUtils.getMapper().readValue(primaryKeysStr, new TypeReference<List<PrimaryKey>>() {});
        }
    }

    public void setTagsFields(List<String> tagsFields) {
        this.tagsFields = tagsFields;
        // A null list leaves tagsFieldsStr with its old JSON, so the two can disagree afterwards.
        if (null != tagsFields) {
            this.tagsFieldsStr = JsonMapperUtils.toJSONString(tagsFields);
        }
    }

    public void setTagsFieldsStr(String tagsFieldsStr) {
        this.tagsFieldsStr = tagsFieldsStr;
        // Blank text, e.g. "" or "  ", is stored but tagsFields keeps its previous value.
        if (StringUtils.isNotBlank(tagsFieldsStr)) {
            this.tagsFields = JsonMapperUtils.parseList(tagsFieldsStr, String.class);
        }
    }
}
