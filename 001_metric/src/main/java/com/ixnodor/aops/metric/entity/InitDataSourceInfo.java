/*
 * Has no table or column annotations; a query fills it by matching its result columns to the three
 * property names.
 */
package com.ixnodor.aops.metric.entity;

import java.io.Serializable;

import lombok.Data;

/**
 * 系统初始化记录中的数据存储信息（InitMetricDataSourceMapper.getInitDataSourceInfo 的结果）
 */
@Data
public class InitDataSourceInfo implements Serializable {

    private String name;

    /**
     * 归属，如 METRIC、SCENE
     */
    private String belong;

    /**
     * 初始化结果（JSON，含 id）
     */
    private String result;
}
