/*
 * Exposes monitor data over Dubbo: metric graphs looked up by alarm rule, and monitor menu entries
 * looked up by model id. The graph call first turns the rule id into a metric id through
 * MonitorRuleService, then passes a GraphQueryVo built from the request to MetadataService. The
 * menu call reads the whole menu table on every call and picks the model's entry in memory.
 */
package com.ixnodor.aops.monitor.service.impl;

import com.ixnodor.aops.monitor.common.BaseException;
import com.ixnodor.aops.monitor.entity.MonitorMenuEntity;
import com.ixnodor.aops.monitor.mapper.mysql.MonitorMenuMapper;
import com.ixnodor.aops.monitor.model.GraphQueryVo;
import com.ixnodor.aops.monitor.model.GraphResultInfo;
import com.ixnodor.aops.monitor.model.MetricGraphModel;
import com.ixnodor.aops.monitor.model.MonitorMenuInfo;
import com.ixnodor.aops.monitor.service.MetadataService;
import com.ixnodor.aops.monitor.service.MonitorDubboRpcService;
import com.ixnodor.aops.monitor.service.MonitorRuleService;
import com.ixnodor.aops.monitor.util.LogUtils;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.dubbo.config.annotation.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.context.config.annotation.RefreshScope;

@Service
@RefreshScope
public class MonitorDubboRpcServiceImpl implements MonitorDubboRpcService {

    private static final Logger log = LoggerFactory.getLogger(MonitorDubboRpcServiceImpl.class);

    @Autowired
    private MetadataService metadataService;

    @Autowired
    private MonitorRuleService monitorRuleService;

    @Autowired
    private MonitorMenuMapper monitorMenuMapper;

    @Override
    public GraphResultInfo getDimensionMetricGraph(long accountId, MetricGraphModel metricGraphModel) {

        Long ruleId = metricGraphModel.getRuleId();
        // Only the resolved metric id goes on to the graph query; the time range, target name and
        // dimension config are copied from the request unchanged.
        Long metricId = monitorRuleService.getMetricIdById(accountId, ruleId);

        GraphQueryVo graphQueryVo = new GraphQueryVo();
        graphQueryVo.setStartTime(metricGraphModel.getStartTime());
        graphQueryVo.setEndTime(metricGraphModel.getEndTime());
        graphQueryVo.setMetricId(metricId);
        graphQueryVo.setTargetName(metricGraphModel.getTargetName());
        graphQueryVo.setDimensionConfig(metricGraphModel.getDimensionConfig());

        // The account id travels as a separate argument, not inside the query object.
        return metadataService.getDimensionMetricGraphForRpc(accountId, graphQueryVo);
    }

    @Override
    public MonitorMenuInfo getMonitorMenuInfo(String modelId) {
        MonitorMenuInfo monitorMenuInfo = null;
        try {
            List<MonitorMenuEntity> monitorMenuEntities = monitorMenuMapper.selectAll();
            if (CollectionUtils.isNotEmpty(monitorMenuEntities)) {
                Map<String, MonitorMenuInfo> monitorMenuInfoMap = Maps.newHashMap();
                monitorMenuEntities.stream().forEach((monitorMenuEntity) -> {
                    // Only type 1 rows with a non-empty model id are indexed; when several rows
                    // share a model id, the last one read wins because put overwrites.
                    if (monitorMenuEntity.getType() == 1 && StringUtils.isNotEmpty(monitorMenuEntity.getModelId())) {
                        monitorMenuInfoMap.put(monitorMenuEntity.getModelId(), new MonitorMenuInfo(monitorMenuEntity.getParentMenuId(), monitorMenuEntity.getName(), monitorMenuEntity.getModelId()));
                    }
                });
                // Returns null when the table is empty or when no type 1 row has this model id.
                monitorMenuInfo = monitorMenuInfoMap.get(modelId);
            }
            return monitorMenuInfo;
        } catch (Exception e) {
            // Any failure, including one from the table read, is logged with the model id and
            // rethrown wrapped in BaseException.
            log.error("MonitorDubboRpcService getMonitorMenuInfo fail, modelId is {}, error is {}", modelId,  LogUtils.getLogException(e));
            throw new BaseException(e);
        }
    }

}
