package com.ixnodor.aops.metric.mapper.mysql;

import com.ixnodor.aops.metric.entity.MetricTags;
import com.ixnodor.aops.metric.mapper.base.BaseMapper;

/**
 * 指标标签mapper
 */
public interface MetricTagsMapper extends BaseMapper<MetricTags> {}
