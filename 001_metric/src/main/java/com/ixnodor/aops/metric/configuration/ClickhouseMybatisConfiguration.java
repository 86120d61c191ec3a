/*
 * Builds the ClickHouse access chain for the mapper interfaces in the clickhouse mapper package.
 * The chain is a Hikari pool wrapping a balanced ClickHouse data source, then a MyBatis session
 * factory over that pool, then the session template that @MapperScan binds those mappers to by
 * bean name. The session factory loads the XML files under mappers/clickhouse and passes database
 * and table names as configuration properties, so mapper SQL can refer to them through ${...}
 * placeholders. A transaction manager over the same pool is registered too. Spring fills the
 * @Value fields before any bean method runs, and a key with no default after the colon must be
 * present or startup fails.
 */
package com.ixnodor.aops.metric.configuration;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.util.Properties;

import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.apache.ibatis.session.SqlSessionFactory;
import org.mybatis.spring.SqlSessionFactoryBean;
import org.mybatis.spring.SqlSessionTemplate;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;

import ru.yandex.clickhouse.BalancedClickhouseDataSource;
import ru.yandex.clickhouse.settings.ClickHouseProperties;

import tk.mybatis.spring.annotation.MapperScan;

@Configuration
@MapperScan(basePackages = "com.ixnodor.aops.metric.mapper.clickhouse"
        , sqlSessionTemplateRef = "clickhouseDataSourceSqlSessionTemplate"
)
public class ClickhouseMybatisConfiguration {

    @Value("${spring.datasource.hikari.clickhouse.driver-class-name}")
    private String driverClassName;
    /**
     * Prefix placed in front of the host list when the url is built from the services and port
     * settings.
     */
    private static final String JDBC_AGREEMENT = "jdbc:clickhouse://";

    //if url is not empty, ignore 'ckServices' and 'ckHttpPort'
    @Value("${spring.datasource.hikari.clickhouse.url:}")
    private String ckUrl;

    @Value("${spring.datasource.hikari.clickhouse.username}")
    private String userName;
    @Value("${spring.datasource.hikari.clickhouse.password}")
    private String password;

    @Value("${spring.datasource.hikari.clickhouse.monitor.database}")
    private String monitorDatabase;

    @Value("${spring.datasource.hikari.clickhouse.monitor.metric-table}")
    private String monitorMetricTable;

    @Value("${spring.datasource.hikari.clickhouse.algorithm.database}")
    private String algorithmDatabase;

    @Value("${spring.datasource.hikari.clickhouse.algorithm.algorithm-table}")
    private String algorithmMetricTable;

    /**
     * Some table names have a default after the colon and can be left out of the configuration;
     * the monitor and algorithm keys without one are required.
     */
    @Value("${spring.datasource.hikari.clickhouse.algorithm.algorithm-stream-table:doia_stream_result}")
    private String doiaStreamResult;

    @Value("${spring.datasource.hikari.clickhouse.monitor.health-message-table}")
    private String healthMessageTable;

    @Value("${spring.datasource.hikari.clickhouse.callchain.call-chain-resource-data-table:call_chain_resource_data}")
    private String callChainResourceDataTable;

    @Value("${spring.datasource.hikari.clickhouse.callchain.call-chain-topology-basic-table:call_chain_topology_basic}")
    private String callChainTopologyBasicTable;

    @Value("${spring.datasource.hikari.clickhouse.callchain.call-chain-metric-data-table:call_chain_metric_data}")
    private String callChainMetricDataTable;

    @Value("${spring.datasource.hikari.clickhouse.monitor.call-chain-aggregation-metric-table}")
    private String callChainAggregationMetricTable;

    @Value("${spring.datasource.hikari.clickhouse.monitor.metric-health-table}")
    private String metricHealthTable;

    /**
     * A comma-separated host list written without ports; every host gets the same httpPort
     * appended, so hosts on different ports need the url property instead.
     */
    @Value("${spring.datasource.hikari.clickhouse.services:}")
    private String ckServices;

    @Value("${spring.datasource.hikari.clickhouse.httpPort:}")
    private String ckHttpPort;

    /**
     * Passed to ClickHouseProperties as the socket timeout for each connection; defaults to 60000.
     */
    @Value("${spring.datasource.hikari.clickhouse.socket-timeout:60000}")
    private int socketTimeout;

    /**
     * Upper bound on the connections Hikari keeps open to ClickHouse; defaults to 30.
     */
    @Value("${spring.datasource.hikari.clickhouse.maximum-pool-size:30}")
    private int maximumPoolSize;

    @Bean()
    SqlSessionFactory clickhouseDataSourceSqlSessionFactory(@Qualifier("clickhouseDataSource") DataSource dataSource) throws Exception {
        SqlSessionFactoryBean bean = new SqlSessionFactoryBean();
        bean.setDataSource(dataSource);
        bean.setMapperLocations(new PathMatchingResourcePatternResolver().getResources("classpath:mappers/clickhouse/*.xml"));
        // Each key becomes a MyBatis variable, so renaming a key means changing every ${key} that
        // uses it in the mapper XML.
        Properties properties = new Properties();
        properties.setProperty("monitorDatabase", monitorDatabase);
        properties.setProperty("monitorMetricTable", monitorMetricTable);
        properties.setProperty("algorithmDatabase", algorithmDatabase);
        properties.setProperty("algorithmMetricTable", algorithmMetricTable);
        properties.setProperty("healthMessageTable", healthMessageTable);
        properties.setProperty("callChainResourceDataTable", callChainResourceDataTable);
        properties.setProperty("callChainMetricDataTable", callChainMetricDataTable);
        properties.setProperty("callChainTopologyBasicTable", callChainTopologyBasicTable);
        properties.setProperty("callChainAggregationMetricTable", callChainAggregationMetricTable);
        properties.setProperty("doiaStreamResult", doiaStreamResult);
        properties.setProperty("metricHealthTable", metricHealthTable);
        bean.setConfigurationProperties(properties);
        return bean.getObject();
    }

    @Bean(name = "clickhouseDataSource")
    public HikariDataSource clickhouseDataSource() {
        HikariConfig config = new HikariConfig();
        config.setDriverClassName(driverClassName);

        ClickHouseProperties clickHouseProperties = new ClickHouseProperties();
        clickHouseProperties.setUser(userName);
        clickHouseProperties.setPassword(password);
        clickHouseProperties.setSocketTimeout(socketTimeout);

        // build the url from the service list, appending the http port to each host
        if (StringUtils.isEmpty(ckUrl)) {
            ckUrl = JDBC_AGREEMENT + ckServices.replace(",", ":" + ckHttpPort + ",");
            ckUrl += ":" + ckHttpPort;
        }

        // The balanced source chooses among the hosts in the url, and Hikari pools the connections
        // it hands out instead of opening a JDBC url of its own.
        BalancedClickhouseDataSource balancedClickhouseDataSource = new BalancedClickhouseDataSource(ckUrl, clickHouseProperties);
        config.setDataSource(balancedClickhouseDataSource);
        config.setMaximumPoolSize(maximumPoolSize);
        config.setPoolName("ClickHouse Hikari DataSource");
        return new HikariDataSource(config);
    }

    @Bean
    public DataSourceTransactionManager clickhouseDataSourceTransactionManager(@Qualifier("clickhouseDataSource") DataSource dataSource) {
        return new DataSourceTransactionManager(dataSource);
    }

    @Bean
    SqlSessionTemplate clickhouseDataSourceSqlSessionTemplate(@Qualifier("clickhouseDataSourceSqlSessionFactory") SqlSessionFactory sqlSessionFactory) {
        return new SqlSessionTemplate(sqlSessionFactory);
    }

}
