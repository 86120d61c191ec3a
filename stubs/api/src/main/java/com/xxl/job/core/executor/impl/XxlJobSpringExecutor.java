// Stand-in for the customised xxl-job executor API (com.xxl.job.core) the handlers are written against; no published
// xxl-job-core has execute(TriggerParam) or TriggerParam.triggerLastTime. Only the members the services use.
package com.xxl.job.core.executor.impl;

import com.xxl.job.core.executor.XxlJobExecutor;

import org.springframework.beans.factory.DisposableBean;

/**
 * XxlJobManager 用 new 创建并在注册处理器后自己调用 start(); 作为 Spring bean 时容器关闭会调用 destroy() 关闭接口。
 */
public class XxlJobSpringExecutor extends XxlJobExecutor implements DisposableBean {

    @Override
    public void destroy() {
        super.destroy();
    }
}
