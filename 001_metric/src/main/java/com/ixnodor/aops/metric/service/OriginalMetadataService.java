package com.ixnodor.aops.metric.service;

import com.ixnodor.aops.metric.entity.OriginalMetricMetadata;

import java.util.List;

/**
 * 原始指标元数据 Service
 */
public interface OriginalMetadataService {
    /**
     * 根据metricKey获取原始指标
     */
    List<OriginalMetricMetadata> getOriginalMetricNoAggr(String modelId, List<String> metricKeys, Integer timewindow);

}
