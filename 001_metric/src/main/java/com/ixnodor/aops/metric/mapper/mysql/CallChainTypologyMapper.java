/*
 * MyBatis mapper for call-chain typology records. Beyond the BaseMapper operations it declares an
 * account-scoped filtered list, an update keyed by call-chain id, and scene lookups by a list of
 * scene ids. Each @Param name is the key its mapped statement reads, so renaming one breaks the
 * binding.
 */
package com.ixnodor.aops.metric.mapper.mysql;

import com.ixnodor.aops.metric.entity.CallChainTypologyEntity;
import com.ixnodor.aops.metric.mapper.base.BaseMapper;
import com.ixnodor.aops.metric.model.MonitorRuleParam;
import com.ixnodor.aops.metric.model.scene.CallChainTypology;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface CallChainTypologyMapper extends BaseMapper<CallChainTypologyEntity> {

    /**
     * status is a primitive int, so callers cannot pass null to leave it out; some concrete value
     * is always bound.
     */
    List<CallChainTypology> getCallChainTypologyList(@Param("accountId") long accountId, @Param("callChainDefaultName") String callChainDefaultName,
        @Param("callChainName") String callChainName, @Param("headBizName") String headBizName, @Param("status") int status);

    /**
     * Unlike the list query, status here is a boxed Integer, so null can be passed.
     */
    int updateCallChainByCallChainId(@Param("callChainId") String callChainId, @Param("callChainDefaultName") String callChainDefaultName,
        @Param("status") Integer status);

    /**
     * 获取场景信息列表
     * 
     * @param sceneIds
     * @return
     */
    List<CallChainTypology> getSceneInfoList(@Param("sceneIds") List<String> sceneIds);

    /**
     * The whole MonitorRuleParam is bound under one name, so the statement reaches its fields
     * through the monitorRuleParam prefix.
     */
    List<CallChainTypology> listSceneByShard(@Param("monitorRuleParam") MonitorRuleParam monitorRuleParam,
        @Param("sceneIds") List<String> sceneIds);

}
