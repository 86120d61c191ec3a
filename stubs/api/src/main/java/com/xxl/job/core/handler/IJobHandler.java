// Stand-in for the customised xxl-job executor API (com.xxl.job.core) the handlers are written against; no published
// xxl-job-core has execute(TriggerParam) or TriggerParam.triggerLastTime. Only the members the services use.
package com.xxl.job.core.handler;

import com.xxl.job.core.biz.model.ReturnT;
import com.xxl.job.core.biz.model.TriggerParam;

/**
 * 任务处理器, 以名称注册到 XxlJobExecutor。
 */
public abstract class IJobHandler {

    public static final ReturnT<String> SUCCESS = ReturnT.SUCCESS;
    public static final ReturnT<String> FAIL = ReturnT.FAIL;

    public abstract ReturnT<String> execute(TriggerParam triggerParam) throws Exception;
}
