package com.ixnodor.aops.metric.mapper.mysql;

import com.ixnodor.aops.metric.entity.Tag;
import com.ixnodor.aops.metric.mapper.base.BaseMapper;

/**
 * 标签管理mapper
 */
public interface TagsMapper extends BaseMapper<Tag> {}
