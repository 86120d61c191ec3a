/*
 * MyBatis mapper for scene entities that only inherits BaseMapper operations.
 */
package com.ixnodor.aops.metric.mapper.mysql;

import com.ixnodor.aops.metric.entity.SceneEntity;
import com.ixnodor.aops.metric.mapper.base.BaseMapper;

public interface MonitorSceneMapper extends BaseMapper<SceneEntity> {
}
