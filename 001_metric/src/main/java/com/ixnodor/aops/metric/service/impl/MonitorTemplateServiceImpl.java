package com.ixnodor.aops.metric.service.impl;

import com.ixnodor.aops.metric.entity.MonitorTemplate;
import com.ixnodor.aops.metric.mapper.mysql.MonitorTemplateMapper;
import com.ixnodor.aops.metric.model.monitorTemplate.MonitorTemplateSummaryVo;
import com.ixnodor.aops.metric.service.MonitorTemplateService;
import com.github.pagehelper.PageHelper;
import com.github.pagehelper.PageInfo;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.stereotype.Service;

/**
 * 指标模板Service类
 *
 */
@Service
@RefreshScope
public class MonitorTemplateServiceImpl implements MonitorTemplateService {
    private static final Logger log = LoggerFactory
            .getLogger(MonitorTemplateServiceImpl.class);

    @Autowired
    private MonitorTemplateMapper monitorTemplateMapper;


    /**
     * PageHelper.startPage applies to the next query run on this thread. It must stay directly
     * before selectSummaryList, or the paging would land on another query or on none. Without
     * pageNum and pageSize (both optional) the whole list is returned.
     */
    @Override
    public PageInfo<MonitorTemplateSummaryVo> listMonitorTemplateOfPage(Integer pageNum, Integer pageSize, Long accountId) {
        if (null != pageNum && null != pageSize) PageHelper.startPage(pageNum, pageSize);
        List<MonitorTemplateSummaryVo> metricTemplates
                = monitorTemplateMapper.selectSummaryList(accountId);
        // PageInfo reads the totals PageHelper attached to the returned page, so it must wrap that
        // list as returned.
        PageInfo<MonitorTemplateSummaryVo> pageInfo = new PageInfo<>(metricTemplates);

        return pageInfo;
    }

    @Override
    public MonitorTemplate selectDetailByTemplateId(Long templateId) {
        return null;
    }

    @Override
    public int insertMetricTemplate(MonitorTemplate detail) {
        return 0;
    }

    @Override
    public int deleteMetricTemplate(Long templateId) {
        return 0;
    }

    @Override
    public int updateMetricTemplate(MonitorTemplate template) {
        return 0;
    }
}
