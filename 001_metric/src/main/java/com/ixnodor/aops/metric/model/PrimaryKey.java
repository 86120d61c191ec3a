package com.ixnodor.aops.metric.model;

import lombok.Data;

/**
 * 数据源主键：模型属性名与其在数据中的映射字段
 */
@Data
public class PrimaryKey {

    /**
     * 模型属性名
     */
    private String key;

    /**
     * 数据中的映射字段，如 metric_tags.host
     */
    private String mappingKey;
}
