/*
 * Resolves the id of a time-series data source kept in the remote DataSourceService over Dubbo,
 * creating the source when absent and caching its id in Redis. A mapper row (InitDataSourceInfo)
 * supplies a name, a belong value and a JSON result holding the data store id.
 * addDoiaDataSourceParams turns that row into a DODB time-series DataSource with fixed field
 * mappings. addDoiaDataSource and getDoiaDataSourceId both look the source up by the same derived
 * name before adding one. Both then store the id under one fixed Redis key, which
 * getDoiaDataSourceId reads first.
 */
package com.ixnodor.aops.metric.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ixnodor.aops.metric.common.BaseException;
import com.ixnodor.aops.metric.entity.InitDataSourceInfo;
import com.ixnodor.aops.metric.mapper.mysql.InitMetricDataSourceMapper;
import com.ixnodor.aops.metric.service.InitMetricDataSourceService;
import com.ixnodor.aops.metric.util.RedisUtil;
import com.ixnodor.doia.platform.model.dataSource.DataSource;
import com.ixnodor.doia.platform.model.dataSource.fieldConfigs.TimeSeriesMapping;
import com.ixnodor.doia.platform.model.dataSource.sourceConfigs.DODBMapping;
import com.ixnodor.doia.platform.service.rpc.DataSourceService;

import lombok.extern.slf4j.Slf4j;
import org.apache.dubbo.config.annotation.DubboReference;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.stereotype.Service;

@Service
@RefreshScope
@Slf4j
public class InitMetricDataSourceServiceImpl implements InitMetricDataSourceService {

    @Autowired
    private InitMetricDataSourceMapper initMetricDataSourceMapper;

    @DubboReference(version = "${dubbo.rpc.subscribe.doia.version}", group = "${dubbo.rpc.subscribe.doia.groupName}")
    private DataSourceService dataSourceService;

    @Autowired
    private RedisUtil redisUtil;

    @Override
    public InitDataSourceInfo getInitMerticDataSource(long accountId, String belong, String type) {

        InitDataSourceInfo initDataSourceInfo = initMetricDataSourceMapper.getInitDataSourceInfo(accountId, belong, type);

        return initDataSourceInfo;
    }

    @Override
    public DataSource addDoiaDataSourceParams(InitDataSourceInfo initDataSourceInfo) {
        DataSource dataSource = new DataSource();
        // The row's result must be JSON: a missing or empty "id" leaves dataStoreId at 0,
        // {"id":"42"} yields 42, and a non-numeric id makes Long.parseLong throw
        // NumberFormatException.
        JSONObject jo = JSONObject.parseObject(initDataSourceInfo.getResult());
        long dataStoreId = 0;
        if (jo.getString("id") != null && jo.getString("id").length() > 0) {
            dataStoreId = Long.parseLong(jo.getString("id"));
        }
        dataSource.setName(initDataSourceInfo.getName() + initDataSourceInfo.getBelong());
        dataSource.setType("DODB");
        dataSource.setDataType("TIME_SERIES");
        // The final name is name + belong + the fixed suffix; addDoiaDataSource and
        // getDoiaDataSourceId build the identical string for lookup, so changing it only here
        // would make them miss existing sources and add new ones.
        dataSource.setName(initDataSourceInfo.getName() + initDataSourceInfo.getBelong() + "domm-doia对接数据源");
        // 构造mapping
        TimeSeriesMapping timeSeriesMapping = new TimeSeriesMapping();
        // Field names assigned to each time-series role: model, metric, target, tags, time and
        // value.
        timeSeriesMapping.setModel("target_model");
        timeSeriesMapping.setMetric("metric_key");
        timeSeriesMapping.setTarget("target_name");
        timeSeriesMapping.setTags("metric_tags");
        timeSeriesMapping.setTime("metric_time");
        timeSeriesMapping.setValue("metric_value");
        // The mapping is set both as an object and as its JSON text, and the source config below
        // is set the same way.
        String fieldConfigJson = JSON.toJSONString(timeSeriesMapping);
        dataSource.setFieldConfig(timeSeriesMapping);
        dataSource.setFieldConfigJson(fieldConfigJson);

        DODBMapping dodbMapping = new DODBMapping();
        dodbMapping.setDataStoreId(dataStoreId);
        String sourceConfigJson = JSON.toJSONString(dodbMapping);
        dataSource.setSourceConfig(dodbMapping);
        dataSource.setSourceConfigJson(sourceConfigJson);
        return dataSource;
    }

    @Override
    public void addDoiaDataSource(String accountId, String userId, InitDataSourceInfo initDataSourceInfo) {
        String name = initDataSourceInfo.getName() + initDataSourceInfo.getBelong() + "domm-doia对接数据源";
        // An existing source with this name is reused; only its id is cached and nothing is added.
        DataSource doiaDataSource = dataSourceService.getDataSourceByName(accountId, name);
        if (doiaDataSource != null) {
            String dataSourceId = doiaDataSource.getId();
            // doiaDataSourceId 存入redis
            redisUtil.set("domm_doia_dataSourceId", dataSourceId, 600);
            return;
        }

        DataSource dataSource = addDoiaDataSourceParams(initDataSourceInfo);
        try {
            // A failed add is only logged: nothing is cached and the method returns normally,
            // unlike getDoiaDataSourceId, which rethrows.
            String dataSourceId = dataSourceService.addDataSource(accountId, userId, dataSource);
            // doiaDataSourceId 存入redis
            redisUtil.set("domm_doia_dataSourceId", dataSourceId, 600);
        } catch (Exception e) {
            log.error("dataSourceService addDataSource, error is {}", e);
        }
    }

    @Override
    public String getDoiaDataSourceId(String accountId) {
        String dataSourceId = null;
        // A cache hit skips the mapper and both remote calls; on a miss, the id is resolved below
        // and cached again.
        if (redisUtil.hasKey("domm_doia_dataSourceId")) {
            // 如果已经创建过  从redis中获取
            dataSourceId = (String) redisUtil.get("domm_doia_dataSourceId");
        } else {
            // 查看doia 中是否已经存在该数据源
            // 获取域内dataSourceId
            InitDataSourceInfo initDataSourceInfo = getInitMerticDataSource(110, "METRIC", "DATASTORE");

            String name = initDataSourceInfo.getName() + initDataSourceInfo.getBelong() + "domm-doia对接数据源";
            DataSource dataSource = dataSourceService.getDataSourceByName(accountId, name);
            if (dataSource == null) {
                DataSource dataSourceParams = addDoiaDataSourceParams(initDataSourceInfo);
                try {
                    // Creation failures here are wrapped in BaseException and rethrown, so no id
                    // is cached.
                    dataSourceId = dataSourceService.addDataSource(accountId, String.valueOf(2), dataSourceParams);
                } catch (Exception e) {
                    log.error("InitMetricDataSourceService addDoiaDataSource exception [{}]", e);
                    throw new BaseException(e);
                }
            } else {
                dataSourceId = dataSource.getId();
            }
            // doiaDataSourceId 存入redis
            redisUtil.set("domm_doia_dataSourceId", dataSourceId, 600);
        }
        return dataSourceId;
    }
}
