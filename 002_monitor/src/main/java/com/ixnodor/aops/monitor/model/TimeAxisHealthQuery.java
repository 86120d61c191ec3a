/*
 * Time-axis health query whose startTime, endTime and interval are primitive longs, so unset
 * values read as 0, not null.
 */
package com.ixnodor.aops.monitor.model;

import java.util.List;

import lombok.Data;

/**
 * 时间轴健康度查询条件；HealthMessageMapper 直接读取这些属性
 */
@Data
public class TimeAxisHealthQuery {

    private String modelId;

    /**
     * 对象名称，为空时取模型下所有实例
     */
    private List<String> targets;

    private List<String> ciIds;

    private long startTime;

    private long endTime;

    /**
     * 聚合粒度(毫秒)，由服务按时间跨度设置
     */
    private long interval;
}
