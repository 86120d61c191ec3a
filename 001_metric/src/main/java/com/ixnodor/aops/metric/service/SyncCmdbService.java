package com.ixnodor.aops.metric.service;

import java.util.List;
import java.util.Map;

/**
 * CMDB数据同步服务
 */
public interface SyncCmdbService {
    /**
     * 同步实例
     */
    void syncIncrTarget(List<Map<String,Object>> dataList);
}
