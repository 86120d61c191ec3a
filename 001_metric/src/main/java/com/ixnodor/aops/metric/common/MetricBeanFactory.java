/*
 * Keeps the Spring application context in a static field when Spring sets it, so code outside the
 * container can look up beans by class.
 */
package com.ixnodor.aops.metric.common;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

@Component
public class MetricBeanFactory implements ApplicationContextAware {
	
    private static ApplicationContext applicationContext;

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		MetricBeanFactory.applicationContext = applicationContext;
	}
	/**
  * 通过class获取Bean.
  */
	public static Object getBean(Class<?> clz) {
         // Returns null before the context is set; afterwards Spring's getBean throws when no
         // unique bean matches.
         return applicationContext != null ? applicationContext.getBean(clz) : null;
  }


}
