/*
 * Builds the metrics reporting address as host:port from the Nacos discovery configuration bean,
 * which is looked up through MetricBeanFactory on every call rather than injected.
 */
package com.ixnodor.aops.metric.util;

import com.ixnodor.aops.metric.common.MetricBeanFactory;
import com.ixnodor.aops.metric.configuration.NacosDiscoveryClientConfiguration;

import org.springframework.stereotype.Component;

@Component
public class IpUtils {
	/**
	 * 获取配置的指标上报地址，格式为host:port
	 */
	public static String getInstance() {
		NacosDiscoveryClientConfiguration clientConfiguration = (NacosDiscoveryClientConfiguration) MetricBeanFactory.getBean(NacosDiscoveryClientConfiguration.class);
		return clientConfiguration.metricsHost+":"+clientConfiguration.serverPort;
	}

}
