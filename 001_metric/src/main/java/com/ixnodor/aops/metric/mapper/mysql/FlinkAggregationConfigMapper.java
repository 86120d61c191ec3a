/*
 * MyBatis mapper for Flink aggregation configs that adds a batch scope update and a batch delete
 * by id to BaseMapper.
 */
package com.ixnodor.aops.metric.mapper.mysql;

import com.ixnodor.aops.metric.entity.FlinkAggregationConfig;
import com.ixnodor.aops.metric.mapper.base.BaseMapper;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 *
 * flink聚合配置mapper
 * <br>
 */
public interface FlinkAggregationConfigMapper extends BaseMapper<FlinkAggregationConfig> {

    /**
     * Returns the affected-row count that MyBatis reports for the batch.
     */
    int updateFlinkAggregationConfigScopeByIds(@Param("flinkAggregationConfigs") List<FlinkAggregationConfig> flinkAggregationConfigs);

    int deleteFlinkAggregationConfigByIds(Collection ids);
}
