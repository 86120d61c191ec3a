/*
 * MyBatis mapper for MetricDisplayConfigEntity records, relying only on the inherited BaseMapper
 * operations.
 */
package com.ixnodor.aops.monitor.mapper.mysql;

import com.ixnodor.aops.monitor.entity.MetricDisplayConfigEntity;
import com.ixnodor.aops.monitor.mapper.base.BaseMapper;

public interface MetricDisplayConfigMapper extends BaseMapper<MetricDisplayConfigEntity> {

}
