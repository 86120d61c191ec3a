/*
 * MyBatis mapper over call chain topology data. List queries filter by account, names, entry
 * application and status and return CallChainTypology views. An update changes a chain's name and
 * status by chain id, and a scene lookup returns CallChainVo items. The list queries take status
 * as primitive int, so a value is always bound, while the update takes Integer and can pass null.
 */
package com.ixnodor.aops.monitor.mapper.mysql;

import com.ixnodor.aops.monitor.entity.CallChainTypologyEntity;
import com.ixnodor.aops.monitor.mapper.base.BaseMapper;
import com.ixnodor.aops.monitor.model.scene.CallChainTypology;
import com.ixnodor.aops.monitor.model.scene.CallChainVo;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface CallChainTypologyMapper extends BaseMapper<CallChainTypologyEntity> {

  /**
   * 获取拓扑图视图 by 账号Id、调用链默认名称、调用链名称、入口应用名称、调用链状态
   */
  List<CallChainTypology> getCallChainTypologyList(@Param("accountId") long accountId,
      @Param("callChainDefaultName") String callChainDefaultName,
      @Param("callChainName") String callChainName,
      @Param("headBizName") String headBizName, @Param("status") int status);

  /**
   * 更新调用链名称和状态 by 调用链id
   */
  void updateCallChainByCallChainId(@Param("callChainId") String callChainId,
      @Param("callChainName") String callChainName, @Param("status") Integer status);

  /**
   * Variant of the list query that takes a single globalName string in place of the separate
   * default-name, name and entry-application filters.
   */
  List<CallChainTypology> getCallChainTypologyListByGlobalName(@Param("accountId") long accountId,
      @Param("globalName") String globalName, @Param("status") int status);

  /**
   * 调用链列表 by 场景id
   */
  List<CallChainVo> getSceneInfo(@Param("sceneId") String sceneId);
}
