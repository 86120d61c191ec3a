package com.ixnodor.aops.monitor.entity;

import lombok.Data;

/**
 * 数据源主键配置，元素来自指标数据源的 primary_keys json 列表
 */
@Data
public class PrimaryKey {

    private String key;

    private String mappingKey;
}
