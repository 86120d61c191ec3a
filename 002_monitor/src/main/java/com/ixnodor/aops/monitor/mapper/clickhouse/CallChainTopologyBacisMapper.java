package com.ixnodor.aops.monitor.mapper.clickhouse;

import com.ixnodor.aops.monitor.entity.CallChainTopologyBasic;
import com.ixnodor.aops.monitor.mapper.base.BaseMapper;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * Mapper for table {@link com.ixnodor.aops.monitor.entity.CallChainTopologyBasic}
 */
public interface CallChainTopologyBacisMapper extends BaseMapper<CallChainTopologyBasic>{

    /**
     * 根据rootGroupId查询调用链数据
     * @param rootGroupId
     * @param startTime
     * @param endTime
     * @return
     */
    List<CallChainTopologyBasic> selectByRootGroupId(@Param(value = "rootGroupId") String rootGroupId,
                                                     @Param(value = "startTime") Long startTime,
                                                     @Param(value = "endTime") Long endTime);

    /**
     * 根据当前服务查询上游目标
     * @param startTime
     * @param endTime
     * @param modelId
     * @param targetName
     * @return
     */
    List<String> selectPrevoiusListByCurrent(@Param(value = "startTime") Long startTime,
                                             @Param(value = "endTime") Long endTime,
                                             @Param(value = "modelId") String modelId,
                                             @Param(value = "targetName") String targetName);

    /**
     * 根据当前服务查询下游目标
     * @param startTime
     * @param endTime
     * @param modelId
     * @param targetName
     * @return
     */
    List<String> selectNextListByCurrent(@Param(value = "startTime") Long startTime,
                                         @Param(value = "endTime") Long endTime,
                                         @Param(value = "modelId") String modelId,
                                         @Param(value = "targetName") String targetName);

}
