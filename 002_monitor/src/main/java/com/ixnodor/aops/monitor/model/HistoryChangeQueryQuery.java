/*
 * Request holder whose fields are all boxed, so any of them may arrive null and readers must
 * check.
 */
package com.ixnodor.aops.monitor.model;

import lombok.Data;

/**
 * 查询CI历史变更的请求参数
 */
@Data
public class HistoryChangeQueryQuery {

    private Integer pageNum;

    private Integer pageSize;

    private Long startTime;

    private Long endTime;

    private String modelId;

    private String ciId;
}
