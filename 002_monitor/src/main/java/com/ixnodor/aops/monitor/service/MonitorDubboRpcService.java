package com.ixnodor.aops.monitor.service;

import com.ixnodor.aops.monitor.model.GraphResultInfo;
import com.ixnodor.aops.monitor.model.MetricGraphModel;
import com.ixnodor.aops.monitor.model.MonitorMenuInfo;

/**
 * @description: 提供给外部服务的Dubbo RPC接口
 */
public interface MonitorDubboRpcService {
    /**
     * @param accountId     租户id
     * @param metricGraphVo 图表查询
     * @return GraphResultInfo
     */
    GraphResultInfo getDimensionMetricGraph(long accountId, MetricGraphModel metricGraphVo);

    /**
     * @param menuId 菜单ID
     * @return menuInfo
     */
    MonitorMenuInfo getMonitorMenuInfo(String menuId);
}
