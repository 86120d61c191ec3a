/*
 * Binds xxl-job executor settings from properties under the xxl-job prefix; anything left unset
 * keeps its Java default, so strings are null, port and logRetentionDays are 0, and
 * xxlJobExecutorNode is false.
 */
package com.ixnodor.aops.metric.configuration;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * xxl-job 执行器配置，XxlJobManager 据此注册任务并启动执行器
 */
@Data
@Configuration
@ConfigurationProperties(prefix = "xxl-job")
public class XxljobConfig {

    /**
     * 调度中心地址，多个用逗号分隔
     */
    private String adminAddresses;

    private String appname;

    private String address;

    private String ip;

    private int port;

    private String accessToken;

    private String logPath;

    private int logRetentionDays;

    /**
     * 本节点是否为 xxl-job 执行节点，否则不注册任务、不启动执行器
     */
    private boolean xxlJobExecutorNode;
}
