/*
 * MyBatis mapper for template metrics. It lists a template's metrics within one metric model and
 * batch-loads rule and health data by metric id.
 */
package com.ixnodor.aops.metric.mapper.mysql;

import com.ixnodor.aops.metric.entity.MonitorTemplateMetric;
import com.ixnodor.aops.metric.mapper.base.BaseMapper;
import com.ixnodor.aops.metric.model.monitorTemplate.MonitorTemplateMetricVo;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface MonitorTemplateMetricMapper extends BaseMapper<MonitorTemplateMetric> {

    /**
     * 根据监控模板id获取对应的指标列表
     *
     * @param monitorTemplateId 监控模板id
     * @return 指标列表
     */
    List<MonitorTemplateMetricVo> selectByMonitorTemplateId(@Param("metricModel") String metricModel, @Param("monitorTemplateId") Long monitorTemplateId);

    /**
     * 根据id批量查询指标监控策略与健康度
     * @param metricIds
     * @return
     */
    List<MonitorTemplateMetricVo> getTemplateMetricRuleAndHealthByIds(List<Long> metricIds);
}
