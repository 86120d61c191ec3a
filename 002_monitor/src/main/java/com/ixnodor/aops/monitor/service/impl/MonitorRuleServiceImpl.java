/*
 * Resolves the metric id behind a monitor rule for one account by giving the mapper a probe entity
 * that holds the rule id and account id, and wraps any failure in BaseException after logging it.
 */
package com.ixnodor.aops.monitor.service.impl;

import com.ixnodor.aops.monitor.common.BaseException;
import com.ixnodor.aops.monitor.entity.MonitorRuleEntity;
import com.ixnodor.aops.monitor.mapper.mysql.MonitorRuleMapper;
import com.ixnodor.aops.monitor.service.MonitorRuleService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.stereotype.Service;

@Service
@RefreshScope
public class MonitorRuleServiceImpl implements MonitorRuleService {

    private static final Logger log = LoggerFactory.getLogger(MonitorRuleServiceImpl.class);

    @Autowired
    private MonitorRuleMapper monitorRuleMapper;

    @Override
    public Long getMetricIdById(long accountId, Long id) {
        try {
            MonitorRuleEntity entity = new MonitorRuleEntity();
            entity.setId(id);
            entity.setAccountId(accountId);
            Long metricId = monitorRuleMapper.getMetricIdById(entity);
            return metricId;
        } catch (Exception e) {
            // The exception is passed as the trailing argument, so its stack trace is logged
            // before wrapping.
            log.error("MonitorRuleService getMonitorRuleById fail, error is ", e);
            throw new BaseException(e);
        }
    }
}
