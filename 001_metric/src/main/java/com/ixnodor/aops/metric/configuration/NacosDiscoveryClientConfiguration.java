package com.ixnodor.aops.metric.configuration;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;

/**
 * 指标上报地址：IpUtils 以 metricsHost:serverPort 作为自定义指标的 instance 标签
 */
@Configuration
public class NacosDiscoveryClientConfiguration {

    /**
     * 注册到 Nacos 的本机地址
     */
    @Value("${spring.cloud.nacos.discovery.ip:127.0.0.1}")
    public String metricsHost;

    /**
     * 服务端口
     */
    @Value("${server.port:8080}")
    public String serverPort;
}
