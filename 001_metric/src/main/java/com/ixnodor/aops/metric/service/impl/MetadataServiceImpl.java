package com.ixnodor.aops.metric.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.ixnodor.aops.metric.common.BaseException;
import com.ixnodor.aops.metric.constant.DeletedEnum;
import com.ixnodor.aops.metric.entity.AlgorithmResult;
import com.ixnodor.aops.metric.entity.FlinkAggregationConfig;
import com.ixnodor.aops.metric.entity.FlinkCalculationConfig;
import com.ixnodor.aops.metric.entity.Metadata;
import com.ixnodor.aops.metric.entity.MetricJobRelation;
import com.ixnodor.aops.metric.entity.MetricRelation;
import com.ixnodor.aops.metric.entity.MetricTags;
import com.ixnodor.aops.metric.entity.MonitorRuleEntity;
import com.ixnodor.aops.metric.entity.MonitorStrategyEntity;
import com.ixnodor.aops.metric.entity.OriginalMetricMetadata;
import com.ixnodor.aops.metric.entity.OriginalMetricMetadataQuery;
import com.ixnodor.aops.metric.entity.TargetMetric;
import com.ixnodor.aops.metric.enums.AggregationInterval;
import com.ixnodor.aops.metric.enums.AlgorithmEnum;
import com.ixnodor.aops.metric.enums.AlgorithmForecastEnum;
import com.ixnodor.aops.metric.enums.DerivedMetricComputeTypeEnum;
import com.ixnodor.aops.metric.enums.FlinkCalculationConfigColumnEnum;
import com.ixnodor.aops.metric.enums.InvokeAlgorithmMethodEnum;
import com.ixnodor.aops.metric.enums.MetricDataColumnEnum;
import com.ixnodor.aops.metric.enums.MetricGraphTypeEnum;
import com.ixnodor.aops.metric.enums.MetricKeyRedisMapEnum;
import com.ixnodor.aops.metric.enums.MetricTypeEnum;
import com.ixnodor.aops.metric.enums.ScopeEnum;
import com.ixnodor.aops.metric.enums.SortTypeEnum;
import com.ixnodor.aops.metric.enums.TimeEnum;
import com.ixnodor.aops.metric.enums.monitorrule.CompareContentEnum;
import com.ixnodor.aops.metric.enums.monitorrule.CompareRuleEnum;
import com.ixnodor.aops.metric.enums.monitorrule.MonitorRuleTypeEnum;
import com.ixnodor.aops.metric.enums.monitorrule.StrategyScopeEnum;
import com.ixnodor.aops.metric.job.xxljob.ExecuteDerivedMetricJobHandler;
import com.ixnodor.aops.metric.mapper.clickhouse.AlgorithmThresholdMapper;
import com.ixnodor.aops.metric.mapper.clickhouse.OriginalMetadataMapper;
import com.ixnodor.aops.metric.mapper.mysql.FlinkAggregationConfigMapper;
import com.ixnodor.aops.metric.mapper.mysql.FlinkCalculationConfigMapper;
import com.ixnodor.aops.metric.mapper.mysql.MetadataMapper;
import com.ixnodor.aops.metric.mapper.mysql.MetricJobRelationMapper;
import com.ixnodor.aops.metric.mapper.mysql.MetricRelationMapper;
import com.ixnodor.aops.metric.mapper.mysql.MetricTagsMapper;
import com.ixnodor.aops.metric.mapper.mysql.MonitorRuleMapper;
import com.ixnodor.aops.metric.mapper.mysql.MonitorStrategyMapper;
import com.ixnodor.aops.metric.mapper.mysql.TargetMetricMapper;
import com.ixnodor.aops.metric.model.AggregationConfCompoundMetric;
import com.ixnodor.aops.metric.model.AggregationConfDeltaMetric;
import com.ixnodor.aops.metric.model.AggregationConfObject;
import com.ixnodor.aops.metric.model.AggregationConfSingleMetric;
import com.ixnodor.aops.metric.model.Algorithm;
import com.ixnodor.aops.metric.model.AlgorithmThreshold;
import com.ixnodor.aops.metric.model.DimensionCondition;
import com.ixnodor.aops.metric.model.DimensionConfig;
import com.ixnodor.aops.metric.model.DimensionInfo;
import com.ixnodor.aops.metric.model.DimensionMetricGraph;
import com.ixnodor.aops.metric.model.GraphQueryVo;
import com.ixnodor.aops.metric.model.GraphResultInfo;
import com.ixnodor.aops.metric.model.MetaDataDimensionQuery;
import com.ixnodor.aops.metric.model.MetaDataListParam;
import com.ixnodor.aops.metric.model.MetricGraph;
import com.ixnodor.aops.metric.model.MetricInfo;
import com.ixnodor.aops.metric.model.MetricMetadata;
import com.ixnodor.aops.metric.model.MetricStatistical;
import com.ixnodor.aops.metric.model.MetricSummary;
import com.ixnodor.aops.metric.model.MetricTag;
import com.ixnodor.aops.metric.model.TagInfo;
import com.ixnodor.aops.metric.model.Target;
import com.ixnodor.aops.metric.model.TargetQuery;
import com.ixnodor.aops.metric.model.TargetResource;
import com.ixnodor.aops.metric.model.doia.AlgorithmData;
import com.ixnodor.aops.metric.model.metadata.MetricCountVo;
import com.ixnodor.aops.metric.model.monitorrule.MonitorRule;
import com.ixnodor.aops.metric.model.monitorrule.MonitorRuleInfo;
import com.ixnodor.aops.metric.model.monitorrule.MonitorRuleView;
import com.ixnodor.aops.metric.model.monitorrule.condition.MetricAlgorithmCondition;
import com.ixnodor.aops.metric.model.monitorrule.condition.MetricCondition;
import com.ixnodor.aops.metric.model.monitorstrategy.MonitorStrategy;
import com.ixnodor.aops.metric.service.AlgorithmTaskService;
import com.ixnodor.aops.metric.service.DataSourceService;
import com.ixnodor.aops.metric.service.MetadataService;
import com.ixnodor.aops.metric.service.MonitorRuleService;
import com.ixnodor.aops.metric.service.MonitorStrategyService;
import com.ixnodor.aops.metric.service.ResourceService;
import com.ixnodor.aops.metric.util.CaffeineRedisCache;
import com.ixnodor.aops.metric.util.JsonMapperUtils;
import com.ixnodor.aops.metric.util.RedisUtil;
import com.ixnodor.aops.metric.util.TagsJsonUtil;
import com.ixnodor.aops.metric.util.TimeIntervalUtils;
import com.ixnodor.bdp.model.data.DataStore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.github.pagehelper.PageHelper;
import com.github.pagehelper.PageInfo;
import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.DoubleSummaryStatistics;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.beetl.core.GroupTemplate;
import org.beetl.core.Template;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import tk.mybatis.mapper.entity.Example;

@Service
@RefreshScope
public class MetadataServiceImpl implements MetadataService {

    private static final Logger log = LoggerFactory.getLogger(MetadataServiceImpl.class);

    /**
     * Chooses how derived metrics are computed; it defaults to SCHEDULED_SQL. Insert and
     * updateRelatedMetric compare it with the SCHEDULED_SQL and FLINK enum names. When it matches
     * neither, a new single or compound metric gets no job and no Flink config, while a delta
     * metric still gets a scheduled job.
     */
    @Value("${derivedMetric.computeTask.derivedMetricComputeType:SCHEDULED_SQL}")
    private String derivedMetricComputeType;

    /**
     * Look-back window in seconds (default 86400) for reading observed tag sets from the stored
     * data. The value is converted to milliseconds, so the default reaches back 86,400,000 ms
     * before now.
     */
    @Value("${flush.metrickey.timewindow:86400}")
    private int timewindow;

    /**
     * Two-level cache whose "m_rule" entry is invalidated after a metric update, so that cached
     * monitor rules are reloaded.
     */
    @Autowired
    private CaffeineRedisCache caffeineRedisCache;

    /**
     * Look-back in minutes, held as a String and parsed with Long.valueOf on each listing call. A
     * non-numeric value makes listMetadataOfPage fail inside its try block. The default 60 gives
     * 60 * 60 * 1000 = 3,600,000 ms.
     */
    @Value("${originalMetric.existsMetricKey.queryTimeRange:60}")
    private String queryTimeRange;

    @Autowired
    private DataSourceService dataSourceService;

    @Autowired
    private MetadataMapper metadataMapper;

    @Autowired
    private MetricTagsMapper metricTagsMapper;

    @Autowired
    private RedisUtil redisUtil;

    @Autowired
    private TargetMetricMapper targetMetricMapper;

    @Autowired
    private ResourceService resourceService;

    @Autowired
    private FlinkAggregationConfigMapper flinkAggregationConfigMapper;

    @Autowired
    private FlinkCalculationConfigMapper flinkCalculationConfigMapper;

    @Autowired
    private MetricRelationMapper metricRelationMapper;

    @Autowired
    private MetricJobRelationMapper metricJobRelationMapper;

    @Autowired
    private MonitorRuleMapper monitorRuleMapper;

    /**
     * Reads raw and aggregated metric points, metric keys and tag sets from the time-series store
     * that backs the charts.
     */
    @Autowired
    private OriginalMetadataMapper originalMetadataMapper;

    @Autowired
    MonitorStrategyMapper monitorStrategyMapper;

    @Autowired
    MonitorRuleService monitorRuleService;

    @Autowired
    private ExecuteDerivedMetricJobHandler executeDerivedMetricJobHandler;

    @Autowired
    private AlgorithmTaskService algorithmTaskService;

    /**
     * Reads stored algorithm thresholds (forecast and fit results) that getMetricTrend overlays on
     * a trend.
     */
    @Autowired
    private AlgorithmThresholdMapper algorithmThresholdMapper;

    /**
     * Beetl template engine used by getGraphByType to render the SQL text that initAlgorithmData
     * supplies into an executable query.
     */
    @Autowired
    private GroupTemplate groupTemplate;

    @Autowired
    private MonitorStrategyService monitorStrategyService;

    /**
     * Model id that switches on scene-specific behaviour. When a metric's model equals it, listing
     * adds strategy and dimension data, and the Redis key for the metric includes its first target
     * name. It has no default, so the property must be set, and equals is called on it directly.
     */
    @Value("${cmdb.metricScene}")
    private String metricScene;

    /**
     * Builds one page of metric views in a fixed order. It first fetches the page of metadata,
     * then makes batch lookups keyed on that page: tags, recently reporting metric keys, optional
     * preview data, scene strategies and tag dimensions, and monitor rules for the target. Finally
     * it converts each row and fills its fields from those maps. Any failure is logged and wrapped
     * in BaseException.
     */
    @Override
    public PageInfo<MetricMetadata> listMetadataOfPage(long accountId, Integer pageNum, Integer pageSize, String metricModel,
        String metricName, String[] tagIds, String targetName, String targetId, Boolean showPreview, String sortField,
        String sortType) {
        // The raw PageInfo is built from the mapper's result so that PageHelper's totals and page
        // numbers survive; its list is then swapped for the converted views.
        PageInfo pageInfo = null;
        try {
            // No other query may run before this call, because the helper starts PageHelper paging
            // and the paging applies to the next query on the thread.
            List<Metadata> metadataList = getMetadataListOfPage(accountId, pageNum, pageSize, metricModel, metricName, tagIds,
                targetName, sortField, sortType);

            List<MetricMetadata> metricMetadataList = Lists.newArrayList();
            if (CollectionUtils.isNotEmpty(metadataList)) {
                List<Long> metricIds = metadataList.stream().map(Metadata::getId).collect(Collectors.toList());

                Map<Long, List<MetricTag>> metricTagMap = null;
                if (CollectionUtils.isNotEmpty(metricIds)) {
                    // Tags for every metric on the page come from one query and are grouped by
                    // metric id. The map stays null when no tags exist, which the per-row code
                    // handles with MapUtils.isNotEmpty.
                    List<MetricTag> tags = metadataMapper.listTagInfo(metricIds);
                    if (CollectionUtils.isNotEmpty(tags)) {
                        metricTagMap = tags.stream().collect(Collectors.groupingBy(MetricTag::getMetricId));
                    }
                }
                Long endTime = System.currentTimeMillis();
                // Window for "has data" detection. With queryTimeRange 60 and now = T, startTime =
                // T - 3,600,000. Metric codes reporting inside [startTime, endTime] mark rows as
                // data-accessed further down.
                Long startTime = endTime - Long.valueOf(queryTimeRange) * 60 * 1000L;

                List<String> metricKeyList = originalMetadataMapper.getMetricKeyList(metricModel, startTime, endTime);

                Map<String, List<OriginalMetricMetadata>> metricKeyMap = null;
                // Preview series are loaded only when showPreview is explicitly true and a target
                // name is given. A null Boolean is treated as false.
                if (showPreview != null && showPreview && StringUtils.isNotBlank(targetName)) {
                    List<OriginalMetricMetadata> originalMetricDataList =
                        originalMetadataMapper.getOriginalMetricData(metricModel, targetName, null, startTime, endTime);
                    metricKeyMap = originalMetricDataList.stream().collect(
                        Collectors.groupingBy(originalMetricMetadata -> originalMetricMetadata.getMetricKey()));
                }
                // Both maps start empty and are filled only for the scene model. Lookups for other
                // models therefore return null instead of throwing.
                Map<String, List<MonitorStrategyEntity>> monitorStrategyEntityGroup = new HashMap<>();
                Map<String, List<OriginalMetricMetadata>> metricKeyTagsMap = new HashMap<>();

                if (metricScene.equals(metricModel)) {
                    List<String> strategyNameList = metadataList.stream().map(metadata -> {
                        // Strategy names follow the pattern targetId + "_" + metric id; for
                        // example, targetId "t1" and metric 42 give "t1_42". The per-row loop
                        // rebuilds the same string to find the strategy, so both places must stay
                        // in step.
                        String strategyName = targetId + "_" + metadata.getId();
                        return strategyName;
                    }).collect(Collectors.toList());

                    Example example = new Example(MonitorStrategyEntity.class);
                    Example.Criteria criteria = example.createCriteria();
                    // Only non-deleted strategies under the scene model are matched, and only
                    // those named for the metrics on this page.
                    criteria.andEqualTo("isDeleted", 0);
                    criteria.andEqualTo("modelId", metricScene);
                    criteria.andIn("name", strategyNameList);
                    List<MonitorStrategyEntity> monitorStrategyEntities = monitorStrategyMapper.selectByExample(example);
                    monitorStrategyEntityGroup =
                        monitorStrategyEntities.stream().collect(Collectors.groupingBy(MonitorStrategyEntity::getName));

                    List<String> metaMetricCodes = metadataList.stream().map(Metadata::getMetricCode).collect(Collectors.toList());
                    MetaDataDimensionQuery metaDataDimensionQuery = new MetaDataDimensionQuery();
                    metaDataDimensionQuery.setEndTime(System.currentTimeMillis());
                    metaDataDimensionQuery.setModelId(metricModel);
                    metaDataDimensionQuery.setMetricKeys(metaMetricCodes);
                    // The start is now minus timewindow seconds in milliseconds; the default 86400
                    // gives a one-day look-back for tag sets.
                    metaDataDimensionQuery
                        .setStartTime(metaDataDimensionQuery.getEndTime() - TimeUnit.MILLISECONDS.convert(timewindow, TimeUnit.SECONDS));

                    List<OriginalMetricMetadata> dataSourceMetricTags =
                        originalMetadataMapper.getMetricTagsByMetricKeys(metaDataDimensionQuery);
                    metricKeyTagsMap =
                        dataSourceMetricTags.stream().collect(Collectors.groupingBy(OriginalMetricMetadata::getMetricKey));
                }
                // Stays an empty map when no target name is given, so the per-row lookup simply
                // returns null.
                Map<Long, MonitorRuleInfo> metricIdMonitorRuleInfoMap = Maps.newHashMap();

                if (StringUtils.isNotEmpty(targetName)) {
                    List<MonitorRuleInfo> monitorRuleByTargetNameAndModelId =
                        monitorRuleService.getMonitorRuleByTargetNameAndModelId(accountId, metricModel, targetName);

                    if (CollectionUtils.isNotEmpty(monitorRuleByTargetNameAndModelId)) {
                        // Collectors.toMap without a merge function throws IllegalStateException
                        // if two rules share a metric id. The outer catch then turns that into
                        // BaseException.
                        metricIdMonitorRuleInfoMap =
                            monitorRuleByTargetNameAndModelId.stream().collect(Collectors.toMap(MonitorRule::getMetricId, Function.identity()));
                    }

                }
                for (Metadata item : metadataList) {
                    try {
                        MetricMetadata metricMetadata = new MetricMetadata();
                        BeanUtils.copyProperties(item, metricMetadata);
                        metricMetadata.setMetricAttribute(item.getMetricAttribute());

                        if (metricScene.equals(metricModel)) {
                            // When several strategies share the generated name, the first one
                            // returned is used.
                            List<MonitorStrategyEntity> monitorStrategyEntities = monitorStrategyEntityGroup.get(targetId + "_" + item.getId());
                            if (CollectionUtils.isNotEmpty(monitorStrategyEntities)) {
                                MonitorStrategyEntity monitorStrategyEntity = monitorStrategyEntities.get(0);
                                metricMetadata.setMonitorStrategyId(monitorStrategyEntity.getId());
                                metricMetadata.setMonitorStrategyStatus(monitorStrategyEntity.getStatus());
                                metricMetadata.setMonitorStrategyHealthRunStatus(monitorStrategyEntity.getHealthRunStatus());
                            }
                            DimensionConfig dimensionConfig = new DimensionConfig();
                            Set<String> dimensions = Sets.newHashSet();

                            // Dimensions are the union of keys across every tag JSON seen for the
                            // metric code in the look-back window. For example, {"host":"a"} and
                            // {"host":"b","disk":"c"} give host and disk. The order comes from a
                            // HashSet and is not fixed.
                            if (CollectionUtils.isNotEmpty(metricKeyTagsMap.get(item.getMetricCode()))) {
                                List<String> metricTags = metricKeyTagsMap.get(item.getMetricCode()).stream()
                                    .map(OriginalMetricMetadata::getMetricTags).collect(Collectors.toList());
                                for (String metricTag : metricTags) {
                                    if (StringUtils.isNotEmpty(metricTag)) {
                                        // A JsonProcessingException from this parse is turned into
                                        // BaseException(1000001). Because that is thrown inside
                                        // the outer try, the outer catch logs it and wraps it
                                        // again.
                                        Map parse = JsonMapperUtils.parse(metricTag, Map.class);
                                        if (MapUtils.isNotEmpty(parse)) {
                                            dimensions.addAll(parse.keySet());
                                        }
                                    }
                                }
                            }
                            dimensionConfig.setDimensions(Lists.newArrayList(dimensions));
                            metricMetadata.setActualDimensionConfig(dimensionConfig);
                        }

                        // isDataAccess is true only when the metric code appears among keys that
                        // reported within queryTimeRange. contains is a linear scan of that list
                        // for each row.
                        if (metricKeyList.contains(item.getMetricCode())) {
                            metricMetadata.setIsDataAccess(true);
                        } else {
                            metricMetadata.setIsDataAccess(false);
                        }
                        long metricId = item.getId();
                        // Tags are set only when the metric has at least one tag row; otherwise
                        // the field keeps whatever the property copy gave it.
                        if (MapUtils.isNotEmpty(metricTagMap)) {
                            List<MetricTag> metricTags = metricTagMap.get(metricId);
                            List<TagInfo> tagInfoList = Lists.newArrayList();
                            if (CollectionUtils.isNotEmpty(metricTags)) {
                                metricTags.forEach(metricTag -> {
                                    TagInfo tagInfo = new TagInfo();
                                    tagInfo.setId(metricTag.getId());
                                    tagInfo.setTagName(metricTag.getTagName());
                                    tagInfoList.add(tagInfo);
                                });
                                metricMetadata.setTags(tagInfoList);
                            }

                        }
                        if (MapUtils.isNotEmpty(metricKeyMap)) {
                            List<OriginalMetricMetadata> originalMetricMetadata = metricKeyMap.get(item.getMetricCode());
                            List<DimensionMetricGraph> list = Lists.newArrayList();
                            if (CollectionUtils.isNotEmpty(originalMetricMetadata)) {
                                // Each distinct raw tag JSON string becomes one preview series, so
                                // a metric reported for two hosts gives two series.
                                Map<String, List<OriginalMetricMetadata>> originalMetricMetadataListMap =
                                    originalMetricMetadata.stream().collect(Collectors.groupingBy(OriginalMetricMetadata::getMetricTags));

                                // At most three series are kept. count is 1 for the first entry
                                // and 3 after the second, so the break fires right after the third
                                // series is added. Which three are kept follows HashMap iteration
                                // order.
                                int count = 1;
                                for (Map.Entry<String, List<OriginalMetricMetadata>> entry : originalMetricMetadataListMap.entrySet()) {
                                    DimensionMetricGraph dimensionMetricGraph = new DimensionMetricGraph();
                                    dimensionMetricGraph.setMetricDimensionKey(entry.getKey());
                                    List<MetricGraph> metricGraphList = Lists.newArrayList();
                                    entry.getValue().stream().forEach(v -> metricGraphList
                                        .add(new MetricGraph(Long.valueOf(v.getMetricTime()), Double.valueOf(v.getMetricValue()))));
                                    dimensionMetricGraph.setResult(metricGraphList);
                                    list.add(dimensionMetricGraph);
                                    if (count >= 3) {
                                        break;
                                    }
                                    count++;
                                }
                            }

                            metricMetadata.setDimensionMetricGraphs(list);
                        }

                        // Relation health is derived purely from metricLevel being greater than
                        // zero.
                        metricMetadata.setMetricRelationHealth(metricMetadata.getMetricLevel() > 0);
                        MonitorRuleInfo monitorRuleInfo = metricIdMonitorRuleInfoMap.get(metricMetadata.getId());

                        if (null != monitorRuleInfo) {
                            // A strategy id found through the scene naming lookup takes
                            // precedence; the rule's strategy id is only a fallback.
                            if (metricMetadata.getMonitorStrategyId() == null) {
                                metricMetadata.setMonitorStrategyId(monitorRuleInfo.getMonitorStrategyId());
                            }
                            metricMetadata.setStrategyName(monitorRuleInfo.getStrategyName());
                            metricMetadata.setRuleType(monitorRuleInfo.getRuleType());
                            metricMetadata.setRuleId(monitorRuleInfo.getId());
                        }
                        metricMetadataList.add(metricMetadata);
                    } catch (JsonProcessingException e) {
                        throw new BaseException(1000001L);
                    }
                }
            }
            // PageInfo reads total and page numbers from the mapper's result list, and setList
            // then replaces the items with the enriched views.
            pageInfo = new PageInfo(metadataList);
            pageInfo.setList(metricMetadataList);
            return pageInfo;
        } catch (Exception e) {
            log.error("MetadataService listMetadataOfPage fail, error is [{}]", e);
            throw new BaseException(e);
        }
    }

    /**
     * Translates the listing arguments into a MetaDataListParam limited to non-deleted rows of the
     * account, and optionally starts paging and sorting before running the single mapper query.
     */
    private List<Metadata> getMetadataListOfPage(long accountId, Integer pageNum, Integer pageSize, String metricModel,
        String metricName, String[] tagIds, String targetName, String sortField, String sortType) {
        MetaDataListParam metaDataListParam = new MetaDataListParam();
        metaDataListParam.setAccountId(accountId);
        metaDataListParam.setMetricModel(metricModel);
        metaDataListParam.setTargetName(targetName);
        metaDataListParam.setIsDeleted(DeletedEnum.not_delelted.getValue());
        if (!Strings.isNullOrEmpty(metricName)) {
            metaDataListParam.setMetricName(metricName);
        }

        // Paging is applied only when both pageNum and pageSize are present; otherwise the full
        // filtered list is returned.
        if (pageNum != null && pageSize != null) {
            // PageHelper.startPage attaches to the next query issued on this thread, which must be
            // the listMetadataOfPage mapper call below. Adding another query in between would page
            // the wrong statement.
            PageHelper.startPage(pageNum, pageSize);
        }

        if (StringUtils.isNotBlank(sortField) && StringUtils.isNotBlank(sortType)) {
            // An unknown sort field maps to null while the sort type is still set.
            // SortTypeEnum.valueOf throws IllegalArgumentException for a name it does not know,
            // which the caller wraps in BaseException.
            metaDataListParam.setSortField(getMetadataSortField(sortField));
            metaDataListParam.setSortType(SortTypeEnum.valueOf(sortType));
        }

        //模型或对象名称为空时, tagIds作为查询条件
        if (StringUtils.isBlank(metricModel) || StringUtils.isBlank(targetName)) {
            metaDataListParam.setTagIds(tagIds);
        }
        return metadataMapper.listMetadataOfPage(metaDataListParam);
    }

    /**
     * Maps the three sortable API field names to their column names. Anything else returns null,
     * so only whitelisted names reach the query.
     */
    private String getMetadataSortField(String field) {
        switch (field) {
            case "metricLevel":
                return "metric_level";
            case "metricName":
                return "metric_name";
            case "metricType":
                return "metric_type";
            default:
                return null;
        }
    }

    /**
     * 新增指标元信息
     *
     * @param accountId
     * @param userId
     * @param metricMetadata
     * @return
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public MetricMetadata insertMetricMedata(long accountId, long userId, MetricMetadata metricMetadata) {
        // Inserts a metric in a fixed order. It resolves the scope, copies the request into an
        // entity and fills the data-source table. For derived types it builds metricKey, then
        // rejects duplicates, inserts the row and its target and tag links, and finally creates
        // the type-specific artefacts. Any exception rolls the transaction back, because of
        // rollbackFor = Exception.
        Metadata metadata = new Metadata();

        // The count is declared outside the first try so that the duplicate check runs after that
        // try's catch. This lets the specific code 1030001 reach the caller instead of being
        // replaced by 1030006.
        long metricMedataCountByMetricKey = 0L;
        // getMetricScope runs outside any try, so its exceptions reach the caller unwrapped; for
        // example, a referenced source metric that the mapper does not find.
        getMetricScope(accountId, metricMetadata);
        try {
            BeanUtils.copyProperties(metricMetadata, metadata);
            if (metadata.getDataSourceId() != null) {
                // When a data source is given, its table name is stored on the metric. A null
                // DataStore leaves the table unset.
                DataStore dataStore = dataSourceService.getDataStore(accountId, userId, metadata.getDataSourceId());
                if (dataStore != null) {
                    metadata.setDataSourceTable(dataStore.getTableName());
                }
            }
            metadata.setAccountId(accountId);
            if (MetricTypeEnum.SINGLE_METRIC.getValue() == metricMetadata.getMetricType()
                || MetricTypeEnum.COMPOUND_METRIC.getValue() == metricMetadata.getMetricType()
                || MetricTypeEnum.DELTA_METRIC.getValue() == metricMetadata.getMetricType()) {
                // Only derived types get a generated key. For example, single metric code cpu,
                // function avg and 60-second interval give "cpu_avg_60", with "_" plus each
                // dimension name appended when dimensions are configured.
                metadata.setMetricKey(getDerivativeMetricKey(metricMetadata.getAggregationConfObject(), metricMetadata.getDimensionConfig()));
            }
            //出现重复metricKey的情况
            if (metadata.getMetricModel().equals(metricScene)) {
                // Scene metrics are checked for duplicates by target name or code, while all other
                // models are checked by metric key or code. Any positive count blocks the insert.
                metricMedataCountByMetricKey = metadataMapper.getMetricMetadataCountByTargetNameOrCode(metadata);
            } else {
                metricMedataCountByMetricKey = metadataMapper.getMetricMetadataCountByMetricKeyOrCode(metadata);
            }
        } catch (Exception e) {
            log.error("MetadataService insertMetricMedata fail, error is [{}]", e);
            throw new BaseException(1030006L);
        }
        if (metricMedataCountByMetricKey > 0) {
            log.error("MetadataService insertMetricMedata metricKey or metricCode already exist");
            throw new BaseException(1030001L);
        }

        try {
            metadata.setCreationUserId(userId);
            metadata.setCreationTime(new Date());
            metadata.setModifiedUserId(userId);
            metadata.setModifiedTime(new Date());
            metadataMapper.insert(metadata);
            // Target links are written only for target-scoped metrics with a non-empty target
            // list. This must follow the insert above, because each link uses the new metadata id.
            if (ScopeEnum.TARGET.getValue() == metricMetadata.getMetricScope() && CollectionUtils.isNotEmpty(
                metricMetadata.getTargetList())) {
                List<TargetMetric> targetMetrics = Lists.newArrayList();
                metadata.getTargetList().stream().forEach(t -> {
                    TargetMetric targetMetric = new TargetMetric();
                    targetMetric.setMetricId(metadata.getId());
                    targetMetric.setCiId(t.getTargetId());
                    targetMetric.setTargetName(t.getTargetName());
                    targetMetrics.add(targetMetric);
                });
                targetMetricMapper.insertList(targetMetrics);
            }
            // Tag links likewise depend on the id assigned by the insert, so they cannot move
            // above it.
            if (!CollectionUtils.isEmpty(metricMetadata.getTags())) {
                List<MetricTags> metricTags = Lists.newArrayList();
                metricMetadata.getTags().stream().forEach(m -> {
                    MetricTags metricTag = new MetricTags();
                    metricTag.setMetricId(metadata.getId());
                    metricTag.setTagId(m.getId());
                    metricTags.add(metricTag);
                });
                metricTagsMapper.insertList(metricTags);
            }
            switch (MetricTypeEnum.getMetricTypeEnumByValue(metadata.getMetricType())) {
                case ORIGINAL_METRIC:
                    // Original metrics publish a Redis hash built from the request values; see
                    // setMatricKeyMapRedis for the key format.
                    setMatricKeyMapRedis(metricMetadata.getMetricKey(), metricMetadata.getMetricCode(), metricMetadata.getMetricModel(),
                        metricMetadata.getMetricName(), metricMetadata.getMetricScope(), metricMetadata.getTargetNames());
                    break;
                case SINGLE_METRIC:
                    AggregationConfSingleMetric aggregationConfSingleMetric =
                        (AggregationConfSingleMetric)metricMetadata.getAggregationConfObject();
                    // A relation row to the source metric is written only when the configuration
                    // names one; it is what later blocks deletion of that source.
                    if (aggregationConfSingleMetric.getMetricId() != null) {
                        metricRelationMapper.insert(new MetricRelation(metadata.getId(), aggregationConfSingleMetric.getMetricId()));
                    }
                    if (DerivedMetricComputeTypeEnum.SCHEDULED_SQL.name().equals(derivedMetricComputeType)) {
                        //添加执行任务
                        executeDerivedMetricJobHandler.addExecuteDerivedMetricJob(Lists.newArrayList(metadata), 0L);
                    } else if (DerivedMetricComputeTypeEnum.FLINK.name().equals(derivedMetricComputeType)) {
                        // Flink path for a single metric. The allowed lateness is converted to
                        // seconds through the TimeEnum named by timeUnit and stays 0 when no unit
                        // is given. TimeEnum.valueOf throws for an unknown unit name.
                        String timeUnit = aggregationConfSingleMetric.getTimeUnit();
                        long allowedLatenessSeconds = 0L;
                        if (StringUtils.isNotBlank(timeUnit)) {
                            allowedLatenessSeconds = TimeEnum.valueOf(timeUnit).toSeconds(aggregationConfSingleMetric.getAllowedLateness());
                        }

                        // The aggregation config's name comes from concatName. For example,
                        // function avg, a 60-second interval, derived code cpu_avg and model host
                        // give "avg##cpu_avg##host##60". The task id is model + "_" + code, which
                        // delete later uses to find the calculation config, and the last argument
                        // is the key of the first configured component.
                        FlinkAggregationConfig flinkAggregationConf =
                            new FlinkAggregationConfig(null, metricMetadata.getMetricModel(), "",
                                aggregationConfSingleMetric.getMetricCode(), concatName(aggregationConfSingleMetric.getAggFunction(),
                                TimeIntervalUtils.toSeconds(metricMetadata.getMetricInterval()), metricMetadata.getMetricCode(),
                                metricMetadata.getMetricModel()), metadata.getMetricCode(), metricMetadata.getMetricName(),
                                MetricDataColumnEnum.METRIC_VALUE.getValue(), aggregationConfSingleMetric.getAggFunction(),
                                Long.valueOf(TimeIntervalUtils.toSeconds(metricMetadata.getMetricInterval())), new Date(),
                                ScopeEnum.getFlinkValue(metricMetadata.getMetricScope()), Long.valueOf(allowedLatenessSeconds),
                                Integer.valueOf(1), metricMetadata.getMetricModel() + "_" + metricMetadata.getMetricCode(),
                                aggregationConfSingleMetric.getMetrics().get(0).getKey());
                        if (ScopeEnum.TARGET.getValue() == metricMetadata.getMetricScope()) {
                            // Target-scoped metrics store their target names comma-joined, for
                            // example [web01, web02] becomes "web01,web02".
                            flinkAggregationConf.setTargetName(Joiner.on(",").join(metricMetadata.getTargetNames()));
                        }
                        flinkAggregationConfigMapper.insert(flinkAggregationConf);

                        // The calculation config is built from the one aggregation config just
                        // inserted. The job relation that follows reads
                        // flinkAggregationConf.getId(), so the insert must come first.
                        FlinkCalculationConfig singleMetricflinkCalculationConfig =
                            getFlinkCalculationConfig(Lists.newArrayList(flinkAggregationConf), metricMetadata);
                        flinkCalculationConfigMapper.insert(singleMetricflinkCalculationConfig);
                        metricJobRelationMapper.insert(new MetricJobRelation(metadata.getId(), flinkAggregationConf.getId()));
                    }
                    break;
                case DELTA_METRIC:
                    AggregationConfDeltaMetric aggregationConfDeltaMetric = (AggregationConfDeltaMetric)metricMetadata.getAggregationConfObject();

                    if (null != aggregationConfDeltaMetric.getMetricId()) {
                        metricRelationMapper.insert(new MetricRelation(metadata.getId(), aggregationConfDeltaMetric.getMetricId()));
                    }
                    // Delta metrics always get a scheduled job, whatever derivedMetricComputeType
                    // is, and never get Flink config rows.
                    executeDerivedMetricJobHandler.addExecuteDerivedMetricJob(Lists.newArrayList(metadata), 0L);

                    break;
                case COMPOUND_METRIC:
                    AggregationConfCompoundMetric aggregationConfCompoundMetric =
                        (AggregationConfCompoundMetric)metricMetadata.getAggregationConfObject();
                    // Relations and jobs are created only when the compound configuration lists
                    // component metrics.
                    if (null != metricMetadata.getAggregationConfObject() && CollectionUtils
                        .isNotEmpty(aggregationConfCompoundMetric.getMetrics())) {
                        List<MetricRelation> metricRelations = Lists.newArrayList();
                        aggregationConfCompoundMetric.getMetrics().stream().forEach(m -> {
                            // Components without a metric id are skipped, so they produce no
                            // relation row.
                            if (m.getMetricId() != null) {
                                metricRelations.add(new MetricRelation(metadata.getId(), m.getMetricId()));
                            }
                        });
                        if (CollectionUtils.isNotEmpty(metricRelations)) {
                            metricRelationMapper.insertList(metricRelations);
                        }
                        if (DerivedMetricComputeTypeEnum.SCHEDULED_SQL.name().equals(derivedMetricComputeType)) {
                            //添加执行任务
                            executeDerivedMetricJobHandler.addExecuteDerivedMetricJob(Lists.newArrayList(metadata), 0L);
                        } else if (DerivedMetricComputeTypeEnum.FLINK.name().equals(derivedMetricComputeType)) {
                            List<FlinkAggregationConfig> flinkAggregationConfigs = Lists.newArrayList();
                            // One aggregation config is built per component. The relation rows
                            // below read their ids, so the bulk insert must run before
                            // metricJobRelations is built.
                            getFlinkAggregationConfig(aggregationConfCompoundMetric, metricMetadata, flinkAggregationConfigs);

                            flinkAggregationConfigMapper.insertList(flinkAggregationConfigs);
                            FlinkCalculationConfig flinkCalculationConfig = getFlinkCalculationConfig(flinkAggregationConfigs, metricMetadata);
                            flinkCalculationConfigMapper.insert(flinkCalculationConfig);

                            List<MetricJobRelation> metricJobRelations = Lists.newArrayList();
                            flinkAggregationConfigs.forEach(f -> metricJobRelations.add(new MetricJobRelation(metadata.getId(), f.getId())));
                            metricJobRelationMapper.insertList(metricJobRelations);
                        }
                    }
                    break;
                default:
                    // An unmatched type raises 1030000 here, but the enclosing catch replaces it
                    // with 1030006 like every other failure in this block.
                    log.error("MetadataService insertMetricMedata fail, metric type not exist, type is [{}]", metadata.getMetricType());
                    throw new BaseException(1030000L);
            }
            // The generated id is copied back onto the request object, which is what the caller
            // gets back.
            metricMetadata.setId(metadata.getId());
            return metricMetadata;
        } catch (Exception e) {
            log.error("MetadataService insertMetricMedata fail, error is [{}]", e);
            throw new BaseException(1030006L);
        }
    }

    /**
     * 获取派生指标，关联的元指标的作用域
     *
     * @param accountId
     * @param metricMetadata
     * @return
     */
    public MetricMetadata getMetricScope(long accountId, MetricMetadata metricMetadata) {
        // Fills the scope and targets of a derived metric from its sources. When a data source is
        // set on a non-original metric, the scope is forced to MODEL and nothing is looked up.
        // Original metrics hit the default branch and keep the scope they were given.
        if (metricMetadata.getDataSourceId() != null && metricMetadata.getMetricType() != MetricTypeEnum.ORIGINAL_METRIC.getValue()) {
            metricMetadata.setMetricScope(ScopeEnum.MODEL.getValue());
            return metricMetadata;
        }
        switch (MetricTypeEnum.getMetricTypeEnumByValue(metricMetadata.getMetricType())) {
            case SINGLE_METRIC:
                AggregationConfSingleMetric aggregationConfSingleMetric =
                    (AggregationConfSingleMetric)metricMetadata.getAggregationConfObject();
                Metadata metadata = new Metadata();
                metadata.setId(aggregationConfSingleMetric.getMetricId());
                metadata.setAccountId(accountId);
                //查询元指标的作用域
                Metadata metricMetadataInfoById = metadataMapper.getMetricMetadataInfoById(metadata);
                // A single metric inherits the scope and target list of the one metric it
                // aggregates, read through the mapper for this account.
                metricMetadata.setMetricScope(metricMetadataInfoById.getMetricScope());
                metricMetadata.setTargetList(metricMetadataInfoById.getTargetList());
                // Target names are filled only for a target-scoped source with targets; otherwise
                // any names already on the request are left as they were.
                if (ScopeEnum.TARGET.getValue() == metricMetadataInfoById.getMetricScope() && CollectionUtils
                    .isNotEmpty(metricMetadataInfoById.getTargetList())) {
                    List<String> targetNames = Lists.newArrayList();
                    metricMetadataInfoById.getTargetList().stream().forEach(t -> targetNames.add(t.getTargetName()));
                    metricMetadata.setTargetNames(targetNames);
                }
                break;
            case DELTA_METRIC:
                AggregationConfDeltaMetric aggregationConfDeltaMetric =
                    (AggregationConfDeltaMetric)metricMetadata.getAggregationConfObject();
                Metadata metadataDelta = new Metadata();
                metadataDelta.setId(aggregationConfDeltaMetric.getMetricId());
                metadataDelta.setAccountId(accountId);
                //查询元指标的作用域
                Metadata metricMetadataInfoByIdDelta = metadataMapper.getMetricMetadataInfoById(metadataDelta);
                // The delta branch repeats the single-metric inheritance using the delta
                // configuration's source metric id.
                metricMetadata.setMetricScope(metricMetadataInfoByIdDelta.getMetricScope());
                metricMetadata.setTargetList(metricMetadataInfoByIdDelta.getTargetList());
                if (ScopeEnum.TARGET.getValue() == metricMetadataInfoByIdDelta.getMetricScope() && CollectionUtils
                    .isNotEmpty(metricMetadataInfoByIdDelta.getTargetList())) {
                    List<String> targetNames = Lists.newArrayList();
                    metricMetadataInfoByIdDelta.getTargetList().stream().forEach(t -> targetNames.add(t.getTargetName()));
                    metricMetadata.setTargetNames(targetNames);
                }

                break;
            case COMPOUND_METRIC:
                AggregationConfCompoundMetric aggregationConfCompoundMetric =
                    (AggregationConfCompoundMetric)metricMetadata.getAggregationConfObject();
                // Using a Set means each component metric is fetched once, even when the compound
                // formula uses it several times.
                Set<Long> ids = Sets.newHashSet();
                aggregationConfCompoundMetric.getMetrics().stream().forEach(m -> ids.add(m.getMetricId()));
                List<Metadata> metricMetadataInfoByIds = metadataMapper.getMetricMetadataInfoByIds(ids);
                // The compound scope is the intersection of its components' targets, worked out by
                // judgeCompoundMetricScope.
                judgeCompoundMetricScope(metricMetadata, metricMetadataInfoByIds);
                break;
            default:
                break;
        }
        return metricMetadata;
    }

    //判断复合指标关联元指标的作用域
    @Override
    public void judgeCompoundMetricScope(MetricMetadata metricMetadata, List<Metadata> metadatas) {
        // Intersects the targets of target-scoped components, while model-scoped components add no
        // restriction. For example, A target [x,y], B model, C target [y,z] give scope TARGET with
        // names [y]. If any target-scoped component leaves the intersection empty,
        // BaseException(1030005) is thrown. With no target-scoped components the result is MODEL
        // with empty lists.
        List<String> resultList = Lists.newArrayList();
        List<TargetResource> targetResources = Lists.newArrayList();
        // The scope starts as MODEL and becomes TARGET as soon as one component is target-scoped.
        int metricScop = ScopeEnum.MODEL.getValue();
        for (Metadata m : metadatas) {
            // Once the scope is TARGET and the intersection is already empty, no later component
            // can widen it, so the loop stops and the error below is raised.
            if (ScopeEnum.TARGET.getValue() == metricScop && CollectionUtils.isEmpty(resultList)) {
                break;
            }
            if (ScopeEnum.TARGET.getValue() == m.getMetricScope()) {
                if (CollectionUtils.isNotEmpty(resultList)) {
                    List<String> targetNames = Lists.newArrayList();
                    m.getTargetList().stream().forEach(t -> {
                        targetNames.add(t.getTargetName());
                    });
                    // retainAll narrows the names, and removeIf drops the matching TargetResource
                    // entries so that both lists describe the same targets.
                    resultList.retainAll(targetNames);
                    targetResources.removeIf(t -> !resultList.contains(t.getTargetName()));
                } else {
                    // The first target-scoped component seeds both the resources and the names.
                    // Every later one only narrows them.
                    m.getTargetList().stream().forEach(t -> {
                        targetResources.add(t);
                        resultList.add(t.getTargetName());
                    });
                }
                metricScop = ScopeEnum.TARGET.getValue();
            }
        }
        if (ScopeEnum.TARGET.getValue() == metricScop && CollectionUtils.isEmpty(resultList)) {
            throw new BaseException(1030005L);
        }
        metricMetadata.setTargetList(targetResources);
        metricMetadata.setMetricScope(metricScop);
        metricMetadata.setTargetNames(resultList);
    }

    /**
     * 获取指标维度值列表
     *
     * @param accountId
     * @param graphQueryVo
     * @return
     */
    @Override
    public Map<String, List<DimensionInfo>> getDimensionValuesList(long accountId, GraphQueryVo graphQueryVo) {
        // Updata startTime & endTime
        MetricMetadata metricMetadataInfoById = getMetricMetadataById(accountId, graphQueryVo.getMetricId());
        // Returns the distinct dimension values seen for a metric, grouped by dimension name. The
        // metric id is resolved to its code and model, the time range is aligned to the
        // aggregation interval, and each tag JSON row returned for the range is unpacked into
        // key/value pairs.
        graphQueryVo.setMetricKey(metricMetadataInfoById.getMetricCode());
        graphQueryVo.setModelId(metricMetadataInfoById.getMetricModel());
        long metricIntervalMs = TimeIntervalUtils.toMilliSeconds(metricMetadataInfoById.getMetricInterval());
        long aggregationIntervalMs = AggregationInterval.getAggregationIntervalMs(graphQueryVo.getEndTime() - graphQueryVo.getStartTime(),
            metricIntervalMs);
        // Alignment example, assuming AggregationInterval returns 60,000: a start of 125,000
        // becomes 120,000, and an end of 3,659,000 becomes 3,600,000 + 60,000 = 3,660,000. The
        // extra interval keeps the last partial bucket in range.
        graphQueryVo.setEndTime((graphQueryVo.getEndTime() / aggregationIntervalMs) * aggregationIntervalMs + aggregationIntervalMs);
        graphQueryVo.setStartTime((graphQueryVo.getStartTime() / aggregationIntervalMs) * aggregationIntervalMs);

        log.info("request graphQueryVo:{}", graphQueryVo);

        OriginalMetricMetadataQuery originalMetricMetadataQuery = initOriginalMetricMetadataQuery(graphQueryVo);
        originalMetricMetadataQuery.setAggregationIntervalMs(aggregationIntervalMs);
        Set<String> set = new HashSet<>();
        List<DimensionInfo> dimensionInfo = new ArrayList<>();
        List<String> dimensionValuesList = originalMetadataMapper.getDimensionValuesList(originalMetricMetadataQuery);
        // A pair is added only the first time its "key@value" string enters the set, so rows
        // {"host":"a"} and {"host":"a","disk":"b"} give (host,a) and then (disk,b). Values are
        // cast to String, so a non-string JSON value fails with ClassCastException.
        for (String dimension : dimensionValuesList) {
            Map<String, Object> map = JSON.parseObject(dimension, Map.class);
            for (String key : map.keySet()) {
                Integer setSize = set.size();
                set.add(key + "@" + map.get(key));
                if (set.size() != setSize) {
                    dimensionInfo.add(new DimensionInfo(key, (String)map.get(key)));
                }
            }
        }
        // The result is keyed by dimension name, for example {host:[a], disk:[b]}.
        Map<String, List<DimensionInfo>> singleMap = dimensionInfo.stream().collect(Collectors.groupingBy(DimensionInfo::getDimension));
        return singleMap;
    }

    /**
     * Builds the unique key stored for a derived metric from its aggregation configuration.
     * Single: code_function_interval, for example "cpu_avg_60". Delta: code_delta_interval, for
     * example "cpu_delta_60". Compound: code_function_ for each component, then the formula and
     * the interval with no separator between them, for example "cpu_avg_mem_max_A+B60".
     */
    public String getDerivativeMetricKey(AggregationConfObject aggregationConfObject, DimensionConfig dimensionConfig) {
        StringBuilder compositeMetricKey = new StringBuilder();
        switch (MetricTypeEnum.getMetricTypeEnumByValue(aggregationConfObject.getMetricType())) {
            case SINGLE_METRIC:
                AggregationConfSingleMetric aggregationConfSingleMetric = (AggregationConfSingleMetric)aggregationConfObject;
                compositeMetricKey.append(aggregationConfSingleMetric.getMetricCode()).append("_")
                    .append(aggregationConfSingleMetric.getAggFunction()).append("_").append(aggregationConfObject.getIntervalSeconds());
                break;
            case DELTA_METRIC:
                AggregationConfDeltaMetric aggregationConfDeltaMetric = (AggregationConfDeltaMetric)aggregationConfObject;
                compositeMetricKey.append(aggregationConfDeltaMetric.getMetricCode()).append("_").append("delta").append("_")
                    .append(aggregationConfObject.getIntervalSeconds());
                break;
            case COMPOUND_METRIC:
                AggregationConfCompoundMetric aggregationConfCompoundMetric = (AggregationConfCompoundMetric)aggregationConfObject;
                aggregationConfCompoundMetric.getMetrics().stream()
                    .forEach(m -> compositeMetricKey.append(m.getMetricCode()).append("_").append(m.getAggFunction()).append("_"));
                compositeMetricKey.append(aggregationConfCompoundMetric.getComputeFormula()).append(aggregationConfCompoundMetric.getIntervalSeconds());
                break;
            default:
                // This log text is shared with the insert path because this helper is called
                // during insert; an unknown type raises 1030000.
                log.error("MetadataService insertMetricMedata fail, metric type not exist, type is [{}]", aggregationConfObject.getMetricType());
                throw new BaseException(1030000L);
        }
        // Dimension names are appended in their configured order, each with a leading "_", so
        // ["host","disk"] turns "cpu_avg_60" into "cpu_avg_60_host_disk". The same dimensions in
        // another order therefore give another key.
        if (null != dimensionConfig && CollectionUtils.isNotEmpty(dimensionConfig.getDimensions())) {
            dimensionConfig.getDimensions().stream().forEach(d -> {
                compositeMetricKey.append("_").append(d);
            });
        }
        return compositeMetricKey.toString();
    }

    /**
     * Writes the Redis hash describing an original metric. The hash holds the model, code, name,
     * key and scope as a string, and, for scope value 2, the JSON array of target names. A failed
     * hmset raises BaseException(1020000).
     */
    public void setMatricKeyMapRedis(String metricKey, String metricCode, String modelName, String metricName, Integer metricScope, List<String> targetNames) {
        Map<String, Object> map = Maps.newHashMap();
        map.put(MetricKeyRedisMapEnum.MODEL.getValue(), modelName);
        map.put(MetricKeyRedisMapEnum.TARGET_KEY.getValue(), metricCode);
        map.put(MetricKeyRedisMapEnum.METRICNAME.getValue(), metricName);
        map.put(MetricKeyRedisMapEnum.TARGETKEY.getValue(), metricKey);
        map.put(MetricKeyRedisMapEnum.SCOPE.getValue(), metricScope + "");

        String redisKey;
        // 唯一key的定义
        if (modelName.equals(metricScene) && CollectionUtils.isNotEmpty(targetNames)) {
            // Scene metrics with targets are keyed by model, first target and key, for example
            // "m1_web01_cpu". All others use model and key, for example "m1_cpu". The delete paths
            // rebuild these same formats.
            redisKey = modelName + "_" + targetNames.get(0) + "_" + metricKey;
        } else {
            redisKey = modelName + "_" + metricKey;
        }

        // When the scope value is 2, the target names are stored as a JSON array; for example
        // ["web01","web02"].
        if (metricScope.intValue() == 2) {
            String targetListJson = JSONArray.toJSONString(targetNames);
            map.put(MetricKeyRedisMapEnum.TARGET_LIST.getValue(), targetListJson);
        } else {
            // hmset only adds or overwrites fields, so a target list left from an earlier scope
            // must be removed explicitly.
            redisUtil.hdel(redisKey, MetricKeyRedisMapEnum.TARGET_LIST.getValue());
        }
        boolean setSuccess = redisUtil.hmset(redisKey, map);
        if (!setSuccess) {
            log.error("MetadataService setMatricKeyMapRedis fail");
            throw new BaseException(1020000L);
        }
    }

    /**
     * Joins the aggregation function, metric key, model and interval with "##", for example
     * ("avg", 60, "cpu_avg", "host") gives "avg##cpu_avg##host##60". The result is stored as the
     * Flink aggregation config's name.
     */
    public String concatName(String aggregationType, long interval, String metricKey, String targetModel) {
        String splitCode = "##";
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(aggregationType).append(splitCode).append(metricKey).append(splitCode).append(targetModel).append(splitCode)
            .append(interval).toString();
        return stringBuilder.toString();
    }

    /**
     * Appends one Flink aggregation config per compound component to the caller's list, in
     * component order, so that getFlinkCalculationConfig can map list positions to columns. The
     * lateness is converted only when it is non-null, non-zero and has a unit.
     */
    public void getFlinkAggregationConfig(AggregationConfCompoundMetric aggregationConfCompoundMetric, MetricMetadata metricMetadata,
        List<FlinkAggregationConfig> flinkAggregationConfigs) {
        aggregationConfCompoundMetric.getMetrics().stream().forEach(m -> {
            long allowedLatenessSeconds = 0l;
            String timeUnit = aggregationConfCompoundMetric.getTimeUnit();
            if (null != aggregationConfCompoundMetric.getAllowedLateness() && 0l != aggregationConfCompoundMetric.getAllowedLateness()
                && StringUtils.isNotBlank(timeUnit)) {
                allowedLatenessSeconds = TimeEnum.valueOf(timeUnit).toSeconds(aggregationConfCompoundMetric.getAllowedLateness());
            }
            // Every component shares the compound metric's code, model, interval and task id; only
            // the source metric code, aggregation function and component key differ between
            // entries.
            FlinkAggregationConfig flinkAggregationConfDto =
                new FlinkAggregationConfig(null, metricMetadata.getMetricModel(), Joiner.on(",").join(metricMetadata.getTargetNames()),
                    m.getMetricCode(), concatName(m.getAggFunction(), TimeIntervalUtils.toSeconds(metricMetadata.getMetricInterval()),
                    metricMetadata.getMetricCode(), metricMetadata.getMetricModel()), metricMetadata.getMetricCode(),
                    metricMetadata.getMetricName(), MetricDataColumnEnum.METRIC_VALUE.getValue(), m.getAggFunction(),
                    Long.valueOf(TimeIntervalUtils.toSeconds(metricMetadata.getMetricInterval())), new Date(),
                    ScopeEnum.getFlinkValue(metricMetadata.getMetricScope()), Long.valueOf(allowedLatenessSeconds), Integer.valueOf(1),
                    metricMetadata.getMetricModel() + "_" + metricMetadata.getMetricCode(), m.getKey());
            if (ScopeEnum.TARGET.getValue() == metricMetadata.getMetricScope()) {
                flinkAggregationConfDto.setTargetName(Joiner.on(",").join(metricMetadata.getTargetNames()));
            }
            flinkAggregationConfigs.add(flinkAggregationConfDto);
        });
    }

    /**
     * Builds the calculation row that combines the aggregation configs. Entry i (1-based) is
     * stored in the column slot for i, for slots T1 to T5, and the entry's component key in the
     * formula is replaced by that slot's column name. For a single or delta metric, the formula is
     * just the first component's key, so it becomes the first slot's column.
     */
    public FlinkCalculationConfig getFlinkCalculationConfig(List<FlinkAggregationConfig> flinkAggregationConfigs, MetricMetadata metricMetadata) {
        FlinkCalculationConfig flinkCalculationConfig = new FlinkCalculationConfig();
        flinkCalculationConfig.setMetricCode(metricMetadata.getMetricCode());
        flinkCalculationConfig.setMetricName(metricMetadata.getMetricName());
        flinkCalculationConfig.setCalculationNum(flinkAggregationConfigs.size());
        String calculationFormula = "";
        long latenessSecond = 0l;
        if (MetricTypeEnum.SINGLE_METRIC.getValue() == metricMetadata.getMetricType()) {
            AggregationConfSingleMetric aggregationConfSingleMetric = (AggregationConfSingleMetric)metricMetadata.getAggregationConfObject();
            calculationFormula = aggregationConfSingleMetric.getMetrics().get(0).getKey();
            String timeUnit = aggregationConfSingleMetric.getTimeUnit();
            if (0l != aggregationConfSingleMetric.getAllowedLateness() && StringUtils.isNotBlank(timeUnit)) {
                latenessSecond = TimeEnum.valueOf(timeUnit).toSeconds(aggregationConfSingleMetric.getAllowedLateness());
            }
        } else if (MetricTypeEnum.COMPOUND_METRIC.getValue() == metricMetadata.getMetricType()) {
            AggregationConfCompoundMetric aggregationConfCompoundMetric = (AggregationConfCompoundMetric)metricMetadata.getAggregationConfObject();
            calculationFormula = aggregationConfCompoundMetric.getComputeFormula();
            String timeUnit = aggregationConfCompoundMetric.getTimeUnit();
            if (null != aggregationConfCompoundMetric.getAllowedLateness() && 0l != aggregationConfCompoundMetric.getAllowedLateness()
                && StringUtils.isNotBlank(timeUnit)) {
                latenessSecond = TimeEnum.valueOf(timeUnit).toSeconds(aggregationConfCompoundMetric.getAllowedLateness());
            }
        } else if (MetricTypeEnum.DELTA_METRIC.getValue() == metricMetadata.getMetricType()) {
            AggregationConfDeltaMetric aggregationConfDeltaMetric = (AggregationConfDeltaMetric)metricMetadata.getAggregationConfObject();
            calculationFormula = aggregationConfDeltaMetric.getMetrics().get(0).getKey();
            String timeUnit = aggregationConfDeltaMetric.getTimeUnit();
            if (0l != aggregationConfDeltaMetric.getAllowedLateness() && StringUtils.isNotBlank(timeUnit)) {
                latenessSecond = TimeEnum.valueOf(timeUnit).toSeconds(aggregationConfDeltaMetric.getAllowedLateness());
            }
        }
        int size = flinkAggregationConfigs.size();
        // Positions are 1-based to match FlinkCalculationConfigColumnEnum. Only positions 1 to 5
        // have a setter. replace is literal and global, so every occurrence of a key's text is
        // rewritten, in list order.
        for (int i = 1; size <= Integer.MAX_VALUE && i <= size; i++) {
            switch (FlinkCalculationConfigColumnEnum.getFlinkCalculationConfigColumnEnum(i)) {
                case T1:
                    flinkCalculationConfig.setT1(flinkAggregationConfigs.get(i - 1).getName());
                    break;
                case T2:
                    flinkCalculationConfig.setT2(flinkAggregationConfigs.get(i - 1).getName());
                    break;
                case T3:
                    flinkCalculationConfig.setT3(flinkAggregationConfigs.get(i - 1).getName());
                    break;
                case T4:
                    flinkCalculationConfig.setT4(flinkAggregationConfigs.get(i - 1).getName());
                    break;
                case T5:
                    flinkCalculationConfig.setT5(flinkAggregationConfigs.get(i - 1).getName());
                    break;
                default:
                    break;
            }
            calculationFormula = calculationFormula.replace(flinkAggregationConfigs.get(i - 1).getKey(),
                FlinkCalculationConfigColumnEnum.getFlinkCalculationConfigColumnEnum(i).getColumn());
        }
        flinkCalculationConfig.setCalculationFormula(calculationFormula);
        // The aggregation interval comes from the configuration's intervalSeconds, narrowed to
        // int.
        flinkCalculationConfig.setAggregationInteval(metricMetadata.getAggregationConfObject().getIntervalSeconds().intValue());
        flinkCalculationConfig.setCreationTime(new Date());
        flinkCalculationConfig.setLatenessSecond(latenessSecond);

        // The task id has the form model + "_" + code. deleteMetricMetadata and
        // deleteMetricMetadataList find this row by rebuilding the same string.
        flinkCalculationConfig.setTaskId(metricMetadata.getMetricModel() + "_" + metricMetadata.getMetricCode());

        return flinkCalculationConfig;
    }

    /**
     * Updates a metric in a fixed order: recompute its scope, update the row, replace target links
     * for original metrics, then push the scope to derived metrics. After that it replaces the
     * tags, refreshes the Redis hash for original metrics, and re-registers algorithm tasks and
     * rule caches for rules on the metric. BaseException is unchecked, so Spring's default rule
     * rolls the transaction back when it is thrown.
     */
    @Override
    @Transactional
    public MetricMetadata updateMetricMetadata(long accountId, long userId, MetricMetadata metricMetadata) {
        Metadata metadata = new Metadata();

        try {
            // The scope is resolved before the property copy, so the stored row carries the scope
            // inherited from its sources.
            getMetricScope(accountId, metricMetadata);
            BeanUtils.copyProperties(metricMetadata, metadata);
            metadata.setAccountId(accountId);
            metadata.setModifiedUserId(userId);
            metadata.setModifiedTime(new Date());
            metadataMapper.getMetricMetadataInfoById(metadata);
            metadataMapper.updateMetricMetadata(metadata);

            if (MetricTypeEnum.ORIGINAL_METRIC.getValue() == metricMetadata.getMetricType()) {
                // Target links of an original metric are replaced as a whole: every existing link
                // for the metric is deleted, then the current list is inserted.
                TargetMetric targetMetric = new TargetMetric();
                targetMetric.setMetricId(metricMetadata.getId());
                targetMetricMapper.delete(targetMetric);
                if (ScopeEnum.TARGET.getValue() == metricMetadata.getMetricScope() && !CollectionUtils
                    .isEmpty(metricMetadata.getTargetList())) {
                    List<TargetMetric> targetMetrics = Lists.newArrayList();

                    metricMetadata.getTargetList().stream().forEach(t -> {
                        TargetMetric targetMetric1 = new TargetMetric();
                        targetMetric1.setMetricId(metricMetadata.getId());
                        targetMetric1.setTargetName(t.getTargetName());
                        targetMetric1.setCiId(t.getTargetId());
                        targetMetrics.add(targetMetric1);
                    });
                    targetMetricMapper.insertList(targetMetrics);
                }
            }
        } catch (Exception e) {
            log.error("MetadataService updateMetricMetadata fail, error is [{}]", e);
            throw new BaseException(1030007L);
        }
        //如果被复合指标关联时，修改conditions的scope
        updateRelatedMetricScope(metadata);

        try {
            // Tags are also replaced as a whole: deleted by metric id, then reinserted from the
            // request. An empty tag list therefore clears all tags.
            MetricTags metricTags = new MetricTags();
            metricTags.setMetricId(metricMetadata.getId());
            metricTagsMapper.delete(metricTags);
            if (!CollectionUtils.isEmpty(metricMetadata.getTags())) {
                List<MetricTags> metricTagList = Lists.newArrayList();
                metricMetadata.getTags().stream().forEach(m -> {
                    MetricTags metricTag = new MetricTags();
                    metricTag.setMetricId(metadata.getId());
                    metricTag.setTagId(m.getId());
                    metricTagList.add(metricTag);
                });
                metricTagsMapper.insertList(metricTagList);
            }
            // Only original metrics refresh their Redis hash on update; the three derived types
            // pass through without further work here.
            switch (MetricTypeEnum.getMetricTypeEnumByValue(metadata.getMetricType())) {
                case ORIGINAL_METRIC:
                    setMatricKeyMapRedis(metricMetadata.getMetricKey(), metricMetadata.getMetricCode(), metricMetadata.getMetricModel(),
                        metricMetadata.getMetricName(), metricMetadata.getMetricScope(), metricMetadata.getTargetNames());
                    break;
                case SINGLE_METRIC:
                case DELTA_METRIC:
                case COMPOUND_METRIC:
                    break;
                default:
                    log.error("MetadataService insertMetricMedata fail, metric type not exist, type is [{}]", metadata.getMetricType());
                    throw new BaseException(1030000L);
            }
        } catch (Exception e) {
            log.error("MetadataService updateMetricMetadata fail, error is [{}]", e);
            throw new BaseException(1030007L);
        }
        Example example = new Example(MonitorRuleEntity.class);
        Example.Criteria criteria = example.createCriteria();
        // Rules are matched on metricId alone, without a deletion filter. When none exist, the
        // method returns before any algorithm or cache work.
        criteria.andEqualTo("metricId", metadata.getId());
        List<MonitorRuleEntity> monitorRuleEntities = monitorRuleMapper.selectByExample(example);
        if (CollectionUtils.isEmpty(monitorRuleEntities)) {
            return metricMetadata;
        }
        Map<Long, MonitorStrategy> monitorStrategyMap = getMonitorStrategyByRule(monitorRuleEntities);
        for (MonitorRuleEntity monitorRuleEntity : monitorRuleEntities) {
            // Algorithm rules re-register their algorithm task with the updated metadata, using
            // the strategy mapped to each rule.
            if (MonitorRuleTypeEnum.ALGORITHM.getType() == monitorRuleEntity.getRuleType()) {
                algorithmTaskService.addAlgorithmTaskService(accountId, userId, monitorRuleEntity,
                    monitorStrategyMap.get(monitorRuleEntity.getId()), metadata, InvokeAlgorithmMethodEnum.SAVE_UPDATE);
            }
        }

        // Each rule's strategy has its active-rule cache refreshed. The shared "m_rule" entry is
        // invalidated once per strategy id in the list, including repeats.
        List<Long> strategyIds = monitorRuleEntities.stream().map(MonitorRuleEntity::getMonitorStrategyId).collect(Collectors.toList());

        strategyIds.forEach(strategyId -> {
            //更新缓存
            monitorRuleService.updateActiveMonitorRuleCache(strategyId);
            caffeineRedisCache.invalidate("m_rule");
        });
        return metricMetadata;
    }

    /**
     * Maps each rule id to its strategy, found among the strategies fetched in one batch. A rule
     * whose strategy is not in that batch makes get(0) throw IndexOutOfBoundsException.
     */
    private Map<Long, MonitorStrategy> getMonitorStrategyByRule(List<MonitorRuleEntity> monitorRuleEntities) {
        List<Long> strategyIds = monitorRuleEntities.stream().map(MonitorRuleEntity::getMonitorStrategyId).collect(Collectors.toList());
        List<MonitorStrategy> monitorStrategies = monitorStrategyMapper.getMonitorStrategyInfoByIdList(strategyIds);
        Map<Long, MonitorStrategy> ruleIdStrategyMap = Maps.newHashMap();
        monitorRuleEntities.forEach(monitorRuleEntity -> {
            MonitorStrategy monitorStrategy = monitorStrategies.stream()
                .filter(monitorStrategy1 -> monitorRuleEntity.getMonitorStrategyId().equals(monitorStrategy1.getId()))
                .collect(Collectors.toList()).get(0);
            ruleIdStrategyMap.put(monitorRuleEntity.getId(), monitorStrategy);
        });
        return ruleIdStrategyMap;
    }

    /**
     * Finds the derived metrics built on this metric and gives them its new scope. Single and
     * delta metrics copy the scope directly. Compound metrics re-run the target intersection over
     * all their components, so a change to one source narrows or widens the result together with
     * the other sources.
     */
    public void updateRelatedMetricScope(Metadata metadata) {
        List<Metadata> metricInfoByOriginalMetricId = metadataMapper.getMetricInfoByOriginalMetricId(metadata.getAccountId(), metadata.getId());
        if (CollectionUtils.isNotEmpty(metricInfoByOriginalMetricId)) {
            List<MetricMetadata> metricMetadataList = Lists.newArrayList();
            metricInfoByOriginalMetricId.stream().forEach(m -> {
                MetricMetadata metricMetadata = new MetricMetadata();
                BeanUtils.copyProperties(m, metricMetadata);
                metricMetadataList.add(metricMetadata);
            });
            List<MetricMetadata> singleMetrics = Lists.newArrayList();
            List<MetricMetadata> compoundMetric = Lists.newArrayList();

            metricMetadataList.stream().forEach(m -> {
                // Delta metrics go into the same group as single metrics and are passed on as
                // SINGLE_METRIC, because both copy the source scope unchanged.
                if (MetricTypeEnum.SINGLE_METRIC.getValue() == m.getMetricType() || MetricTypeEnum.DELTA_METRIC.getValue() == m.getMetricType()) {
                    singleMetrics.add(m);
                } else if (MetricTypeEnum.COMPOUND_METRIC.getValue() == m.getMetricType()) {
                    compoundMetric.add(m);
                }
            });

            if (CollectionUtils.isNotEmpty(singleMetrics)) {
                updateRelatedMetric(singleMetrics, metadata, MetricTypeEnum.SINGLE_METRIC.getValue());
            }
            if (CollectionUtils.isNotEmpty(compoundMetric)) {
                Set<Long> ids = Sets.newHashSet();
                compoundMetric.stream().forEach(cm -> {
                    AggregationConfCompoundMetric aggregationConfCompoundMetric = (AggregationConfCompoundMetric)cm.getAggregationConfObject();
                    aggregationConfCompoundMetric.getMetrics().stream().forEach(m -> {
                        ids.add(m.getMetricId());
                    });
                });
                // All component metrics of all affected compounds are loaded in one batch and
                // indexed by id for the intersection below.
                List<Metadata> metricMetadataInfoByIds = metadataMapper.getMetricMetadataInfoByIds(ids);

                Map<Long, Metadata> collect =
                    metricMetadataInfoByIds.stream().collect(Collectors.toMap(Metadata::getId, m -> m));
                for (MetricMetadata metricMetadata : compoundMetric) {
                    AggregationConfCompoundMetric compoundAggregationConf = (AggregationConfCompoundMetric)metricMetadata
                        .getAggregationConfObject();
                    List<Metadata> metadata1 = Lists.newArrayList();
                    compoundAggregationConf.getMetrics().stream().forEach(m -> metadata1.add(collect.get(m.getMetricId())));
                    judgeCompoundMetricScope(metricMetadata, metadata1);
                }
                updateRelatedMetric(compoundMetric, metadata, MetricTypeEnum.COMPOUND_METRIC.getValue());
            }
        }
    }

    /**
     * Persists new scopes for a batch of derived metrics. It updates the metric rows, rewrites
     * their target links, and in FLINK mode updates the aggregation configs' scope and target
     * names and rebuilds compound calculation configs. For compound metrics the scope must already
     * have been computed by the caller.
     */
    public void updateRelatedMetric(List<MetricMetadata> derivativeMetrics, Metadata metadata, int metricType) {
        derivativeMetrics.stream().forEach(s -> {
            if (MetricTypeEnum.COMPOUND_METRIC.getValue() != metricType) {
                // For non-compound types the scope and targets are copied from the source metric.
                s.setMetricScope(metadata.getMetricScope());
                s.setTargetList(metadata.getTargetList());
            }
        });
        // Target links are rewritten in two steps: every link of these metrics is deleted, then
        // links are inserted only for target-scoped metrics that have targets.
        metadataMapper.updateMetricScopeByIds(metadata.getAccountId(), derivativeMetrics);
        targetMetricMapper.deleteTargetMetricByIds(derivativeMetrics);
        List<TargetMetric> targetMetrics = Lists.newArrayList();
        derivativeMetrics.stream().forEach(s -> {
            if (ScopeEnum.TARGET.getValue() == s.getMetricScope() && !CollectionUtils.isEmpty(s.getTargetList())) {
                s.getTargetList().stream().forEach(t -> {
                    TargetMetric targetMetric = new TargetMetric();
                    targetMetric.setMetricId(s.getId());
                    targetMetric.setTargetName(t.getTargetName());
                    targetMetric.setCiId(t.getTargetId());
                    targetMetrics.add(targetMetric);
                });
            }
        });
        if (CollectionUtils.isNotEmpty(targetMetrics)) {
            targetMetricMapper.insertList(targetMetrics);
        }

        if (DerivedMetricComputeTypeEnum.FLINK.name().equals(derivedMetricComputeType)) {

            List<Long> metricIds = Lists.newArrayList();
            derivativeMetrics.stream().forEach(s -> metricIds.add(s.getId()));
            List<MetricJobRelation> metricJobRelations = metricJobRelationMapper.getMetricJobRelationsByMetricIds(metricIds);
            if (CollectionUtils.isNotEmpty(metricJobRelations)) {
                List<FlinkAggregationConfig> flinkAggregationConfigs = Lists.newArrayList();
                metricJobRelations.stream().forEach(m -> {
                    String targetName = "";
                    // Aggregation configs take the source metric's scope and its comma-joined
                    // target names; non-target scopes store an empty target name.
                    if (ScopeEnum.TARGET.getValue() == metadata.getMetricScope()) {
                        targetName = Joiner.on(",").join(metadata.getTargetNames());
                    }
                    flinkAggregationConfigs
                        .add(new FlinkAggregationConfig(m.getJobId(), ScopeEnum.getFlinkValue(metadata.getMetricScope()), targetName));

                });

                flinkAggregationConfigMapper.updateFlinkAggregationConfigScopeByIds(flinkAggregationConfigs);
            }

            List<FlinkCalculationConfig> flinkCalculationConfigs = Lists.newArrayList();
            // Only compound metrics get rebuilt calculation configs, since their formulas are tied
            // to the component configs regenerated here.
            if (MetricTypeEnum.COMPOUND_METRIC.getValue() == metricType) {
            derivativeMetrics.stream().forEach(s -> {
                List<FlinkAggregationConfig> flinkAggregationConfigs = Lists.newArrayList();
                AggregationConfCompoundMetric aggregationConfCompoundMetric = (AggregationConfCompoundMetric)s.getAggregationConfObject();
                getFlinkAggregationConfig(aggregationConfCompoundMetric, s, flinkAggregationConfigs);

                FlinkCalculationConfig flinkCalculationConfig = getFlinkCalculationConfig(flinkAggregationConfigs, s);
                flinkCalculationConfigs.add(flinkCalculationConfig);
            });
            flinkCalculationConfigMapper.updateFlinkCalculationConfigByUniqueId(flinkCalculationConfigs);
            }
        }
    }

    /**
     * 删除指标元信息
     *
     * @param accountId
     * @param userId
     * @param id
     */
    @Override
    @Transactional
    public List<MonitorRuleView> deleteMetricMetadata(long accountId, long userId, Long id, boolean forceDel) {
        // Soft-deletes one metric. Monitor rules that use it block the delete: they are returned
        // as views and nothing changes. An original metric still referenced by a derived metric
        // raises 1030004. Otherwise the row is flagged deleted, its target links, Redis fields,
        // Flink configs and relation rows are removed, and an empty list is returned. An empty
        // list is also returned when the metric is not found.
        List<MonitorRuleView> monitorRuleViewList = Lists.newArrayList();
        Metadata metadata = new Metadata();
        metadata.setIsDeleted(DeletedEnum.deleted.getValue());
        metadata.setId(id);
        metadata.setAccountId(accountId);
        metadata.setModifiedUserId(userId);
        metadata.setModifiedTime(new Date());

        //判断是否被告警策略引用，如果有，提醒先删除告警策略
        Example example = new Example(MonitorRuleEntity.class);
        // Only non-deleted rules are considered blockers.
        Example.Criteria criteria = example.createCriteria();
        criteria.andEqualTo("metricId", metadata.getId());
        criteria.andEqualTo("isDeleted", DeletedEnum.not_delelted.getValue());
        List<MonitorRuleEntity> monitorRuleEntityList = monitorRuleMapper.selectByExample(example);
        if (CollectionUtils.isNotEmpty(monitorRuleEntityList)) {
            List<MonitorRuleView> monitorRules = Lists.newArrayList();

            monitorRuleEntityList.forEach(item -> {
                MonitorRuleView monitorRule = new MonitorRuleView();
                // The condition and monitorConfig properties are excluded from the copy into the
                // returned views.
                BeanUtils.copyProperties(item, monitorRule, "condition", "monitorConfig");
                monitorRules.add(monitorRule);
            });
            return monitorRules;
        }
        Metadata metadata1 = metadataMapper.getMetricMetadataInfoById(metadata);
        if (metadata1 == null) {
            return monitorRuleViewList;
        }
        // This check is outside the try, so the caller receives code 1030004 rather than the
        // generic delete failure code.
        if (MetricTypeEnum.ORIGINAL_METRIC.getValue() == metadata1.getMetricType()) {
            MetricRelation metricRelation = new MetricRelation();
            metricRelation.setOriginalMetricId(id);
            List<MetricRelation> select = metricRelationMapper.select(metricRelation);
            if (CollectionUtils.isNotEmpty(select)) {
                throw new BaseException(1030004L);
            }
        }
        try {
            // The entity carries the deleted flag, modifier and time set at the top, so this is a
            // flag update rather than a row removal.
            metadataMapper.deleteMetricMetadata(metadata);
            TargetMetric targetMetric = new TargetMetric();
            targetMetric.setMetricId(id);
            targetMetricMapper.delete(targetMetric);

            if (MetricTypeEnum.ORIGINAL_METRIC.getValue() == metadata1.getMetricType()) {
                if (null != metadata1 && metadata1.getMetricModel().equals(metricScene)
                    && CollectionUtils.isNotEmpty(metadata1.getTargetList())) {
                    // Scene metrics with targets are keyed with their first target name, as in
                    // setMatricKeyMapRedis. Removing every field empties the hash, and Redis drops
                    // a hash once it has no fields.
                    redisUtil.hdel(metadata1.getMetricModel() + "_" + metadata1.getTargetList().get(0).getTargetName() + "_" + metadata1.getMetricKey(),
                        MetricKeyRedisMapEnum.METRICNAME.getValue(), MetricKeyRedisMapEnum.MODEL.getValue(), MetricKeyRedisMapEnum.TARGET_KEY.getValue(),
                        MetricKeyRedisMapEnum.TARGETKEY.getValue(), MetricKeyRedisMapEnum.SCOPE.getValue(),
                        MetricKeyRedisMapEnum.TARGET_LIST.getValue());
                }
                if (null != metadata1) {
                    // The plain model_key form is removed as well, covering hashes written without
                    // a target segment.
                    redisUtil.hdel(metadata1.getMetricModel() + "_" + metadata1.getMetricKey(), MetricKeyRedisMapEnum.METRICNAME.getValue(),
                        MetricKeyRedisMapEnum.MODEL.getValue(), MetricKeyRedisMapEnum.TARGET_KEY.getValue(), MetricKeyRedisMapEnum.TARGETKEY.getValue(),
                        MetricKeyRedisMapEnum.SCOPE.getValue(), MetricKeyRedisMapEnum.TARGET_LIST.getValue());
                }
            } else {
                // For derived metrics, the job relations lead to the aggregation configs to
                // delete. The calculation config is found by the model_code task id that
                // getFlinkCalculationConfig stored.
                MetricJobRelation metricJobRelation = new MetricJobRelation();
                metricJobRelation.setMetricId(id);
                List<MetricJobRelation> jobRelations = metricJobRelationMapper.select(metricJobRelation);
                if (CollectionUtils.isNotEmpty(jobRelations)) {
                    List<Long> ids = jobRelations.stream().map(MetricJobRelation::getJobId).collect(Collectors.toList());
                    flinkAggregationConfigMapper.deleteFlinkAggregationConfigByIds(ids);
                    FlinkCalculationConfig flinkCalculationConfig = new FlinkCalculationConfig();
                    flinkCalculationConfig.setTaskId(metadata1.getMetricModel() + "_" + metadata1.getMetricCode());
                    Example flinkCalculationConfigExample = new Example(FlinkCalculationConfig.class);
                    flinkCalculationConfigExample.createCriteria().andEqualTo("taskId", flinkCalculationConfig.getTaskId());
                    flinkCalculationConfigMapper.deleteByExample(flinkCalculationConfigExample);
                }
            }
            // Relation rows are removed from the side matching the metric's role: as source for
            // original metrics, as derivative otherwise.
            MetricRelation metricRelation = new MetricRelation();
            if (MetricTypeEnum.ORIGINAL_METRIC.getValue() == metadata1.getMetricType()) {
                metricRelation.setOriginalMetricId(id);
            } else {
                metricRelation.setDerivativeMetricId(id);
            }
            metricRelationMapper.delete(metricRelation);

            return monitorRuleViewList;
        } catch (Exception e) {
            log.error("MetadataService deleteMetricMetadata fail, error is [{}]", e);
            throw new BaseException(1030008L);
        }
    }

    /**
     * Bulk soft-delete without the rule and relation checks of the single delete. It reads all
     * rows first so that types and Redis keys are known, flags every id deleted, clears Redis for
     * the original metrics, and removes Flink configs and relation rows. It returns true whenever
     * no exception is thrown.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public boolean deleteMetricMetadataList(long accountId, long userId, List<Long> ids, boolean forceDel) {
        // Rows must be read before the soft delete; the split by type decides which Redis keys,
        // calculation configs and relation columns are cleaned up.
        List<Metadata> metadataList = metadataMapper.getMetricMetadataInfoByIdList(accountId, ids);
        List<Metadata> originalMetadataList = new ArrayList<>();
        List<Metadata> derivedMetadataList = new ArrayList<>();
        for (Metadata metadata : metadataList) {
            if (MetricTypeEnum.ORIGINAL_METRIC.getValue() == metadata.getMetricType()) {
                originalMetadataList.add(metadata);
            } else {
                derivedMetadataList.add(metadata);
            }
        }
        metadataMapper.deleteMetricMetadataList(accountId, userId, new Date(), DeletedEnum.deleted.getValue(), ids);
        // Keys follow the same two formats used by setMatricKeyMapRedis. The Set removes
        // duplicates when metrics share a key.
        Set<Object> redisKey = originalMetadataList.stream().map(metadata -> {
            if (metadata.getMetricModel().equals(metricScene) && CollectionUtils.isNotEmpty(metadata.getTargetList())) {
                return metadata.getMetricModel() + "_" + metadata.getTargetList().get(0).getTargetName() + "_" + metadata.getMetricKey();
            } else {
                return metadata.getMetricModel() + "_" + metadata.getMetricKey();
            }
        }).collect(Collectors.toSet());
        redisUtil.hdelPipelined(redisKey);
        Example example = new Example(MetricJobRelation.class);
        Example.Criteria criteria = example.createCriteria();
        criteria.andIn("metricId", ids);
        List<MetricJobRelation> jobRelations = metricJobRelationMapper.selectByExample(example);
        if (CollectionUtils.isNotEmpty(jobRelations)) {
            List<Long> jobIds = jobRelations.stream().map(MetricJobRelation::getJobId).collect(Collectors.toList());
            flinkAggregationConfigMapper.deleteFlinkAggregationConfigByIds(jobIds);
            // Calculation configs are deleted by the model_code task ids of the derived metrics.
            // This happens only when job relations exist for the ids.
            if (CollectionUtils.isNotEmpty(derivedMetadataList)) {
                List<String> collect =
                    derivedMetadataList.stream().map(m -> m.getMetricModel() + "_" + m.getMetricCode()).collect(Collectors.toList());
                Example flinkCalculationConfigExample = new Example(FlinkCalculationConfig.class);
                Example.Criteria flinkCalculationCriteria = flinkCalculationConfigExample.createCriteria();
                flinkCalculationCriteria.andIn("taskId", collect);
                flinkCalculationConfigMapper.deleteByExample(flinkCalculationConfigExample);
            }
        }
        if (CollectionUtils.isNotEmpty(originalMetadataList)) {
            List<Long> originalMetadataIdList = originalMetadataList.stream().map(Metadata::getId).collect(Collectors.toList());
            Example originalMetricRelationExample = new Example(MetricRelation.class);
            Example.Criteria originalMetricRelationCriteria = originalMetricRelationExample.createCriteria();
            originalMetricRelationCriteria.andIn("originalMetricId", originalMetadataIdList);
            metricRelationMapper.deleteByExample(originalMetricRelationExample);
        }
        if (CollectionUtils.isNotEmpty(derivedMetadataList)) {
            List<Long> derivedMetadataIdList = derivedMetadataList.stream().map(Metadata::getId).collect(Collectors.toList());
            Example derivedMetricRelationExample = new Example(MetricRelation.class);
            Example.Criteria derivedMetricRelationCriteria = derivedMetricRelationExample.createCriteria();
            derivedMetricRelationCriteria.andIn("derivativeMetricId", derivedMetadataIdList);
            metricRelationMapper.deleteByExample(derivedMetricRelationExample);
        }
        return true;
    }

    /**
     * 获取指标元信息
     *
     * @param accountId
     * @param id
     * @return
     */
    @Override
    public MetricMetadata getMetricMetadataInfoById(long accountId, Long id) {
        // Loads a metric and, for a target-scoped one, adds display names to its targets from all
        // targets of the model. When the metric is missing, an empty MetricMetadata is returned
        // rather than null.
        MetricMetadata metricMetadata = new MetricMetadata();
        try {
            Metadata metadata = new Metadata();
            metadata.setId(id);
            metadata.setAccountId(accountId);
            Metadata metricMetadataInfoById = metadataMapper.getMetricMetadataInfoById(metadata);
            if (null != metricMetadataInfoById) {
                BeanUtils.copyProperties(metricMetadataInfoById, metricMetadata);
                if (ScopeEnum.TARGET.getValue() == metricMetadata.getMetricScope() && !CollectionUtils
                    .isEmpty(metricMetadata.getTargetList())) {
                    TargetQuery targetQuery = new TargetQuery();
                    targetQuery.setPageSize(99999);
                    targetQuery.setModelId(metricMetadata.getMetricModel());
                    List<Target> targetList = null;
                    targetList = resourceService.getTargets(accountId, metricMetadata.getMetricModel(), null,
                        null, null, null).getList();

                    if (!CollectionUtils.isEmpty(targetList)) {
                        Map<String, String> map =
                            targetList.stream().collect(Collectors.toMap(Target::getTargetName, Target::getTargetShowName, (k1, k2) -> k1));
                        metricMetadata.getTargetList().stream().forEach(m -> {
                            m.setTargetShowName(map.get(m.getTargetName()));
                        });
                    }
                }
            }
            return metricMetadata;
        } catch (Exception e) {
            log.error("MetadataService getMetricMetadataInfoById fail, error is [{}]", e);
            throw new BaseException(e);
        }
    }

    @Override
    public MetricMetadata getMetricMetadataById(long accountId, Long id) {
        MetricMetadata metricMetadata = new MetricMetadata();
        try {
            Metadata metadata = new Metadata();
            metadata.setId(id);
            metadata.setAccountId(accountId);
            Metadata metricMetadataInfoById = metadataMapper.getMetricMetadataInfoById(metadata);
            if (null != metricMetadataInfoById) {
                BeanUtils.copyProperties(metricMetadataInfoById, metricMetadata);
            }
            return metricMetadata;
        } catch (Exception e) {
            log.error("MetadataService getMetricMetadataInfoById fail, error is [{}]", e);
            throw new BaseException(e);
        }
    }


    @Override
    public List<MetricSummary> getMetricSummary(long accountId, String modelId, String targetName) {
        List<MetricSummary> metricSummaries = Lists.newArrayList();
        try {
            List<Metadata> metadata = metadataMapper.getMetadataList(accountId, modelId, MetricTypeEnum.ORIGINAL_METRIC.getValue(), targetName);
            List<String> metaMetricCodes = metadata.stream().map(Metadata::getMetricCode).collect(Collectors.toList());
            MetaDataDimensionQuery metaDataDimensionQuery = new MetaDataDimensionQuery();
            metaDataDimensionQuery.setEndTime(System.currentTimeMillis());
            metaDataDimensionQuery.setModelId(modelId);
            metaDataDimensionQuery.setMetricKeys(metaMetricCodes);
            metaDataDimensionQuery.setStartTime(metaDataDimensionQuery.getEndTime() - TimeUnit.MILLISECONDS.convert(timewindow, TimeUnit.SECONDS));

            List<OriginalMetricMetadata> dataSourceMetricTags =
                originalMetadataMapper.getMetricTagsByMetricKeys(metaDataDimensionQuery);
            Map<String, List<OriginalMetricMetadata>> metricKeyTagsMap =
                dataSourceMetricTags.stream().collect(Collectors.groupingBy(OriginalMetricMetadata::getMetricKey));

            if (CollectionUtils.isNotEmpty(metadata)) {
                Consumer<Metadata> metadataConsumer = m -> {
                    try {
                        MetricSummary metricSummary = new MetricSummary();
                        BeanUtils.copyProperties(m, metricSummary);
                        // The stored dimension config is blanked, so a summary carries only
                        // dimensions observed in the data, or none when no tags were found.
                        metricSummary.setDimensionConfigStr("");
                        metricSummary.setDimensionConfig(null);

                        DimensionConfig dimensionConfig = new DimensionConfig();
                        Set<String> dimensions = Sets.newHashSet();

                        if (CollectionUtils.isNotEmpty(metricKeyTagsMap.get(m.getMetricCode()))) {
                            List<String> metricTags = metricKeyTagsMap.get(m.getMetricCode()).stream()
                                .map(OriginalMetricMetadata::getMetricTags).collect(Collectors.toList());
                            for (String metricTag : metricTags) {
                                if (StringUtils.isNotEmpty(metricTag)) {
                                    Map parse = JsonMapperUtils.parse(metricTag, Map.class);
                                    if (MapUtils.isNotEmpty(parse)) {
                                        dimensions.addAll(parse.keySet());
                                    }
                                }
                            }
                            dimensionConfig.setDimensions(Lists.newArrayList(dimensions));
                            metricSummary.setDimensionConfig(dimensionConfig);
                        }
                        metricSummary.setMetricId(m.getId());
                        metricSummaries.add(metricSummary);
                    } catch (Exception e1) {
                        // A failure for one metric is logged and that metric is left out; the
                        // remaining summaries are still returned.
                        log.error("dimensionConfig Serialization failed", e1);
                    }
                };
                metadata.stream().forEach(metadataConsumer);
            }
            return metricSummaries;
        } catch (Exception e) {
            log.error("MetadataService getMetricSummary fail, error is [{}]", e);
            throw new BaseException(e);
        }
    }


    @Override
    public List<Long> getMetricIdByModelIdAndTargetId(long accountId, String modelId, String targetName) {
        try {
            MetaDataListParam metaDataListParam = new MetaDataListParam();
            metaDataListParam.setMetricModel(modelId);
            metaDataListParam.setIsDeleted(DeletedEnum.not_delelted.getValue());
            metaDataListParam.setAccountId(accountId);
            metaDataListParam.setTargetName(targetName);
            return metadataMapper.selectMetricIdByModelIdAndTargetId(metaDataListParam);
        } catch (Exception e) {
            log.error("MetadataService getMetricSummary fail, error is [{}]", e);
            throw new BaseException(e);
        }
    }

    @Override
    public List<Algorithm> getAlgorithm() {
        List<Algorithm> algorithms = Lists.newArrayList();
        try {
            // Lists every AlgorithmEnum constant in declaration order as a value and name pair.
            for (AlgorithmEnum algorithmEnum : AlgorithmEnum.values()) {
                algorithms.add(new Algorithm(algorithmEnum.getValue(), algorithmEnum.getAlgorithmName()));
            }
            return algorithms;
        } catch (Exception e) {
            log.error("MetadataService getAlgorithm fail, error is [{}]", e);
            throw new BaseException(e);
        }
    }

    @Override
    public List<MetricMetadata> getMetricInfoById(long accountId, List<Long> ids) {
        List<MetricMetadata> metricMetadataList = Lists.newArrayList();
        try {
            // An empty or null id list returns null, not an empty list.
            if (CollectionUtils.isEmpty(ids)) {
                return null;
            }
            List<Metadata> metadataList = metadataMapper.getMetricMetadataInfoByIds(ids);
            metadataList.forEach(item -> {
                MetricMetadata metricMetadata = new MetricMetadata();
                BeanUtils.copyProperties(item, metricMetadata);
                metricMetadataList.add(metricMetadata);
            });
            return metricMetadataList;
        } catch (Exception e) {
            log.error("MetadataService getMetricMetadataInfoById fail, error is [{}]", e);
            throw new BaseException(e);
        }
    }

    /**
     * 根据指标分类，分别展示图表数据
     *
     * @param accountId
     * @param graphQueryVo
     * @return
     */
    @Override
    public GraphResultInfo getGraphByType(long accountId, GraphQueryVo graphQueryVo) {
        // Times are truncated to whole minutes, for example 125,000 becomes 120,000. The ALGORITHM
        // type recomputes thresholds and overlays them on the raw values. Other types read
        // aggregated points and, for MONTH_ON_MONTH, compare each window with the same window
        // shifted back by the offset.
        graphQueryVo.setEndTime((graphQueryVo.getEndTime() / (60L * 1000L)) * (60L * 1000L));
        graphQueryVo.setStartTime((graphQueryVo.getStartTime() / (60L * 1000L)) * (60L * 1000L));
        log.info("request graphQueryVo:{}", graphQueryVo);
        List<MetricGraph> result = Lists.newArrayList();
        MetricMetadata metricMetadataInfoById = getMetricMetadataById(accountId, graphQueryVo.getMetricId());
        // 算法指标处理
        if (graphQueryVo.getMetricGraphType() == MetricGraphTypeEnum.ALGORITHM) {
            // initAlgorithmData supplies the SQL template and the bindings for reading this
            // metric's raw values over the aligned range.
            AlgorithmData algorithmData = algorithmTaskService
                .initAlgorithmData(metricMetadataInfoById.getMetricType(), metricMetadataInfoById.getMetricInterval(),
                    graphQueryVo.getModelId(), graphQueryVo.getTargetName(), graphQueryVo.getMetricKey(),
                    graphQueryVo.getStartTime(), graphQueryVo.getEndTime(), false, null);
            if (null != graphQueryVo.getDimensionConfig() && CollectionUtils
                .isNotEmpty(graphQueryVo.getDimensionConfig().getDimensionConditions())) {
                algorithmData.setDimensionConditionSql(algorithmTaskService.getDimensionConditionSql(graphQueryVo.getDimensionConfig().getDimensionConditions()));
            }
            // The algorithm parameters are adjusted to the metric interval before the synchronous
            // call that computes the thresholds.
            graphQueryVo.getMetricAlgorithmCondition().setParametersJson(
                algorithmTaskService.updateAlgorithmParam(graphQueryVo.getMetricAlgorithmCondition().getAlgorithmEnglishName(),
                    graphQueryVo.getMetricAlgorithmCondition().getParametersJson(), metricMetadataInfoById.getMetricInterval(),
                    3));
            List<AlgorithmResult> algorithmResults = Lists.newArrayList();
            algorithmResults = algorithmTaskService.synchronousCallAlgorithm(accountId,graphQueryVo,metricMetadataInfoById);

            // The template text is rendered with algorithmData bound as _root, then executed as
            // SQL on the raw data store.
            Template template = groupTemplate.getTemplate(algorithmData.getSql());
            template.binding("_root", algorithmData);
            String sql = template.render();
            List<Map<String, Object>> list = originalMetadataMapper.executeSql(sql);
            Map<Long, Double> valueMap = Maps.newHashMap();
            if (CollectionUtils.isNotEmpty(list)) {
                // The map goes from timestamp to value; when a timestamp repeats, the later row
                // wins.
                valueMap = list.stream()
                    .collect(Collectors
                        .toMap(m -> Long.parseLong(m.get("timestamp").toString()), m -> Double.valueOf(m.get("value").toString())
                        , (oldKey, newKey) -> newKey));
            } else {
                // Without raw data, an empty graph is returned at once, with no statistics.
                return packageResult(graphQueryVo, result, TimeIntervalUtils.toMilliSeconds(metricMetadataInfoById.getMetricInterval()),
                    metricMetadataInfoById.getMetricType());
            }

            if (CollectionUtils.isEmpty(algorithmResults)) {

                // Without algorithm results, the raw points alone are returned, also without
                // statistics.
                for (Map<String, Object> m : list) {
                    MetricGraph metricGraph = new MetricGraph();
                    metricGraph.setTimestamp(Long.parseLong(m.get("timestamp").toString()));
                    metricGraph.setCurrentValue(Double.valueOf(m.get("value").toString()));
                    result.add(metricGraph);
                }
                return packageResult(graphQueryVo, result, TimeIntervalUtils.toMilliSeconds(metricMetadataInfoById.getMetricInterval()),
                    metricMetadataInfoById.getMetricType());
            }
            Map<Long, AlgorithmThreshold> algorithmResultMap = Maps.newHashMap();
            if (CollectionUtils.isNotEmpty(algorithmResults)) {
                // Results are keyed by threshold timestamp. toMap has no merge function, so a
                // repeated timestamp throws IllegalStateException.
                algorithmResultMap =
                    algorithmResults.stream().collect(Collectors.toMap(p -> p.getAlgorithmThreshold().getTimestamp(), p -> p.getAlgorithmThreshold()));

            }
            for (Map.Entry<Long, AlgorithmThreshold> entry : algorithmResultMap.entrySet()) {
                // Only results inside the minute-aligned [start, end] range are plotted.
                if (Long.parseLong(entry.getKey().toString()) >= graphQueryVo.getStartTime() && Long
                    .parseLong(entry.getKey().toString()) <= graphQueryVo.getEndTime()) {
                    AlgorithmThreshold algorithmThreshold = entry.getValue();
                    MetricGraph metricGraph = new MetricGraph();
                    metricGraph.setTime(entry.getKey());
                    metricGraph.setCurrentValue(entry.getValue().getValue());
                    if (null != algorithmThreshold) {
                        // A threshold without its own value borrows the raw value at the same
                        // timestamp. When neither exists, the point is skipped.
                        if (null == algorithmThreshold.getValue()) {
                            Double aDouble = valueMap.get(algorithmThreshold.getTimestamp());
                            if (aDouble == null) {
                                continue;
                            }
                            algorithmThreshold.setValue(valueMap.get(algorithmThreshold.getTimestamp()));
                        }
                        metricGraph.setUp(algorithmThreshold.getUp());
                        metricGraph.setYhat(algorithmThreshold.getYhat());
                        metricGraph.setDown(algorithmThreshold.getDown());

                        // For BASELINE the plotted value is the threshold's value rather than the
                        // result's.
                        if (graphQueryVo.getMetricAlgorithmCondition().getAlgorithm() == AlgorithmEnum.BASELINE) {
                            metricGraph.setCurrentValue(algorithmThreshold.getValue());
                        }

                        // The anomaly flag is 1 when the compare rule reports the value as
                        // breaching the up/down band, otherwise 0.
                        metricGraph.setAnomaly(graphQueryVo.getMetricAlgorithmCondition().getCompareRule()
                            .compareAlgorithmValue(algorithmThreshold.getValue(), metricGraph.getUp(), metricGraph.getDown()) ? 1 : 0);
                    }
                    result.add(metricGraph);
                }

            }

        } else {
            // Non-algorithm types first read the aggregated points of the current range.
            OriginalMetricMetadataQuery originalMetricMetadataQuery = prepareCurrentOriginalMetricMetadataQuery(graphQueryVo);
            List<OriginalMetricMetadata> currentOriginalMetrics =
                originalMetadataMapper.getOriginalMetricAggregationDesc(originalMetricMetadataQuery);
            // Windows are walked backwards from the end. With a 300 s window and a 86,400 s
            // offset, the first current window is (end-300,000, end] and its partner is
            // (end-86,700,000, end-86,400,000]. Both shift back 300,000 ms per step until the
            // window end reaches the start, so a 900,000 ms range gives three points.
            if (MetricGraphTypeEnum.MONTH_ON_MONTH == graphQueryVo.getMetricGraphType()) {
                Long timeWindow = TimeIntervalUtils.toSeconds(graphQueryVo.getMetricComparionCondition().getTimeWindow());
                Long start = graphQueryVo.getStartTime();
                Long end = graphQueryVo.getEndTime();
                Long windowTimeEnd = end;
                Long windowTimeStart = end - timeWindow * 1000L;

                OriginalMetricMetadataQuery previousOriginalMetricMetadataQuery =
                    preparePreviousOriginalMetricMetadataQuery(graphQueryVo);
                List<OriginalMetricMetadata> previousOriginalMetrics =
                    originalMetadataMapper.getOriginalMetricAggregationDesc(previousOriginalMetricMetadataQuery);

                Long offSetTime = TimeIntervalUtils.toSeconds(graphQueryVo.getMetricComparionCondition().getOffsetTime());
                Long previousWindowTimeEnd = windowTimeEnd - offSetTime * 1000L;
                Long previousWindowTimeStart = windowTimeEnd - offSetTime * 1000L - timeWindow * 1000L;
                if (start == null || windowTimeEnd == null || start < Long.MIN_VALUE || windowTimeEnd > Long.MAX_VALUE) {
                    // 如果起始时间和结束时间有空值，则不循环，返回数据。
                } else {
                    while (start < windowTimeEnd) {
                        List<Map<String, Object>> current = Lists.newArrayList();
                        for (OriginalMetricMetadata originalMetricMetadata : currentOriginalMetrics) {
                            Long metricTime = originalMetricMetadata.getMetricTime();
                            // Windows are half-open: a point exactly at the window start belongs
                            // to the previous window.
                            if (metricTime > windowTimeStart && metricTime <= windowTimeEnd) {
                                Map<String, Object> metricMap = Maps.newHashMap();
                                metricMap.put("time", originalMetricMetadata.getMetricTime());
                                metricMap.put("value", originalMetricMetadata.getMetricValue());
                                current.add(metricMap);
                            }
                        }

                        List<Map<String, Object>> previous = Lists.newArrayList();
                        for (OriginalMetricMetadata originalMetricMetadata : previousOriginalMetrics) {
                            Long metricTime = originalMetricMetadata.getMetricTime();
                            if (metricTime > previousWindowTimeStart && metricTime <= previousWindowTimeEnd) {
                                Map<String, Object> metricMap = Maps.newHashMap();
                                metricMap.put("time", originalMetricMetadata.getMetricTime());
                                metricMap.put("value", originalMetricMetadata.getMetricValue());
                                previous.add(metricMap);
                            }
                        }

                        // Each window produces one point; see getSingelWindowMetricGraph for how
                        // missing sides and mismatched counts are handled.
                        MetricGraph metricGraph = getSingelWindowMetricGraph(current, previous, offSetTime, windowTimeEnd,
                            graphQueryVo.getMetricComparionCondition().getCompareType(), graphQueryVo.getMetricComparionCondition().getCompareRule());
                        result.add(metricGraph);

                        windowTimeEnd = windowTimeEnd - timeWindow * 1000L;
                        windowTimeStart = windowTimeStart - timeWindow * 1000L;

                        previousWindowTimeEnd = previousWindowTimeEnd - timeWindow * 1000L;
                        previousWindowTimeStart = previousWindowTimeStart - timeWindow * 1000L;
                    }
                }
            } else {
                // Other graph types plot the current aggregated points as they are.
                currentOriginalMetrics.forEach(c -> {
                    MetricGraph metricGraph = new MetricGraph();
                    metricGraph.setTime(c.getMetricTime());
                    metricGraph.setCurrentValue(c.getMetricValue());
                    result.add(metricGraph);
                });
            }
        }
        // Arguments are evaluated before the call, so the statistics cover only real points and
        // not the gap placeholders that packageResult adds.
        return packageResult(graphQueryVo, result, TimeIntervalUtils.toMilliSeconds(metricMetadataInfoById.getMetricInterval()),
            metricMetadataInfoById.getMetricType(), getMetricStatistical(result, graphQueryVo));
    }

    /**
     * Max, min and average cover only points with a value; "current" is the value of the point
     * with the latest time. If every value is null, DoubleSummaryStatistics reports -Infinity,
     * +Infinity and 0.
     */
    private MetricStatistical getMetricStatistical(List<MetricGraph> result, GraphQueryVo graphQueryVo) {
        MetricStatistical metricStatistical = new MetricStatistical();
        if (CollectionUtils.isNotEmpty(result)) {
            DoubleSummaryStatistics statistics =
                result.parallelStream().filter(m -> null != m.getCurrentValue()).collect(Collectors.summarizingDouble(MetricGraph::getCurrentValue));
            if (statistics != null) {
                metricStatistical.setMax(statistics.getMax());
                metricStatistical.setMin(statistics.getMin());
                metricStatistical.setAvg(statistics.getAverage());
                metricStatistical.setCurrent(result.stream().max(Comparator.comparing(MetricGraph::getTime)).get().getCurrentValue());
                metricStatistical.setTargetName(graphQueryVo.getTargetName());
            }
        }
        return metricStatistical;
    }

    /**
     * 获取操作对象的指标指标趋势
     *
     * @param accountId
     * @param graphQueryVo
     * @return
     */
    @Override
    public GraphResultInfo getMetricTrend(long accountId, GraphQueryVo graphQueryVo) {
        // Draws a target's metric trend using the metric's monitor rule for that target. The range
        // is aligned to the aggregation interval without an extra bucket, for example 125,000 to
        // 3,659,000 at 60,000 gives 120,000 to 3,600,000. Algorithm thresholds are overlaid only
        // when the rule is an algorithm rule and no coarsening happened.
        MonitorRuleInfo monitorRuleInfo =
            monitorRuleMapper.getMonitorRuleByTargetNameAndMetricId(accountId, graphQueryVo.getMetricId(), graphQueryVo.getTargetName(),
                DeletedEnum.not_delelted.getValue());

        long metricIntervalMs = TimeIntervalUtils.toMilliSeconds(monitorRuleInfo.getMetricInterval());

        long aggregationIntervalMs =
            AggregationInterval.getAggregationIntervalMs(graphQueryVo.getEndTime() - graphQueryVo.getStartTime(), metricIntervalMs);
        graphQueryVo.setEndTime((graphQueryVo.getEndTime() / aggregationIntervalMs) * aggregationIntervalMs);
        graphQueryVo.setStartTime((graphQueryVo.getStartTime() / aggregationIntervalMs) * aggregationIntervalMs);
        log.info("request graphQueryVo:{}", graphQueryVo);

        List<MetricGraph> result = Lists.newArrayList();
        OriginalMetricMetadataQuery originalMetricMetadataQuery = initOriginalMetricMetadataQuery(graphQueryVo);

        originalMetricMetadataQuery.setAggregationIntervalMs(aggregationIntervalMs);
        originalMetricMetadataQuery.setDimensionConfig(graphQueryVo.getDimensionConfig());

        List<OriginalMetricMetadata> metricTrend = Lists.newArrayList();

        // A coarser aggregation interval needs the aggregating query; otherwise the stored points
        // are read directly.
        if (aggregationIntervalMs > metricIntervalMs) {
            metricTrend = originalMetadataMapper.getMetricAggregationTrend(originalMetricMetadataQuery);
        } else {
            metricTrend = originalMetadataMapper.getMetricTrend(originalMetricMetadataQuery);
        }

        if (monitorRuleInfo.getId() != null && monitorRuleInfo.getRuleType() == MetricGraphTypeEnum.ALGORITHM.getValue()
            && aggregationIntervalMs == metricIntervalMs) {
            MetricAlgorithmCondition metricAlgorithmCondition = (MetricAlgorithmCondition)monitorRuleInfo.getMonitorCondition();
            Map<String, Object> dimensionMap = Maps.newHashMap();
            if (null != graphQueryVo.getDimensionConfig() && CollectionUtils
                .isNotEmpty(graphQueryVo.getDimensionConfig().getDimensionConditions())) {
                // Each dimension condition becomes an entry in the map, and
                // TagsJsonUtil.getTagsOrderJson turns the map into the JSON used in the algorithm
                // task id.
                graphQueryVo.getDimensionConfig().getDimensionConditions().stream().forEach(d -> dimensionMap.put(d.getKey(), d.getValues()));
            }

            String algorithmTaskId = algorithmTaskService.getAlgorithmTaskId(graphQueryVo.getModelId(), monitorRuleInfo.getMetricKey(),
                graphQueryVo.getTargetName(), metricAlgorithmCondition.getAlgorithmPrimaryId(), TagsJsonUtil.getTagsOrderJson(dimensionMap));
            List<AlgorithmResult> previewThresholds = Lists.newArrayList();
            // 时间戳中间表处理
            if (metricAlgorithmCondition.getInterfaceType() == 1) {
                // The timestamp-table query reads from the algorithm's own start time for the
                // requested start, which can lie before the visible range.
                previewThresholds = algorithmThresholdMapper.getTimaPreviewThresholds(
                    metricAlgorithmCondition.getAlgorithm().getAlgorithmStartTime(graphQueryVo.getStartTime()), graphQueryVo.getEndTime(),
                    algorithmTaskId, metricAlgorithmCondition.getAlgorithm().getAlgorithmResultType());
            } else {
                previewThresholds = algorithmThresholdMapper.getPreviewThresholds(
                    metricAlgorithmCondition.getAlgorithm().getAlgorithmStartTime(graphQueryVo.getStartTime()), graphQueryVo.getEndTime(),
                    algorithmTaskId, metricAlgorithmCondition.getAlgorithmScene(), AlgorithmForecastEnum.FORECAST.name());
                // 如果是基线且最早的结果晚于算法起始时间，需要补充拟合点
                if (metricAlgorithmCondition.getAlgorithm() == AlgorithmEnum.BASELINE && CollectionUtils.isNotEmpty(previewThresholds) && CollectionUtils.isNotEmpty(previewThresholds)) {
                    // The earliest forecast time bounds the FIT query. With an algorithm start T0
                    // and the earliest forecast at T0 + 600,000, fit results from T0 to T0 +
                    // 600,000 are appended.
                    AlgorithmResult algorithmResult = previewThresholds.stream().
                        min(Comparator.comparing(AlgorithmResult::getAlgorithmResultTime)).get();
                    if (algorithmResult.getAlgorithmResultTime() > metricAlgorithmCondition.getAlgorithm().getAlgorithmStartTime(graphQueryVo.getStartTime())) {
                        List<AlgorithmResult> fitPreviewThresholds = algorithmThresholdMapper.getPreviewThresholds(
                                metricAlgorithmCondition.getAlgorithm().getAlgorithmStartTime(graphQueryVo.getStartTime()),
                                algorithmResult.getAlgorithmResultTime(), algorithmTaskId, metricAlgorithmCondition.getAlgorithmScene(),
                                AlgorithmForecastEnum.FIT.name());
                        previewThresholds.addAll(fitPreviewThresholds);
                    }
                }
            }
            // The algorithm merges the trend points with the thresholds and applies the compare
            // rule at the metric interval.
            result.addAll(metricAlgorithmCondition.getAlgorithm().replenishMetricGraph(metricTrend, previewThresholds,
                metricAlgorithmCondition.getCompareRule(), monitorRuleInfo.getMetricType(), metricIntervalMs));
        } else {
            metricTrend.forEach(m -> {
                MetricGraph metricGraph = new MetricGraph();
                metricGraph.setTime(m.getMetricTime());
                metricGraph.setCurrentValue(m.getMetricValue());
                result.add(metricGraph);
            });
        }
        // Gap detection uses the aggregation interval, since points are spaced by it after
        // coarsening.
        return packageResult(graphQueryVo, result, originalMetricMetadataQuery.getAggregationIntervalMs(),
            monitorRuleInfo.getMetricType(), getMetricStatistical(result, graphQueryVo), monitorRuleInfo.getMonitorCondition());
    }

    /**
     * 获取多维指标趋势
     *
     * @param accountId
     * @param graphQueryVo
     * @return
     */
    @Override
    public GraphResultInfo getDimensionMetricGraph(long accountId, GraphQueryVo graphQueryVo) {
        // Updata startTime & endTime
        MetricMetadata metricMetadataInfoById = getMetricMetadataById(accountId, graphQueryVo.getMetricId());
        // Draws one series per dimension combination of a metric, after resolving its code and
        // model and aligning the range (see getDimensionValuesList). Either the points are
        // aggregated across the filter with aggType 1 to 4, or each tag set is plotted separately,
        // at raw or coarsened resolution.
        graphQueryVo.setMetricKey(metricMetadataInfoById.getMetricCode());
        graphQueryVo.setModelId(metricMetadataInfoById.getMetricModel());
        long metricIntervalMs = TimeIntervalUtils.toMilliSeconds(metricMetadataInfoById.getMetricInterval());
        long aggregationIntervalMs = AggregationInterval.getAggregationIntervalMs(graphQueryVo.getEndTime() - graphQueryVo.getStartTime(),
            metricIntervalMs);
        graphQueryVo.setEndTime((graphQueryVo.getEndTime() / aggregationIntervalMs) * aggregationIntervalMs + aggregationIntervalMs);
        graphQueryVo.setStartTime((graphQueryVo.getStartTime() / aggregationIntervalMs) * aggregationIntervalMs);

        log.info("request graphQueryVo:{}", graphQueryVo);

        OriginalMetricMetadataQuery originalMetricMetadataQuery = initOriginalMetricMetadataQuery(graphQueryVo);
        originalMetricMetadataQuery.setAggregationIntervalMs(aggregationIntervalMs);
        originalMetricMetadataQuery.setDimensionConfig(graphQueryVo.getDimensionConfig());

        List<OriginalMetricMetadata> dimensionMetricTread = Lists.newArrayList();
        if (1 <= graphQueryVo.getAggType() && graphQueryVo.getAggType() <= 4 ) {
            // aggType picks the function by position: 1 sum, 2 avg, 3 max, 4 min; for example
            // aggType 2 gives "avg".
            originalMetricMetadataQuery.setAggrType(new String[] {"sum", "avg", "max", "min"}[graphQueryVo.getAggType() - 1]);
            dimensionMetricTread = originalMetadataMapper.getWebAggregationTread(originalMetricMetadataQuery);
            Map<String, String> mdMap = new HashMap<>();
            // In this branch the dimension conditions must be present. Each value is cast to
            // String, and the filter becomes the single series label, for example {"host":"a"},
            // stamped on every aggregated row.
            List<DimensionCondition> dclist = graphQueryVo.getDimensionConfig().getDimensionConditions();
            for (DimensionCondition dc : dclist) {
                mdMap.put(dc.getKey(), (String)dc.getValues());
            }
            String metricTags = JSON.toJSONString(mdMap);
            dimensionMetricTread.stream().forEach(d -> d.setMetricTags(metricTags));
        } else if (aggregationIntervalMs > metricIntervalMs) {
            dimensionMetricTread = originalMetadataMapper.getDimensionMetricAggregationTread(originalMetricMetadataQuery);
        } else {
            dimensionMetricTread = originalMetadataMapper.getDimensionMetricTread(originalMetricMetadataQuery);
        }

        List<DimensionMetricGraph> dimensionMetricGraphs = Lists.newArrayList();
        if (CollectionUtils.isNotEmpty(dimensionMetricTread)) {
            // Rows are grouped by raw tag JSON, so every distinct tag set becomes its own series.
            Map<String, List<OriginalMetricMetadata>> metricTagsMap = dimensionMetricTread.stream()
                .collect(Collectors.groupingBy(OriginalMetricMetadata::getMetricTags));

            for (Map.Entry<String, List<OriginalMetricMetadata>> entry : metricTagsMap.entrySet()) {
                List<MetricGraph> result = Lists.newArrayList();
                DimensionMetricGraph dimensionMetricGraph = new DimensionMetricGraph();
                dimensionMetricGraph.setMetricDimensionKey(entry.getKey());
                if (null != dimensionMetricGraph.getMetricStatistical() && CollectionUtils.isNotEmpty(entry.getValue())) {
                    dimensionMetricGraph.getMetricStatistical().setCurrent(entry.getValue().get(entry.getValue().size() - 1).getMetricValue());
                }
                entry.getValue().forEach(m -> {
                    MetricGraph metricGraph = new MetricGraph();
                    metricGraph.setTime(m.getMetricTime());
                    metricGraph.setCurrentValue(m.getMetricValue());
                    result.add(metricGraph);
                });
                // Statistics are taken from the real points before packageMetricGraph adds gap
                // placeholders.
                dimensionMetricGraph.setMetricStatistical(getMetricStatistical(result, graphQueryVo));
                dimensionMetricGraph.setResult(packageMetricGraph(graphQueryVo, result, originalMetricMetadataQuery.getAggregationIntervalMs(),
                    metricMetadataInfoById.getMetricType()));
                dimensionMetricGraphs.add(dimensionMetricGraph);
            }
        }

        GraphResultInfo graphResultInfo = new GraphResultInfo();
        MonitorRuleInfo monitorRuleByTargetNameAndMetricId = monitorRuleMapper
            .getMonitorRuleByTargetNameAndMetricId(accountId, graphQueryVo.getMetricId(), graphQueryVo.getTargetName(),
                DeletedEnum.not_delelted.getValue());
        // Rule details are attached only when a non-deleted rule exists for this metric and
        // target.
        if (null != monitorRuleByTargetNameAndMetricId) {
            graphResultInfo.setMonitorCondition(monitorRuleByTargetNameAndMetricId.getMonitorCondition());
            graphResultInfo.setRuleType(monitorRuleByTargetNameAndMetricId.getRuleType());
        }
        graphResultInfo.setStartTime(graphQueryVo.getStartTime());
        graphResultInfo.setEndTime(graphQueryVo.getEndTime());
        graphResultInfo.setDimensionMetricGraphs(dimensionMetricGraphs);
        graphResultInfo.setModelId(graphQueryVo.getModelId());
        graphResultInfo.setTargetName(graphQueryVo.getTargetName());
        graphResultInfo.setMetricKey(graphQueryVo.getMetricKey());

        if (metricMetadataInfoById.getDimensionConfig() != null) {
            graphResultInfo.setShowMetricTagList(metricMetadataInfoById.getDimensionConfig().getDimensions());
        }
        return graphResultInfo;
    }

    /**
     * 规则中指标的作用域与规则作用域冲突时，规则作用域以指标为基准
     *
     * @param metricMetadataList
     * @param monitorRule
     * @return
     */
    @Override
    public int judgeScope(List<MetricMetadata> metricMetadataList, MonitorRule monitorRule) {
        // The result is the target scope value when any metric is target-scoped or the rule's
        // strategy scope is TARGET or RELATION. Otherwise the rule's own scope is returned. An
        // empty metric list returns the rule scope unchanged.
        int scopeType = monitorRule.getStrategyScope();
        for (MetricMetadata metricMetadata : metricMetadataList) {
            if (ScopeEnum.TARGET.getValue() == metricMetadata.getMetricScope() ||
                StrategyScopeEnum.TARGET.getValue() == scopeType || StrategyScopeEnum.RELATION.getValue() == scopeType) {
                scopeType = ScopeEnum.TARGET.getValue();
                break;
            }
        }
        return scopeType;
    }

    /**
     * 以规则与指标的对象作用域取交集，确定最终的对象列表
     *
     * @param metricMetadataList
     * @param monitorRule
     * @return
     */
    @Override
    public List<String> judgeTargetName(List<MetricMetadata> metricMetadataList, MonitorRule monitorRule) {
        // Narrows the target list to the targets shared by the rule and every target-scoped
        // metric. For example, rule [a,b,c], metric1 [b,c], metric2 model-scoped and metric3 [c,d]
        // give [c]. When neither the rule nor any metric is target-based, the result is an empty
        // list.
        List<String> finalScopeList = Lists.newArrayList();
        boolean isFirst = true;
        if (StrategyScopeEnum.TARGET.getValue() == monitorRule.getStrategyScope() || StrategyScopeEnum.RELATION
            .getValue() == monitorRule.getStrategyScope()) {
            // TARGET and RELATION rules seed the list with their own target names, so the first
            // target-scoped metric narrows it instead of replacing it.
            finalScopeList = monitorRule.getTargetNames();
            isFirst = false;
        }
        for (MetricMetadata metricMetadata : metricMetadataList) {
            if (ScopeEnum.TARGET.getValue() == metricMetadata.getMetricScope()) {
                if (isFirst) {
                    finalScopeList = metricMetadata.getTargetNames();
                    isFirst = false;
                    continue;
                }
                finalScopeList.retainAll(metricMetadata.getTargetNames());
            }
        }
        // Every metric and the rule are given the same final list object.
        for (MetricMetadata item : metricMetadataList) {
            item.setTargetNames(finalScopeList);
        }
        monitorRule.setTargetNames(finalScopeList);
        return finalScopeList;
    }

    /**
     * 判断查询结果是否存在空数据
     *
     * @param result
     * @return
     */
    private List<MetricGraph> packageMetricGraph(GraphQueryVo graphQueryVo, List<MetricGraph> result, long intervalMs, int metricType) {
        // Original metrics are only sorted. Derived metrics get gap handling over the slots from
        // the query start to the latest point: missing slots become valueless points with
        // alone=false, and existing points flanked by gaps are marked alone=true.
        List<Long> timeList = result.stream().map(MetricGraph::getTime).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(timeList)) {
            return result;
        }
        if (MetricTypeEnum.ORIGINAL_METRIC.getValue() != metricType) {
            // 存在离散数据时，对于离散点进行重新封装
            Long maxTime = timeList.stream().max(Comparator.comparing(t -> t)).get();
            Map<Long, Boolean> noDataList = getNoDataTimeList(timeList, intervalMs, graphQueryVo.getStartTime(), maxTime);
            if (MapUtils.isNotEmpty(noDataList)) {
                List<Long> aloneList = Lists.newArrayList();
                noDataList.forEach((key, value) -> {
                    if (value) {
                        aloneList.add(key);
                    }
                });
                noDataList.forEach((key, value) -> {
                    if (value) {
                        if (CollectionUtils.isNotEmpty(aloneList)) {
                            result.stream().forEach(aloneItem -> {
                                if (aloneList.contains(aloneItem.getTime())) {
                                    aloneItem.setAlone(true);
                                }
                            });
                        }
                    } else {
                        // Placeholder points carry only a time and alone=false, so the chart shows
                        // a break at that slot.
                        MetricGraph metricGraph = new MetricGraph();
                        metricGraph.setTime(key);
                        metricGraph.setAlone(value);
                        result.add(metricGraph);
                    }
                });
            }
        }
        // 对原始结果result按时间戳进行排序
        result.sort((t1, t2) -> t1.getTime().compareTo(t2.getTime()));
        return result;
    }

    /**
     * Adds statistics and the monitor condition to the basic graph result.
     */
    private GraphResultInfo packageResult(GraphQueryVo graphQueryVo, List<MetricGraph> result, long intervalMs, int metricType,
        MetricStatistical metricStatistical, MetricCondition monitorCondition) {
        GraphResultInfo graphResultInfo = packageResult(graphQueryVo, result, intervalMs, metricType);
        graphResultInfo.setMetricStatistical(metricStatistical);
        graphResultInfo.setMonitorCondition(monitorCondition);
        return graphResultInfo;
    }

    private GraphResultInfo packageResult(GraphQueryVo graphQueryVo, List<MetricGraph> result, long intervalMs, int metricType,
        MetricStatistical metricStatistical) {
        return packageResult(graphQueryVo, result, intervalMs, metricType, metricStatistical, null);
    }

    /**
     * Copies the query identity and aligned range onto the result and fills its points through
     * packageMetricGraph.
     */
    private GraphResultInfo packageResult(GraphQueryVo graphQueryVo, List<MetricGraph> result, long intervalMs, int metricType) {
        GraphResultInfo graphResultInfo = new GraphResultInfo();
        graphResultInfo.setModelId(graphQueryVo.getModelId());
        graphResultInfo.setTargetName(graphQueryVo.getTargetName());
        graphResultInfo.setMetricKey(graphQueryVo.getMetricKey());
        graphResultInfo.setStartTime(graphQueryVo.getStartTime());
        graphResultInfo.setEndTime(graphQueryVo.getEndTime());
        graphResultInfo.setResult(packageMetricGraph(graphQueryVo, result, intervalMs, metricType));
        return graphResultInfo;
    }

    /**
     * Builds one comparison point from one window. With only current data it keeps the current
     * time and value. With only previous data it shifts the time forward by the offset, for
     * example from T-86,400,000 to T with offset 86400. With neither it emits a placeholder at the
     * window end. With both, each side must hold exactly one point, otherwise
     * BaseException(1000001) is thrown.
     */
    private MetricGraph getSingelWindowMetricGraph(List<Map<String, Object>> current, List<Map<String, Object>> previous, Long offSetTime,
        Long windowTimeEnd, CompareContentEnum compareContentEnum, CompareRuleEnum compareRuleEnum) {
        MetricGraph metricGraph = new MetricGraph();
        if (!CollectionUtils.isEmpty(current) && CollectionUtils.isEmpty(previous)) {
            Map<String, Object> currentMetric = current.get(0);
            metricGraph.setTime((Long)currentMetric.get("time"));
            metricGraph.setCurrentValue(Double.valueOf(String.valueOf(currentMetric.get("value"))));
            metricGraph.setPreviousValue(null);
            metricGraph.setDiffValue(null);
        } else if (CollectionUtils.isEmpty(current) && !CollectionUtils.isEmpty(previous)) {
            Map<String, Object> previousMetric = previous.get(0);
            metricGraph.setTime((Long)previousMetric.get("time") + offSetTime * 1000L);
            metricGraph.setCurrentValue(null);
            metricGraph.setPreviousValue(Double.valueOf(String.valueOf(previousMetric.get("value"))));
            metricGraph.setDiffValue(null);
        } else if (CollectionUtils.isEmpty(current) && CollectionUtils.isEmpty(previous)) {
            metricGraph.setTime(windowTimeEnd);
            metricGraph.setCurrentValue(null);
            metricGraph.setPreviousValue(null);
            metricGraph.setDiffValue(null);
        } else {
            if (current.size() != 1 || previous.size() != 1) {
                log.error("exist illegal data");
                throw new BaseException(1000001L);
            }
            Map<String, Object> currentMetric = current.get(0);
            Map<String, Object> previousMetric = previous.get(0);

            metricGraph.setTime((Long)currentMetric.get("time"));
            metricGraph.setCurrentValue(Double.valueOf(String.valueOf(currentMetric.get("value"))));
            metricGraph.setPreviousValue(Double.valueOf(String.valueOf(previousMetric.get("value"))));
            // The difference is worked out only when both sides have a value.
            metricGraph.setDiffValue(compute(compareContentEnum, metricGraph));

        }
        return metricGraph;
    }

    /**
     * VALUE returns current minus previous. Any other type returns the change as a percentage, for
     * example current 120 and previous 100 give 20.0. A previous value of 0 gives null instead of
     * dividing by zero.
     */
    private Double compute(CompareContentEnum compareType, MetricGraph metricGraph) {
        Double value = metricGraph.getCurrentValue() - metricGraph.getPreviousValue();
        if (CompareContentEnum.VALUE == compareType) {
            return value;
        } else {
            Double previousValue = metricGraph.getPreviousValue();
            if (previousValue == 0.0) {
                log.info("");
                return null;
            } else {
                return value / previousValue * 100;
            }

        }
    }

    private OriginalMetricMetadataQuery prepareCurrentOriginalMetricMetadataQuery(GraphQueryVo graphQueryVo) {
        OriginalMetricMetadataQuery originalMetricMetadataQuery = new OriginalMetricMetadataQuery();
        Long start = graphQueryVo.getStartTime();
        Long end = graphQueryVo.getEndTime();
        // Comparison types aggregate per window. The interval setter receives the window length
        // multiplied by 1000, for example 300 becomes 300,000.
        if (MetricGraphTypeEnum.STATIC_THRESHOLD != graphQueryVo.getMetricGraphType()) {
            Long timeWindow = TimeIntervalUtils.toSeconds(graphQueryVo.getMetricComparionCondition().getTimeWindow());
            start = graphQueryVo.getStartTime();
            end = graphQueryVo.getEndTime();
            originalMetricMetadataQuery.setAggrType(graphQueryVo.getMetricComparionCondition().getAgg().getName());
            originalMetricMetadataQuery
                .setIntervalSeconds(TimeIntervalUtils.toSeconds(graphQueryVo.getMetricComparionCondition().getTimeWindow()) * 1000L);
        }
        originalMetricMetadataQuery.setModelId(graphQueryVo.getModelId());
        originalMetricMetadataQuery.setMetricKey(graphQueryVo.getMetricKey());
        originalMetricMetadataQuery.setTargetNames(Stream.of(graphQueryVo.getTargetName()).collect(Collectors.toList()));
        originalMetricMetadataQuery.setStartTime(start);
        originalMetricMetadataQuery.setEndTime(end);
        return originalMetricMetadataQuery;
    }

    /**
     * Builds the basic query for one target over the graph's current range. A null target name
     * gives a one-element list holding null.
     */
    private OriginalMetricMetadataQuery initOriginalMetricMetadataQuery(GraphQueryVo graphQueryVo) {
        OriginalMetricMetadataQuery originalMetricMetadataQuery = new OriginalMetricMetadataQuery();
        Long start = graphQueryVo.getStartTime();
        Long end = graphQueryVo.getEndTime();
        originalMetricMetadataQuery.setModelId(graphQueryVo.getModelId());
        originalMetricMetadataQuery.setMetricKey(graphQueryVo.getMetricKey());
        originalMetricMetadataQuery.setTargetNames(Stream.of(graphQueryVo.getTargetName()).collect(Collectors.toList()));
        originalMetricMetadataQuery.setStartTime(start);
        originalMetricMetadataQuery.setEndTime(end);
        return originalMetricMetadataQuery;
    }

    /**
     * Shifts the whole range back by the offset, for example 86400 s moves both bounds 86,400,000
     * ms earlier, and aggregates with the same function and window as the current query.
     */
    private OriginalMetricMetadataQuery preparePreviousOriginalMetricMetadataQuery(GraphQueryVo graphQueryVo) {
        Long timeWindow = TimeIntervalUtils.toSeconds(graphQueryVo.getMetricComparionCondition().getTimeWindow());
        Long start = graphQueryVo.getStartTime();
        Long end = graphQueryVo.getEndTime();
        Long offSetTime = TimeIntervalUtils.toSeconds(graphQueryVo.getMetricComparionCondition().getOffsetTime());
        long startPreviousTime = start - offSetTime * 1000L;
        long previousEndTime = end - offSetTime * 1000L;
        OriginalMetricMetadataQuery originalMetricMetadataQuery = new OriginalMetricMetadataQuery();
        originalMetricMetadataQuery.setModelId(graphQueryVo.getModelId());
        originalMetricMetadataQuery.setMetricKey(graphQueryVo.getMetricKey());
        originalMetricMetadataQuery.setTargetNames(Stream.of(graphQueryVo.getTargetName()).collect(Collectors.toList()));
        originalMetricMetadataQuery.setStartTime(startPreviousTime);
        originalMetricMetadataQuery.setEndTime(previousEndTime);
        originalMetricMetadataQuery.setAggrType(graphQueryVo.getMetricComparionCondition().getAgg().getName());
        originalMetricMetadataQuery
            .setIntervalSeconds(TimeIntervalUtils.toSeconds(graphQueryVo.getMetricComparionCondition().getTimeWindow()) * 1000L);
        return originalMetricMetadataQuery;
    }

    /**
     * 无数据的时间序列(连续无数据，单独无数据)
     *
     * @param timeList
     * @param timeWindow
     * @param startTime
     * @param endTime
     * @return
     */
    @Override
    public Map<Long, Boolean> getNoDataTimeList(List<Long> timeList, long timeWindow, long startTime, long endTime) {
        // Walks the slots end, end-w and so on down to end-resSize*w, and maps each missing slot
        // to false and each present slot with gaps on both sides to true. For w 60,000, range 0 to
        // 240,000 and data at 0, 120,000 and 240,000, the result is {180000:false, 120000:true,
        // 60000:false, 0:true}. Slots are compared by value, so endTime must be a multiple of w to
        // match any data.
        Map<Long, Boolean> resMap = Maps.newHashMap();
        // timeWindow 间隔时间为 0 或时间列表为空时返回
        if (timeWindow == 0 || CollectionUtils.isEmpty(timeList)) {
            return resMap;
        }
        // The number of steps; (240,000 - 0) / 60,000 = 4 gives five slots.
        long resSize = (endTime - startTime) / timeWindow;

        Set<Long> hasDataTimeSet = Sets.newHashSet();
        // Each data time is rounded down to its slot, for example 125,000 becomes 120,000 at w
        // 60,000.
        timeList.forEach(item -> hasDataTimeSet.add((item / timeWindow) * timeWindow));
        for (int i = 0; i <= resSize; i++) {
            boolean preIsNull = false;
            boolean nextIsNull = false;
            if (i > 0) {
                // The previous neighbour here is the later slot, since i counts backward from
                // endTime.
                preIsNull = !hasDataTimeSet.contains(endTime - (i - 1) * timeWindow);
            }
            if (i < resSize) {
                nextIsNull = !hasDataTimeSet.contains(endTime - (i + 1) * timeWindow);
            }

            long curTime = endTime - i * timeWindow;
            boolean curIsNull = !hasDataTimeSet.contains(curTime);
            if (curIsNull) {
                resMap.put(curTime, false);
            } else if (i == resSize) {
                if (preIsNull) {
                    resMap.put(curTime, true);
                }
            } else {
                /**
                 * isAlone true -- 单独无数据
                 */
                if (nextIsNull && preIsNull) {
                    resMap.put(curTime, true);
                }
            }
        }
        return resMap;
    }


    @Override
    public List<String> getModelCiTargetNameList(String modelId) {
        return resourceService.getModelCiTarget(110L, modelId);
    }


    @Override
    public List<MetricCountVo> countMetadataGroupByTarget(long accountId, String modelId) {
        // Counts the account's non-deleted metrics of the model, grouped by target, in the
        // mapper's query.
        MetaDataListParam metaDataListParam = new MetaDataListParam();

        metaDataListParam.setAccountId(accountId);
        metaDataListParam.setIsDeleted(DeletedEnum.not_delelted.getValue());
        metaDataListParam.setMetricModel(modelId);

        return metadataMapper.countMetadataGroupByTarget(metaDataListParam);

    }


    @Override
    public AtomicInteger updateRedis(long accountId) {
        AtomicInteger i = new AtomicInteger();

        Example example = new Example(Metadata.class);
        Example.Criteria criteria = example.createCriteria();
        //创建条件
        criteria.andEqualTo("accountId", accountId);
        // Only the columns that the hash and the target lookup need are selected.
        criteria.andEqualTo("metricType", MetricTypeEnum.ORIGINAL_METRIC.getValue());
        //创建列
        example.selectProperties("metricKey");
        example.selectProperties("metricModel");
        example.selectProperties("metricName");
        example.selectProperties("metricCode");
        example.selectProperties("metricScope");
        example.selectProperties("id");
        List<Metadata> metadataList = metadataMapper.selectByExample(example);
        metadataList.forEach(item -> {
            String metricKey = item.getMetricKey();
            String metricModel = item.getMetricModel();
            // Metrics without a key or model are skipped, since they have no usable Redis key.
            if (!Strings.isNullOrEmpty(metricKey) && !Strings.isNullOrEmpty(metricModel)) {
                Map<String, Object> newmap = Maps.newHashMap();
                newmap.put(MetricKeyRedisMapEnum.MODEL.getValue(), item.getMetricModel());
                newmap.put(MetricKeyRedisMapEnum.TARGET_KEY.getValue(), item.getMetricCode());
                newmap.put(MetricKeyRedisMapEnum.METRICNAME.getValue(), item.getMetricName());
                newmap.put(MetricKeyRedisMapEnum.TARGETKEY.getValue(), metricKey);
                Integer metricScope = item.getMetricScope();
                newmap.put(MetricKeyRedisMapEnum.SCOPE.getValue(), metricScope + "");

                // Target-scoped metrics store their target names, read from the target link table,
                // as a JSON array. Other metrics drop any old target-list field, because hmset
                // would otherwise keep it.
                if (metricScope == ScopeEnum.TARGET.getValue()) {
                    TargetMetric targetMetric = new TargetMetric();
                    targetMetric.setMetricId(item.getId());
                    String targetListJson = JSONArray.toJSONString(targetMetricMapper.select(targetMetric).stream()
                        .map(TargetMetric::getTargetName).collect(Collectors.toList()));
                    newmap.put(MetricKeyRedisMapEnum.TARGET_LIST.getValue(), targetListJson);
                } else {
                    redisUtil.hdel(metricModel + "_" + metricKey, MetricKeyRedisMapEnum.TARGET_LIST.getValue());
                }

                if (MapUtils.isNotEmpty(newmap)) {
                    String newkey = metricModel + "_" + metricKey;
                    boolean res = redisUtil.hmset(newkey, newmap);
                    if (res) {
                        i.getAndIncrement();
                    }
                }
            }
        });

        return i;
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public boolean deleteSceneMetricMedata(long accountId, long userId, Long id, Long monitorStrategyId, boolean forceDel) {
        // The strategy is deleted first. A zero delete count returns false before the metric is
        // touched.
        if (monitorStrategyId != null) {
            long deletedCount = monitorStrategyService.deleteMonitorStrategy(accountId, userId, monitorStrategyId);
            if (deletedCount == 0) {
                return false;
            }
        }

        // The metric delete runs in the same transaction. A false return is a normal return, so
        // the strategy deletion above is committed even when monitor rules still block the metric
        // delete.
        List<MonitorRuleView> monitorRuleViews = deleteMetricMetadata(accountId, userId, id, true);

        if (CollectionUtils.isNotEmpty(monitorRuleViews)) {
            return false;
        }
        return true;
    }
}
