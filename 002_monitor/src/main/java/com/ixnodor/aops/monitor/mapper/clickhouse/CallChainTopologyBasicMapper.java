/*
 * Reads the call-chain topology rows that share a root group id within a time window, alongside
 * the generic table operations inherited from BaseMapper.
 */
package com.ixnodor.aops.monitor.mapper.clickhouse;

import com.ixnodor.aops.monitor.entity.CallChainTopologyBasic;
import com.ixnodor.aops.monitor.mapper.base.BaseMapper;

import java.util.List;

public interface CallChainTopologyBasicMapper extends BaseMapper<CallChainTopologyBasic>{


    /**
     * 根据rootGroupId查询调用链数据
     * @param rootGroupId
     * @param startTime
     * @param endTime
     * @return
     */
    List<CallChainTopologyBasic> selectByRootGroupId(String rootGroupId, Long startTime, Long endTime);


}
