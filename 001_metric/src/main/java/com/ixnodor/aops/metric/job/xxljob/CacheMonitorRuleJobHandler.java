/*
 * Refreshes two caches, the active monitor rules and then the CMDB relations, once at bean startup
 * and again on each scheduled trigger. Startup reuses execute with a null trigger param, which
 * execute never reads.
 */
package com.ixnodor.aops.metric.job.xxljob;

import com.ixnodor.aops.metric.service.MonitorRuleService;
import com.ixnodor.aops.metric.service.ResourceService;
import com.ixnodor.aops.metric.util.LogUtils;
import com.xxl.job.core.biz.model.ReturnT;
import com.xxl.job.core.biz.model.TriggerParam;
import com.xxl.job.core.handler.IJobHandler;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CacheMonitorRuleJobHandler extends IJobHandler {

    private static final Logger log = LoggerFactory.getLogger(CacheMonitorRuleJobHandler.class);

    @Autowired
    private MonitorRuleService monitorRuleService;

    @Autowired
    private ResourceService resourceService;

    @PostConstruct
    public void init(){
        try {
            // Runs once when the bean is built so both caches are filled before the first
            // scheduled trigger. A failure here is only logged and does not stop startup.
            execute(null);
        } catch (Exception e) {
            log.error("CacheMonitorRuleJobHandler init fail, error is {}", e);
        }
    }

    @Override
    public ReturnT<String> execute(TriggerParam triggerParam) throws Exception {
        try {
            // The rule cache is refreshed first. If it fails, the job returns FAIL and the CMDB
            // relation cache is not refreshed in that run.
            monitorRuleService.updateActiveMonitorRuleCache(null);
        } catch (Exception e) {
            log.error("CacheMonitorRuleJobHandler execute updateActiveMonitorRuleCache fail, error is {}", LogUtils.getLogException(e));
            return ReturnT.FAIL;
        }
        try {
            resourceService.cacheCmdbRelation();
        } catch (Exception e) {
            log.error("CacheMonitorRuleJobHandler execute cacheCmdbRelation fail, error is {}", LogUtils.getLogException(e));
            return ReturnT.FAIL;
        }
        return ReturnT.SUCCESS;
    }
}
