/*
 * MyBatis mapper for metric-to-job relations that adds a lookup by metric id collection.
 */
package com.ixnodor.aops.metric.mapper.mysql;

import com.ixnodor.aops.metric.entity.MetricJobRelation;
import com.ixnodor.aops.metric.mapper.base.BaseMapper;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface MetricJobRelationMapper extends BaseMapper<MetricJobRelation> {

    List<MetricJobRelation> getMetricJobRelationsByMetricIds(@Param("metricIds") Collection metricIds);
}
