package com.ixnodor.aops.monitor.mapper.base;

import tk.mybatis.mapper.common.Mapper;
import tk.mybatis.mapper.common.MySqlMapper;

/**
 * The interface Base mapper.
 *
 * @param <T> the type parameter
 */
public interface BaseMapper<T> extends Mapper<T>, MySqlMapper<T> {

}
