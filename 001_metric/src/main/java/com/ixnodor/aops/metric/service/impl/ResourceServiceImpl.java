/*
 * Serves the metric module's view of CMDB resources. It reads models, model attributes and CI
 * instances over Dubbo RPC or from Redis hashes named m_model_<modelId>, then enriches each CI
 * with ClickHouse health scores, configured metric counts, recently reported metric keys and
 * monitor strategies. A target's name is its key-attribute values joined by concatCruxAttribute,
 * and that name is the join key for metric counts, reported keys, strategies and Redis entries.
 * Listing runs from getTargetPageInfo through getCiList to either Redis or getPageResponseVo, then
 * sorts and pages in memory. The rule-scope methods cache model targets for the length of one
 * call, and cacheCmdbRelation writes model-to-model target relations back into Redis.
 */
package com.ixnodor.aops.metric.service.impl;

import com.ixnodor.aops.metric.common.BaseException;
import com.ixnodor.aops.metric.constant.DeletedEnum;
import com.ixnodor.aops.metric.enums.CmdbSchemaEnum;
import com.ixnodor.aops.metric.enums.DOEMSchemaEnum;
import com.ixnodor.aops.metric.enums.HealthSortFieldEnum;
import com.ixnodor.aops.metric.enums.ScopeEnum;
import com.ixnodor.aops.metric.enums.SortTypeEnum;
import com.ixnodor.aops.metric.enums.monitorrule.MonitorRuleTypeEnum;
import com.ixnodor.aops.metric.enums.monitorrule.StrategyScopeEnum;
import com.ixnodor.aops.metric.mapper.clickhouse.HealthMessageMapper;
import com.ixnodor.aops.metric.mapper.clickhouse.OriginalMetadataMapper;
import com.ixnodor.aops.metric.mapper.mysql.MonitorRuleMapper;
import com.ixnodor.aops.metric.model.Target;
import com.ixnodor.aops.metric.model.TargetDetailQuery;
import com.ixnodor.aops.metric.model.TargetQuery;
import com.ixnodor.aops.metric.model.cmdb.BusinessLevelModel;
import com.ixnodor.aops.metric.model.cmdb.BusinessModelEdge;
import com.ixnodor.aops.metric.model.cmdb.BusinessModelNode;
import com.ixnodor.aops.metric.model.cmdb.CmdbLevel;
import com.ixnodor.aops.metric.model.cmdb.CmdbModelRelation;
import com.ixnodor.aops.metric.model.cmdb.ModelAttr;
import com.ixnodor.aops.metric.model.cmdb.ModelAttrItem;
import com.ixnodor.aops.metric.model.cmdb.ModelAttrQuery;
import com.ixnodor.aops.metric.model.cmdb.ModelInfo;
import com.ixnodor.aops.metric.model.health.HealthScoreDto;
import com.ixnodor.aops.metric.model.metadata.MetricCountVo;
import com.ixnodor.aops.metric.model.monitorrule.MonitorJointRuleConfig;
import com.ixnodor.aops.metric.model.monitorrule.MonitorRule;
import com.ixnodor.aops.metric.model.monitorrule.MonitorRuleInfo;
import com.ixnodor.aops.metric.model.monitorstrategy.MonitorStrategy;
import com.ixnodor.aops.metric.model.monitorstrategy.MonitorStrategyTarget;
import com.ixnodor.aops.metric.model.original.CountTargetHasDataResult;
import com.ixnodor.aops.metric.service.MetadataService;
import com.ixnodor.aops.metric.service.MonitorStrategyService;
import com.ixnodor.aops.metric.service.ResourceService;
import com.ixnodor.aops.metric.util.JsonMapperUtils;
import com.ixnodor.aops.metric.util.LogUtils;
import com.ixnodor.aops.metric.util.RedisUtil;
import com.ixnodor.cmdb.rpc.api.BusinessLevelRpcService;
import com.ixnodor.cmdb.rpc.api.CiRpcService;
import com.ixnodor.cmdb.rpc.api.ModelDataRpcService;
import com.ixnodor.cmdb.rpc.pojo.vo.CiRelationVo;
import com.ixnodor.cmdb.rpc.pojo.vo.ModelDetailVo;
import com.ixnodor.cmdb.rpc.pojo.vo.ModelGroupListVo;
import com.ixnodor.cmdb.rpc.pojo.vo.PageResponseVo;
import com.ixnodor.cmdb.rpc.pojo.vo.ResponseMessage;
import com.fasterxml.jackson.core.type.TypeReference;
import com.github.pagehelper.PageInfo;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.dubbo.config.annotation.DubboReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.stereotype.Service;

@Service
@RefreshScope
public class ResourceServiceImpl implements ResourceService {

    private static final Logger log = LoggerFactory.getLogger(ResourceServiceImpl.class);

    /**
     * All three CMDB references use the same placeholders. The address defaults to empty and the
     * version defaults to 1.0.0, but the group has no default, so it must be configured.
     */
    @DubboReference(url = "${dubbo.rpc.subscribe.cmdb.address:}", version = "${dubbo.rpc.subscribe.cmdb.version:1.0.0}",
            group = "${dubbo.rpc.subscribe.cmdb.groupName}")
    private ModelDataRpcService modelDataRpcService;

    /**
     * Used by getCiList for related-instance queries and by cacheCmdbRelation for paged relation
     * reads.
     */
    @DubboReference(url = "${dubbo.rpc.subscribe.cmdb.address:}", version = "${dubbo.rpc.subscribe.cmdb.version:1.0.0}",
            group = "${dubbo.rpc.subscribe.cmdb.groupName}")
    private CiRpcService ciRpcService;

    /**
     * Used only by getUpModel, which reads the business level model as a JSON string.
     */
    @DubboReference(url = "${dubbo.rpc.subscribe.cmdb.address:}", version = "${dubbo.rpc.subscribe.cmdb.version:1.0.0}",
            group = "${dubbo.rpc.subscribe.cmdb.groupName}")
    private BusinessLevelRpcService businessLevelRpcService;


    /**
     * 指标服务
     */
    @Autowired
    private MetadataService metadataService;

    /**
     * 策略服务
     */
    @Autowired
    private MonitorStrategyService monitorStrategyService;

    /**
     * Backs every Redis read here: the m_model_<modelId> hash of targets, the per-target keys
     * m_<modelId>&<name>, and the relation entries written by cacheCmdbRelation.
     */
    @Autowired
    private RedisUtil redisUtil;

    /**
     * 健康度的刷新频率(单位为s)，查询从上一个时间点到下一个时间点的最新健康度
     */
    @Value("${flush.healthScore.interval.second:120}")
    private long flushHealthScoreIntervalSecond;

    /**
     * 有效指标的查询时间范围(单位为分钟)
     */
    @Value("${originalMetric.existsMetricKey.queryTimeRange:60}")
    private String queryTimeRange;

    /**
     * 配置的业务场景的modelId
     */
    @Value("${cmdb.metricScene:METRIC_SCENE}")
    private String metricScene;

    /**
     * 默认的pageSize
     */
    @Value("${cmdb.pageSize.max.value:5000}")
    private Integer pageSize;

    /**
     * Read by cacheCmdbRelation as a JSON array of CmdbModelRelation. A value that fails to parse
     * is caught and logged there, so nothing gets cached.
     */
    @Value("${cmdb.relationCache.modelIds:}")
    private String cmdbModelRelationListStr;

    /**
     * ClickHouse mapper that returns, per target name, the metric keys that reported data within a
     * time window.
     */
    @Autowired
    private OriginalMetadataMapper originalMetadataMapper;

    /**
     * ClickHouse mapper for health scores, queried for the latest score per CI within the flush
     * interval.
     */
    @Autowired
    private HealthMessageMapper healthDataMapper;

    /**
     * MySQL mapper that supplies the stored, not-deleted rules used when one rule's real scope is
     * recomputed.
     */
    @Autowired
    private MonitorRuleMapper monitorRuleMapper;

    /**
     * Builds one page of enriched target maps. It loads every CI of the model, attaches health
     * scores, sorts the whole list, and cuts the page in memory. Only the rows on that page then
     * get target name, metric counts, reporting count and strategies. Sorting before paging keeps
     * the order stable across pages.
     */
    @Override
    public PageInfo<Map<String, Object>> getTargetPageInfo(Long accountId, TargetQuery targetQuery) {
        // modelId must be set, because equals is called on it directly.
        String modelId = targetQuery.getModelId();
        //校验当前场景已配置
        if (modelId.equals(metricScene)) {
            // The configured scene model must have a detail record. If it has key attributes, the
            // first one must be ci_name, otherwise the request fails with BaseException. A scene
            // model with no key attributes passes.
            List<ModelDetailVo> modelDetail = this.getModelDetail(accountId, Lists.newArrayList(modelId));
            if (CollectionUtils.isEmpty(modelDetail)) {
                log.error("业务场景模型不存在");
                throw new BaseException(1050005L);
            }
            ModelDetailVo modelDetailVo = modelDetail.get(0);
            Map<String, Object> content = modelDetailVo.getContent();
            List<Map<String, Object>> keyWordsList = getModelCruxAttributes(content, modelId);
            if (CollectionUtils.isNotEmpty(keyWordsList)) {
                // Only the first keyword is checked. Later key attributes of the scene model are
                // not constrained.
                String attrID = String.valueOf(keyWordsList.get(0).get("attrID"));
                if (!"ci_name".equals(attrID)) {
                    log.error("业务场景关键属性错误");
                    throw new BaseException(1050005L);
                }
            }

        }
        List<Map<String, Object>> ciList = new ArrayList<>();
        PageResponseVo<Map<String, Object>> pageResponseVo = new PageResponseVo<>();
        // pageNum and pageSize are passed as null so getCiList returns every instance. With no
        // conditions and no ciIds that list comes from Redis, otherwise from all RPC pages. The
        // empty PageResponseVo made above is replaced here, and the returned one is reused below
        // to hold the paging figures.
        pageResponseVo = this.getCiList(accountId, modelId, null, null, targetQuery.getConditions(), targetQuery.getCiIds());
        ciList = pageResponseVo.getList();
        List<Map<String, Object>> targetResourceList = Lists.newArrayListWithExpectedSize(ciList.size());
        ModelAttrQuery modelAttrQuery = new ModelAttrQuery();
        modelAttrQuery.setModelIds(Lists.newArrayList(modelId));
        modelAttrQuery.setMainAttr(true);
        // With mainAttr true the result holds each model's key attributes in keyWords order, or is
        // null. Both the loop and the target-name lookups depend on it.
        Map<String, List<ModelAttr>> modelAttrListMap = listModelAttr(accountId, modelAttrQuery);
        long curTime = System.currentTimeMillis();
        // Every CI row must carry the CI id column, since toString is called on it without a null
        // check.
        List<String> ciIds = Lists.newArrayList(ciList.stream().map(item -> item.get(CmdbSchemaEnum.CIID.getCmdbColumn()).toString()).collect(Collectors.toList()));
        List<HealthScoreDto> maxTimeHealthDataListByCiIds = Lists.newArrayList();
        List<String> ciLists = Lists.newArrayList();
        // The ids are handed to the health query only when there are fewer than 20 of them. For 20
        // or more an empty list is passed instead.
        if (ciIds.size() < 20) {
            ciLists.addAll(ciIds);
        }
        //实例状态嵌入
        maxTimeHealthDataListByCiIds.addAll(healthDataMapper.getMaxTimeHealthDataListByCiIds(
                curTime - TimeUnit.MILLISECONDS.convert(flushHealthScoreIntervalSecond, TimeUnit.SECONDS),
                curTime, Sets.newHashSet(modelId), ciLists
        ));

        if (CollectionUtils.isNotEmpty(maxTimeHealthDataListByCiIds)) {
            // If the mapper returns two scores for one CI, the merge function keeps the later row,
            // so row order decides which score wins.
            Map<String, Double> ciIdHealthMap = maxTimeHealthDataListByCiIds.stream().collect(
                    Collectors.toMap(
                            HealthScoreDto::getCiId,
                            HealthScoreDto::getHealthScore,
                            (h1, h2) -> h2
                    )
            );
            // Rows whose id string is empty are skipped. The lookup uses the raw column value, so
            // it matches only when that value equals a String CI id from the health rows.
            // Unmatched rows get a null healthScore.
            ciList.stream().filter(t -> StringUtils.isNotEmpty(t.get(CmdbSchemaEnum.CIID.getCmdbColumn()).toString()))
                    .forEach(t -> t.put("healthScore", ciIdHealthMap.get(t.get(CmdbSchemaEnum.CIID.getCmdbColumn()))));
            //根据健康度排序
            Map<HealthSortFieldEnum, SortTypeEnum> sortMap = targetQuery.getSortMap();
            // For HEALTH DESC, reversing nullsFirst puts the highest score first and nulls last.
            // Scores 80, null, 95 come out as 95, 80, null. Ties fall back to update_time, newest
            // first, with missing or empty times last. healthScore must be a Double and
            // update_time must parse as a long, or the sort throws.
            if (MapUtils.isNotEmpty(sortMap) && sortMap.containsKey(HealthSortFieldEnum.HEALTH) && sortMap.get(HealthSortFieldEnum.HEALTH) == SortTypeEnum.DESC) {
                ciList.sort(
                        Comparator.comparing((Map<String, Object> i) -> (Double) i.get("healthScore"), Comparator.nullsFirst(Double::compareTo).reversed())
                                .thenComparing(j -> j.get("update_time") != null && !j.get("update_time").toString().isEmpty() ? Long.parseLong(j.get("update_time").toString()) : null, Comparator.nullsFirst(Long::compareTo).reversed())
                );
            } else {
                // 空值排在最后的排序逻辑
                ciList.sort(
                        Comparator.comparing((Map<String, Object> i) -> (Double) i.get("healthScore"), Comparator.nullsLast(Double::compareTo))
                                .thenComparing(j -> j.get("update_time") != null && !j.get("update_time").toString().isEmpty() ? Long.parseLong(j.get("update_time").toString()) : null, Comparator.nullsFirst(Long::compareTo).reversed())
                );
            }
        } else {
            // 如果健康度列表为空，则根据 update_time 字段排序
            ciList.sort(
                    Comparator.comparing(i -> i.get("update_time") != null && !i.get("update_time").toString().isEmpty() ? Long.parseLong(i.get("update_time").toString()) : null, Comparator.nullsFirst(Long::compareTo).reversed())
            );
        }

        // The default range covers the whole list and is narrowed only when both paging values are
        // present.
        int fromIndex = 0;
        int total = ciList.size();
        int toIndex = total;
        //当前页和每页数量不为空时
        if (null != targetQuery.getPageNum() && null != targetQuery.getPageSize()) {
            //从集合的某一个元素开始截取
            fromIndex = (targetQuery.getPageNum() - 1) * targetQuery.getPageSize();
            //集合截取的结束位置，最后一页可能需要特殊处理
            toIndex = targetQuery.getPageNum() * targetQuery.getPageSize();
            if (toIndex > ciList.size()) {
                toIndex = ciList.size();
            }
            //超出最后一页时返回空列表
            if (fromIndex > toIndex) {
                fromIndex = toIndex;
            }
            pageResponseVo.setDataCount(total);
            int pageSize = targetQuery.getPageSize();
            int pages = total / pageSize;
            if (total % pageSize > 0) {
                pages++;
            }
            pageResponseVo.setPageCount(pages);
            pageResponseVo.setPageNum(targetQuery.getPageNum());
            pageResponseVo.setPageSize(targetQuery.getPageSize());
        } else {
            pageResponseVo.setDataCount(total);
            pageResponseVo.setPageCount(1);
            pageResponseVo.setPageNum(1);
            pageResponseVo.setPageSize(ciList.size());
        }
        // subList gives a view of the sorted list, so the loop below enriches only the requested
        // page.
        ciList = ciList.subList(fromIndex, toIndex);

        // The map is keyed by target name. The code treats the key "model" as strategies that
        // apply model-wide and appends them to every target.
        Map<String, List<MonitorStrategy>> target2StrategyMap = monitorStrategyService.getStringMonitorStrategyMap(accountId, modelId);
        List<MetricCountVo> metricCountVos = metadataService.countMetadataGroupByTarget(accountId, modelId);
        // Model-scope metric codes count for every target of the model. Target-scope rows are
        // counted per target below.
        List<MetricCountVo> metricCountVoModelList = metricCountVos.stream().filter(item -> ScopeEnum.MODEL.getValue() == item.getMetricScope()).collect(Collectors.toList());
        //metric key集合
        List<String> modelMetricKeyList = Lists.newArrayList();
        if (CollectionUtils.isNotEmpty(metricCountVoModelList)) {
            modelMetricKeyList = metricCountVoModelList.stream().map(MetricCountVo::getMetricCode).collect(Collectors.toList());
        }
        // modelCount is the starting value of countOfMetric for each target.
        long modelCount = modelMetricKeyList.size();

        //按照target_name进行分组
        Map<String, List<MetricCountVo>> metricCountMap = Maps.newHashMap();
        // Rows without a target name are dropped before grouping, because groupingBy rejects null
        // keys.
        if (CollectionUtils.isNotEmpty(metricCountVos)) {
            metricCountMap = metricCountVos.stream()
                    .filter(item -> item.getTargetName() != null)
                    .collect(Collectors.groupingBy(MetricCountVo::getTargetName));
        }

        //查询上报日志信息
        Long endDataTime = System.currentTimeMillis();
        // queryTimeRange is in minutes and is parsed here on each call. The default 60 gives a
        // window of 60 * 60 * 1000 = 3600000 ms ending now, and a non-numeric value throws
        // NumberFormatException.
        Long startDataTime = endDataTime - Long.valueOf(queryTimeRange) * 60L * 1000L;
        List<CountTargetHasDataResult> countTargetHasDataResultList = originalMetadataMapper.getMetricKeyGroupTarget(modelId, startDataTime, endDataTime);
        // Every row must have a target name, since groupingBy rejects a null key.
        Map<String, List<CountTargetHasDataResult>> countTargetHasDataResultMap = countTargetHasDataResultList.stream().collect(Collectors.groupingBy(item -> item.getTargetName()));

        // Each page row is copied into a new map, and the computed fields are added on top of the
        // CMDB columns.
        for (Map<String, Object> item : ciList) {
            //返回值数据构造
            Map<String, Object> targetResource = Maps.newHashMapWithExpectedSize(8);
            targetResource.putAll(item);
            // String.valueOf turns a missing column into the text "null" rather than failing.
            String targetId = String.valueOf(item.get(CmdbSchemaEnum.CIID.getCmdbColumn()));
            targetResource.put("targetId", targetId);

            String attrName = String.valueOf(item.get(CmdbSchemaEnum.ATTRNAME.getCmdbColumn()));
            targetResource.put("attrName", attrName);

            String targetShowName = String.valueOf(item.get(CmdbSchemaEnum.CINAME.getCmdbColumn()));
            targetResource.put("targetShowName", targetShowName);
            // The name stays empty when the model has no key attributes. The lookups below then
            // use "" as the key.
            String targetName = "";
            if (MapUtils.isNotEmpty(modelAttrListMap)) {
                List<ModelAttr> modelAttrs = modelAttrListMap.get(modelId);
                //根据关键属性进行名称拼接
                targetName = concatCruxAttribute(modelAttrs, item);
            }

            targetResource.put("targetName", targetName);
            targetResource.put("healthValue", item.get("healthScore"));
            // Worked example: 3 model-scope codes plus 2 rows grouped under this target give
            // countOfMetric 5. The addition counts rows, not the distinct codes collected on the
            // line below.
            long countOfMetric = modelCount;
            List<String> metricKeyTargetList = Lists.newArrayList();
            if (MapUtils.isNotEmpty(metricCountMap)) {
                List<MetricCountVo> targetOfMetric = metricCountMap.get(targetName);
                if (CollectionUtils.isNotEmpty(targetOfMetric)) {
                    metricKeyTargetList = targetOfMetric.stream().map(MetricCountVo::getMetricCode).distinct().collect(Collectors.toList());
                    countOfMetric += targetOfMetric.size();
                }
            }
            // The model-scope codes are appended so reported keys are checked against both the
            // target's own codes and the model-wide ones.
            metricKeyTargetList.addAll(modelMetricKeyList);
            targetResource.put("countOfMetric", countOfMetric);

            // 有效指标数 上报日志
            long countHasDataOfMetric = 0;
            if (MapUtils.isNotEmpty(countTargetHasDataResultMap)) {
                List<CountTargetHasDataResult> countHasDataOfMetricList = countTargetHasDataResultMap.get(targetName);
                if (CollectionUtils.isNotEmpty(countHasDataOfMetricList)) {
                    List<String> hasDataMetricKeyList = countHasDataOfMetricList.stream().map(CountTargetHasDataResult::getMetricKey).collect(Collectors.toList());
                    // retainAll keeps only reported keys that are also configured. Reported [a, b,
                    // x] against configured [a, b, c] leaves [a, b], so the count is 2. A key
                    // reported in two rows counts twice.
                    hasDataMetricKeyList.retainAll(metricKeyTargetList);
                    countHasDataOfMetric = hasDataMetricKeyList.size();
                }
            }
            targetResource.put("countHasDataOfMetric", countHasDataOfMetric);

            // When the strategy map is empty the monitorStrategyList key is left out entirely,
            // rather than set to an empty list.
            if (MapUtils.isNotEmpty(target2StrategyMap)) {
                List<MonitorStrategy> itemStrategyList = new ArrayList<>();
                //监控策略：对象名-》监控策略列表
                List<MonitorStrategy> monitorStrategies = target2StrategyMap.get(targetName);
                if (CollectionUtils.isNotEmpty(monitorStrategies)) {
                    itemStrategyList.addAll(monitorStrategies);
                }
                //监控策略不为空时，需要再将模型的监控策略塞进去
                if (target2StrategyMap.containsKey("model")) {
                    itemStrategyList.addAll(target2StrategyMap.get("model"));
                }
                targetResource.put("monitorStrategyList", itemStrategyList);
            }
            targetResourceList.add(targetResource);

        }

        PageInfo<Map<String, Object>> page = new PageInfo<>();
        // With no rows on the page, the list keeps PageInfo's default instead of being set.
        if (CollectionUtils.isNotEmpty(targetResourceList)) {
            page.setList(targetResourceList);
        }
        // The paging figures come from the local paging above, not from whatever the CMDB call
        // returned.
        page.setPageNum(pageResponseVo.getPageNum());
        page.setPageSize(pageResponseVo.getPageSize());
        page.setTotal(pageResponseVo.getDataCount());
        page.setPages(pageResponseVo.getPageCount());
        return page;
    }

    /**
     * Turns model detail content into ModelAttr lists. content.basic is a list of groups, each
     * with a data list of attribute maps holding attrID, attrName, type and items. With mainAttr
     * set, only the attributes named by the first cruxAttributes entry's keyWords are kept, in
     * keyWords order. It returns null when no model ids or no details are given, and leaves out
     * any model that yields nothing.
     */
    @Override
    public Map<String, List<ModelAttr>> listModelAttr(long accountId, ModelAttrQuery modelAttrQuery) {
        try {
            List<String> modelIds = modelAttrQuery.getModelIds();
            if (CollectionUtils.isEmpty(modelIds)) {
                return null;
            }
            // Details are fetched in one RPC call. A failure there already surfaces as
            // BaseException from getModelDetail.
            List<ModelDetailVo> modelDetails = getModelDetail(accountId, modelIds);
            if (CollectionUtils.isEmpty(modelDetails)) {
                return null;
            }
            Map<String, List<ModelAttr>> attrMap = new HashMap<>(modelDetails.size());
            boolean mainAttr = modelAttrQuery.isMainAttr();
            for (ModelDetailVo modelDetailVo : modelDetails) {
                String modelId = modelDetailVo.getModelId();
                Map<String, Object> contentMap = modelDetailVo.getContent();
                // Indexes the parsed attributes by id for the key-attribute lookup. A later
                // attribute with the same id replaces the earlier one, and one without an attrID
                // is stored under a null key.
                Map<String, ModelAttr> modelAttrMap = new HashMap<>();
                Object basicArray = contentMap.get("basic");
                if (null == basicArray) {
                    log.debug("ResourceService get model[{}] attr null since basicArray is null.", modelId);
                    continue;
                }
                // The casts are unchecked. Content shaped differently fails with
                // ClassCastException, which the catch below rethrows as BaseException.
                List<Map<String, Object>> attributesList = (List<Map<String, Object>>) basicArray;
                if (CollectionUtils.isEmpty(attributesList)) {
                    log.debug("ResourceService get model[{}] attr null since attributesList is empty.", modelId);
                    continue;
                }
                List<Map<String, Object>> datas = new ArrayList<>(attributesList.size());
                //从基本信息中提取基本属性
                for (Map<String, Object> map : attributesList) {
                    // Data lists from every basic group are merged, so attributes from all groups
                    // are searched together.
                    if (map.containsKey("data")) {
                        Object dataObj = map.get("data");
                        if (null != dataObj) {
                            datas.addAll((List<Map<String, Object>>) dataObj);
                        }
                    }
                }
                if (CollectionUtils.isEmpty(datas)) {
                    log.debug("ResourceService get model[{}] attr null since data is empty.", modelId);
                    continue;
                }
                List<ModelAttr> attrs = new ArrayList<>();
                for (Map<String, Object> dataMap : datas) {
                    ModelAttr attr = new ModelAttr();
                    if (dataMap.containsKey("attrID")) {
                        Object attrID = dataMap.get("attrID");
                        if (null != attrID) {
                            attr.setAttrId(String.valueOf(attrID));
                        }
                    }
                    if (dataMap.containsKey("attrName")) {
                        Object attrName = dataMap.get("attrName");
                        if (null != attrName) {
                            attr.setAttrName(String.valueOf(attrName));
                        }
                    }
                    if (dataMap.containsKey("type")) {
                        Object attrName = dataMap.get("type");
                        if (null != attrName) {
                            attr.setType(String.valueOf(attrName));
                        }
                    }
                    // Option items are copied field by field. Any field that is absent or null
                    // stays null, and check is true only for the text true in any letter case.
                    if (dataMap.containsKey("items")) {
                        Object itemsObj = dataMap.get("items");
                        if (null != itemsObj) {
                            List<Map<String, Object>> attrNameList = (List<Map<String, Object>>) itemsObj;
                            List<ModelAttrItem> items = new ArrayList<>();
                            for (Map<String, Object> map : attrNameList) {
                                String itemName = null;
                                String itemId = null;
                                Boolean check = null;
                                if (map.containsKey("itemName")) {
                                    Object itemNameObj = map.get("itemName");
                                    if (null != itemNameObj) {
                                        itemName = String.valueOf(itemNameObj);
                                    }
                                }
                                if (map.containsKey("itemId")) {
                                    Object itemIdObj = map.get("itemId");
                                    if (null != itemIdObj) {
                                        itemId = String.valueOf(itemIdObj);
                                    }
                                }
                                if (map.containsKey("check")) {
                                    Object checkObj = map.get("check");
                                    if (null != checkObj) {
                                        check = Boolean.valueOf(checkObj.toString());
                                    }
                                }
                                items.add(new ModelAttrItem(itemName, itemId, check));
                                // setItems is handed the same growing list on each pass, so the
                                // attribute ends up holding every item.
                                attr.setItems(items);
                            }
                        }
                    }
                    attrs.add(attr);
                    modelAttrMap.put(attr.getAttrId(), attr);
                }
                // Any of the checks below that fails skips the model, so a model without usable
                // key attributes gets no entry at all, not even its full attribute list.
                if (mainAttr) {
                    List<String> ids = new ArrayList<>();
                    Object attributesObj = contentMap.get("cruxAttributes");
                    if (null == attributesObj) {
                        log.debug("ResourceService get model[{}] mainAttr null attributesObj is null.", modelId);
                        continue;
                    }
                    List<Map<String, Object>> attributesListMain = (List<Map<String, Object>>) attributesObj;
                    if (CollectionUtils.isEmpty(attributesListMain)) {
                        log.debug("ResourceService get model[{}] mainAttr null since attributesList is empty.", modelId);
                        continue;
                    }
                    // Only the first cruxAttributes entry is read. Any further entries have no
                    // effect.
                    Map<String, Object> attribute = attributesListMain.get(0);
                    if (MapUtils.isEmpty(attribute)) {
                        log.debug("ResourceService get model[{}] mainAttr null since attributes is empty.", modelId);
                        continue;
                    }
                    Object keyWordsObject = attribute.get("keyWords");
                    if (null == keyWordsObject) {
                        log.debug("ResourceService get model[{}] mainAttr since keyWordsObject is null.", modelId);
                        continue;
                    }

                    List<Map<String, Object>> keyWordsList = (List<Map<String, Object>>) keyWordsObject;
                    if (CollectionUtils.isEmpty(keyWordsList)) {
                        log.debug("ResourceService get model[{}] mainAttr since keyWordsList is empty.", modelId);
                        continue;
                    }
                    for (Map<String, Object> keyEntry : keyWordsList) {
                        if (keyEntry.containsKey("attrID")) {
                            Object attrIDObject = keyEntry.get("attrID");
                            if (null != attrIDObject) {
                                ids.add(String.valueOf(String.valueOf(attrIDObject)));
                            }
                        }
                    }
                    List<ModelAttr> attrsMain = new ArrayList<>(ids.size());
                    for (String id : ids) {
                        // The order follows keyWords, not the basic attributes. An id that matches
                        // no basic attribute is skipped.
                        ModelAttr modelAttr = modelAttrMap.get(id);
                        if (null != modelAttr) {
                            attrsMain.add(modelAttr);
                        }
                    }
                    // If no keyword id matches a parsed attribute, the model is left out of the
                    // result.
                    if (CollectionUtils.isNotEmpty(attrsMain)) {
                        attrMap.put(modelId, attrsMain);
                    }
                } else {
                    // Without mainAttr, every parsed attribute of the model is returned, in data
                    // order.
                    if (CollectionUtils.isNotEmpty(attrs)) {
                        attrMap.put(modelId, attrs);
                    }
                }
            }
            return attrMap;
        } catch (Exception e) {
            log.error("DataSourceService listModelAttr accountId {} modelAttrQuery {} exception [{}]",
                    accountId, e);
            throw new BaseException(e);
        }
    }


    /**
     * 获得模型列表
     */
    @Override
    public List<ModelGroupListVo> getModelList(long accountId) {
        // The model group tree comes straight from CMDB, and the scene model is removed from it
        // before it is returned.
        try {
            List<ModelGroupListVo> modelList = modelDataRpcService.getModelList(
                    String.valueOf(accountId));
            //如果使用的是业务场景，做删除处理
            getSceneModel(modelList);
            return modelList;
        } catch (Exception e) {
            log.error("DataSourceService getModelList accountId {} modelId {} exception [{}]",
                    accountId, e);
            throw new BaseException(e);
        }
    }

    /**
     * Walks the model group tree depth first. At each level it removes the first entry whose id
     * equals the scene model id and returns right away, so the loop over that list never resumes
     * after the removal. The parent level then carries on with its own siblings.
     */
    private void getSceneModel(List<ModelGroupListVo> modelList) {
        for (ModelGroupListVo modelGroupListVo : modelList) {
            if (StringUtils.isNotEmpty(modelGroupListVo.getModelId()) && modelGroupListVo.getModelId().equals(metricScene)) {
                modelList.remove(modelGroupListVo);
                return;
            }
            List<ModelGroupListVo> children = modelGroupListVo.getChildren();
            getSceneModel(children);
        }
    }

    /**
     * Resolves the model's key attributes and delegates to the overload below. When the model has
     * no key attributes it returns an empty PageInfo, whose list is never set.
     */
    @Override
    public PageInfo<Target> getTargets(long accountId, String modelId, Integer pageNum, Integer pageSize,
                                       Map<String, Map<String, Object>> attrCondition, List<String> ciIds) {
        PageInfo<Target> targetPageInfo = new PageInfo<>();
        try {
            ModelAttrQuery modelAttrQuery = new ModelAttrQuery();
            modelAttrQuery.setModelIds(Lists.newArrayList(modelId));
            modelAttrQuery.setMainAttr(true);
            Map<String, List<ModelAttr>> modelDetailMap = this.listModelAttr(accountId, modelAttrQuery);
            if (MapUtils.isNotEmpty(modelDetailMap)) {
                targetPageInfo = this.getTargets(accountId, modelId, modelDetailMap, pageNum, pageSize, attrCondition, ciIds);
            }
            return targetPageInfo;
        } catch (Exception e) {
            log.error("ResourceService getTargets fail, error is [{}]", e);
            throw new BaseException(e);
        }
    }

    @Override
    public List<Target> getUncheckedTargets(long accountId, String modelId, String strategyId) {
        // Loads every target of the model without paging or conditions.
        List<Target> targetList = getTargets(accountId, modelId, null, null, null, null).getList();
        List<MonitorStrategy> monitorStrategies = monitorStrategyService.getMonitorStrategyByTarget(accountId, modelId);
        // Gathers the id of every target named by any of the model's strategies, skipping
        // strategies that have no target list.
        List<String> checkedTargetIds = monitorStrategies.stream()
                .filter(strategy -> CollectionUtils.isNotEmpty(strategy.getTargetList()))
                .flatMap(strategy -> strategy.getTargetList().stream()).map(MonitorStrategyTarget::getTargetId)
                .collect(Collectors.toList());
        // If no target is claimed, or the target list was never set, the list comes back as it is.
        if (CollectionUtils.isEmpty(checkedTargetIds) || null == targetList) {
            return targetList;
        }
        // Keeps only targets that no strategy names. Each target is checked against the claimed id
        // list with a linear contains.
        return targetList.stream().filter(target -> !checkedTargetIds.contains(target.getTargetId())).collect(Collectors.toList());
    }

    public static String concatCruxAttributeAlert(List<ModelAttr> modelAttrs, Map<String, Object> ciMap) {
        StringBuilder concatCruxAttributeStr = new StringBuilder();
        if (CollectionUtils.isNotEmpty(modelAttrs)) {
            if (MapUtils.isNotEmpty(ciMap)) {
                Iterator<ModelAttr> iterator = modelAttrs.iterator();
                if (iterator.hasNext()) {
                    String initAttrId = iterator.next().getAttrId();
                    concatCruxAttributeStr.append(initAttrId).append(":").append(ciMap.get(initAttrId));
                    while (iterator.hasNext()) {
                        String itemAttrId = iterator.next().getAttrId();
                        concatCruxAttributeStr.append(CmdbSchemaEnum.SPLIT.getMetricColumn()).append(itemAttrId).append(":").append(ciMap.get(itemAttrId));
                    }
                }
            }
        }
        return concatCruxAttributeStr.toString();
    }

    /**
     * Maps one page of CI rows to Target objects, named by their key-attribute values. If the
     * model is absent from modelDetailMap, or getCiList returns no rows, the PageInfo stays empty.
     */
    @Override
    public PageInfo<Target> getTargets(long accountId, String modelId, Map<String, List<ModelAttr>> modelDetailMap,
                                       Integer pageNum, Integer pageSize, Map<String, Map<String, Object>> attrCondition, List<String> ciIds) {
        PageInfo<Target> targetPageInfo = new PageInfo<>();
        try {
            if ((MapUtils.isNotEmpty(modelDetailMap) && modelDetailMap.containsKey(modelId))) {
                List<ModelAttr> modelAttrs = modelDetailMap.get(modelId);
                // The paging values and filters are passed through, so the page figures below come
                // from getCiList, which is the RPC response or, in the Redis route, an object
                // whose page fields were never set.
                PageResponseVo<Map<String, Object>> pageResponseVo = getCiList(accountId,
                        modelId, pageNum, pageSize, attrCondition, ciIds);
                if (null != pageResponseVo && CollectionUtils.isNotEmpty(pageResponseVo.getList())) {
                    List<Map<String, Object>> list = pageResponseVo.getList();
                    List<Target> targets = Lists.newArrayList();
                    list.stream().forEach(c -> {
                        Target target = new Target();
                        target.setTargetId(String.valueOf(c.get(CmdbSchemaEnum.CIID.getCmdbColumn())));
                        target.setTargetShowName(String.valueOf(c.get(CmdbSchemaEnum.CINAME.getCmdbColumn())));
                        target.setTargetName(concatCruxAttribute(modelAttrs, c));
                        targets.add(target);
                    });
                    targetPageInfo.setList(targets);
                    targetPageInfo.setPages(pageResponseVo.getPageCount());
                    targetPageInfo.setTotal(pageResponseVo.getDataCount());
                    targetPageInfo.setPageNum(pageResponseVo.getPageNum());
                    targetPageInfo.setPageSize(pageResponseVo.getPageSize());
                }
            }
        } catch (Exception e) {
            log.error("ResourceService getTargets fail, error is [{}]", e);
            throw new BaseException(e);
        }
        return targetPageInfo;
    }

    /**
     * Joins only the values of the key attributes, in order, with the SPLIT metric column. Values
     * host1 and 8080 give host1, SPLIT, 8080. A missing value appends null, and an empty attribute
     * list gives an empty string. getTargetPageInfo, getTarget and processAlert all name targets
     * with this string.
     */
    public static String concatCruxAttribute(List<ModelAttr> modelAttrs, Map<String, Object> ciMap) {
        StringBuilder concatCruxAttributeStr = new StringBuilder();
        if (CollectionUtils.isNotEmpty(modelAttrs)) {
            Iterator<ModelAttr> iterator = modelAttrs.iterator();
            if (iterator.hasNext()) {
                concatCruxAttributeStr.append(ciMap.get(iterator.next().getAttrId()));
                while (iterator.hasNext()) {
                    concatCruxAttributeStr.append(CmdbSchemaEnum.SPLIT.getMetricColumn()).append(ciMap.get(iterator.next().getAttrId()));
                }
            }
        }
        return concatCruxAttributeStr.toString();
    }

    /**
     * Chooses one of three sources. With ciIds it asks CMDB for related instances, and pageNum and
     * pageSize are not passed. With no conditions and no paging it reads the model's instances
     * from Redis. Otherwise it goes through getPageResponseVo. RPC failures become BaseException
     * 1070002, while the Redis route is not wrapped.
     */
    @Override
    public PageResponseVo getCiList(long accountId, String modelId, Integer pageNum, Integer pageSize,
                                    Map<String, Map<String, Object>> attrCondition, List<String> ciIds) {
        PageResponseVo pageResponseVo = new PageResponseVo();
        //传了ciIds时查询关联实例，否则按条件查询
        if (CollectionUtils.isNotEmpty(ciIds)) {
            try {
                ResponseMessage<PageResponseVo> downRelationCi = ciRpcService.getDownRelationCi(String.valueOf(accountId), null,
                        ciIds, modelId, null, null, attrCondition);
                pageResponseVo = downRelationCi.getData();
            } catch (Exception e) {
                log.error("ResourceService getDownRelationCi error is", e);
                throw new BaseException(1070002L);
            }
        } else {
            // The double negation is true when the conditions are null or empty. Only then, and
            // with both paging values null, is Redis used. The response then carries just the
            // list, with its page fields unset.
            if (!MapUtils.isNotEmpty(attrCondition) && pageNum == null && pageSize == null) {
                //如果查询条件为空，则查询redis集合
                List<Map<String, Object>> redisCiDataList = getModelCIList(modelId);
                pageResponseVo.setList(redisCiDataList);
            } else {
                try {
                    pageResponseVo = getPageResponseVo(String.valueOf(accountId), modelId, pageNum, pageSize,
                            attrCondition);
                } catch (Exception e) {
                    log.error("ResourceService getCiList error is", e);
                    throw new BaseException(1070002L);
                }
            }
        }
        return pageResponseVo;
    }

    /**
     * 如果查询cmdb实例信息参数不传pageNum，pageSize，则默认查询全部实例
     *
     * @param accountId
     * @param modelId
     * @param pageNum
     * @param pageSize
     * @param attrCondition
     * @return
     */
    @Override
    public PageResponseVo getPageResponseVo(String accountId, String modelId, Integer pageNum, Integer pageSize, Map<String, Map<String, Object>> attrCondition) {
        // Returns one CMDB page when both paging values are given. Otherwise it fetches
        // everything: page 1 with the configured pageSize, then pages 2 to pageCount, each
        // appended to the first response's list. Worked example: 12000 instances at 5000 per page
        // give pageCount 3, so pages 2 and 3 are fetched, and the result reports pageCount 1,
        // pageNum 1, and pageSize and dataCount of 12000.
        PageResponseVo pageResponseVo;
        if (pageNum != null && pageSize != null) {
            pageResponseVo = modelDataRpcService.getCiList(accountId, modelId, pageNum,
                    pageSize, attrCondition);
        } else {
            pageNum = 1;
            pageSize = this.pageSize;
            pageResponseVo = modelDataRpcService.getCiList(accountId, modelId, pageNum,
                    pageSize, attrCondition);
            List list = pageResponseVo.getList();
            int pageCountVo = pageResponseVo.getPageCount();
            // Later pages use the page size the first response reports, which keeps the page
            // boundaries the same as the server's.
            int pageSizeVo = pageResponseVo.getPageSize();
            // With a single page, the first response is returned as it is, with its own page
            // fields.
            if (pageCountVo > 1) {
                for (int i = 2; i <= pageCountVo; i++) {
                    List<Map<String, Object>> listPageCountTwo = modelDataRpcService.getCiList(accountId, modelId, i,
                            pageSizeVo, attrCondition).getList();
                    list.addAll(listPageCountTwo);
                }
                pageResponseVo.setList(list);
                pageResponseVo.setPageCount(1);
                int size = list.size();
                pageResponseVo.setPageSize(size);
                pageResponseVo.setPageNum(1);
                pageResponseVo.setDataCount(size);
            }
        }
        return pageResponseVo;
    }

    @Override
    public PageResponseVo getCiListTest(String accountId, String modelId, Integer pageNum, Integer pageSize,
                                        Map<String, Map<String, Object>> attrCondition) {
        PageResponseVo ciList = new PageResponseVo();
        try {
            // Behaves like getPageResponseVo but turns any failure into BaseException 1070002.
            ciList = getPageResponseVo(accountId, modelId, pageNum, pageSize, attrCondition);
        } catch (Exception e) {
            log.error("ResourceService getCiListTest error is", e);
            throw new BaseException(1070002L);
        }
        return ciList;
    }


    @Override
    public List<ModelDetailVo> getModelDetail(long accountId, List<String> modelIds) {
        List<ModelDetailVo> modelDetails = Lists.newArrayList();
        try {
            // The RPC result is copied into a fresh list. A failed call ends in BaseException
            // 1070002, and so does a null result, since addAll rejects null.
            modelDetails.addAll(modelDataRpcService.getModelDetail(String.valueOf(accountId), modelIds));
            return modelDetails;
        } catch (Exception e) {
            log.error("ResourceService getModelDetail error is", e);
            throw new BaseException(1070002L);
        }
    }

    @Override
    public List<String> getModelCiTarget(long accountId, String modelId) {
        // Returns the field names of the model's Redis hash. processAlert and getModelCIList treat
        // these names as target names.
        Set<Object> hkey = redisUtil.hkey("m_model_" + modelId);
        List<String> keys = new ArrayList<>();
        hkey.forEach(key -> keys.add(key.toString()));
        return keys;
    }

    /**
     * 提取模型属性方法抽离
     */
    private Map<String, List<ModelAttr>> listModelAttrAlert(long accountId, ModelAttrQuery modelAttrQuery,
                                                            List<ModelDetailVo> modelDetails) {
        // Parses attributes exactly as listModelAttr does, but from details the caller already
        // fetched, so processAlert can use the same details for the model name without a second
        // RPC call. Only isMainAttr is read from the query.
        try {
            if (CollectionUtils.isEmpty(modelDetails)) {
                return null;
            }
            Map<String, List<ModelAttr>> attrMap = new HashMap<>(modelDetails.size());
            boolean mainAttr = modelAttrQuery.isMainAttr();
            for (ModelDetailVo modelDetailVo : modelDetails) {
                String modelId = modelDetailVo.getModelId();
                Map<String, Object> contentMap = modelDetailVo.getContent();
                Map<String, ModelAttr> modelAttrMap = new HashMap<>();
                Object basicArray = contentMap.get("basic");
                if (null == basicArray) {
                    log.debug("ResourceService get model[{}] attr null since basicArray is null.", modelId);
                    continue;
                }
                List<Map<String, Object>> attributesList = (List<Map<String, Object>>) basicArray;
                if (CollectionUtils.isEmpty(attributesList)) {
                    log.debug("ResourceService get model[{}] attr null since attributesList is empty.", modelId);
                    continue;
                }
                List<Map<String, Object>> datas = new ArrayList<>(attributesList.size());
                //从基本信息中提取基本属性
                for (Map<String, Object> map : attributesList) {
                    if (map.containsKey("data")) {
                        Object dataObj = map.get("data");
                        if (null != dataObj) {
                            datas.addAll((List<Map<String, Object>>) dataObj);
                        }
                    }
                }
                if (CollectionUtils.isEmpty(datas)) {
                    log.debug("ResourceService get model[{}] attr null since data is empty.", modelId);
                    continue;
                }
                List<ModelAttr> attrs = new ArrayList<>();
                for (Map<String, Object> dataMap : datas) {
                    ModelAttr attr = new ModelAttr();
                    if (dataMap.containsKey("attrID")) {
                        Object attrID = dataMap.get("attrID");
                        if (null != attrID) {
                            attr.setAttrId(String.valueOf(attrID));
                        }
                    }
                    if (dataMap.containsKey("attrName")) {
                        Object attrName = dataMap.get("attrName");
                        if (null != attrName) {
                            attr.setAttrName(String.valueOf(attrName));
                        }
                    }
                    if (dataMap.containsKey("type")) {
                        Object attrName = dataMap.get("type");
                        if (null != attrName) {
                            attr.setType(String.valueOf(attrName));
                        }
                    }
                    if (dataMap.containsKey("items")) {
                        Object itemsObj = dataMap.get("items");
                        if (null != itemsObj) {
                            List<Map<String, Object>> attrNameList = (List<Map<String, Object>>) itemsObj;
                            List<ModelAttrItem> items = new ArrayList<>();
                            for (Map<String, Object> map : attrNameList) {
                                String itemName = null;
                                String itemId = null;
                                Boolean check = null;
                                if (map.containsKey("itemName")) {
                                    Object itemNameObj = map.get("itemName");
                                    if (null != itemNameObj) {
                                        itemName = String.valueOf(itemNameObj);
                                    }
                                }
                                if (map.containsKey("itemId")) {
                                    Object itemIdObj = map.get("itemId");
                                    if (null != itemIdObj) {
                                        itemId = String.valueOf(itemIdObj);
                                    }
                                }
                                if (map.containsKey("check")) {
                                    Object checkObj = map.get("check");
                                    if (null != checkObj) {
                                        check = Boolean.valueOf(checkObj.toString());
                                    }
                                }
                                items.add(new ModelAttrItem(itemName, itemId, check));
                                attr.setItems(items);
                            }
                        }
                    }
                    attrs.add(attr);
                    modelAttrMap.put(attr.getAttrId(), attr);
                }
                if (mainAttr) {
                    List<String> ids = new ArrayList<>();
                    Object attributesObj = contentMap.get("cruxAttributes");
                    if (null == attributesObj) {
                        log.debug("ResourceService get model[{}] mainAttr null attributesObj is null.", modelId);
                        continue;
                    }
                    List<Map<String, Object>> attributesListMain = (List<Map<String, Object>>) attributesObj;
                    if (CollectionUtils.isEmpty(attributesListMain)) {
                        log.debug("ResourceService get model[{}] mainAttr null since attributesList is empty.", modelId);
                        continue;
                    }
                    Map<String, Object> attribute = attributesListMain.get(0);
                    if (MapUtils.isEmpty(attribute)) {
                        log.debug("ResourceService get model[{}] mainAttr null since attributes is empty.", modelId);
                        continue;
                    }
                    Object keyWordsObject = attribute.get("keyWords");
                    if (null == keyWordsObject) {
                        log.debug("ResourceService get model[{}] mainAttr since keyWordsObject is null.", modelId);
                        continue;
                    }

                    List<Map<String, Object>> keyWordsList = (List<Map<String, Object>>) keyWordsObject;
                    if (CollectionUtils.isEmpty(keyWordsList)) {
                        log.debug("ResourceService get model[{}] mainAttr since keyWordsList is empty.", modelId);
                        continue;
                    }
                    for (Map<String, Object> keyEntry : keyWordsList) {
                        if (keyEntry.containsKey("attrID")) {
                            Object attrIDObject = keyEntry.get("attrID");
                            if (null != attrIDObject) {
                                ids.add(String.valueOf(String.valueOf(attrIDObject)));
                            }
                        }
                    }
                    List<ModelAttr> attrsMain = new ArrayList<>(ids.size());
                    for (String id : ids) {
                        ModelAttr modelAttr = modelAttrMap.get(id);
                        if (null != modelAttr) {
                            attrsMain.add(modelAttr);
                        }
                    }
                    if (CollectionUtils.isNotEmpty(attrsMain)) {
                        attrMap.put(modelId, attrsMain);
                    }
                } else {
                    if (CollectionUtils.isNotEmpty(attrs)) {
                        attrMap.put(modelId, attrs);
                    }
                }
            }
            return attrMap;
        } catch (Exception e) {
            log.error("DataSourceService listModelAttr accountId {} modelAttrQuery {} exception [{}]",
                    accountId, e);
            throw new BaseException(e);
        }
    }

    @Override
    public Map<Object, Map<String, Object>> processAlert(long accountId, String modelId, List<Map<String, Object>> listCmdbCi) {
        // Annotates each given CI map in place with its target name, its attrId:value string and
        // its model name. It returns those maps keyed by "m_<modelId>&<name>", the same key form
        // getModelCIList reads from Redis.
        Map<Object, Map<String, Object>> targetMap = Maps.newHashMap();
        try {
            ModelAttrQuery modelAttrQuery = new ModelAttrQuery();
            List<String> modelIds = Lists.newArrayList(modelId);
            modelAttrQuery.setModelIds(modelIds);
            modelAttrQuery.setMainAttr(true);
            if (CollectionUtils.isEmpty(modelIds)) {
                return null;
            }
            // Details are fetched once and used both for key attributes and, below, for the model
            // name.
            List<ModelDetailVo> modelDetails = getModelDetail(accountId, modelIds);
            Map<String, List<ModelAttr>> modelDetailMap = this.listModelAttrAlert(accountId, modelAttrQuery, modelDetails);
            // Without key attributes for the model, the result stays an empty map and the CI maps
            // are left unchanged.
            if ((MapUtils.isNotEmpty(modelDetailMap) && modelDetailMap.containsKey(modelId))) {
                List<ModelAttr> modelAttrs = modelDetailMap.get(modelId);
                if (CollectionUtils.isNotEmpty(modelDetails)) {
                    // Only the first detail's name is used, which is the requested model since
                    // only that id was asked for.
                    List<String> modelNameList = modelDetails.stream()
                            .map(ModelDetailVo::getModelName).collect(Collectors.toList());
                    for (Map<String, Object> c : listCmdbCi) {
                        String cruxAttri = concatCruxAttribute(modelAttrs, c);
                        // A CI is skipped when its name is empty, or is the text null, which is
                        // what a single missing key attribute gives. With two key attributes both
                        // missing the name becomes null, SPLIT, null, which is not skipped.
                        if (StringUtils.isEmpty(cruxAttri) || "null".equals(cruxAttri)) {
                            continue;
                        }
                        c.put(DOEMSchemaEnum.CINAME.getMetricColumn(), cruxAttri);
                        c.put(DOEMSchemaEnum.CRUXATTR.getMetricColumn(), concatCruxAttributeAlert(modelAttrs, c));
                        c.put(DOEMSchemaEnum.MODELNAME.getMetricColumn(), modelNameList.get(0));
                        // Two CIs with the same name share one key, so the later one replaces the
                        // earlier in the result.
                        targetMap.put("m_" + modelId + "&" + cruxAttri, c);
                    }
                }
            }
        } catch (Exception e) {
            log.error("ResourceService getTargets fail, error is [{}]", e);
            throw new BaseException(e);
        }
        return targetMap;
    }

    @Override
    public List<Map<String, Object>> getModelCIList(String modelId) {
        List<Map<String, Object>> list = Lists.newArrayList();
        //<targetName, 属性内容>
        Set<Object> hkey = redisUtil.hkey("m_model_" + modelId);
        Set<String> keys = new HashSet<>();
        hkey.forEach(
                key -> keys.add("m_" + modelId + "&" + key));
        // The keys sit in a HashSet, so the returned rows come in no set order. getTargetPageInfo
        // sorts them after loading.
        list = redisUtil.hgetPipelined(keys);
        return list;
    }

    @Override
    public List<ModelInfo> getUpModel(long accountId, long userId, String modelId) {
        // 获取上层模型id
        ResponseMessage<String> model = businessLevelRpcService.getModel(String.valueOf(accountId), String.valueOf(userId));
        BusinessLevelModel businessLevelModel = JsonMapperUtils.parse(model.getData(), BusinessLevelModel.class);
        List<CmdbLevel> hierarchy = businessLevelModel.getHierarchy();
        // Maps each level id to its name for the results below. A repeated level id makes toMap
        // throw IllegalStateException.
        Map<String, String> hierarchyMap = hierarchy.stream().collect(Collectors.toMap(CmdbLevel::getId, CmdbLevel::getLevelName));
        List<BusinessModelEdge> edgeList = businessLevelModel.getEdges();
        Set<String> modelIdSet = new HashSet<>();
        // Collects every model that reaches modelId through the edges, directly or through other
        // models. The model itself is not included.
        getModelId(edgeList, modelIdSet, modelId);
        List<BusinessModelNode> nodeList = businessLevelModel.getNode();
        // Only nodes whose model was collected are returned, each with the name of its level.
        List<ModelInfo> collect = nodeList.stream().filter(node -> modelIdSet.contains(node.getModelId())).map(m -> {
            ModelInfo modelInfo = new ModelInfo();
            modelInfo.setModelId(m.getModelId());
            modelInfo.setModelName(m.getLabel());
            modelInfo.setLevelId(m.getGroupId());
            modelInfo.setLevelName(hierarchyMap.get(m.getGroupId()));
            return modelInfo;
        }).collect(Collectors.toList());
        return collect;
    }

    /**
     * Follows edges backwards, from target to source, one level per call. With edges A to B and B
     * to C, a start at C adds B and then A. The caller's set accumulates the result.
     */
    private Set<String> getModelId(List<BusinessModelEdge> edgeList, Set<String> modelIdSet, String modelId) {
        Set<String> collect = edgeList.stream().filter(businessModelEdge -> businessModelEdge.getTarget().equals(modelId)).map(BusinessModelEdge::getSource).collect(Collectors.toSet());
        modelIdSet.addAll(collect);
        for (String s : collect) {
            getModelId(edgeList, modelIdSet, s);
        }
        return modelIdSet;
    }

    /**
     * 针对查询的模型ID，获取所有的对象id，对象名，以及关键属性的拼接属性
     *
     * @param modelId
     * @return
     */
    @Override
    public List<Target> getModelCISummaryList(String modelId) {
        List<Target> targetList = Lists.newArrayList();

        // Reads the whole model hash in one call. Each field is a target name and each value is a
        // JSON object holding the CI id and CI name columns.
        Map<Object, Object> hmget = redisUtil.hmget("m_model_" + modelId);
        if (MapUtils.isNotEmpty(hmget)) {
            hmget.entrySet().stream().forEach(entry -> {
                // The field name is passed as the second constructor argument, which
                // getTargetByTargetName later matches as the target name.
                Map<String, String> valueMap = JsonMapperUtils.parse(entry.getValue().toString(), Map.class);
                targetList.add(new Target(valueMap.get(CmdbSchemaEnum.CIID.getCmdbColumn()),
                        entry.getKey().toString(), valueMap.get(CmdbSchemaEnum.CINAME.getCmdbColumn())));
            });
        }

        return targetList;
    }

    /**
     * 根据modelId和ciId获取具体实例
     *
     * @param ciId
     * @return
     */
    @Override
    public Target getTargetByCiId(String modelId, String ciId) {
        // An empty Target is returned when the hash is empty. When the hash has entries but not
        // this ciId, the map lookup returns null.
        Target target = new Target();
        List<Target> modelCISummaryList = getModelCISummaryList(modelId);
        if (CollectionUtils.isNotEmpty(modelCISummaryList)) {
            // toMap has no merge function here, so two entries with the same CI id make it throw
            // IllegalStateException.
            Map<String, Target> ciIdTargetMap = modelCISummaryList.stream().collect(Collectors.toMap(Target::getTargetId, Function.identity()));
            target = ciIdTargetMap.get(ciId);
        }
        return target;
    }

    @Override
    public Target getTargetByTargetName(String modelId, String targetName) {
        // As in getTargetByCiId, an empty hash gives an empty Target and an unknown name gives
        // null.
        Target target = new Target();
        List<Target> modelCISummaryList = getModelCISummaryList(modelId);
        if (CollectionUtils.isNotEmpty(modelCISummaryList)) {
            // Target names are the hash's field names, so they are unique within one read and
            // toMap does not meet a duplicate.
            Map<String, Target> targetNameTargetMap = modelCISummaryList.stream().collect(Collectors.toMap(Target::getTargetName, Function.identity()));
            target = targetNameTargetMap.get(targetName);
        }
        return target;
    }

    /**
     * 根据ciId获取实例详情
     *
     * @param accountId
     * @param targetQuery
     * @return
     */
    @Override
    public Map<String, Object> getTarget(Long accountId, TargetDetailQuery targetQuery) {
        // Returns the same enriched map that getTargetPageInfo builds, but for one CI and with at
        // most one strategy attached. It returns an empty map when the CI is not found.
        String modelId = targetQuery.getModelId();

        // The scene model is checked the same way as in getTargetPageInfo: its detail must exist
        // and its first key attribute must be ci_name.
        if (modelId.equals(this.metricScene)) {
            List<ModelDetailVo> modelDetail = this.getModelDetail(accountId, Lists.newArrayList(modelId));
            if (CollectionUtils.isEmpty(modelDetail)) {
                log.error("业务场景模型不存在");
                throw new BaseException(1050005L);
            }
            ModelDetailVo modelDetailVo = modelDetail.get(0);
            Map<String, Object> content = modelDetailVo.getContent();
            List<Map<String, Object>> keyWordsList = getModelCruxAttributes(content, modelId);
            if (CollectionUtils.isNotEmpty(keyWordsList)) {
                String attrID = String.valueOf(keyWordsList.get(0).get("attrID"));
                if (!"ci_name".equals(attrID)) {
                    log.error("业务场景关键属性错误");
                    throw new BaseException(1050005L);
                }
            }

        }
        List<Map<String, Object>> ciList = new ArrayList<>();
        PageResponseVo<Map<String, Object>> pageResponseVo = new PageResponseVo<>();
        // The model's full instance list is loaded, from Redis when it is reached with no
        // conditions, and then narrowed to the requested CI.
        pageResponseVo = this.getCiList(accountId, modelId, null, null, null, null);
        ciList = pageResponseVo.getList();
        // Every row must have a ci_id, since equals is called on it. The raw value is compared
        // with the String ciId, so only a String id can match.
        ciList = ciList.stream().filter(stringObjectMap -> stringObjectMap.get("ci_id").equals(targetQuery.getCiId())).collect(Collectors.toList());
        List<Map<String, Object>> targetResourceList = Lists.newArrayListWithExpectedSize(ciList.size());
        ModelAttrQuery modelAttrQuery = new ModelAttrQuery();
        modelAttrQuery.setModelIds(Lists.newArrayList(modelId));
        modelAttrQuery.setMainAttr(true);
        Map<String, List<ModelAttr>> modelAttrListMap = listModelAttr(accountId, modelAttrQuery);
        long curTime = System.currentTimeMillis();
        List<String> ciIds = Lists.newArrayList(ciList.stream().map(item -> item.get(CmdbSchemaEnum.CIID.getCmdbColumn()).toString()).collect(Collectors.toList()));
        List<HealthScoreDto> maxTimeHealthDataListByCiIds = Lists.newArrayList();
        List<String> ciLists = Lists.newArrayList();
        // After the filter there is normally a single id, which is below the 20-id threshold, so
        // the health query is limited to this CI.
        if (ciIds.size() < 20) {
            ciLists.addAll(ciIds);
        }
        //实例状态嵌入
        maxTimeHealthDataListByCiIds.addAll(healthDataMapper.getMaxTimeHealthDataListByCiIds(
                curTime - TimeUnit.MILLISECONDS.convert(flushHealthScoreIntervalSecond, TimeUnit.SECONDS),
                curTime, Sets.newHashSet(modelId), ciLists
        ));

        List<MonitorStrategy> monitorStrategyList = monitorStrategyService.getMonitorStrategyByTarget(accountId, modelId);
        //监控策略：对象名-》监控策略列表
        Map<String, MonitorStrategy> target2StrategyMap = new HashMap<>();
        // A model-scope strategy is stored under "model", so a later one replaces an earlier one.
        // For target-scope strategies, each target name keeps the last strategy that names it, so
        // at most one strategy per target survives.
        if (CollectionUtils.isNotEmpty(monitorStrategyList)) {
            for (MonitorStrategy monitorStrategy : monitorStrategyList) {
                if (ScopeEnum.MODEL.getValue() == monitorStrategy.getStrategyScope()) {
                    target2StrategyMap.put("model", monitorStrategy);
                } else {
                    monitorStrategy.getTargetList().forEach(target -> {
                        MonitorStrategy strategy = target2StrategyMap.put(target.getTargetName(), monitorStrategy);
                    });
                }
            }
        }
        List<MetricCountVo> metricCountVos = metadataService.countMetadataGroupByTarget(accountId, modelId);
        List<MetricCountVo> metricCountVoModelList = metricCountVos.stream().filter(item -> ScopeEnum.MODEL.getValue() == item.getMetricScope()).collect(Collectors.toList());
        //metric key集合
        List<String> modelMetricKeyList = Lists.newArrayList();
        if (CollectionUtils.isNotEmpty(metricCountVoModelList)) {
            modelMetricKeyList = metricCountVoModelList.stream().map(MetricCountVo::getMetricCode).collect(Collectors.toList());
        }
        long modelCount = modelMetricKeyList.size();

        //按照target_name进行分组
        Map<String, List<MetricCountVo>> metricCountMap = Maps.newHashMap();
        if (CollectionUtils.isNotEmpty(metricCountVos)) {
            metricCountMap = metricCountVos.stream()
                    .filter(item -> item.getTargetName() != null)
                    .collect(Collectors.groupingBy(MetricCountVo::getTargetName));
        }

        //查询上报日志信息
        Long endDataTime = System.currentTimeMillis();
        // The reporting window is the same queryTimeRange in minutes as in getTargetPageInfo.
        Long startDataTime = endDataTime - Long.valueOf(queryTimeRange) * 60L * 1000L;
        List<CountTargetHasDataResult> countTargetHasDataResultList = originalMetadataMapper.getMetricKeyGroupTarget(modelId, startDataTime, endDataTime);
        Map<String, List<CountTargetHasDataResult>> countTargetHasDataResultMap = countTargetHasDataResultList.stream().collect(Collectors.groupingBy(item -> item.getTargetName()));

        Map<String, Object> item = Maps.newHashMap();
        //返回值数据构造
        Map<String, Object> targetResource = Maps.newHashMapWithExpectedSize(8);
        if (CollectionUtils.isNotEmpty(ciList)) {
            // The first matching row is used. The health score is written into that fetched row
            // first and then copied with the other columns.
            item = ciList.get(0);
            if (CollectionUtils.isNotEmpty(maxTimeHealthDataListByCiIds)) {
                // The first health row is taken as it is, which lines up with the single CI id
                // passed to the query above.
                item.put("healthScore", maxTimeHealthDataListByCiIds.get(0).getHealthScore());
            }

            targetResource.putAll(item);
            String targetId = String.valueOf(item.get(CmdbSchemaEnum.CIID.getCmdbColumn()));
            targetResource.put("targetId", targetId);

            String attrName = String.valueOf(item.get(CmdbSchemaEnum.ATTRNAME.getCmdbColumn()));
            targetResource.put("attrName", attrName);

            String targetShowName = String.valueOf(item.get(CmdbSchemaEnum.CINAME.getCmdbColumn()));
            targetResource.put("targetShowName", targetShowName);
            String targetName = "";
            if (MapUtils.isNotEmpty(modelAttrListMap)) {
                List<ModelAttr> modelAttrs = modelAttrListMap.get(modelId);
                //根据关键属性进行名称拼接
                targetName = concatCruxAttribute(modelAttrs, item);
            }

            targetResource.put("targetName", targetName);
            targetResource.put("healthValue", item.get("healthScore"));
            // The counts are worked out the same way as in getTargetPageInfo: model-scope codes
            // plus the target's own rows, then reported keys kept only if configured.
            long countOfMetric = modelCount;
            List<String> metricKeyTargetList = Lists.newArrayList();
            if (MapUtils.isNotEmpty(metricCountMap)) {
                List<MetricCountVo> targetOfMetric = metricCountMap.get(targetName);
                if (CollectionUtils.isNotEmpty(targetOfMetric)) {
                    metricKeyTargetList = targetOfMetric.stream().map(MetricCountVo::getMetricCode).distinct().collect(Collectors.toList());
                    countOfMetric += targetOfMetric.size();
                }
            }

            metricKeyTargetList.addAll(modelMetricKeyList);

            targetResource.put("countOfMetric", countOfMetric);

            // 有效指标数 上报日志
            long countHasDataOfMetric = 0;
            if (MapUtils.isNotEmpty(countTargetHasDataResultMap)) {
                List<CountTargetHasDataResult> countHasDataOfMetricList = countTargetHasDataResultMap.get(targetName);
                if (CollectionUtils.isNotEmpty(countHasDataOfMetricList)) {
                    List<String> hasDataMetricKeyList = countHasDataOfMetricList.stream().map(CountTargetHasDataResult::getMetricKey).collect(Collectors.toList());
                    hasDataMetricKeyList.retainAll(metricKeyTargetList);
                    countHasDataOfMetric = hasDataMetricKeyList.size();
                }
            }
            targetResource.put("countHasDataOfMetric", countHasDataOfMetric);

            // Exactly one entry is listed: the target's own strategy, or, when no strategy names
            // this target, whatever is stored under "model".
            if (CollectionUtils.isNotEmpty(monitorStrategyList)) {
                List<MonitorStrategy> itemStrategyList = new ArrayList<>();
                //监控策略：对象名-》监控策略列表
                MonitorStrategy monitorStrategy = target2StrategyMap.get(targetName);
                if (monitorStrategy != null) {
                    itemStrategyList.add(monitorStrategy);
                } else {
                    itemStrategyList.add(target2StrategyMap.get("model"));
                }
                targetResource.put("monitorStrategyList", itemStrategyList);
            }
        }

        return targetResource;
    }

    @Override
    public void judgeModelRuleRealScope(long accountId, String modelId, List<MonitorRule> monitorRuleList) {
        // Targets already read per model in this call, so each model's Redis hash is read at most
        // once.
        Map<String, List<Target>> modelTargetMap = Maps.newHashMap();
        // Maps each rule key to the set of target names already claimed by earlier rules that
        // share that key.
        Map<String, Set<String>> keyTargetNameSetMap = Maps.newHashMap();
        monitorRuleList.stream().forEach(monitorRule -> {
            List<String> currentTargetNames = Lists.newArrayList();
            String key = null;
            // Rules that are not joint are grouped by metric, as in SR_42. Joint rules are grouped
            // by their sorted sub-rule ids, so sub-rules 7 and 3 give MR_[3, 7] whatever order
            // they were listed in.
            if (MonitorRuleTypeEnum.JOINT.getType() != monitorRule.getRuleType().intValue()) {
                key = "SR_" + monitorRule.getMetricId();
            } else {
                List<Long> ruleIdList = monitorRule.getMonitorConfig().getRuleValue().stream().map(MonitorJointRuleConfig::getRuleId).sorted().collect(Collectors.toList());
                key = "MR_" + ruleIdList.toString();
            }
            // The first rule with a key keeps its scope and targets unchanged and only records
            // them. Each later rule with that key keeps only targets not yet claimed. Worked
            // example: rule 1 names a and b, and rule 2 is model-scope over a, b and c, so rule 2
            // becomes target-scope with just c, and the claimed set grows to a, b and c.
            if (keyTargetNameSetMap.keySet().contains(key)) {
                if (StrategyScopeEnum.MODEL.getValue() == monitorRule.getStrategyScope()) {
                    // A model-scope rule is expanded to every target of its model and switched to
                    // target scope, so the narrowed list can be stored as its targets.
                    currentTargetNames = this.getModelTargetName(modelTargetMap, monitorRule.getModelId());
                    //修改策略范围为目标范围
                    monitorRule.setStrategyScope(StrategyScopeEnum.TARGET.getValue());
                } else {
                    currentTargetNames = monitorRule.getTargetNames();
                }
                Set<String> targetNames = keyTargetNameSetMap.get(key);
                //真实目标范围=目标范围-目标范围交集
                currentTargetNames.removeAll(targetNames);
                //监控目标设置
                monitorRule.setTargetNames(currentTargetNames);
                //加入监控列表
                targetNames.addAll(monitorRule.getTargetNames());
            } else {
                // A first model-scope rule claims every target of its model, so later rules with
                // the same key keep nothing of that model.
                if (StrategyScopeEnum.MODEL.getValue() == monitorRule.getStrategyScope()) {
                    currentTargetNames = this.getModelTargetName(modelTargetMap, monitorRule.getModelId());
                } else {
                    currentTargetNames = monitorRule.getTargetNames();
                }
                keyTargetNameSetMap.put(key, Sets.newHashSet(currentTargetNames));
            }

        });
    }

    @Override
    public void judgeModelRuleInfoRealScope(long accountId, String modelId, List<MonitorRuleInfo> monitorRuleInfoList) {
        Map<String, List<Target>> modelTargetMap = Maps.newHashMap();
        Map<String, Set<String>> keyTargetNameSetMap = Maps.newHashMap();
        // Same claiming as judgeModelRuleRealScope, but the targets live in strategyTargetList as
        // MonitorStrategyTarget objects, so names are pulled out of them and put back in.
        monitorRuleInfoList.stream().forEach(monitorRuleInfo -> {
            List<String> currentTargetNames = Lists.newArrayList();
            String key = null;
            // Keys are built the same way: SR_ with the metric id, or MR_ with the sorted joint
            // sub-rule ids.
            if (MonitorRuleTypeEnum.JOINT.getType() != monitorRuleInfo.getRuleType().intValue()) {
                key = "SR_" + monitorRuleInfo.getMetricId();
            } else {
                List<Long> ruleIdList = monitorRuleInfo.getMonitorConfig().getRuleValue().stream().map(MonitorJointRuleConfig::getRuleId).sorted().collect(Collectors.toList());
                key = "MR_" + ruleIdList.toString();
            }
            if (keyTargetNameSetMap.keySet().contains(key)) {
                if (StrategyScopeEnum.MODEL.getValue() == monitorRuleInfo.getStrategyScope()) {
                    currentTargetNames = this.getModelTargetName(modelTargetMap, monitorRuleInfo.getModelId());
                    //修改策略范围为目标范围
                    monitorRuleInfo.setStrategyScope(StrategyScopeEnum.TARGET.getValue());
                } else {
                    currentTargetNames = monitorRuleInfo.getStrategyTargetList().stream().map(MonitorStrategyTarget::getTargetName).collect(Collectors.toList());
                }
                Set<String> targetNames = keyTargetNameSetMap.get(key);
                //真实目标范围=目标范围-目标范围交集
                currentTargetNames.removeAll(targetNames);
                //监控目标设置
                List<MonitorStrategyTarget> monitorStrategyTargetList = Lists.newArrayList();
                // The narrowed list is rebuilt from names alone, so each new MonitorStrategyTarget
                // carries only its target name.
                currentTargetNames.stream().forEach(targetNameString -> {
                    monitorStrategyTargetList.add(new MonitorStrategyTarget(targetNameString));
                });
                monitorRuleInfo.setStrategyTargetList(monitorStrategyTargetList);
                // Claimed names are read back from the rebuilt list. When nothing is left, the
                // claimed set stays as it was.
                if (CollectionUtils.isNotEmpty(monitorRuleInfo.getStrategyTargetList())) {
                    //加入监控列表
                    targetNames.addAll(monitorRuleInfo.getStrategyTargetList().stream().map(MonitorStrategyTarget::getTargetName).collect(Collectors.toList()));
                }
            } else {
                if (StrategyScopeEnum.MODEL.getValue() == monitorRuleInfo.getStrategyScope()) {
                    currentTargetNames = this.getModelTargetName(modelTargetMap, monitorRuleInfo.getModelId());
                } else {
                    currentTargetNames = monitorRuleInfo.getStrategyTargetList().stream().map(MonitorStrategyTarget::getTargetName).collect(Collectors.toList());
                }
                // The first rule for a key claims its targets as they stand, with scope and list
                // left untouched.
                keyTargetNameSetMap.put(key, Sets.newHashSet(currentTargetNames));
            }

        });
    }


    /**
     * Reruns the claiming over every not-deleted rule of the model loaded from MySQL, in the order
     * the mapper returns them, because which rule keeps a target depends on that order. The given
     * rule stands in the place of its stored copy, so its scope and targets are the ones set.
     */
    @Override
    public void judgeModelRuleInfoRealScope(long accountId, String modelId, MonitorRuleInfo monitorRuleInfoList) {
        Map<String, Object> ruleParamMap = Maps.newHashMap();
        // Only rules that are not deleted and belong to this model are loaded.
        ruleParamMap.put("isDeleted", DeletedEnum.not_delelted.getValue());
        ruleParamMap.put("modelId", modelId);
        List<MonitorRuleInfo> activeMonitorRuleList = monitorRuleMapper.getActiveMonitorRuleList(ruleParamMap);
        // The swap matches by id with Objects.equals. A given rule whose id matches no stored rule
        // is not added, so it takes no part in the claiming.
        activeMonitorRuleList.replaceAll(ruleInfo -> Objects.equals(ruleInfo.getId(), monitorRuleInfoList.getId()) ? monitorRuleInfoList : ruleInfo);
        judgeModelRuleInfoRealScope(accountId, modelId, activeMonitorRuleList);
    }

    @Override
    public void cacheCmdbRelation() {
        // For each configured pair of models, reads every CI relation between them from CMDB and
        // matches both ends to Redis targets by CI id. Each match is written as a hash entry keyed
        // "<fromModelId>_toTargetName_<toTargetName>" whose value maps the from model id to the
        // from target name. Worked example: from model app, to model host, relation app1 to host1
        // gives key app_toTargetName_host1 with value {app: app1}.
        log.info("cmdbModelRelationListStr is {}", cmdbModelRelationListStr);
        // One try surrounds the whole loop, so a failure on one pair stops every pair after it.
        // The error is logged, not thrown.
        try {
            List<CmdbModelRelation> cmdbModelRelationList = JsonMapperUtils.getMapper().readValue(cmdbModelRelationListStr, new TypeReference<List<CmdbModelRelation>>() {
            });
            for (CmdbModelRelation cmdbModelRelation : cmdbModelRelationList) {
                // The first page is read with the configured pageSize, and its pageCount decides
                // how many further pages are fetched.
                ResponseMessage<PageResponseVo> ciRelationByModelId = ciRpcService.getCiRelationByModelId(String.valueOf(110), String.valueOf(2), cmdbModelRelation.getFromModelId(), cmdbModelRelation.getToModelId(), 1, pageSize);
                Map<Object, Map<String, Object>> data = Maps.newHashMap();
                // A response that is not success, or has no data, skips the pair and leaves its
                // data map empty.
                if ("success".equals(ciRelationByModelId.getStatus()) && null != ciRelationByModelId.getData()) {
                    List<CiRelationVo> ciRelationVoList = Lists.newArrayList();
                    ciRelationVoList.addAll(ciRelationByModelId.getData().getList());
                    if (ciRelationByModelId.getData().getPageCount() > 1) {
                        for (int i = 2; i <= ciRelationByModelId.getData().getPageCount(); i++) {
                            ResponseMessage<PageResponseVo> ciRelationByModelId1 = ciRpcService.getCiRelationByModelId(String.valueOf(110), String.valueOf(2), cmdbModelRelation.getFromModelId(), cmdbModelRelation.getToModelId(), i, pageSize);
                            // A later page that fails is skipped, and the pages already read are
                            // still used.
                            if ("success".equals(ciRelationByModelId1.getStatus()) && null != ciRelationByModelId1.getData()) {
                                ciRelationVoList.addAll(ciRelationByModelId1.getData().getList());
                            }
                        }
                    }
                    if (CollectionUtils.isNotEmpty(ciRelationVoList)) {
                        List<Target> fromModelCISummaryList = getModelCISummaryList(cmdbModelRelation.getFromModelId());
                        List<Target> toModelCISummaryList = getModelCISummaryList(cmdbModelRelation.getToModelId());
                        // Both models must have targets in Redis, since relations are matched
                        // through their CI ids.
                        if (CollectionUtils.isNotEmpty(fromModelCISummaryList) && CollectionUtils.isNotEmpty(toModelCISummaryList)) {
                            //<ciId, Target>
                            Map<String, Target> fromModelCIIdMap = fromModelCISummaryList.stream().collect(Collectors.toMap(Target::getTargetId, Function.identity(), (v1, v2) -> v2));
                            Map<String, Target> toModelCIIdMap = toModelCISummaryList.stream().collect(Collectors.toMap(Target::getTargetId, Function.identity(), (v1, v2) -> v2));
                            for (CiRelationVo ciRelationVo : ciRelationVoList) {
                                // Only relations whose from model matches the configured one are
                                // used, so relations running the other way are ignored.
                                if (cmdbModelRelation.getFromModelId().equals(ciRelationVo.getFromModelId())) {
                                    Target fromTarget = fromModelCIIdMap.get(ciRelationVo.getFromCiId());
                                    Target toTarget = toModelCIIdMap.get(ciRelationVo.getToCiId());
                                    if (fromTarget != null && toTarget != null) {
                                        Map<String, Object> map = Maps.newHashMap();
                                        map.put(cmdbModelRelation.getFromModelId(), fromTarget.getTargetName());
                                        // Relations that reach the same to target share one key,
                                        // so the last relation read decides which from target is
                                        // stored.
                                        data.put(cmdbModelRelation.getFromModelId() + "_toTargetName_" + toTarget.getTargetName(), map);
                                    }
                                }
                            }
                        }
                    }
                }
                log.error("cacheCmdbRelation data is {}", JsonMapperUtils.toJSONString(data));
                // Nothing is written for a pair that produced no matches, so entries left from
                // earlier runs stay as they were.
                if (MapUtils.isNotEmpty(data)) {
                    redisUtil.hmsetPipelined(data);
                }

            }

        } catch (Exception e) {
            log.error("resourceService cacheCmdbRelation fail, error is {}", LogUtils.getLogException(e));
        }
    }

    /**
     * Expands a model to its target names, using the per-call map so a model's Redis hash is read
     * at most once per judge call.
     */
    private List<String> getModelTargetName(Map<String, List<Target>> modelTargetMap, String modelId) {
        List<Target> targetList = modelTargetMap.get(modelId);
        if (null == targetList) {
            targetList = getModelCISummaryList(modelId);
            modelTargetMap.put(modelId, targetList);
        }
        return targetList.stream().map(Target::getTargetName).collect(Collectors.toList());
    }

    /**
     * Reads the keyWords list of the first cruxAttributes entry, following the same path as
     * listModelAttr's mainAttr branch. It returns null at the first missing or empty level, and
     * the scene checks then let the model pass.
     */
    private List<Map<String, Object>> getModelCruxAttributes(Map<String, Object> contentMap, String modelId) {
        Object attributesObj = contentMap.get("cruxAttributes");
        if (null == attributesObj) {
            log.debug("ResourceService get model[{}] mainAttr null attributesObj is null.", modelId);
            return null;
        }
        List<Map<String, Object>> attributesListMain = (List<Map<String, Object>>) attributesObj;
        if (CollectionUtils.isEmpty(attributesListMain)) {
            log.debug("ResourceService get model[{}] mainAttr null since attributesList is empty.", modelId);
            return null;
        }
        Map<String, Object> attribute = attributesListMain.get(0);
        if (MapUtils.isEmpty(attribute)) {
            log.debug("ResourceService get model[{}] mainAttr null since attributes is empty.", modelId);
            return null;
        }
        Object keyWordsObject = attribute.get("keyWords");
        if (null == keyWordsObject) {
            log.debug("ResourceService get model[{}] mainAttr since keyWordsObject is null.", modelId);
            return null;
        }
        List<Map<String, Object>> keyWordsList = (List<Map<String, Object>>) keyWordsObject;
        if (CollectionUtils.isEmpty(keyWordsList)) {
            log.debug("ResourceService get model[{}] mainAttr since keyWordsList is empty.", modelId);
            return null;
        }
        return keyWordsList;
    }
}
