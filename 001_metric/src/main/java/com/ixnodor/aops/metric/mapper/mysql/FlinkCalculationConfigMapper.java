/*
 * MyBatis mapper for Flink calculation configs that adds one batch update keyed by unique id.
 */
package com.ixnodor.aops.metric.mapper.mysql;

import com.ixnodor.aops.metric.entity.FlinkCalculationConfig;
import com.ixnodor.aops.metric.mapper.base.BaseMapper;

import java.util.Collection;

/**
 * flink计算配置mapper
 * <br>
 */
public interface FlinkCalculationConfigMapper extends BaseMapper<FlinkCalculationConfig> {

    void updateFlinkCalculationConfigByUniqueId(Collection uniqueIds);
}
