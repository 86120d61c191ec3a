package com.ixnodor.aops.metric.service;

import com.ixnodor.aops.metric.model.metadata.TemplateMetricMetadataParam;
import com.ixnodor.aops.metric.model.metadata.TemplateMetricResult;
import com.ixnodor.aops.metric.model.monitorTemplate.MonitorTemplateMetricVo;

import java.util.List;

/**
 * Service - MonitorTemplateMetric.
 */
public interface MonitorTemplateMetricService {

    /**
     * 获取实例
     *
     * @param templateId
     * @param accountId
     * @param userId
     */
    List<MonitorTemplateMetricVo> listMonitorTemplateMetricByTemplateId(String templateId, Long accountId,
                                                                        Long userId);

    /**
     * 批量新增
     *
     * @param accountId
     * @param userId
     * @param templateMetricMetadataParam
     *
     * @return 返回指标名称, 若指标名称重复, 返回相应列表
     */
    TemplateMetricResult batchInsertTemplateMetric(long accountId, long userId,
                                                   TemplateMetricMetadataParam templateMetricMetadataParam);
}
