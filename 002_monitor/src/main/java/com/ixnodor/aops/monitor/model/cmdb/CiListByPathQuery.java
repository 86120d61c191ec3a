/*
 * Holds the query parameters for a paged listing of CIs. Every field is boxed, so any of them may
 * be null.
 */
package com.ixnodor.aops.monitor.model.cmdb;

import lombok.Data;

/**
 * 按搜索模板路径查询 ci 列表
 */
@Data
public class CiListByPathQuery {

    private String modelId;

    private Integer searchTemplateId;

    private Integer pageNum;

    private Integer pageSize;
}
