package com.ixnodor.aops.metric.configuration;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * xxl-job 调度中心数据库连接配置，DataSourceConfiguration 据此创建 xxljobDataSource。
 * url 为空时，由主库 url 把 cwDbName 替换为 dbName 得到
 */
@Data
@Configuration
@ConfigurationProperties(prefix = "spring.datasource.hikari.xxljob")
public class XxlJobDataSourceConfig {

    private String url;

    private String dbName = "xxl_job";

    private String driverClassName;

    private String userName;

    private String password;

    private int maximumPoolSize = 10;
}
