/*
 * Lombok bean with a health score, model, target and CI; timestamp is primitive, so it defaults to
 * 0.
 */
package com.ixnodor.aops.monitor.model;

import lombok.Data;

/**
 * 监控器健康度
 */


@Data
public class HealthScoreDto {

    private String healthModel;
    private String healthTarget;
    private String ciId;
    private Double healthScore;
    private long timestamp;


}
