/*
 * Holds the refreshable multi-dimension drill-down settings with Lombok accessors: an interval for
 * dimension keys and values (default 86400), an analysis period (30), a drill-down mode (bfs), k
 * (5), a drill depth (-1) and a maximum running time (60).
 */
package com.ixnodor.aops.monitor.configuration;

import lombok.Data;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.context.annotation.Configuration;

/**
 * 多维度下钻相关配置信息
 *
 **/
@RefreshScope
@Data
@Configuration
public class MultiDimensionConfig {
    @Value("${dimenson.key.and.values.time.interval:86400}")
    private Long dimensonKeyAndTimeTimeInterval;

    @Value("${algorithm.analysis.time.period:30}")
    private Long algorithmAnalysisTimePeriod;

    /**
     * The mode is kept as free text, so any string in configuration is accepted here as it stands.
     */
    @Value("${algorithm.analysis.param.drillDownMode:bfs}")
    private String algorithmDrillDownMode;

    @Value("${algorithm.analysis.param.k:5}")
    private Integer algorithmK;

    @Value("${algorithm.analysis.param.drillDepth:-1}")
    private Integer algorithmDrillDepth;

    @Value("${algorithm.analysis.param.maxRunningTime:60}")
    private Integer algorithmMaxRunningTime;
}
