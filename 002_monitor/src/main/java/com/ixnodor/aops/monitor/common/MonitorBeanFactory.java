/*
 * Keeps the Spring ApplicationContext in a static field so that code outside Spring can look up
 * beans by type through getBean.
 */
package com.ixnodor.aops.monitor.common;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

@Component
public class MonitorBeanFactory implements ApplicationContextAware {

    private static ApplicationContext applicationContext = null;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        MonitorBeanFactory.applicationContext = applicationContext;
    }

    public static Object getBean(Class<?> clz) {
        if (applicationContext != null) {
            return applicationContext.getBean(clz);
        }
        // Returns null until Spring has injected the context, so callers that run earlier get no
        // bean.
        return null;
    }


}
