/*
 * Declares MyBatis reads of health score data within a time window given as primitive longs, so
 * both ends must always be supplied. getHealthScore returns one HealthScoreDto; MyBatis yields
 * null when no row matches and throws when more than one comes back. The list methods read many
 * targets at once, or per-metric health for one model.
 */
package com.ixnodor.aops.metric.mapper.clickhouse;

import com.ixnodor.aops.metric.model.health.HealthScoreDto;
import com.ixnodor.aops.metric.model.health.MetricHealth;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.ibatis.annotations.Param;

/**
 * Description: healthMessage 信息表
 *
 */

public interface HealthMessageMapper {

    HealthScoreDto getHealthScore(@Param("healthModel") String healthModel,
                                  @Param("healthTarget") String healthTarget,
                                  @Param("startTime") long startTime,
                                  @Param("endTime") long endTime);

    /**
     * The target names reach the statement as ciIds, not under their Java name, alongside the
     * modelIds set.
     */
    List<HealthScoreDto> getMaxTimeHealthDataListByCiIds(@Param("startTime") long startTime, @Param("endTime") long endTime,
                                                         @Param("modelIds") Set<String> modelIds, @Param("ciIds") Collection<String> targetNameList);

    List<MetricHealth> getMinMetricHealthList(@Param("modelId") String modelId, @Param("startTime") long startTime, @Param("endTime") long endTime);
}
