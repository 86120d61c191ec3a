/*
 * Declares MyBatis queries over call-chain topology data: paged listings of root groups and of
 * target names, each with a matching count. It also declares a lookup of one root group's rows in
 * a time window. These sit beside the generic BaseMapper methods for CallChainTopologyBasic.
 */
package com.ixnodor.aops.metric.mapper.clickhouse;

import com.ixnodor.aops.metric.entity.callchain.CallChainTopologyBasic;
import com.ixnodor.aops.metric.mapper.base.BaseMapper;
import com.ixnodor.aops.metric.model.callchain.CallChainRootVo;
import com.ixnodor.aops.metric.model.callchain.CallChainTargetVo;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface CallChainTopologyBacisMapper extends BaseMapper<CallChainTopologyBasic> {
    /**
     * Takes the same rootGroupName filter as getCallChainRootGroup, so this count gives the total
     * that its pageIndex and pageSize pages run over.
     */
    Long selectCallChainRootGroupCount(@Param("rootGroupName") String rootGroupName);

    /**
     * Counterpart count for getCallChainTargetNames, filtered by both rootGroupName and
     * targetName.
     */
    Long selectCallChainTargetNameCount(@Param("rootGroupName") String rootGroupName,
                                        @Param("targetName") String targetName);

    /**
     * Returns CallChainTopologyBasic entity rows for one rootGroupId between startTime and
     * endTime, rather than the view objects of the paged listings.
     */
    List<CallChainTopologyBasic> selectByRootGroupId(@Param("rootGroupId") String rootGroupId,
                                                     @Param("startTime") Long startTime,
                                                     @Param("endTime") Long endTime);

    List<CallChainRootVo> getCallChainRootGroup(@Param("rootGroupName") String rootGroupName,
                                                @Param("pageIndex") Integer pageIndex,
                                                @Param("pageSize") Integer pageSize);

    List<CallChainTargetVo> getCallChainTargetNames(@Param("rootGroupName") String rootGroupName,
                                                    @Param("targetName") String targetName,
                                                    @Param("pageIndex") Integer pageIndex,
                                                    @Param("pageSize") Integer pageSize);
}
