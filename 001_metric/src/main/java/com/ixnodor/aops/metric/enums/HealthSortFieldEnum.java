package com.ixnodor.aops.metric.enums;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * 实例列表排序字段, used as the key of TargetQuery.sortMap, e.g. {"healthscore": 1}.
 */
public enum HealthSortFieldEnum {

    /**
     * 健康度
     */
    @JsonProperty("healthscore")
    HEALTH

}
