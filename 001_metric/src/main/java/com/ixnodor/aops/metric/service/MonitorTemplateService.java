package com.ixnodor.aops.metric.service;

import com.ixnodor.aops.metric.entity.MonitorTemplate;
import com.ixnodor.aops.metric.model.monitorTemplate.MonitorTemplateSummaryVo;
import com.github.pagehelper.PageInfo;

/**
 * 监控模板Service
 */
public interface MonitorTemplateService {
    /**
     * 分页查询监控模板
     */
    PageInfo<MonitorTemplateSummaryVo> listMonitorTemplateOfPage(Integer pageNum, Integer pageSize, Long accountId);

    /**
     * 通过templateId查询模板详情
     */
    MonitorTemplate selectDetailByTemplateId(Long templateId);

    /**
     * 插入模板与模板与指标关系
     */
    int insertMetricTemplate(MonitorTemplate monitorTemplate);

    /**
     * 删除监控模板
     */
    int deleteMetricTemplate(Long templateId);

    /**
     * 更新监控模板
     */
    int updateMetricTemplate(MonitorTemplate monitorTemplate);
}
