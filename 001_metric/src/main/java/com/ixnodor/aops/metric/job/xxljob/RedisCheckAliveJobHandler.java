/*
 * Runs the Redis CI check through InitCiDateCheck.redisCiCheck and reports SUCCESS. If the check
 * throws, the exception is logged and FAIL is returned instead of propagating to the scheduler.
 */
package com.ixnodor.aops.metric.job.xxljob;

import com.ixnodor.aops.metric.service.InitCiDateCheck;
import com.xxl.job.core.biz.model.ReturnT;
import com.xxl.job.core.biz.model.TriggerParam;
import com.xxl.job.core.handler.IJobHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * @descrption: 定时检查redis连接是否正常
 */
@Component
public class RedisCheckAliveJobHandler extends IJobHandler {
    private static final Logger log = LoggerFactory.getLogger(RedisCheckAliveJobHandler.class);

    @Autowired
    private InitCiDateCheck initCiDateCheck;

    @Override
    public ReturnT<String> execute(TriggerParam triggerParam) throws Exception {
        try {
            // The trigger parameter is not used; each run performs the same check.
            initCiDateCheck.redisCiCheck();
            return ReturnT.SUCCESS;
        } catch (Exception e) {
            log.error("ExecuteDerivedMetricJobHandler error!!!!! [{}]", e);
            return ReturnT.FAIL;
        }
    }

}
