package com.ixnodor.aops.metric.mapper.mysql;

import com.ixnodor.aops.metric.entity.TargetUserFollowEntity;
import com.ixnodor.aops.metric.mapper.base.BaseMapper;

/**
 *
 * mapper
 * <br>
 */
public interface TargetUserFollowMapper extends BaseMapper<TargetUserFollowEntity> {

}
