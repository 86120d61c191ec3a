/*
 * MyBatis mapper for SystemConfigEntity records, exposing only the generic BaseMapper operations.
 */
package com.ixnodor.aops.monitor.mapper.mysql;

import com.ixnodor.aops.monitor.entity.SystemConfigEntity;
import com.ixnodor.aops.monitor.mapper.base.BaseMapper;

public interface SystemConfigMapper extends BaseMapper<SystemConfigEntity> {

}
