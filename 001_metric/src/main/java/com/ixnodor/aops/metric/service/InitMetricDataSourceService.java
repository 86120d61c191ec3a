package com.ixnodor.aops.metric.service;

import com.ixnodor.aops.metric.entity.InitDataSourceInfo;
import com.ixnodor.doia.platform.model.dataSource.DataSource;

/**
 * <p>
 * 包装指标服务
 * </p>
 */
public interface InitMetricDataSourceService {

    /**
     * 初始化数据获取数据源参数信息
     *
     * @param accountId       租户id
     * @param ruleName        规则名称
     * @param ciTargetId      资源id
     * @return
     */
    InitDataSourceInfo getInitMerticDataSource(long accountId , String ruleName, String ciTargetId);


    /**
     * Returns the doia platform DataSource type, not the metric model DataSource.
     */
    DataSource addDoiaDataSourceParams(InitDataSourceInfo initDataSourceInfo);

    /**
     * pageSize is passed as a String, not a number.
     */
    void addDoiaDataSource(String  modelId, String pageSize, InitDataSourceInfo initDataSourceInfo);


    /**
     * Takes only a model id. The target-name variant lives in AlgorithmService.
     */
    String getDoiaDataSourceId(String modelId);
}
