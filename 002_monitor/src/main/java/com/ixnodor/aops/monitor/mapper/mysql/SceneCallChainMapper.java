/*
 * MyBatis mapper for SceneCallChain records that adds a batch fetch for a list of scene ids, bound
 * to the statement as sceneIds.
 */
package com.ixnodor.aops.monitor.mapper.mysql;

import com.ixnodor.aops.monitor.entity.SceneCallChain;
import com.ixnodor.aops.monitor.mapper.base.BaseMapper;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface SceneCallChainMapper extends BaseMapper<SceneCallChain> {
	List<SceneCallChain> selectBySceneIds(@Param("sceneIds")List<Long> sceneIds);
}
