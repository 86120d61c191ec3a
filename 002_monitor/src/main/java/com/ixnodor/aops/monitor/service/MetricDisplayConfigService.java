package com.ixnodor.aops.monitor.service;

import com.ixnodor.aops.monitor.model.displayconfig.MetricDisplayConfig;

/**
 * @description: 指标显示设置
 */
public interface MetricDisplayConfigService {

    /**
     * 获取指标显示设置
     *
     * @param entity
     * @return
     */
    MetricDisplayConfig getMetricDisplayConfig(MetricDisplayConfig entity);

    /**
     * 编辑指标显示设置
     *
     * @param entity
     * @return
     */
    int editMetricDisplayConfig(MetricDisplayConfig entity);

    /**
     * 删除指标显示设置
     *
     * @param entity
     * @return
     */
    int delMetricDisplayConfig(MetricDisplayConfig entity);
}
