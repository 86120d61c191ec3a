package com.ixnodor.aops.metric.mapper.base;

import tk.mybatis.mapper.common.Mapper;
import tk.mybatis.mapper.common.MySqlMapper;

/**
 * 通用mapper
 *
 */
public interface BaseMapper<T> extends Mapper<T>, MySqlMapper<T> {
}
