/*
 * MyBatis mapper for MonitorStrategyEntity records, with only the generic BaseMapper operations.
 */
package com.ixnodor.aops.monitor.mapper.mysql;

import com.ixnodor.aops.monitor.entity.MonitorStrategyEntity;
import com.ixnodor.aops.monitor.mapper.base.BaseMapper;

public interface MonitorStrategyMapper extends BaseMapper<MonitorStrategyEntity> {

}
