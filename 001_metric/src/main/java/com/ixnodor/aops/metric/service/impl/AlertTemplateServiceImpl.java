/*
 * Builds what an alert template editor needs: the placeholder parameters it may use and the
 * default alert and recovery texts. selectAlertTemplateParams merges three sources: message-code
 * parameters for the alert type resolved through MessageUtils, dimension placeholders taken from
 * the distinct metric tags the ClickHouse mapper finds in a recent time window, and CI attribute
 * placeholders from ResourceService.listModelAttr. getDefaultTemplate maps a rule type to a
 * default alert code and a recovery code and resolves both to text. The class holds no state
 * besides its injected collaborators and configuration values.
 */
package com.ixnodor.aops.metric.service.impl;

import com.alibaba.fastjson.JSON;
import com.ixnodor.aops.metric.enums.MetricTypeEnum;
import com.ixnodor.aops.metric.enums.message.MessageTemplateEnum;
import com.ixnodor.aops.metric.mapper.clickhouse.OriginalMetadataMapper;
import com.ixnodor.aops.metric.model.AlertTemplateVo;
import com.ixnodor.aops.metric.model.DataSourceDimensionQuery;
import com.ixnodor.aops.metric.model.alert.DefaultAlertTemplateVo;
import com.ixnodor.aops.metric.model.cmdb.ModelAttr;
import com.ixnodor.aops.metric.model.cmdb.ModelAttrQuery;
import com.ixnodor.aops.metric.service.AlertTemplateService;
import com.ixnodor.aops.metric.service.ResourceService;
import com.ixnodor.aops.metric.util.MessageUtils;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * 告警模板service
 *
 */
@Service
public class AlertTemplateServiceImpl implements AlertTemplateService {

    private static final Logger log = LoggerFactory.getLogger(AlertTemplateServiceImpl.class);

    @Autowired
    private OriginalMetadataMapper originalMetadataMapper;

    @Autowired
    private ResourceService resourceService;

    @Value("${spring.datasource.hikari.clickhouse.monitor.database}")
    private String dataBaseName;

    @Value("${spring.datasource.hikari.clickhouse.monitor.metric-table}")
    private String tableName;

    /**
     * Look-back window in seconds for the dimension scan; the default of 86400 is one day.
     */
    @Value("${flush.metrickey.timewindow:86400}")
    private int timewindow;

    /**
     * 查询可用的告警模板参数
     *
     * @param accountId        租户id
     * @param alertType        告警类型
     * @param metricKey        指标key
     * @param modelId          模型id
     * @param metricType 指标类型
     *
     */
    @Override
    public AlertTemplateVo selectAlertTemplateParams(long accountId, int alertType, String metricKey, String modelId, int metricType) {
        AlertTemplateVo alertTemplateVo = new AlertTemplateVo();
        // 默认模板参数
        List<Long> messageCodeLists = MessageTemplateEnum.getByType(alertType).getParams();
        String[] alertParamsTmp = MessageUtils.getMoreByConfig(messageCodeLists);
        // The message-code array is turned into a list so the compound-metric parameter can be
        // appended below.
        List<String> alertParams = Arrays.stream(alertParamsTmp).collect(Collectors.toList());
        // An empty parameter list is only logged, and the method goes on to return dimension and
        // target parameters anyway.
        if (alertParams.size() == 0) {
            log.error("the alertType name error: {}", alertType);
        }

        // 复合指标 添加计算指标名称
        if (metricType == MetricTypeEnum.COMPOUND_METRIC.getValue()) {
            // Compound metrics get one extra parameter, whose text MessageUtils resolves from a
            // fixed message code.
            alertParams.add(MessageUtils.get(String.valueOf(1110031L)));
        }
        alertTemplateVo.setAlertParams(alertParams);
        DataSourceDimensionQuery dsdQuery = new DataSourceDimensionQuery();
        dsdQuery.setDataBaseName(dataBaseName);
        dsdQuery.setTableName(tableName);
        dsdQuery.setMetricKey(metricKey);
        dsdQuery.setModelId(modelId);
        dsdQuery.setEndTime(System.currentTimeMillis());
        // Start time is end time minus the window converted to milliseconds; with the default
        // 86400 s the query covers the last 86,400,000 ms, that is 24 hours.
        dsdQuery.setStartTime(dsdQuery.getEndTime() - TimeUnit.MILLISECONDS.convert(timewindow, TimeUnit.SECONDS));
        List<String> dataSourceMetricTags = originalMetadataMapper.getDistinctMetricTags(dsdQuery);
        Set<String> dimensionParams = Sets.newHashSet();
        // Each tag string is Java-unescaped, parsed as a JSON object, and every key becomes a
        // dimension placeholder. For example, {"host":"a","path":"/"} yields ${dimension.host} and
        // ${dimension.path}. The set drops keys repeated across rows.
        for (String dataSourceMetricTag : dataSourceMetricTags) {
            Map<String, String> map = Maps.newHashMap();
            try {
                map = JSON.parseObject(StringEscapeUtils.unescapeJava(dataSourceMetricTag), Map.class);
            } catch (Exception e) {
                // If parsing fails, the map stays empty, so that row adds no placeholders but the
                // loop continues.
                log.error("json format {} metric tags error:{}", dataSourceMetricTag, e);
            }
            for (String s : map.keySet()) {
                dimensionParams.add("${dimension." + s + "}");
            }
        }

        alertTemplateVo.setDimensionParams(dimensionParams);
        log.info("set dimension params success");
        // target params
        ModelAttrQuery modelAttrQuery = new ModelAttrQuery();
        modelAttrQuery.setModelIds(Lists.newArrayList(modelId));
        modelAttrQuery.setMainAttr(false);
        Map<String, List<ModelAttr>> modelAttrMap = new HashMap<>();
        // modelAttr
        try {
            modelAttrMap = resourceService.listModelAttr(accountId, modelAttrQuery);
        } catch (Exception e) {
            // On failure the attribute map stays empty, so the check below skips it and target
            // params are never set on the result.
            log.error("listModelAttr  error is", e);
        }
        if (!CollectionUtils.isEmpty(modelAttrMap)) {
            ArrayList<String> targetParams = new ArrayList<>();
            modelAttrMap.get(modelId).forEach(e -> {
                // Each attribute becomes "name:${ci.id}"; an attribute named IP with id ip gives
                // "IP:${ci.ip}".
                targetParams.add(e.getAttrName() + ":${ci." + e.getAttrId() + "}");
            });
            alertTemplateVo.setTargetParams(targetParams);
        }
        log.info("set target params success");
        return alertTemplateVo;
    }


    /**
     * 获取需预填充的默认模板
     *
     * @param accountId 租户id
     * @param ruleType 告警类型
     */
    @Override
    public DefaultAlertTemplateVo getDefaultTemplate(long accountId, int ruleType) {
        // 默认告警模板与恢复通知模板
        String defaultAlertTemplate = "";
        String defaultRecoveryTemplate = "";
        // TODO 默认恢复模板写死
        long defaultTemplate = MessageTemplateEnum.getDefaultTemplate(MessageTemplateEnum.getByType(ruleType));
        defaultAlertTemplate = MessageUtils.get(String.valueOf(defaultTemplate));
        // Types other than NODATA, COMPARISON and RELEVANT keep this fixed code as their recovery
        // template.
        long templateCode = 1110021L;
        // Each of the three handled rule types is mapped to its matching _RECOVERY enum, whose
        // default code is then used for the recovery text.
        switch (MessageTemplateEnum.getByType(ruleType)) {
            case NODATA:
                templateCode = MessageTemplateEnum.getDefaultTemplate(MessageTemplateEnum.NODATA_RECOVERY);
                break;
            case COMPARISON:
                templateCode = MessageTemplateEnum.getDefaultTemplate(MessageTemplateEnum.COMPARISON_RECOVERY);
                break;
            case RELEVANT:
                templateCode = MessageTemplateEnum.getDefaultTemplate(MessageTemplateEnum.RELEVANT_RECOVERY);
                break;
            default:
                break;
        }
        // The chosen recovery code is resolved to text the same way as the alert template above.
        defaultRecoveryTemplate = MessageUtils.get(String.valueOf(templateCode));
        DefaultAlertTemplateVo defaultAlertTemplateVo = new DefaultAlertTemplateVo();
        defaultAlertTemplateVo.setDefaultAlertTemplate(defaultAlertTemplate);
        defaultAlertTemplateVo.setDefaultRecoveryTemplate(defaultRecoveryTemplate);
        return defaultAlertTemplateVo;
    }
}
