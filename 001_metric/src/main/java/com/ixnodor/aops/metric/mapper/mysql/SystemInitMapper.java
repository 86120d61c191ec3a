package com.ixnodor.aops.metric.mapper.mysql;

import com.ixnodor.aops.metric.entity.SystemInit;
import com.ixnodor.aops.metric.mapper.base.BaseMapper;

/**
 * 版本初始化
 */
public interface SystemInitMapper extends BaseMapper<SystemInit> {
}
