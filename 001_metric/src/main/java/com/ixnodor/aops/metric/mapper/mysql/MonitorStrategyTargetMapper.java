package com.ixnodor.aops.metric.mapper.mysql;

import com.ixnodor.aops.metric.entity.MonitorStrategyTargetEntity;
import com.ixnodor.aops.metric.mapper.base.BaseMapper;

/**
 *
 * mapper
 * <br>
 */
public interface MonitorStrategyTargetMapper extends BaseMapper<MonitorStrategyTargetEntity> {
}
