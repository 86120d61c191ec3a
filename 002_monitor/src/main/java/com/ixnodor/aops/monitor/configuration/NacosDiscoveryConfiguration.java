/*
 * Turns on Spring Cloud service discovery for the application through an otherwise empty
 * configuration class.
 */
package com.ixnodor.aops.monitor.configuration;

import org.springframework.cloud.client.discovery.EnableDiscoveryClient;
import org.springframework.context.annotation.Configuration;

@EnableDiscoveryClient
@Configuration
public class NacosDiscoveryConfiguration {
}
