/*
 * Registers the stored model data source through the init service. This happens once when the bean
 * is created and again on each scheduler trigger, and both paths use the same execute call.
 */
package com.ixnodor.aops.metric.job.xxljob;

import com.ixnodor.aops.metric.entity.InitDataSourceInfo;
import com.ixnodor.aops.metric.service.InitMetricDataSourceService;
import com.xxl.job.core.biz.model.ReturnT;
import com.xxl.job.core.biz.model.TriggerParam;
import com.xxl.job.core.handler.IJobHandler;

import java.lang.reflect.InvocationTargetException;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * @description 初始化doia存量模型到datasource
 */
@Component
public class InitAddDatasourceJobHandler extends IJobHandler {

    private static final Logger log = LoggerFactory.getLogger(InitAddDatasourceJobHandler.class);

    @Autowired
    private InitMetricDataSourceService initMetricDataSourceService;

    @PostConstruct
    public void init() throws InvocationTargetException, IllegalAccessException {
        try {
            this.execute(null);
        } catch (Exception e) {
            log.error("InitAddDatasourceJobHandler init fail, error is {}", e);
        }
    }

    @Override
    public ReturnT<String> execute(TriggerParam triggerParam) throws Exception {
        try {
            // The info fetched here is what the add call below registers; a failure in either step
            // returns FAIL.
            InitDataSourceInfo initDataSourceInfo = initMetricDataSourceService.getInitMerticDataSource(110L, "METRIC", "DATASTORE");
            initMetricDataSourceService.addDoiaDataSource(String.valueOf(110), String.valueOf(2), initDataSourceInfo);
        } catch (Exception e) {
            log.error("CacheMonitorRuleJobHandler execute fail, error is {}", e);
            return ReturnT.FAIL;
        }
        return ReturnT.SUCCESS;
    }
}
