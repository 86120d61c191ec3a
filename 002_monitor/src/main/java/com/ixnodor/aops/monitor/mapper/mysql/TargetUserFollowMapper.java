/*
 * MyBatis mapper for TargetUserFollowEntity records, using only the operations inherited from
 * BaseMapper.
 */
package com.ixnodor.aops.monitor.mapper.mysql;

import com.ixnodor.aops.monitor.entity.TargetUserFollowEntity;
import com.ixnodor.aops.monitor.mapper.base.BaseMapper;

public interface TargetUserFollowMapper extends BaseMapper<TargetUserFollowEntity> {

}
