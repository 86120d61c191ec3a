package com.ixnodor.aops.monitor.service;

import com.ixnodor.aops.monitor.model.cmdb.CmdbLevel;
import com.ixnodor.aops.monitor.model.topology.QueryTopologyInfo;
import com.ixnodor.aops.monitor.model.topology.TopologyInfo;

import java.util.List;

/**
 * 资源/拓扑服务 --从CMDB获取数据
 */
public interface TopologyService {

    /**
     * 获取CMDB分层分类
     *
     * @param accountId
     * @param userId
     * @param hierarchyType 分层类型
     * @return
     */
    List<CmdbLevel> getCmdbHierarchy(long accountId, long userId, Integer hierarchyType);

    /**
     * 获取CMDB下的层级数据
     *
     * @param accountId
     * @param userId
     * @param frameworkId
     * @return
     */
    List<CmdbLevel> getCmdbLevel(long accountId, long userId, Integer frameworkId);

    /**
     * 获取拓扑数据
     *
     * @param accountId
     * @param userId
     * @param queryTopologyInfo
     * @return
     */
    TopologyInfo getTopologyInfo(long accountId, long userId, QueryTopologyInfo queryTopologyInfo);
}
