/*
 * MyBatis mapper for per-target health status rows. It pairs one lookup with three deletes: one by
 * model and target, one keeping only listed targets, and one driven by a map.
 */
package com.ixnodor.aops.metric.mapper.mysql;

import com.ixnodor.aops.metric.entity.MonitorTargetHealthStatus;
import com.ixnodor.aops.metric.mapper.base.BaseMapper;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;

/**
 *
 * 单指标健康度mapper
 * <br>
 */
public interface HealthMapper extends BaseMapper<MonitorTargetHealthStatus> {

    /**
     * The Java parameter metricModel is bound under the key modelId, the same key the delete
     * methods use.
     */
    List<MonitorTargetHealthStatus> getTargetHealthStatus(@Param("modelId") String metricModel, @Param("targetName") String targetName,
        @Param("ciId") String ciId);

    /**
     * targetNameList is bound by name, so an empty list reaches the statement as-is.
     */
    void deleteHealthStatusByModelNotInTargets(@Param("modelId") String modelId, @Param("targetNameList") List<String> targetNameList);

    void deleteByModelAndTarget(@Param("modelId") String modelId, @Param("targetName") String targetName);

    /**
     * The map is bound whole under monitorStrategyMap, so the statement reads its String keys and
     * each key's List of Strings by that name.
     */
    void deleteHealthStatusMap(@Param("monitorStrategyMap") Map<String, List<String>> monitorStrategyMap);

}
