/*
 * MyBatis mapper for target-metric rows. It adds a batch delete over a collection of target names
 * and three target lookups keyed by metric id, by strategy id, or by both.
 */
package com.ixnodor.aops.metric.mapper.mysql;

import com.ixnodor.aops.metric.entity.TargetMetric;
import com.ixnodor.aops.metric.mapper.base.BaseMapper;
import com.ixnodor.aops.metric.model.Target;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 *
 * mapper
 * <br>
 */
public interface TargetMetricMapper extends BaseMapper<TargetMetric> {

    /**
     * 删除目标指标
     *
     * @param targetNames
     */
    void deleteTargetMetricByIds(@Param("list") Collection targetNames);

    /**
     * Both ids are primitive longs, so neither filter can be null.
     */
    List<Target> selectMetricAndStrategyTarget(@Param("metricId") long metricId, @Param("strategyId") long strategyId);

    /**
     * Metric-only form of the combined lookup.
     */
    List<Target> selectMetricTarget(@Param("metricId") long metricId);

    /**
     * Strategy-only form of the combined lookup; returns an empty list rather than null when
     * nothing matches.
     */
    List<Target> selectStrategyTarget(@Param("strategyId") long strategyId);
}
