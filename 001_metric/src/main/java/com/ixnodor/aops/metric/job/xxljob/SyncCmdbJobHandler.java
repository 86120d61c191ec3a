/*
 * Calls InitCiDateCheck.syncCmdbAllTarget with a fixed argument and reports SUCCESS. If the call
 * throws, the exception is logged and FAIL is returned. @RefreshScope makes Spring Cloud recreate
 * the bean when configuration is refreshed.
 */
package com.ixnodor.aops.metric.job.xxljob;

import com.ixnodor.aops.metric.service.InitCiDateCheck;
import com.xxl.job.core.biz.model.ReturnT;
import com.xxl.job.core.biz.model.TriggerParam;
import com.xxl.job.core.handler.IJobHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.stereotype.Component;

@Component
@RefreshScope
public class SyncCmdbJobHandler extends IJobHandler {
    private static final Logger log = LoggerFactory.getLogger(SyncCmdbJobHandler.class);

    @Autowired
    private InitCiDateCheck initCiDateCheck;

    @Override
    public ReturnT<String> execute(TriggerParam triggerParam) throws Exception {
        try {
            // The argument is hard-coded, and the trigger's executor parameters do not change it.
            initCiDateCheck.syncCmdbAllTarget(110L);
            return ReturnT.SUCCESS;
        } catch (Exception e) {
            log.error("ExecuteDerivedMetricJobHandler error!!!!! [{}]", e);
            return ReturnT.FAIL;
        }
    }
}
