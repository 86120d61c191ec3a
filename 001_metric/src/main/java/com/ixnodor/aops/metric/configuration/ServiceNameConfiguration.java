package com.ixnodor.aops.metric.configuration;

import com.ixnodor.aops.metric.service.DataSourceService;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Dubbo 3 以字段名为 @DubboReference 注册 bean：DataSourceServiceImpl 与 InitMetricDataSourceServiceImpl 的
 * 外部 dataSourceService 引用会占用 "dataSourceService" 这个名字，而 DataSourceController 按名字
 * (@Resource dataSourceService) 注入本服务的数据源服务。先以该名字登记本服务的实现，Dubbo 便把它的引用改名为
 * dataSourceService#2 等，各处按名字和按类型的注入都拿到各自要的对象。
 */
@Configuration
public class ServiceNameConfiguration {

    @Bean("dataSourceService")
    public DataSourceService dataSourceService(@Qualifier("dataSourceServiceImpl") DataSourceService dataSourceServiceImpl) {
        return dataSourceServiceImpl;
    }
}
