/*
 * MyBatis mapper for TargetMetric records that adds a bulk delete taking a raw Collection of ids,
 * bound to the statement under the name list.
 */
package com.ixnodor.aops.monitor.mapper.mysql;

import com.ixnodor.aops.monitor.entity.TargetMetric;
import com.ixnodor.aops.monitor.mapper.base.BaseMapper;

import java.util.Collection;

import org.apache.ibatis.annotations.Param;

public interface TargetMetricMapper extends BaseMapper<TargetMetric> {

  void deleteTargetMetricByIds(@Param("list")Collection targetMetricIds);
}
