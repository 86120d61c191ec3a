/*
 * Builds the MyBatis stack for the MySQL datasource: a session factory that loads XML mappers and
 * installs PageHelper's interceptor, a session template that the scanned mappers run through, and
 * a transaction manager on the same datasource. All three beans are @Primary, so an unqualified
 * injection of any of these types resolves to them.
 */
package com.ixnodor.aops.metric.configuration;

import com.github.pagehelper.PageInterceptor;

import java.util.Properties;

import javax.sql.DataSource;

import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.session.SqlSessionFactory;
import org.mybatis.spring.SqlSessionFactoryBean;
import org.mybatis.spring.SqlSessionTemplate;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;

import tk.mybatis.spring.annotation.MapperScan;

/**
 * 业务库（MySQL）的 MyBatis 配置：mapper.mysql 包下的 mapper 绑定到 mysqlDataSource。
 * 其事务管理器为 @Primary，未指定事务管理器的 @Transactional 都用它。
 */
@MapperScan(basePackages = {"com.ixnodor.aops.metric.mapper.mysql"}, sqlSessionTemplateRef = "mysqlDataSourceSqlSessionTemplate")
@Configuration
public class MysqlMybatisConfiguration {

    @Primary
    @Bean
    SqlSessionFactory mysqlDataSourceSqlSessionFactory(@Qualifier("mysqlDataSource") DataSource ds) throws Exception {
        SqlSessionFactoryBean sqlSessionFactoryBean = new SqlSessionFactoryBean();
        sqlSessionFactoryBean.setDataSource(ds);
        // The pattern loads only XML files directly inside mappers/mysql, because a single * does
        // not descend into subfolders.
        sqlSessionFactoryBean.setMapperLocations(new PathMatchingResourcePatternResolver().getResources("classpath:mappers/mysql/*.xml"));
        org.apache.ibatis.session.Configuration configuration = new org.apache.ibatis.session.Configuration();
        // 列名 tag_name 自动映射到属性 tagName
        configuration.setMapUnderscoreToCamelCase(true);
        sqlSessionFactoryBean.setConfiguration(configuration);
        // PageHelper.startPage 的分页只在这个插件下生效
        PageInterceptor pageInterceptor = new PageInterceptor();
        Properties properties = new Properties();
        // helperDialect fixes the pagination SQL to MySQL syntax instead of letting PageHelper
        // detect the dialect from the JDBC URL.
        properties.setProperty("helperDialect", "mysql");
        pageInterceptor.setProperties(properties);
        sqlSessionFactoryBean.setPlugins(new Interceptor[]{pageInterceptor});
        // getObject() builds the factory at once, so a malformed mapper XML makes bean creation
        // fail at startup.
        return sqlSessionFactoryBean.getObject();
    }

    @Primary
    @Bean
    public DataSourceTransactionManager mysqlDataSourceTransactionManager(@Qualifier("mysqlDataSource") DataSource dataSource) {
        // This manager binds connections of mysqlDataSource only, so a transaction covers only
        // mappers that use this datasource.
        return new DataSourceTransactionManager(dataSource);
    }

    @Primary
    @Bean
    SqlSessionTemplate mysqlDataSourceSqlSessionTemplate(@Qualifier("mysqlDataSourceSqlSessionFactory") SqlSessionFactory sqlSessionFactory) {
        return new SqlSessionTemplate(sqlSessionFactory);
    }
}
