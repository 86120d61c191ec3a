package com.ixnodor.aops.metric.mapper.mysql;

import com.ixnodor.aops.metric.entity.SceneUserRefEntity;
import com.ixnodor.aops.metric.mapper.base.BaseMapper;

/**
 *
 * mapper
 * <br>
 */
public interface SceneUserRefMapper extends BaseMapper<SceneUserRefEntity> {

}
