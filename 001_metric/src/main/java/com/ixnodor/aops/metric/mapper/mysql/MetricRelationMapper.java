package com.ixnodor.aops.metric.mapper.mysql;

import com.ixnodor.aops.metric.entity.MetricRelation;
import com.ixnodor.aops.metric.mapper.base.BaseMapper;

/**
 *
 * mapper
 * <br>
 */
public interface MetricRelationMapper extends BaseMapper<MetricRelation> {
}
