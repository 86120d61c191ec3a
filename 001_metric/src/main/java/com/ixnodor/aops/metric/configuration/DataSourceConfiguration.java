/*
 * Defines two Hikari pools. The primary one is bound from the spring.datasource.hikari.mysql
 * properties. The xxl-job one is built by hand from XxlJobDataSourceConfig. When that config has
 * no url, its url is derived from the main write url by swapping in its own database name.
 */
package com.ixnodor.aops.metric.configuration;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;

/**
 * @Description 数据源配置类
 * Hikari
 */
@Configuration
public class DataSourceConfiguration {

    @Value("${dbWriteJdbcUrl}")
    private String mysqlDataSourceUrl;

    @Value("${cwDbName}")
    private String cwDbName;

    @Autowired
    private XxlJobDataSourceConfig xxlJobDataSourceConfig;


    @Primary
    @Bean(name = "mysqlDataSource")
    @ConfigurationProperties(prefix = "spring.datasource.hikari.mysql")
    public HikariDataSource mysqlDataSource() {
        return new HikariDataSource();
    }


    @Bean(name = "xxljobDataSource")
    public HikariDataSource xxljobDataSource() {
        HikariConfig configuration = new HikariConfig();
        //derive the url from the main MySQL url if the xxlJob url is not configured
        String jdbcUrl = xxlJobDataSourceConfig.getUrl();
        if (StringUtils.isEmpty(xxlJobDataSourceConfig.getUrl()) ){
            jdbcUrl = mysqlDataSourceUrl.replace(cwDbName, xxlJobDataSourceConfig.getDbName());
        }
        configuration.setJdbcUrl(jdbcUrl);
        configuration.setDriverClassName(xxlJobDataSourceConfig.getDriverClassName());
        configuration.setUsername(xxlJobDataSourceConfig.getUserName());
        configuration.setPassword(xxlJobDataSourceConfig.getPassword());
        configuration.setPoolName("Xxl-Job Hikari DataSource");
        // Credentials, driver and pool size always come from XxlJobDataSourceConfig, even when the
        // url is derived from the MySQL one.
        configuration.setMaximumPoolSize(xxlJobDataSourceConfig.getMaximumPoolSize());
        return new HikariDataSource(configuration);
    }
}
