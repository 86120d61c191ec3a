/*
 * MyBatis mapper for MonitorTargetHealthStatus, using only the operations inherited from
 * BaseMapper.
 */
package com.ixnodor.aops.monitor.mapper.mysql;

import com.ixnodor.aops.monitor.mapper.base.BaseMapper;
import com.ixnodor.aops.monitor.model.MonitorTargetHealthStatus;

public interface HealthMapper extends BaseMapper<MonitorTargetHealthStatus> {

}
