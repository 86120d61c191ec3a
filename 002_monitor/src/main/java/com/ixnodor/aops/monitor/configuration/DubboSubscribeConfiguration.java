/*
 * Exposes through Lombok getters the settings for subscribing to Dubbo services through Nacos: the
 * registry address, this application's name, and a group and a version for cmdb and doem, with
 * each version defaulting to 1.0.0. The keys that have no default must be configured or startup
 * fails.
 */
package com.ixnodor.aops.monitor.configuration;

import lombok.Data;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;

@Configuration
@Data
public class DubboSubscribeConfiguration {

    @Value("${dubbo.rpc.subscribe.nacosAddress}")
    private String nacosAddress;

    @Value("${spring.application.name}")
    private String applicationName;

    @Value("${dubbo.rpc.subscribe.cmdb.groupName}")
    private String cmdbGroupName;

    @Value("${dubbo.rpc.subscribe.cmdb.version:1.0.0}")
    private String cmdbVersion;

    @Value("${dubbo.rpc.subscribe.doem.groupName}")
    private String doemGroupName;

    @Value("${dubbo.rpc.subscribe.doem.version:1.0.0}")
    private String doemVersion;

}
