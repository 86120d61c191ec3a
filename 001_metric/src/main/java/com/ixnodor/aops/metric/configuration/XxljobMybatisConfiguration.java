/*
 * Wires a separate MyBatis stack onto the data source bean named xxljobDataSource. A session
 * factory loads mapper XML from classpath mappers/xxljob, a session template is built on that
 * factory, and a transaction manager covers the same source. MapperScan binds the mapper
 * interfaces in the xxljob package to that template by bean name, which keeps those mappers on
 * this data source.
 */
package com.ixnodor.aops.metric.configuration;

import javax.sql.DataSource;

import org.apache.ibatis.session.SqlSessionFactory;
import org.mybatis.spring.SqlSessionFactoryBean;
import org.mybatis.spring.SqlSessionTemplate;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;

import tk.mybatis.spring.annotation.MapperScan;

@MapperScan(basePackages = {"com.ixnodor.aops.metric.mapper.xxljob"}, sqlSessionTemplateRef = "xxljobDataSourceSqlSessionTemplate")
@Configuration
public class XxljobMybatisConfiguration {

    @Bean
    SqlSessionFactory xxljobDataSourceSqlSessionFactory(@Qualifier("xxljobDataSource") DataSource ds) throws Exception {
        SqlSessionFactoryBean sqlSessionFactoryBean = new SqlSessionFactoryBean();
        sqlSessionFactoryBean.setDataSource(ds);
        // The mapper XML files are found by classpath pattern when the factory is built, so a
        // malformed mapper file stops startup at this point.
        sqlSessionFactoryBean.setMapperLocations(new PathMatchingResourcePatternResolver().getResources("classpath:mappers/xxljob/*.xml"));
        return sqlSessionFactoryBean.getObject();
    }

    // Only work on xxljobDataSource is covered by this manager; when several transaction managers
    // exist, callers must pick this one by name.
    @Bean
    public DataSourceTransactionManager xxljobDataSourceTransactionManager(@Qualifier("xxljobDataSource") DataSource dataSource) {
        return new DataSourceTransactionManager(dataSource);
    }

    @Bean
    SqlSessionTemplate xxljobDataSourceSqlSessionTemplate(@Qualifier("xxljobDataSourceSqlSessionFactory") SqlSessionFactory sqlSessionFactory) {
        return new SqlSessionTemplate(sqlSessionFactory);
    }
}
