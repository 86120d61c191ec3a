package com.ixnodor.aops.metric.mapper.mysql;

import com.ixnodor.aops.metric.entity.MonitorMenuEntity;
import com.ixnodor.aops.metric.mapper.base.BaseMapper;

/**
 *
 * MonitorMenuMapper
 * <br>
 */
public interface MonitorMenuMapper extends BaseMapper<MonitorMenuEntity> {

}
