/*
 * Builds the MyBatis stack for ClickHouse: clickhouseDataSource pools connections drawn from a
 * balanced ClickHouse source, the session factory binds that pool to the XML mappers under
 * classpath:mappers/clickhouse, and the session template wraps the factory for the mapper
 * interfaces that MapperScan finds in the clickhouse mapper package. Database and table names come
 * from configuration and reach the mapper XML as MyBatis configuration properties. A transaction
 * manager is built over the same pool. The Qualifier bean names tie these beans together, so
 * renaming a bean means updating every reference to it.
 */
package com.ixnodor.aops.monitor.configuration;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.util.Properties;

import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.apache.ibatis.session.SqlSessionFactory;
import org.mybatis.spring.SqlSessionFactoryBean;
import org.mybatis.spring.SqlSessionTemplate;
import org.mybatis.spring.annotation.MapperScan;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;

import ru.yandex.clickhouse.BalancedClickhouseDataSource;
import ru.yandex.clickhouse.settings.ClickHouseProperties;

/**
 * sqlSessionTemplateRef must name the template bean defined below, so that these mappers run
 * against the ClickHouse pool rather than any other data source.
 */
@MapperScan(basePackages = "com.ixnodor.aops.monitor.mapper.clickhouse", sqlSessionTemplateRef = "clickhouseDataSourceSqlSessionTemplate")
@Configuration
public class ClickhouseMybatisConfiguration {

    @Value("${spring.datasource.hikari.clickhouse.driver-class-name}")
    private String driverClassName;

    /**
     * Prefix used only when the URL is assembled from the service list and the HTTP port.
     */
    private static final String jdbcAgreement = "jdbc:clickhouse://";
    @Value("${spring.datasource.hikari.clickhouse.url}")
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
     * Text after the colon is the default used when the key is absent; keys without a default must
     * be present or the context fails to start.
     */
    @Value("${spring.datasource.hikari.clickhouse.algorithm.algorithm-stream-table:doia_stream_result}")
    private String doiaStreamResult;

    @Value("${spring.datasource.hikari.clickhouse.monitor.health-table}")
    private String healthTable;

    @Value("${spring.datasource.hikari.clickhouse.monitor.call-chain-aggregation-metric-table}")
    private String callChainAggregationMetricTable;

    @Value("${spring.datasource.hikari.clickhouse.monitor.call-chain-topology-basic-table:call_chain_topology_basic}")
    private String callChainTopologyBasicTable;

    @Value("${spring.datasource.hikari.clickhouse.monitor.callChainOriginalMetricDataTable:call_chain_metric_data}")
    private String callChainMetricDataTable;

    /**
     * Comma-separated host list, read only when the url property is empty.
     */
    @Value("${spring.datasource.hikari.clickhouse.services}")
    private String  ckServices;

    @Value("${spring.datasource.hikari.clickhouse.httpPort}")
    private String ckHttpPort;

    @Value("${spring.datasource.hikari.clickhouse.socket-timeout:30000}")
    private int socketTimeout;

    @Value("${spring.datasource.hikari.clickhouse.maximum-pool-size:30}")
    private int maximumPoolSize;




    @Bean
    SqlSessionFactory clickhouseDataSourceSqlSessionFactory(
            @Qualifier("clickhouseDataSource")
            DataSource dataSource) throws Exception{
        SqlSessionFactoryBean bean = new SqlSessionFactoryBean();
        bean.setDataSource(dataSource);

        bean.setMapperLocations(
                new PathMatchingResourcePatternResolver().getResources("classpath:mappers/clickhouse/*.xml")
        );

        // Keys here are the placeholder names the mapper XML uses for database and table names, so
        // renaming a key breaks every statement that references it.
        Properties properties = new Properties();
        properties.setProperty("monitorDatabase", monitorDatabase);
        properties.setProperty("monitorMetricTable", monitorMetricTable);
        properties.setProperty("algorithmDatabase", algorithmDatabase);
        properties.setProperty("algorithmMetricTable", algorithmMetricTable);
        properties.setProperty("healthTable", healthTable);
        properties.setProperty("callChainAggregationMetricTable", callChainAggregationMetricTable);
        properties.setProperty("callChainMetricDataTable", callChainMetricDataTable);
        properties.setProperty("callChainTopologyBasicTable", callChainTopologyBasicTable);
        properties.setProperty("doiaStreamResult", doiaStreamResult);
        bean.setConfigurationProperties(properties);

        // getObject builds the factory and parses every matched mapper file, so a malformed mapper
        // fails here at startup.
        return bean.getObject();
    }

    /**
     * if url is empty, build it from the configured services and http port
     * @return HikariDataSource bean
     */
    @Bean(name = "clickhouseDataSource")
    public HikariDataSource clickhouseDataSource() {
        HikariConfig config = new HikariConfig();
        config.setDriverClassName(driverClassName);
        ClickHouseProperties clickHouseProperties = new ClickHouseProperties();
        clickHouseProperties.setUser(userName);
        clickHouseProperties.setPassword(password);
        clickHouseProperties.setSocketTimeout(socketTimeout);

        if(StringUtils.isEmpty(ckUrl)) {
            ckUrl = jdbcAgreement + ckServices.replace(",", ":" + ckHttpPort + ",");
            ckUrl = ckUrl + ":" + ckHttpPort;
        }
        // The balanced source spreads connections across the hosts listed in the URL; user,
        // password and socket timeout travel in the properties rather than in the URL.
        BalancedClickhouseDataSource
                balancedClickhouseDataSource =
                new BalancedClickhouseDataSource(ckUrl, clickHouseProperties);
        // Hikari draws its connections from the balanced source and caps them at maximumPoolSize,
        // default 30.
        config.setDataSource(balancedClickhouseDataSource);

        config.setMaximumPoolSize(maximumPoolSize);
        config.setPoolName("ClickHouse Hikari DataSource");
        return new HikariDataSource(config);
    }

    /**
     * Transaction manager over the same pool, found through the same qualifier as the session
     * factory.
     */
    @Bean
    public DataSourceTransactionManager clickhouseDataSourceTransactionManager(
            @Qualifier("clickhouseDataSource")
                    DataSource dataSource) {
        return new DataSourceTransactionManager(dataSource);
    }

    @Bean
    SqlSessionTemplate clickhouseDataSourceSqlSessionTemplate(
            @Qualifier("clickhouseDataSourceSqlSessionFactory")
            SqlSessionFactory sqlSessionFactory) {
        return new SqlSessionTemplate(sqlSessionFactory);
    }

}
