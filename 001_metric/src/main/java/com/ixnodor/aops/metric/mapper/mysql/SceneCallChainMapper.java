/*
 * MyBatis mapper for scene call-chain links that only inherits BaseMapper operations.
 */
package com.ixnodor.aops.metric.mapper.mysql;

import com.ixnodor.aops.metric.entity.SceneCallChain;
import com.ixnodor.aops.metric.mapper.base.BaseMapper;

public interface SceneCallChainMapper extends BaseMapper<SceneCallChain> {
}
