/*
 * Declares full CMDB topology sync per account, incremental sync from a list of CI-change maps,
 * and a Redis CI check.
 */
package com.ixnodor.aops.metric.service;

import java.util.List;
import java.util.Map;

/**
 * 初始化拓扑数据
 */
public interface InitCiDateCheck {


    /**
     * 初始化拓扑数据
     *
     * @param accountId
     */
    void syncCmdbAllTarget(long accountId);

    /**
     * 推送增量更新修改拓扑数据
     *
     * @param ciList
     */
    void syncIncrTarget(List<Map<String, Object>> ciList);


    void redisCiCheck();
}
