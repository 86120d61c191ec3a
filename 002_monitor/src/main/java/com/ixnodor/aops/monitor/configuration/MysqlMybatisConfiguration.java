/*
 * Wires the MySQL access chain: a Hikari pool bound from properties, a session factory with XML
 * mappers, paging and camel-case mapping, a session template the mapper scan uses by bean name,
 * and a transaction manager. Every bean here is @Primary, so injection points that ask only for
 * the type get these MySQL beans.
 */
package com.ixnodor.aops.monitor.configuration;

import com.github.pagehelper.PageInterceptor;
import com.zaxxer.hikari.HikariDataSource;

import java.util.Properties;

import javax.sql.DataSource;

import org.apache.ibatis.session.SqlSessionFactory;
import org.mybatis.spring.SqlSessionFactoryBean;
import org.mybatis.spring.SqlSessionTemplate;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;

import tk.mybatis.spring.annotation.MapperScan;

/**
 * MySQL (业务库 cw): the data source, the tk mappers of mapper.mysql with their XML under mappers/mysql, and the
 * primary transaction manager, which the plain @Transactional methods (menus, display config) use.
 */
@MapperScan(basePackages = "com.ixnodor.aops.monitor.mapper.mysql", sqlSessionTemplateRef = "mysqlDataSourceSqlSessionTemplate")
@Configuration
public class MysqlMybatisConfiguration {

    /**
     * The no-argument pool is configured afterwards by binding properties under
     * spring.datasource.hikari.mysql onto its setters.
     */
    @Primary
    @Bean(name = "mysqlDataSource")
    @ConfigurationProperties(prefix = "spring.datasource.hikari.mysql")
    public HikariDataSource mysqlDataSource() {
        return new HikariDataSource();
    }

    @Primary
    @Bean
    SqlSessionFactory mysqlDataSourceSqlSessionFactory(@Qualifier("mysqlDataSource") DataSource dataSource) throws Exception {
        SqlSessionFactoryBean bean = new SqlSessionFactoryBean();
        bean.setDataSource(dataSource);
        bean.setMapperLocations(new PathMatchingResourcePatternResolver().getResources("classpath:mappers/mysql/*.xml"));
        // PageHelper.startPage (call chain pages) pages the next MySQL query
        PageInterceptor pageInterceptor = new PageInterceptor();
        Properties pageProperties = new Properties();
        pageProperties.setProperty("helperDialect", "mysql");
        pageInterceptor.setProperties(pageProperties);
        bean.setPlugins(pageInterceptor);
        org.apache.ibatis.session.Configuration configuration = new org.apache.ibatis.session.Configuration();
        // A column such as creation_time fills the property creationTime without an explicit
        // result mapping.
        configuration.setMapUnderscoreToCamelCase(true);
        bean.setConfiguration(configuration);
        return bean.getObject();
    }

    @Primary
    @Bean(name = {"mysqlDataSourceTransactionManager", "transactionManager"})
    public DataSourceTransactionManager mysqlDataSourceTransactionManager(@Qualifier("mysqlDataSource") DataSource dataSource) {
        return new DataSourceTransactionManager(dataSource);
    }

    @Primary
    @Bean
    SqlSessionTemplate mysqlDataSourceSqlSessionTemplate(@Qualifier("mysqlDataSourceSqlSessionFactory") SqlSessionFactory sqlSessionFactory) {
        // The @MapperScan on this class refers to this bean by its method name, so the two must
        // stay in step.
        return new SqlSessionTemplate(sqlSessionFactory);
    }
}
