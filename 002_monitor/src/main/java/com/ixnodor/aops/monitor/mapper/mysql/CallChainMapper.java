/*
 * MyBatis mapper for CallChainEntity records that adds a lookup returning one entity for a scene
 * id.
 */
package com.ixnodor.aops.monitor.mapper.mysql;

import com.ixnodor.aops.monitor.entity.CallChainEntity;
import com.ixnodor.aops.monitor.mapper.base.BaseMapper;

public interface CallChainMapper extends BaseMapper<CallChainEntity> {
	CallChainEntity getSceneInfo(String sceneId);
}
