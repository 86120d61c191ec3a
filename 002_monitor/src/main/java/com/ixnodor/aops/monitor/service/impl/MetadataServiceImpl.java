/*
 * Serves metric charts, metric lists and metric correlation rankings for monitored targets. A
 * chart request aligns its time range to an aggregation interval and reads raw or aggregated
 * points from the time-series mappers. For algorithm rules it may overlay threshold rows, then
 * fills gaps and adds max, min, average and current values. The metric list joins each target's
 * metric metadata with its latest value and a health level from the target's threshold or
 * algorithm rule. Correlation ranking builds a topology from CMDB RPC calls or a call chain, maps
 * targets to CIs through Redis hashes, and sends per-CI series and edges to a gRPC compute
 * service. Each returned metric is then charted through getGraphByType. Several public methods
 * write times, metric key, model id or target name back into the GraphQueryVo they receive, so
 * callers see those changed values afterwards.
 */
package com.ixnodor.aops.monitor.service.impl;

import com.alibaba.fastjson.JSON;
import com.ixnodor.aops.monitor.common.BaseException;
import com.ixnodor.aops.monitor.configuration.DoiaConfig;
import com.ixnodor.aops.monitor.constant.DeletedEnum;
import com.ixnodor.aops.monitor.csbank.ComputeServiceGrpc;
import com.ixnodor.aops.monitor.csbank.RCARequest;
import com.ixnodor.aops.monitor.csbank.RCAResponse;
import com.ixnodor.aops.monitor.csbank.Request;
import com.ixnodor.aops.monitor.csbank.entrance;
import com.ixnodor.aops.monitor.csbank.node;
import com.ixnodor.aops.monitor.csbank.response;
import com.ixnodor.aops.monitor.entity.AlgorithmResult;
import com.ixnodor.aops.monitor.entity.CallChainTopologyBasic;
import com.ixnodor.aops.monitor.entity.Metadata;
import com.ixnodor.aops.monitor.entity.OriginalMetricMetadata;
import com.ixnodor.aops.monitor.entity.OriginalMetricMetadataQuery;
import com.ixnodor.aops.monitor.entity.OriginalModelMetric;
import com.ixnodor.aops.monitor.entity.TargetMetric;
import com.ixnodor.aops.monitor.enums.AggregationInterval;
import com.ixnodor.aops.monitor.enums.AlgorithmEnum;
import com.ixnodor.aops.monitor.enums.AlgorithmForecastEnum;
import com.ixnodor.aops.monitor.enums.HealthLevelEnum;
import com.ixnodor.aops.monitor.enums.MetricGraphTypeEnum;
import com.ixnodor.aops.monitor.enums.MetricLevelEnum;
import com.ixnodor.aops.monitor.enums.MetricTypeEnum;
import com.ixnodor.aops.monitor.enums.cmdb.TopologyTypeEnum;
import com.ixnodor.aops.monitor.enums.monitorrule.MonitorRuleTypeEnum;
import com.ixnodor.aops.monitor.mapper.clickhouse.AlgorithmThresholdMapper;
import com.ixnodor.aops.monitor.mapper.clickhouse.CallChainAggregationMetricDataMapper;
import com.ixnodor.aops.monitor.mapper.clickhouse.OriginalMetadataMapper;
import com.ixnodor.aops.monitor.mapper.mysql.MetadataMapper;
import com.ixnodor.aops.monitor.mapper.mysql.MonitorRuleMapper;
import com.ixnodor.aops.monitor.mapper.mysql.TargetMetricMapper;
import com.ixnodor.aops.monitor.model.AlgorithmResultQuery;
import com.ixnodor.aops.monitor.model.DimensionCondition;
import com.ixnodor.aops.monitor.model.DimensionConfig;
import com.ixnodor.aops.monitor.model.DimensionMetricGraph;
import com.ixnodor.aops.monitor.model.GraphQueryVo;
import com.ixnodor.aops.monitor.model.GraphResultInfo;
import com.ixnodor.aops.monitor.model.MetricCorrelationQueryVo;
import com.ixnodor.aops.monitor.model.MetricCorrelationVo;
import com.ixnodor.aops.monitor.model.MetricGraph;
import com.ixnodor.aops.monitor.model.MetricMetadata;
import com.ixnodor.aops.monitor.model.MetricMetadataInfo;
import com.ixnodor.aops.monitor.model.MetricStatistical;
import com.ixnodor.aops.monitor.model.ModelMetricDto;
import com.ixnodor.aops.monitor.model.Target;
import com.ixnodor.aops.monitor.model.cmdb.BusinessLevelModel;
import com.ixnodor.aops.monitor.model.cmdb.BusinessModelNode;
import com.ixnodor.aops.monitor.model.cmdb.CmdbLevel;
import com.ixnodor.aops.monitor.model.monitorrule.MonitorRuleInfo;
import com.ixnodor.aops.monitor.model.monitorrule.condition.MetricAlgorithmCondition;
import com.ixnodor.aops.monitor.model.monitorrule.condition.MetricCondition;
import com.ixnodor.aops.monitor.service.AlgorithmTaskService;
import com.ixnodor.aops.monitor.service.CallChainTypologyService;
import com.ixnodor.aops.monitor.service.GrpcClientService;
import com.ixnodor.aops.monitor.service.MetadataService;
import com.ixnodor.aops.monitor.service.ResourceService;
import com.ixnodor.aops.monitor.service.TopologyService;
import com.ixnodor.aops.monitor.util.JsonMapperUtils;
import com.ixnodor.aops.monitor.util.RedisUtil;
import com.ixnodor.aops.monitor.util.TagsJsonUtil;
import com.ixnodor.aops.monitor.util.TimeIntervalUtils;
import com.ixnodor.cmdb.rpc.api.BusinessLevelRpcService;
import com.ixnodor.cmdb.rpc.api.TopologyRpcService;
import com.ixnodor.cmdb.rpc.pojo.vo.ResponseMessage;
import com.ixnodor.cmdb.rpc.pojo.vo.TopologyReqVo;
import com.ixnodor.cmdb.rpc.pojo.vo.topology.TopologyNode;
import com.ixnodor.cmdb.rpc.pojo.vo.topology.TopologyVo;
import com.ixnodor.doem.artemis.server.dubbo.service.IncidentDubboService;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.github.pagehelper.PageInfo;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.DoubleSummaryStatistics;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.dubbo.common.utils.StringUtils;
import org.apache.dubbo.config.annotation.DubboReference;
import org.beetl.core.GroupTemplate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Service;

import tk.mybatis.mapper.entity.Example;

@Service
public class MetadataServiceImpl implements MetadataService {
    private static final Logger log = LoggerFactory.getLogger(MetadataServiceImpl.class);

    /**
     * Incident RPC client; getIncidentList is its only user, and its failures are logged there
     * instead of rethrown.
     */
    @DubboReference(version = "${dubbo.rpc.subscribe.doem.version:1.0.0}", group = "${dubbo.rpc.subscribe.doem.groupName}")
    private IncidentDubboService incidentDubboService;
    /**
     * CMDB topology RPC client; getTopologyInfo is its only user, to fetch a business topology
     * around one CI.
     */
    @DubboReference(version = "${dubbo.rpc.subscribe.cmdb.version:1.0.0}", group = "${dubbo.rpc.subscribe.cmdb.groupName}")
    private TopologyRpcService topologyRpcService;

    @Value("${derivedMetric.computeTask.derivedMetricComputeType:SCHEDULED_SQL}")
    private String derivedMetricComputeType;

    /**
     * CMDB business-level RPC client; getCmdbBizLevelModel reads the level model through it, and
     * getMetricCorrelation uses that model to label each result with a hierarchy name.
     */
    @DubboReference(version = "${dubbo.rpc.subscribe.cmdb.version:1.0.0}", group = "${dubbo.rpc.subscribe.cmdb.groupName}")
    private BusinessLevelRpcService businessLevelRpcService;

    @Autowired
    private MetadataMapper metadataMapper;
    @Autowired
    private RedisUtil redisUtil;
    @Autowired
    private TargetMetricMapper targetMetricMapper;
    @Autowired
    private OriginalMetadataMapper originalMetadataMapper;
    @Autowired
    private AlgorithmTaskService algorithmTaskService;
    @Autowired
    private AlgorithmThresholdMapper algorithmThresholdMapper;
    @Autowired
    private GroupTemplate groupTemplate;
    @Autowired
    private ResourceService resourceService;
    @Autowired
    private CallChainAggregationMetricDataMapper chainAggregationMetricDataMapper;
    @Autowired
    private MonitorRuleMapper monitorRuleMapper;
    @Autowired
    private TopologyService topologyService;
    @Autowired
    private GrpcClientService grpcClientService;

    /**
     * One shared mapper instance; dealComputeNode only uses it to create JSON object and array
     * nodes, and each call builds fresh nodes, so no state is carried between requests.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();

    @Value("${flush.healthScore.interval.second:120}")
    private long flushHealthScoreIntervalSecond;

    /**
     * Length in minutes of the default look-back window in getMetricMetadataInfoList when the
     * request gives no start time; with the default 2 the window is 2 × 60000 = 120000 ms before
     * the end time.
     */
    @Value("${flush.healthScore.interval:2}")
    private long flushHealthScoreInterval;

    @Autowired
    private DoiaConfig doiaConfig;

    @Autowired
    private CallChainTypologyService callChainTypologyService;

    /**
     * 获取图形数据-基于type，走不同的分支
     *
     * @param accountId
     * @param userId
     * @param graphQueryVo
     * @return
     */
    @Override
    public GraphResultInfo getGraphByType(long accountId, long userId, GraphQueryVo graphQueryVo) {
        // The rule for this account, metric id and target is read before anything else, because
        // its metric interval sets the aggregation, its metric key is the fallback key and its
        // type decides whether thresholds are overlaid. The result is dereferenced without a null
        // check, and a rule whose id is null takes the plain-points branch below.
        MonitorRuleInfo monitorRuleInfo = monitorRuleMapper.getMonitorRuleByTargetNameAndMetricId(accountId, graphQueryVo.getMetricId(),
                graphQueryVo.getTargetName(), DeletedEnum.not_delelted.getValue());
        long metricIntervalMs = TimeIntervalUtils.toMilliSeconds(monitorRuleInfo.getMetricInterval());
        // The aggregation interval is chosen from the requested span and the metric's native
        // interval; when the two intervals are equal, raw points are read and an algorithm overlay
        // is possible.
        long aggregationIntervalMs = AggregationInterval.getAggregationIntervalMs((graphQueryVo.getEndTime() - graphQueryVo.getStartTime()), metricIntervalMs);
        //重置时间范围
        graphQueryVo.setEndTime(graphQueryVo.getEndTime() / aggregationIntervalMs * aggregationIntervalMs);
        graphQueryVo.setStartTime(graphQueryVo.getStartTime() / aggregationIntervalMs * aggregationIntervalMs);

        log.info("request graphQueryVo:{}", graphQueryVo);
        List<MetricGraph> result = Lists.newArrayList();
        // 1.获取基础数据
        OriginalMetricMetadataQuery originalMetricMetadataQuery = initOriginalMetricMetadataQuery(graphQueryVo);
        // A request without a metric key takes the rule's key, so a caller may send only metric id
        // and target name.
        if (StringUtils.isEmpty(originalMetricMetadataQuery.getMetricKey())) {
            originalMetricMetadataQuery.setMetricKey(monitorRuleInfo.getMetricKey());
        }
        originalMetricMetadataQuery.setAggregationIntervalMs(aggregationIntervalMs);
        originalMetricMetadataQuery.setDimensionConfig(graphQueryVo.getDimensionConfig());
        List<OriginalMetricMetadata> metricTrend = Lists.newArrayList();
        // Spans wider than the native interval read pre-bucketed values; otherwise the raw series
        // at native resolution is read.
        if (aggregationIntervalMs > metricIntervalMs) {
            metricTrend = originalMetadataMapper.getMetricAggregationTrend(originalMetricMetadataQuery);
        } else {
            metricTrend = originalMetadataMapper.getMetricTrend(originalMetricMetadataQuery);
        }

        // Thresholds are overlaid only for an algorithm rule at native resolution, because
        // threshold rows are produced per native interval and would not line up with aggregated
        // buckets.
        if (monitorRuleInfo.getId() != null && monitorRuleInfo.getRuleType() == MetricGraphTypeEnum.ALGORITHM.getValue()
                && (aggregationIntervalMs == metricIntervalMs)) {
            MetricAlgorithmCondition metricAlgorithmCondition = (MetricAlgorithmCondition) monitorRuleInfo.getMonitorCondition();
            // The selected dimension conditions become a key-to-values map, which is turned into a
            // tag JSON and passed with model, rule metric key, target and algorithm id to build
            // the task id; with no conditions the map stays empty, so the task without dimension
            // split is read.
            Map<String, Object> dimensionMap = Maps.newHashMap();
            if (null != graphQueryVo.getDimensionConfig() && CollectionUtils.isNotEmpty(graphQueryVo.getDimensionConfig().getDimensionConditions())) {
                graphQueryVo.getDimensionConfig().getDimensionConditions()
                        .stream()
                        .forEach(d -> {
                            dimensionMap.put(d.getKey(), d.getValues());
                        });
            }
            //根据规则ID 展示该条结果
            String algorithmTaskId = algorithmTaskService.getAlgorithmTaskId(graphQueryVo.getModelId(),
                    monitorRuleInfo.getMetricKey(), graphQueryVo.getTargetName(), metricAlgorithmCondition.getAlgorithmPrimaryId(),
                    TagsJsonUtil.getTagsOrderJson(dimensionMap));
            List<AlgorithmResult> previewThresholds = Lists.newArrayList();
            // Interface type 1 reads TIMA preview rows from the algorithm's start time to the
            // request end, filtered by result type. Any other type reads FORECAST rows between the
            // start and end times the algorithm derives from the request window, filtered by
            // scene.
            if (metricAlgorithmCondition.getInterfaceType() == 1) {
                previewThresholds = algorithmThresholdMapper.getTimaPreviewThresholds(metricAlgorithmCondition.getAlgorithm().
                        getAlgorithmStartTime(graphQueryVo.getStartTime()), graphQueryVo.getEndTime(), algorithmTaskId, metricAlgorithmCondition.getAlgorithm().getAlgorithmResultType());
            } else {
                previewThresholds = algorithmThresholdMapper.getPreviewThresholds(
                        metricAlgorithmCondition.getAlgorithm().getAlgorithmStartTime(graphQueryVo.getStartTime()),
                        metricAlgorithmCondition.getAlgorithm().getAlgorithmEndTime(graphQueryVo.getStartTime(), graphQueryVo.getEndTime()),
                        algorithmTaskId, metricAlgorithmCondition.getAlgorithmScene(), AlgorithmForecastEnum.FORECAST.name());

                // 预测结果非空
                if (CollectionUtils.isNotEmpty(previewThresholds) && metricAlgorithmCondition.getAlgorithm() == AlgorithmEnum.BASELINE) {
                    AlgorithmResult algorithmResult = previewThresholds.stream()
                            .min(Comparator.comparing(AlgorithmResult::getAlgorithmResultTime)).get();
                    // 预测结果最早时间 > 预测开始时间
                    if (algorithmResult.getAlgorithmResultTime() > metricAlgorithmCondition.getAlgorithm()
                            .getAlgorithmStartTime(graphQueryVo.getStartTime())) {
                        // 查询拟合结果
                        List<AlgorithmResult> fitPreviewThresholds = algorithmThresholdMapper.getPreviewThresholds(
                                metricAlgorithmCondition.getAlgorithm().getAlgorithmStartTime(graphQueryVo.getStartTime()),
                                algorithmResult.getAlgorithmResultTime(),
                                algorithmTaskId, metricAlgorithmCondition.getAlgorithmScene(), AlgorithmForecastEnum.FIT.name());

                        // 合入预测结果列表
                        previewThresholds.addAll(fitPreviewThresholds);
                    }
                }
            }

            // The algorithm merges the trend points with the threshold rows into chart points,
            // using the rule's compare rule, metric type and native interval.
            result.addAll(metricAlgorithmCondition.getAlgorithm().
                    replenishMetricGraph(metricTrend, previewThresholds, metricAlgorithmCondition.getCompareRule(),
                            monitorRuleInfo.getMetricType(), metricIntervalMs));
        } else {
            // Without an overlay each trend row becomes one chart point with only time and current
            // value.
            metricTrend.forEach(m -> {
                MetricGraph metricGraph = new MetricGraph();
                metricGraph.setTime(m.getMetricTime());
                metricGraph.setCurrentValue(m.getMetricValue());
                result.add(metricGraph);
            });
        }
        //统计最大值最小值平均值
        //组装返回数据
        GraphResultInfo graphResultInfo = packageResult(graphQueryVo, result, originalMetricMetadataQuery.getAggregationIntervalMs(), monitorRuleInfo.getMetricType()
                , getMetricStatistical(result, graphQueryVo), monitorRuleInfo.getMonitorCondition());
        graphResultInfo.setRuleType(monitorRuleInfo.getRuleType());
        // Whether the client shows the previous-period line comes from configuration, not from the
        // rule or the data.
        graphResultInfo.setShowPrevious(doiaConfig.isDynamicPredictionStatus());
        return graphResultInfo;
    }

    /**
     * Null values are dropped before summarizing. Example: values 3, null, 5, 1 give max 5, min 1,
     * average 3 and current 1, the last non-null value in list order, not the latest time. If
     * every value is null, the summary is the library's empty one: max negative infinity, min
     * positive infinity, average 0, and current stays unset.
     */
    private MetricStatistical getMetricStatistical(List<MetricGraph> result, GraphQueryVo graphQueryVo) {
        MetricStatistical metricStatistical = new MetricStatistical();
        if (CollectionUtils.isNotEmpty(result)) {
            List<MetricGraph> resultList = result.parallelStream().filter(m -> null != m.getCurrentValue()).collect(Collectors.toList());
            DoubleSummaryStatistics statistics = resultList.parallelStream().collect(Collectors.summarizingDouble(MetricGraph::getCurrentValue));
            metricStatistical.setMax(statistics.getMax());
            metricStatistical.setMin(statistics.getMin());
            metricStatistical.setAvg(statistics.getAverage());
            if (CollectionUtils.isNotEmpty(resultList)) {
                metricStatistical.setCurrent(new BigDecimal(resultList.get(resultList.size() - 1).getCurrentValue()
                        ).doubleValue());
            }
            // The target name is set only when the input list is non-empty, so an empty chart
            // returns a statistic with every field unset.
            metricStatistical.setTargetName(graphQueryVo.getTargetName());
        }
        return metricStatistical;
    }

    /**
     * 组装返回结果-算法
     *
     * @param graphQueryVo 请求参数
     * @param result       统计结果
     * @param intervalMs   聚合时间
     * @param metricType   指标类型
     * @return
     */
    private GraphResultInfo packageResult(GraphQueryVo graphQueryVo, List<MetricGraph> result, long intervalMs, int metricType, MetricStatistical metricStatistical, MetricCondition monitorCondition) {
        // Builds the base result with gap-filled points, then attaches the precomputed statistics
        // and the rule condition; a null condition is stored as is.
        GraphResultInfo graphResultInfo = packageResult(graphQueryVo, result, intervalMs, metricType);
        graphResultInfo.setMetricStatistical(metricStatistical);
        graphResultInfo.setMonitorCondition(monitorCondition);
        return graphResultInfo;
    }

    /**
     * 组装返回结果
     *
     * @param graphQueryVo 请求参数
     * @param result       统计结果
     * @param intervalMs   聚合时间
     * @return
     */
    private GraphResultInfo packageResult(GraphQueryVo graphQueryVo, List<MetricGraph> result, long intervalMs, int metricType, MetricStatistical metricStatistical) {
        // Variant for callers without a rule condition; it delegates with a null condition.
        return packageResult(graphQueryVo, result, intervalMs, metricType, metricStatistical, null);
    }

    /**
     * 获取参数
     *
     * @param graphQueryVo
     * @return
     */
    private OriginalMetricMetadataQuery initOriginalMetricMetadataQuery(GraphQueryVo graphQueryVo) {
        // The start and end times are copied into the query. The node id is
        // always wrapped in a one-element list. Target names are set only when a target name is
        // given.
        OriginalMetricMetadataQuery originalMetricMetadataQuery = new OriginalMetricMetadataQuery();
        Long start = graphQueryVo.getStartTime();
        Long end = graphQueryVo.getEndTime();
        originalMetricMetadataQuery.setCallChainId(graphQueryVo.getCallChainId());
        originalMetricMetadataQuery.setNodeIds(Stream.of(graphQueryVo.getNodeId()).collect(Collectors.toList()));
        originalMetricMetadataQuery.setModelId(graphQueryVo.getModelId());
        originalMetricMetadataQuery.setMetricKey(graphQueryVo.getMetricKey());
        if (StringUtils.isNotEmpty(graphQueryVo.getTargetName())) {
            originalMetricMetadataQuery.setTargetNames(Stream.of(graphQueryVo.getTargetName()).collect(Collectors.toList()));
        }
        originalMetricMetadataQuery.setStartTime(start);
        originalMetricMetadataQuery.setEndTime(end);
        return originalMetricMetadataQuery;
    }

    /**
     * 组装返回结果
     *
     * @param graphQueryVo 请求参数
     * @param result       统计结果
     * @param intervalMs   聚合时间
     * @return
     */
    private List<MetricGraph> packageMetricGraph(GraphQueryVo graphQueryVo, List<MetricGraph> result, long intervalMs, int metricType) {
        // Returns the same list it receives, sorted in place by time, after possibly adding
        // placeholder points; an empty input is returned unchanged and never gap-filled.
        List<Long> timeList = result.stream().map(MetricGraph::getTime).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(timeList)) {
            return result;
        }
        // Original metrics are never gap-filled; for other types the gap scan runs from the
        // request start to the latest point, so empty buckets after the last point are not added.
        if (MetricTypeEnum.ORIGINAL_METRIC.getValue() != metricType) {
            Long maxTime = timeList.stream().max(Comparator.comparing(t1 -> t1)).get();
            Map<Long, Boolean> noDataList = getNoDataTimeList(timeList, intervalMs, graphQueryVo.getStartTime(), maxTime);
            if (MapUtils.isNotEmpty(noDataList)) {
                List<Long> aloneList = Lists.newArrayList();
                // Times flagged true are isolated points, with no data in the buckets on both
                // sides; they are collected first so existing chart points can be marked alone.
                noDataList.forEach((key, value) -> {
                    if (value) {
                        aloneList.add(key);
                    }
                });
                // A true entry marks every existing point at an isolated time as alone; a false
                // entry is a missing bucket and gets a placeholder with a time, no value and alone
                // false. The placeholders make the final time sort cover every bucket.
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
                        MetricGraph metricGraph = new MetricGraph();
                        metricGraph.setTime(key);
                        metricGraph.setAlone(value);
                        result.add(metricGraph);
                    }
                });
            }
        }
        //排序
        result.sort((t1, t2) -> t1.getTime().compareTo(t2.getTime()));
        return result;
    }

    /**
     * 组装返回结果
     *
     * @param graphQueryVo 请求参数
     * @param result       统计结果
     * @param intervalMs   聚合时间
     * @return
     */
    private GraphResultInfo packageResult(GraphQueryVo graphQueryVo, List<MetricGraph> result, long intervalMs, int metricType) {
        // Echoes the request's model, target, metric key and already-aligned times into the
        // response, so clients see the range that was actually queried.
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
     * Returns the metric ids of every target-metric row with this exact target name, in the order
     * the mapper returns them; no match gives an empty list.
     */
    private List<Long> getMetricIdsByTarget(String targetName) {
        Example example = new Example(TargetMetric.class);
        Example.Criteria criteria = example.createCriteria();
        criteria.andEqualTo("targetName", targetName);
        List<TargetMetric> targetMetrics = targetMetricMapper.selectByExample(example);
        List<Long> metricIds = targetMetrics.stream().map(TargetMetric::getMetricId).collect(Collectors.toList());
        return metricIds;
    }

    /**
     * Looks the metadata row up by id within the account. A missing row yields an empty
     * MetricMetadata rather than null, and any failure is logged and rethrown wrapped in
     * BaseException.
     */
    @Override
    public MetricMetadata getMetricMetadataInfoById(long accountId, Long id) {
        MetricMetadata metricMetadata = new MetricMetadata();
        try {
            Metadata metadata = new Metadata();
            metadata.setId(id);
            metadata.setAccountId(accountId);
            Metadata metricMetadataInfoById = metadataMapper.getMetricMetadataInfoById(metadata);
            if (null != metricMetadataInfoById) {
                // copyProperties fills only properties with matching names and compatible types;
                // others stay at their defaults.
                BeanUtils.copyProperties(metricMetadataInfoById, metricMetadata);
            }
            return metricMetadata;
        } catch (Exception e) {
            log.error("MetadataService getMetricMetadataInfoById fail, error is [{}]", e);
            throw new BaseException(e);
        }
    }

    /**
     * Builds one entry per live metric of the target, each with its latest value in the window
     * and, when a matching rule and value exist, a health level. Every exception, including ones
     * thrown inside the try, reaches the catch below and comes out as BaseException.
     */
    @Override
    public List<MetricMetadataInfo> getMetricMetadataInfoList(long accountId, long userId, GraphQueryVo graphQueryVo) {
        List<MetricMetadataInfo> metricMetadataInfoList = Lists.newArrayList();
        try {
            //根据Ciid 获取 targetName
            if (StringUtils.isEmpty(graphQueryVo.getTargetName()) && StringUtils.isNotEmpty(graphQueryVo.getCiId())) {
                Target targetByTargetName = resourceService.getTargetByCiId(graphQueryVo.getModelId(), graphQueryVo.getCiId());
                if (null == targetByTargetName) {
                    log.error("MetadataService getMetricThresholds fail, ci is null, graphQueryVo is {}", JsonMapperUtils.toJSONString(graphQueryVo));
                    throw new BaseException();
                }
                graphQueryVo.setTargetName(targetByTargetName.getTargetName());
            }
            List<Metadata> metricByTarget = metadataMapper.getMetricByTarget(accountId, graphQueryVo.getModelId(), graphQueryVo.getTargetName(), DeletedEnum.not_delelted.getValue());
            if (CollectionUtils.isNotEmpty(metricByTarget)) {
                List<String> metricCodes = Lists.newArrayList();
                Long maxIntervalMs = 60000L;
                // Metric codes are gathered in metadata order and used both as the value query
                // filter and as the keys for looking values up later.
                for (Metadata m : metricByTarget) {
                    long intervalMs = TimeIntervalUtils.toMilliSeconds(m.getMetricInterval());
                    if (maxIntervalMs < intervalMs) {
                        maxIntervalMs = intervalMs;
                    }
                    metricCodes.add(m.getMetricCode());
                }
                // A missing end means now, and a missing start means flushHealthScoreInterval
                // minutes before the end; both are written back into the request.
                if (null == graphQueryVo.getEndTime()) {
                    graphQueryVo.setEndTime(System.currentTimeMillis());
                }
                if (null == graphQueryVo.getStartTime()) {
                    graphQueryVo.setStartTime(graphQueryVo.getEndTime() - flushHealthScoreInterval * 60000L);
                }
                // One latest value per metric within the window is expected here, keyed by metric
                // key, which matches the metric codes passed in.
                List<OriginalMetricMetadata> metricValue = originalMetadataMapper.getMaxTimeMetricValue(graphQueryVo.getStartTime(), graphQueryVo.getEndTime(),
                        graphQueryVo.getModelId(), graphQueryVo.getTargetName(), metricCodes);

                Map<String, Double> valueMap = Maps.newHashMap();
                Map<Long, MonitorRuleInfo> metricIdMonitorRuleInfoMap = Maps.newHashMap();
                Map<String, AlgorithmResult> taskIdAlgorithmResultMaps = Maps.newHashMap();
                Map<Long, String> metricIdTaskId = Maps.newHashMap();
                if (CollectionUtils.isNotEmpty(metricValue)) {
                    // toMap requires each metric key to appear once and each value to be non-null;
                    // a duplicate key or a null value throws, and the outer catch turns that into
                    // BaseException.
                    valueMap = metricValue.stream().collect(Collectors.toMap(OriginalMetricMetadata::getMetricKey, OriginalMetricMetadata::getMetricValue));

                    // 监控规则
                    List<MonitorRuleInfo> monitorRuleByTargetNameAndModelId = monitorRuleMapper.getMonitorRuleByTargetNameAndModelId(
                            accountId, graphQueryVo.getModelId(), graphQueryVo.getTargetName(), DeletedEnum.not_delelted.getValue());
                    Map<Long, MonitorRuleInfo> metricIdRuleInfoMap = Maps.newHashMap();

                    // Rules are read only when some value exists, because without values no level
                    // can be derived and the per-metric loop below would not use them.
                    if (CollectionUtils.isNotEmpty(monitorRuleByTargetNameAndModelId)) {

                        List<String> newAlgorithmTaskIdList = Lists.newArrayList();
                        Map<String, AlgorithmResultQuery> algorithmResultQueryMap = Maps.newHashMap();
                        // A later rule for the same metric id replaces an earlier one in the map
                        // used for level lookup.
                        monitorRuleByTargetNameAndModelId.stream().forEach(r -> {
                            metricIdMonitorRuleInfoMap.put(r.getMetricId(), r);
                            if (MonitorRuleTypeEnum.ALGORITHM.getType() == r.getRuleType()) {
                                MetricAlgorithmCondition ruleCondition = (MetricAlgorithmCondition) r.getMonitorCondition();
                                // The task id is built with an empty tag string, so the list reads
                                // thresholds of the task without dimension split, unlike the
                                // chart, which passes the selected conditions.
                                String algorithmTaskId = algorithmTaskService.getAlgorithmTaskId(graphQueryVo.getModelId(), r.getMetricKey(),
                                        graphQueryVo.getTargetName(), ruleCondition.getAlgorithmPrimaryId(), "");
                                metricIdTaskId.put(r.getMetricId(), algorithmTaskId);
                                // TIMA tasks, interface type 1, go into one id list for a single
                                // query; other tasks are grouped so that each algorithm costs one
                                // query.
                                if (ruleCondition.getInterfaceType() == 1) {
                                    newAlgorithmTaskIdList.add(algorithmTaskId);
                                } else {

                                    // Grouping is keyed by the algorithm's value. The first rule
                                    // of an algorithm fixes the group's result type, scene and
                                    // start time, and later rules only add their task id. Example:
                                    // two BASELINE rules with different scenes share the first
                                    // rule's scene.
                                    if (algorithmResultQueryMap.containsKey(ruleCondition.getAlgorithm().getValue())) {

                                        algorithmResultQueryMap.get(ruleCondition.getAlgorithm().getValue()).getTaskIds().add(algorithmTaskId);

                                    } else {

                                        algorithmResultQueryMap.put(ruleCondition.getAlgorithm().getValue(),
                                                new AlgorithmResultQuery(Lists.newArrayList(algorithmTaskId),
                                                        ruleCondition.getAlgorithm().getAlgorithmResultType(),
                                                        ruleCondition.getAlgorithmScene(),
                                                        ruleCondition.getAlgorithm().getAlgorithmStartTime(graphQueryVo.getStartTime()),
                                                        graphQueryVo.getEndTime()));
                                    }
                                }
                            }

                            metricIdRuleInfoMap.put(r.getMetricId(), r);
                        });


                        List<AlgorithmResult> algorithmThresholds = Lists.newArrayList();


                        if (MapUtils.isNotEmpty(algorithmResultQueryMap)) {

                            // Each algorithm group reads FORECAST thresholds for all its task ids
                            // at once, between the group's start time and the request end.
                            algorithmResultQueryMap.values().stream()
                                    .forEach(value -> algorithmThresholds.addAll(algorithmThresholdMapper.getAlgorithmThresholds(
                                            value.getStartTime(), value.getEndTime(), value.getTaskIds(), value.getScene(),
                                            AlgorithmForecastEnum.FORECAST.name())));

                        }


                        if (CollectionUtils.isNotEmpty(newAlgorithmTaskIdList)) {

                            // All TIMA tasks share one query filtered by the TIMA_DETECT result
                            // type over the request window.
                            algorithmThresholds.addAll(algorithmThresholdMapper.getNewAlgorithmThresholds(graphQueryVo.getStartTime(), graphQueryVo.getEndTime(),
                                    newAlgorithmTaskIdList, AlgorithmEnum.TIMA_DETECT.getAlgorithmResultType()));

                        }


                        if (CollectionUtils.isNotEmpty(algorithmThresholds)) {
                            // Threshold rows are keyed by task id; toMap throws if a task returns
                            // more than one row, so the mappers must return at most one row per
                            // task.
                            taskIdAlgorithmResultMaps = algorithmThresholds.stream().collect(Collectors.toMap(AlgorithmResult::getTaskId, Function.identity()));
                        }
                    }
                }
                // Every metadata row yields an entry, even without a current value; such entries
                // keep a null value and no level.
                for (Metadata metadata : metricByTarget) {
                    MetricMetadataInfo metricMetadataInfo = new MetricMetadataInfo();
                    BeanUtils.copyProperties(metadata, metricMetadataInfo);
                    // Sign is 1 for metrics whose level is above NORMAL and 0 otherwise.
                    metricMetadataInfo.setSign(metricMetadataInfo.getMetricLevel() > MetricLevelEnum.NORMAL.getValue() ? 1 : 0);
                    Double currentValue = valueMap.get(metricMetadataInfo.getMetricCode());
                    if (null != currentValue) {
                        metricMetadataInfo.setValue(currentValue);
                        MonitorRuleInfo monitorRuleInfo = metricIdMonitorRuleInfoMap.get(metadata.getId());
                        if (null != monitorRuleInfo) {

                            // A threshold rule's level comes from comparing the current value with
                            // the rule's alert levels under its compare rule.
                            if (MonitorRuleTypeEnum.THRESHOLD.getType() == monitorRuleInfo.getRuleType()) {
                                MetricCondition metricCondition = monitorRuleInfo.getMonitorCondition();
                                metricMetadataInfo.setLevel(resourceService.getManualThresholdLevel(metricMetadataInfo.getValue(),
                                        metricCondition.getCompareRule(), metricCondition.getMonitorAlertLevelList()));

                            } else if (MonitorRuleTypeEnum.ALGORITHM.getType() == monitorRuleInfo.getRuleType()) {

                                // No level is set for an algorithm rule when its task has no
                                // threshold in the window or its health cannot be computed.
                                AlgorithmResult algorithmResult = taskIdAlgorithmResultMaps.get(metricIdTaskId.get(metricMetadataInfo.getId()));
                                if (null != algorithmResult) {
                                    MetricAlgorithmCondition metricAlgorithmCondition = (MetricAlgorithmCondition) monitorRuleInfo.getMonitorCondition();
                                    Double health = algorithmTaskService.computeAiHealth(metricMetadataInfo.getValue(), algorithmResult.getAlgorithmThreshold().getYhat(),
                                            algorithmResult.getAlgorithmThreshold().getUp(),
                                            algorithmResult.getAlgorithmThreshold().getDown(),
                                            metricAlgorithmCondition.getAlgorithmEnglishName(),
                                            metricAlgorithmCondition.getCompareRule());
                                    if (null != health) {
                                        metricMetadataInfo.setLevel(HealthLevelEnum.getHealthLevelName(health));
                                    }
                                }
                            }
                        }
                    }
                    // The target name, possibly resolved from the CI id above, is stamped on each
                    // entry.
                    metricMetadataInfo.setTargetName(graphQueryVo.getTargetName());
                    metricMetadataInfoList.add(metricMetadataInfo);
                }
            }
            return metricMetadataInfoList;
        } catch (Exception e) {
            log.error("MetadataService getMetricMetadataInfoById fail, error is [{}]", e);
            throw new BaseException(e);
        }
    }

    /**
     * Charts one metric split by dimension tags. Metric code and model come from the metadata row
     * and overwrite the request's values, so the client only needs to send the metric id.
     */
    @Override
    public GraphResultInfo getDimensionMetricGraph(long accountId, GraphQueryVo graphQueryVo) {
        MetricMetadata metricMetadataInfoById = getMetricMetadataById(accountId, graphQueryVo.getMetricId());
        graphQueryVo.setMetricKey(metricMetadataInfoById.getMetricCode());
        graphQueryVo.setModelId(metricMetadataInfoById.getMetricModel());
        long metricIntervalMs = TimeIntervalUtils.toMilliSeconds(metricMetadataInfoById.getMetricInterval());
        long aggregationIntervalMs = AggregationInterval.getAggregationIntervalMs((graphQueryVo.getEndTime() - graphQueryVo.getStartTime()), metricIntervalMs);
        //重置时间范围
        graphQueryVo.setEndTime((graphQueryVo.getEndTime() / aggregationIntervalMs) * aggregationIntervalMs + aggregationIntervalMs);
        graphQueryVo.setStartTime((graphQueryVo.getStartTime() / aggregationIntervalMs) * aggregationIntervalMs);

        log.info("request graphQueryVo:{}", graphQueryVo);
        OriginalMetricMetadataQuery originalMetricMetadataQuery = initOriginalMetricMetadataQuery(graphQueryVo);
        originalMetricMetadataQuery.setAggregationIntervalMs(aggregationIntervalMs);

        originalMetricMetadataQuery.setDimensionConfig(graphQueryVo.getDimensionConfig());

        List<OriginalMetricMetadata> dimensionMetricTread = Lists.newArrayList();
        // Aggregation types 1 to 4 select sum, avg, max or min by index aggType − 1, e.g. 2 picks
        // avg; any other value takes the standard path.
        if (1 <= graphQueryVo.getAggType() && graphQueryVo.getAggType() <= 4) {//Web监控聚合的指标
            originalMetricMetadataQuery.setAggrType(new String[] {"sum", "avg", "max", "min"}[graphQueryVo.getAggType() - 1]);
            dimensionMetricTread = originalMetadataMapper.getWebAggregationTread(originalMetricMetadataQuery);
            //组装返回结果数据
            Map<String, String> mdMap = new HashMap<>();
            // This path needs a dimension config with conditions, and each condition's values must
            // be a String, or the cast throws.
            List<DimensionCondition> dclist = graphQueryVo.getDimensionConfig().getDimensionConditions();
            for (DimensionCondition dc : dclist) {
                mdMap.put(dc.getKey(), (String) dc.getValues());
            }
            String metricTags = JSON.toJSONString(mdMap);
            // Every row gets the same tag JSON built from the conditions, so the grouping below
            // yields one series labelled by the selected dimensions.
            dimensionMetricTread.stream().forEach(d -> d.setMetricTags(metricTags));
        } else {//标准监控聚合
            // As in getGraphByType, spans wider than the native interval read bucketed values,
            // otherwise raw rows.
            if (aggregationIntervalMs > metricIntervalMs) {
                dimensionMetricTread = originalMetadataMapper.getDimensionMetricAggregationTread(originalMetricMetadataQuery);
            } else {
                dimensionMetricTread = originalMetadataMapper.getDimensionMetricTread(originalMetricMetadataQuery);
            }
        }

        List<DimensionMetricGraph> dimensionMetricGraphs = Lists.newArrayList();
        if (CollectionUtils.isNotEmpty(dimensionMetricTread)) {
            // One chart per distinct tag JSON; groupingBy throws on a null tag string, and the
            // order of the charts follows the hash map, not the data.
            Map<String, List<OriginalMetricMetadata>> metricTagsMap = dimensionMetricTread.stream().collect(Collectors.groupingBy(OriginalMetricMetadata::getMetricTags));
            for (Map.Entry<String, List<OriginalMetricMetadata>> entry : metricTagsMap.entrySet()) {
                List<MetricGraph> result = Lists.newArrayList();
                DimensionMetricGraph dimensionMetricGraph = new DimensionMetricGraph();

                // The full tag JSON is the chart's key here, whereas the RPC variant reduces it to
                // the metadata's configured dimensions.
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
                // Statistics are computed on the real points before gap filling adds placeholders,
                // and they replace whatever the earlier check may have set.
                dimensionMetricGraph.setMetricStatistical(getMetricStatistical(result, graphQueryVo));
                dimensionMetricGraph.setResult(packageMetricGraph(graphQueryVo, result, originalMetricMetadataQuery.getAggregationIntervalMs(), metricMetadataInfoById.getMetricType()));
                dimensionMetricGraphs.add(dimensionMetricGraph);
            }
        }

        GraphResultInfo graphResultInfo = new GraphResultInfo();
        // The rule lookup is null-checked here, so a metric without a rule still returns charts,
        // just without condition or rule type.
        MonitorRuleInfo monitorRuleByTargetNameAndMetricId = monitorRuleMapper.getMonitorRuleByTargetNameAndMetricId(accountId, graphQueryVo.getMetricId(),
                graphQueryVo.getTargetName(), DeletedEnum.not_delelted.getValue());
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

        //组装结合指标拆分的多个维度
        if (metricMetadataInfoById.getDimensionConfig() != null)
            graphResultInfo.setShowMetricTagList(metricMetadataInfoById.getDimensionConfig().getDimensions());

        return graphResultInfo;
    }

    /**
     * RPC counterpart of getDimensionMetricGraph. The time range is used as given, without
     * alignment, and each dimension group can carry an algorithm overlay. When no row comes back,
     * one empty chart keyed by the conditions is returned instead of an empty list.
     */
    @Override
    public GraphResultInfo getDimensionMetricGraphForRpc(long accountId, GraphQueryVo graphQueryVo) {
        MonitorRuleInfo monitorRuleInfo = monitorRuleMapper.getMonitorRuleByTargetNameAndMetricId(accountId, graphQueryVo.getMetricId(),
                graphQueryVo.getTargetName(), DeletedEnum.not_delelted.getValue());
        GraphResultInfo graphResultInfo = new GraphResultInfo();
        MetricMetadata metricMetadataInfoById = getMetricMetadataById(accountId, graphQueryVo.getMetricId());
        graphQueryVo.setMetricKey(metricMetadataInfoById.getMetricCode());
        graphQueryVo.setModelId(metricMetadataInfoById.getMetricModel());
        // The metric type is copied into the request as well, next to the code and model taken
        // from metadata.
        graphQueryVo.setMetricType(metricMetadataInfoById.getMetricType());
        graphResultInfo.setMetric(metricMetadataInfoById);
        graphResultInfo.setModelId(graphQueryVo.getModelId());
        graphResultInfo.setTargetName(graphQueryVo.getTargetName());
        graphResultInfo.setMetricKey(graphQueryVo.getMetricKey());
        long metricIntervalMs = TimeIntervalUtils.toMilliSeconds(metricMetadataInfoById.getMetricInterval());
        // The interval is only handed to the mapper; unlike the other chart paths there is no
        // raw-versus-aggregated branch here.
        long aggregationIntervalMs = AggregationInterval.getAggregationIntervalMs((graphQueryVo.getEndTime() - graphQueryVo.getStartTime()), metricIntervalMs);

        log.info("request graphQueryVo:{}", graphQueryVo);
        List<DimensionMetricGraph> dimensionMetricGraphs = Lists.newArrayList();
        OriginalMetricMetadataQuery originalMetricMetadataQuery = initOriginalMetricMetadataQuery(graphQueryVo);
        originalMetricMetadataQuery.setAggregationIntervalMs(aggregationIntervalMs);


        DimensionConfig dimensionConfig = graphQueryVo.getDimensionConfig();
        // The request must carry a dimension config. Null or empty dimension and condition lists
        // are replaced with empty ones so the mapper and the no-data branch can iterate them.
        if (CollectionUtils.isEmpty(dimensionConfig.getDimensions())) {
            dimensionConfig.setDimensions(new ArrayList<>());
        }
        if (CollectionUtils.isEmpty(dimensionConfig.getDimensionConditions())) {
            dimensionConfig.setDimensionConditions(new ArrayList<>());
        }

        originalMetricMetadataQuery.setDimensionConfig(dimensionConfig);

        List<OriginalMetricMetadata> dimensionMetricTread = Lists.newArrayList();
        dimensionMetricTread = originalMetadataMapper.getDimensionMetricTreadForRpc(originalMetricMetadataQuery);

        if (CollectionUtils.isNotEmpty(dimensionMetricTread)) {
            Map<String, List<OriginalMetricMetadata>> metricTagsMap = dimensionMetricTread.stream().collect(Collectors.groupingBy(OriginalMetricMetadata::getMetricTags));
            for (Map.Entry<String, List<OriginalMetricMetadata>> entry : metricTagsMap.entrySet()) {
                List<MetricGraph> result = Lists.newArrayList();
                DimensionMetricGraph dimensionMetricGraph = new DimensionMetricGraph();


                // When the metadata defines split dimensions, the chart key keeps only those keys
                // from the row's tag JSON; otherwise the full tag JSON is used.
                if (metricMetadataInfoById.getDimensionConfig() != null && !CollectionUtils.isEmpty(metricMetadataInfoById.getDimensionConfig().getDimensions())) {
                    dimensionMetricGraph.setMetricDimensionKey(JsonMapperUtils.extractPartFromJsonByKeys(entry.getKey(), metricMetadataInfoById.getDimensionConfig().getDimensions()));
                } else {
                    dimensionMetricGraph.setMetricDimensionKey(entry.getKey());

                }
                if (null != dimensionMetricGraph.getMetricStatistical() && CollectionUtils.isNotEmpty(entry.getValue())) {
                    dimensionMetricGraph.getMetricStatistical().setCurrent(entry.getValue().get(entry.getValue().size() - 1).getMetricValue());
                }


                // Overlay needs only a rule id and the algorithm type, without the
                // native-resolution check of getGraphByType, and the forecast query ends at the
                // request end rather than at the algorithm's derived end.
                if (monitorRuleInfo.getId() != null && monitorRuleInfo.getRuleType() == MetricGraphTypeEnum.ALGORITHM.getValue()) {


                    MetricAlgorithmCondition metricAlgorithmCondition = (MetricAlgorithmCondition) monitorRuleInfo.getMonitorCondition();
                    Map<String, Object> dimensionMap = Maps.newHashMap();
                    if (null != graphQueryVo.getDimensionConfig() && CollectionUtils.isNotEmpty(graphQueryVo.getDimensionConfig().getDimensionConditions())) {
                        graphQueryVo.getDimensionConfig().getDimensionConditions()
                                .stream()
                                .forEach(d -> {
                                    dimensionMap.put(d.getKey(), d.getValues());
                                });
                    }
                    //根据规则ID 展示该条结果
                    String algorithmTaskId = algorithmTaskService.getAlgorithmTaskId(graphQueryVo.getModelId(),
                            monitorRuleInfo.getMetricKey(), graphQueryVo.getTargetName(), metricAlgorithmCondition.getAlgorithmPrimaryId(),
                            TagsJsonUtil.getTagsOrderJson(dimensionMap));
                    List<AlgorithmResult> previewThresholds = Lists.newArrayList();
                    if (metricAlgorithmCondition.getInterfaceType() == 1) {
                        previewThresholds = algorithmThresholdMapper.getTimaPreviewThresholds(metricAlgorithmCondition.getAlgorithm().
                                getAlgorithmStartTime(graphQueryVo.getStartTime()), graphQueryVo.getEndTime(), algorithmTaskId, metricAlgorithmCondition.getAlgorithm().getAlgorithmResultType());
                    } else {
                        previewThresholds = algorithmThresholdMapper.getPreviewThresholds(
                                metricAlgorithmCondition.getAlgorithm().getAlgorithmStartTime(graphQueryVo.getStartTime()),
                                graphQueryVo.getEndTime(),
                                algorithmTaskId, metricAlgorithmCondition.getAlgorithmScene(), AlgorithmForecastEnum.FORECAST.name());

                        // 预测结果非空
                        if (CollectionUtils.isNotEmpty(previewThresholds) && metricAlgorithmCondition.getAlgorithm() == AlgorithmEnum.BASELINE) {
                            AlgorithmResult algorithmResult = previewThresholds.stream()
                                    .min(Comparator.comparing(AlgorithmResult::getAlgorithmResultTime)).get();
                            // 预测结果最早时间 > 预测开始时间
                            if (algorithmResult.getAlgorithmResultTime() > metricAlgorithmCondition.getAlgorithm()
                                    .getAlgorithmStartTime(graphQueryVo.getStartTime())) {
                                // 查询拟合结果
                                List<AlgorithmResult> fitPreviewThresholds = algorithmThresholdMapper.getPreviewThresholds(
                                        metricAlgorithmCondition.getAlgorithm().getAlgorithmStartTime(graphQueryVo.getStartTime()),
                                        algorithmResult.getAlgorithmResultTime(),
                                        algorithmTaskId, metricAlgorithmCondition.getAlgorithmScene(), AlgorithmForecastEnum.FIT.name());

                                // 合入预测结果列表
                                previewThresholds.addAll(fitPreviewThresholds);

                            }
                        }
                    }

                    // Each dimension group's own rows are merged with the thresholds read for the
                    // task matching the requested conditions.
                    result.addAll(metricAlgorithmCondition.getAlgorithm().
                            replenishMetricGraph(entry.getValue(), previewThresholds, metricAlgorithmCondition.getCompareRule(),
                                    monitorRuleInfo.getMetricType(), metricIntervalMs));
                } else {
                    entry.getValue().forEach(m -> {
                        MetricGraph metricGraph = new MetricGraph();
                        metricGraph.setTime(m.getMetricTime());
                        metricGraph.setCurrentValue(m.getMetricValue());
                        result.add(metricGraph);
                    });
                }
                dimensionMetricGraph.setMetricStatistical(getMetricStatistical(result, graphQueryVo));
                dimensionMetricGraph.setResult(packageMetricGraph(graphQueryVo, result, originalMetricMetadataQuery.getAggregationIntervalMs(), metricMetadataInfoById.getMetricType()));
                dimensionMetricGraphs.add(dimensionMetricGraph);
            }

        } else {
            //组装返回结果数据
            Map<String, String> mdMap = new HashMap<>();
            // With no data, one chart is returned whose key is the JSON of the conditions, each
            // value cast to String, and whose statistics and points are null, so callers still get
            // an entry for the requested dimensions.
            List<DimensionCondition> dclist = graphQueryVo.getDimensionConfig().getDimensionConditions();
            for (DimensionCondition dc : dclist) {
                mdMap.put(dc.getKey(), (String) dc.getValues());
            }
            DimensionMetricGraph dimensionMetricGraph = new DimensionMetricGraph();
            dimensionMetricGraph.setMetricDimensionKey(JSON.toJSONString(mdMap));
            dimensionMetricGraph.setMetricStatistical(null);
            dimensionMetricGraph.setResult(null);
            dimensionMetricGraphs.add(dimensionMetricGraph);
        }

        // The rule is read again for the response fields, and here it is null-checked.
        MonitorRuleInfo monitorRuleByTargetNameAndMetricId = monitorRuleMapper.getMonitorRuleByTargetNameAndMetricId(accountId, graphQueryVo.getMetricId(),
                graphQueryVo.getTargetName(), DeletedEnum.not_delelted.getValue());
        if (null != monitorRuleByTargetNameAndMetricId) {
            graphResultInfo.setMonitorCondition(monitorRuleByTargetNameAndMetricId.getMonitorCondition());
            graphResultInfo.setRuleType(monitorRuleByTargetNameAndMetricId.getRuleType());
        }


        graphResultInfo.setStartTime(graphQueryVo.getStartTime());
        graphResultInfo.setEndTime(graphQueryVo.getEndTime());
        graphResultInfo.setDimensionMetricGraphs(dimensionMetricGraphs);
        return graphResultInfo;

    }

    /**
     * Scans buckets backward from endTime and returns false for each empty bucket and true for
     * each filled bucket whose neighbours on both sides are empty. Example: window 60000, start 0,
     * end 300000, data at 120000 and 240000 give 300000→false, 240000→true, 180000→false,
     * 120000→true, 60000→false.
     */
    @Override
    public Map<Long, Boolean> getNoDataTimeList(List<Long> timeList, long timeWindow, long startTime, long endTime) {
        Map<Long, Boolean> resMap = Maps.newHashMap();
        // A zero window would divide by zero and no data means nothing to scan, so both return an
        // empty map.
        if (timeWindow == 0 || CollectionUtils.isEmpty(timeList)) return resMap;
        // The bucket count is floor((end − start) / window), and buckets are counted down from
        // endTime, so the bucket at startTime itself is not checked; 300000 over 60000 checks five
        // buckets, 300000 down to 60000.
        long resSize = (endTime - startTime) / timeWindow;
        Set<Long> hasDataTimeSet = Sets.newHashSet();
        timeList.forEach(item -> {
            // Data times are floored to the window grid so they can be compared with the bucket
            // times computed from endTime; this works when endTime is itself on that grid.
            hasDataTimeSet.add(item / timeWindow * timeWindow);
        });

        for (int i = 0; i < resSize; i++) {
            boolean preIsNull = false;
            boolean nextIsNull = false;
            // The first bucket, at endTime, has no later neighbour checked, so it is never flagged
            // isolated.
            if (i > 0) {
                preIsNull = !hasDataTimeSet.contains(endTime - (i - 1) * timeWindow);
            }
            nextIsNull = !hasDataTimeSet.contains(endTime - (i + 1) * timeWindow);
            long curTime = endTime - i * timeWindow;
            boolean curIsNull = !hasDataTimeSet.contains(curTime);
            if (curIsNull) {
                resMap.put(curTime, false);
            } else {
                if (nextIsNull && preIsNull) {
                    resMap.put(curTime, true);
                }
            }
        }
        return resMap;
    }

    /**
     * Same lookup as getMetricMetadataInfoById, also turning the stored analysis dimension JSON
     * array into a list of strings when it is non-empty; missing rows give an empty object and
     * failures become BaseException.
     */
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

                if (StringUtils.isNotEmpty(metricMetadataInfoById.getAnalysisDimension())) {
                    metricMetadata.setAnalysisDimensions(JsonMapperUtils.parseList(metricMetadataInfoById.getAnalysisDimension(), String.class));
                }
            }
            return metricMetadata;
        } catch (Exception e) {
            log.error("MetadataService getMetricMetadataInfoById fail, error is [{}]", e);
            throw new BaseException(e);
        }
    }

    /**
     * 获取ci数据
     *
     * @param accountId         租户ID
     * @param userId            用户ID
     * @param modelId           模型ID
     * @param pageNum           当前页
     * @param pageSize          显示条数
     * @param attrCondition     查询条件
     * @return 页面展示信息
     */
    @Cacheable(value = "targets",key = "targetClass + methodName + #p0 + #p1 + #p2 + #p3 + #p4 + #p5" )
    @Override
    public PageInfo<Target> getTargets(long accountId, long userId, String modelId, Integer pageNum, Integer pageSize,
                                       Map<String, Map<String, Object>> attrCondition) {
        // The cache key joins class, method name and all six arguments, so each account, user,
        // model, page, page size and filter combination is cached separately.
        return resourceService.getTargets(accountId, userId, modelId, pageNum, pageSize, attrCondition);
    }

    /**
     * 获取事件列表
     *
     * @param accountId         租户ID
     * @param modelId           模型ID
     * @param ciLists           ci列表
     * @return 事件信息
     */
    @Cacheable(value = "incidentList",key = "targetClass + methodName + #p0 + #p1 + #p2.hashCode()", unless = "#result == null || #result.isEmpty()" )

    @Override
    public Map<String, String> getIncidentList(long accountId, String modelId, List<String> ciLists) {
        // Incident service failures are logged and an empty map is returned. Empty or null
        // results are not cached, so a later call asks the service again. The key uses the list's
        // hashCode, so lists with equal contents in the same order share an entry.
        Map<String, String> incidentMap = Maps.newHashMap();
        try {
            incidentMap = incidentDubboService.getIncidentList(String.valueOf(accountId), ciLists);
        } catch (Exception e) {
            log.error("MetadataServiceImpl getTargetInfoList accountId{}, getIncidentList error{}", accountId, e);
        }
        return incidentMap;
    }

    /**
     * Ranks metrics correlated with the given CI and metric over the last four hours, at
     * one-minute grain. Every early exit, for a missing topology, targets, metrics, data, entrance
     * node or compute result, returns an empty list; only a compute-service failure throws.
     */
    @Override
    public List<MetricCorrelationVo> getMetricCorrelation(long accountId, long userId, MetricCorrelationQueryVo metricCorrelationQueryVo) {

        // Window example: now 10:00:30.5 gives start 06:00:00, floored, and end 10:01:00, floored
        // and moved one minute later, so the current minute is included.
        long metricIntervalMs = 60000L;
        long endTime = System.currentTimeMillis();
        long startTime = endTime - 4 * 3600 * 1000;
        startTime = startTime / metricIntervalMs * metricIntervalMs;
        endTime = endTime / metricIntervalMs * metricIntervalMs + metricIntervalMs;
        Map<String, String> edgeMap = Maps.newHashMap();
        List<MetricCorrelationVo> result = Lists.newArrayList();
        Map<String, TopologyNode> ciMap = Maps.newHashMap();
        Set<String> modelIdList = Sets.newHashSet();
        List<TopologyVo> topologyInfoList = Lists.newArrayList();
        // In call-chain mode, every CI on the chain contributes its own business topology, and the
        // chain's parent-child links seed the edge map.
        if (metricCorrelationQueryVo.getIsCallChain()) {
            List<CallChainTopologyBasic> callChainTopologyBasics = callChainTypologyService.getCallChainTypology(accountId, userId, metricCorrelationQueryVo.getCallChainId(),
                    startTime, endTime);
            if (CollectionUtils.isNotEmpty(callChainTopologyBasics)) {
                Set<String> ciIds = Sets.newHashSet();
                Map<String, String> targetNameCiIdMap = Maps.newHashMap();
                // CI ids must be resolved and written onto the chain nodes before edges are built,
                // because packageEdgesMapByCallChainTopology reads those ids.
                getCallChainTopologyNode(ciIds, callChainTopologyBasics, targetNameCiIdMap);
                for (String ciId : ciIds) {
                    // Topologies of different CIs can overlap; a CI seen again replaces its
                    // earlier node in ciMap.
                    TopologyVo topologyInfo = getTopologyInfo(accountId, userId, ciId);
                    if (topologyInfo == null) {
                        log.info("Get topologyInfo is null.");
                        continue;
                    }
                    topologyInfoList.add(topologyInfo);
                    for (TopologyNode topologyNode : topologyInfo.getNodes()) {
                        ciMap.put(topologyNode.getCiId(), topologyNode);
                        modelIdList.add(topologyNode.getModelId());
                    }
                }
                // The call-chain roots are passed with a null parent, so they get no incoming
                // edge.
                packageEdgesMapByCallChainTopology(callChainTopologyBasics, edgeMap, null);
            }
        } else {
            TopologyVo topologyInfo = getTopologyInfo(accountId, userId, metricCorrelationQueryVo.getCiId());
            if (topologyInfo == null) {
                log.info("Get topologyInfo is null.");
                return result;
            }

            topologyInfoList.add(topologyInfo);
            // toMap throws if the topology lists the same CI twice.
            ciMap = topologyInfo.getNodes().stream().collect(Collectors.toMap(TopologyNode::getCiId, x -> x));
            modelIdList = topologyInfo.getNodes().stream().map(TopologyNode::getModelId).collect(Collectors.toSet());
        }

        List<String> targets = Lists.newArrayList();
        Map<String, String> targetCiMap = Maps.newHashMap();
        Map<String, String> ciTargetMap = Maps.newHashMap();
        Map<String, TopologyNode> finalCiMap = ciMap;
        modelIdList.stream().forEach(m -> {
            // Each model's Redis hash maps a target name to either a JSON object with a ci_id
            // field or a bare CI id string.
            Map<Object, Object> map = redisUtil.hmget("m_model_" + m);
            map.forEach((key, value) -> {
                String jsonCiId = "";
                // A value that does not parse as JSON is taken as the CI id itself.
                JsonNode jsonNode = JsonMapperUtils.getJsonNodeFromJson((String) value);
                if (jsonNode != null) {
                    jsonCiId = jsonNode.path("ci_id").asText();
                } else {
                    jsonCiId = (String) value;
                    log.info("getMetricCorrelation jsonNode is null, value is {}, ciId is {}", value, jsonCiId);
                }
                // Only targets whose CI is in the topology are kept. The model###target key links
                // series rows back to CIs, and the reverse map keeps the last target seen for each
                // CI.
                if (finalCiMap.containsKey(jsonCiId)) {
                    targets.add((String) key);
                    String mt = m + "###" + key;
                    targetCiMap.put(mt, jsonCiId);
                    ciTargetMap.put(jsonCiId, mt);
                }
            });
        });
        log.info("getMetricCorrelation targetCiMap: {}, ciTargetMap: {}", targetCiMap, ciTargetMap);

        if (CollectionUtils.isEmpty(targets)) {
            log.info("Get targetName from redis is empty.");
            return result;
        }

        // Metric configuration is read for all topology models and the kept targets together.
        List<ModelMetricDto> metricByModel = metadataMapper.getMetricByModel(accountId, Lists.newArrayList(modelIdList), targets);
        if (CollectionUtils.isEmpty(metricByModel)) {
            log.info("Get metric config from metadata is empty.");
            return result;
        }

        // Only metrics without split dimensions are used, so each CI and metric has a single
        // series.
        List<ModelMetricDto> metricDtos = metricByModel.stream().filter(e -> e.getDimensionConfig() == null || CollectionUtils.isEmpty(e.getDimensionConfig().getDimensions())).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(metricDtos)) {
            log.info("Get single dimension metric config is empty.");
            return result;
        }

        Set<String> metricCodes = metricDtos.stream().map(ModelMetricDto::getMetricCode).collect(Collectors.toSet());
        // Series are bucketed at the fixed 60000 ms interval to match the one-minute grain sent to
        // the compute service.
        List<OriginalModelMetric> modelMetricAggregationTrend = originalMetadataMapper.getModelMetricAggregationTrend(startTime, endTime, Lists.newArrayList(modelIdList),
                Lists.newArrayList(metricCodes), targets, metricIntervalMs);
        if (CollectionUtils.isEmpty(modelMetricAggregationTrend)) {
            log.info("Get metric trend from ck result is empty.");
            return result;
        }

        // The request carries the window as millisecond strings, threshold 0, one-minute grain and
        // the entrance CI and metric the ranking is measured against.
        Request.Builder builder = Request.newBuilder().setStartTime(String.valueOf(startTime)).setEndTime(String.valueOf(endTime))
                .setValve(0.0F).setGrain("1min").setTimeUnit("ms")
                .setEntrance(entrance.newBuilder().setCiId(metricCorrelationQueryVo.getCiId())
                        .setMetric(metricCorrelationQueryVo.getMetric()).build());

        log.info("getMetricCorrelation targetCiMap: {}, modelMetricAggregationTrend: {}, builder: {}", targetCiMap, modelMetricAggregationTrend, builder);
        // Adds one node per model###target series group whose target is in the topology.
        dealComputeNode(targetCiMap, modelMetricAggregationTrend, builder);

        // Topology edges go into the same child-to-parent map, keyed by target CI; a later edge to
        // the same CI, including one from the call chain, replaces the earlier parent.
        for (TopologyVo topologyInfo : topologyInfoList) {
            topologyInfo.getEdges().stream()
                    .forEach(edge -> {
                        String replaced = edgeMap.put(edge.getToCiId(), edge.getFromCiId());
                    });
        }

        String ciId = metricCorrelationQueryVo.getCiId();
        // The entrance CI must have sent series; otherwise there is nothing to correlate against
        // and an empty list is returned.
        Set<String> collect = builder.getNodesList().stream().map(node::getCiId).collect(Collectors.toSet());
        if (!collect.contains(ciId)) {
            log.info("ciId = " + ciId + " recent 4 hour has no metric.");
            return result;
        }

        StringBuilder edges = new StringBuilder("{");
        // Each CI with data walks up its parents, skipping CIs without data, until it reaches one
        // with data. Example: A→B→C where B has no series adds edge ("A","C"). The visited set
        // stops the walk on a cycle.
        for (String curId : collect) {
            String fromId = edgeMap.get(curId);
            Set<String> visited = Sets.newHashSet(curId);
            while (fromId != null && !collect.contains(fromId) && visited.add(fromId)) {
                fromId = edgeMap.get(fromId);
            }
            if (fromId != null && collect.contains(fromId)) {
                edges.append("(\"").append(fromId).append("\",\"").append(curId).append("\"),");
            }
        }
        // The edge text takes the form {("from","to"),...}, keeping a trailing comma after the
        // last pair.
        edges.append("}");
        log.info("getMetricCorrelation edges: {}", edges.toString());
        builder.setEdges(edges.toString());

        List<response> resultList = null;
        try {
            // Any failure of the blocking call is logged and rethrown as BaseException; a null
            // response leaves the result list null, handled as empty below.
            ComputeServiceGrpc.ComputeServiceBlockingStub blockingStub = grpcClientService.getBlockingStub();
            Request build = builder.build();
            log.info("getMetricCorrelation builder.build(): {}", build);
            RCAResponse rsResponse
                    = blockingStub.compute(RCARequest.newBuilder().setRequest(build).build());

            if (rsResponse != null) {
                resultList = rsResponse.getResultList();
            }
        } catch (Exception e) {
            log.error("Call grpc get metric correlation failed.", e);
            throw new BaseException(e);
        }

        if (CollectionUtils.isEmpty(resultList)) {
            log.info("Call grpc get metric correlation result is empty.");
            return result;
        }
        int size = resultList.size();

        String metric = metricCorrelationQueryVo.getMetric();
        // Unless the only result is the entrance metric itself, the entrance is added with
        // correlation 1, the list is sorted by value descending and cut to top + 1. Example: top 3
        // and five results give six entries, trimmed to four. The copy is needed because the
        // response list cannot be modified.
        if (size > 1 || (size == 1 && (!(ciId.equals(resultList.get(0).getCiId())) || !(metric.equals(resultList.get(0).getMetric()))))) {
            resultList = Lists.newArrayList(resultList);
            resultList.add(response.newBuilder().setCiId(ciId).setValue(1).setMetric(metric).build());
            resultList.sort(Comparator.comparing(response::getValue).reversed());
            if (resultList.size() > metricCorrelationQueryVo.getTop() + 1) {
                resultList = resultList.subList(0, metricCorrelationQueryVo.getTop() + 1);
            }
        }

        // Maps each model id to its business level name for the hierarchy label.
        Map<String, String> hierarchyMap = getHierarchyMap(accountId, userId);
        for (response item : resultList) {
            // Items whose CI has no target, or whose metric has no live metadata row, are skipped
            // silently.
            getItemMetricCorrelation(accountId, userId, result, ciMap, hierarchyMap, ciTargetMap, item, startTime, endTime);
        }

        return result;
    }

    /**
     * Walks the chain tree depth first, resolving each node's CI id from its target name and
     * writing it back onto the node. The name-to-CI map is shared across the walk, so each model's
     * CI summary is fetched only while some name is still unknown.
     */
    private void getCallChainTopologyNode(Set<String> ciIds, List<CallChainTopologyBasic> callChainTopologyBasics, Map<String, String> targetNameCiIdMap) {
        callChainTopologyBasics.stream()
                .forEach(callChainTopologyBasic -> {
                    String ciId = callChainTopologyBasic.getCiId();
                    if (targetNameCiIdMap.containsKey(callChainTopologyBasic.getTargetName())) {
                        ciId = targetNameCiIdMap.get(callChainTopologyBasic.getTargetName());
                        ciIds.add(ciId);
                    } else {
                        List<Target> modelCISummaryList = resourceService.getModelCISummaryList(callChainTopologyBasic.getTargetModel());
                        if (CollectionUtils.isNotEmpty(modelCISummaryList)) {
                            modelCISummaryList.stream().forEach(target -> {
                                targetNameCiIdMap.put(target.getTargetName(), target.getTargetId());
                            });
                            ciId = targetNameCiIdMap.get(callChainTopologyBasic.getTargetName());
                            ciIds.add(ciId);
                        }
                    }
                    // When the target name is not found, the lookup returns null and null is
                    // stored as the CI id and added to the set; when the model has no summaries,
                    // the node keeps its original CI id.
                    callChainTopologyBasic.setCiId(ciId);
                    ciIds.add(callChainTopologyBasic.getCiId());
                    if (CollectionUtils.isNotEmpty(callChainTopologyBasic.getCallChainTopologyBasicList())) {
                        getCallChainTopologyNode(ciIds, callChainTopologyBasic.getCallChainTopologyBasicList(), targetNameCiIdMap);
                    }
                });
    }


    /**
     * Records each child's parent CI id, depth first; nodes at the top level get no entry because
     * their parent is null.
     */
    private void packageEdgesMapByCallChainTopology(List<CallChainTopologyBasic> callChainTopologyBasics, Map<String, String> edgeMap, String parentCiId) {
        callChainTopologyBasics.stream()
                .forEach(callChainTopologyBasic -> {
                    if (StringUtils.isNotEmpty(parentCiId)) {
                        edgeMap.put(callChainTopologyBasic.getCiId(), parentCiId);
                    }
                    if (CollectionUtils.isNotEmpty(callChainTopologyBasic.getCallChainTopologyBasicList())) {
                        packageEdgesMapByCallChainTopology(callChainTopologyBasic.getCallChainTopologyBasicList(), edgeMap, callChainTopologyBasic.getCiId());
                    }
                });
    }

    /**
     * Each node's group id must resolve to a level name, since toMap rejects null values; a model
     * id appearing twice also throws.
     */
    private Map<String, String> getHierarchyMap(long accountId, long userId) {
        BusinessLevelModel cmdbBizLevelModel = getCmdbBizLevelModel(accountId, userId);
        Map<String, String> idToNameMap = cmdbBizLevelModel.getHierarchy().stream()
                .collect(Collectors.toMap(CmdbLevel::getId, CmdbLevel::getLevelName));
        Map<String, String> hierarchyMap = cmdbBizLevelModel.getNode().stream()
                .collect(Collectors.toMap(BusinessModelNode::getModelId, e -> idToNameMap.get(e.getGroupId())));
        return hierarchyMap;
    }

    /**
     * 获取台账业务层级模型
     *
     * @param accountId
     * @param userId
     * @return
     */
    public BusinessLevelModel getCmdbBizLevelModel(long accountId, long userId) {
        // The RPC returns the level model as a JSON string in its data field, which is parsed
        // here; the object created on the first line is replaced by the parsed one.
        BusinessLevelModel businessLevelModel = new BusinessLevelModel();
        ResponseMessage<String> model = businessLevelRpcService.getModel(String.valueOf(accountId), String.valueOf(userId));
        businessLevelModel = JsonMapperUtils.parse(model.getData(), BusinessLevelModel.class);
        return businessLevelModel;
    }

    /**
     * Rows are grouped by model###target; groups without a CI in the topology are skipped, and
     * each remaining group becomes one node holding all its metrics.
     */
    private void dealComputeNode(Map<String, String> targetCiMap, List<OriginalModelMetric> modelMetricAggregationTrend,
                                 Request.Builder builder) {
        modelMetricAggregationTrend.stream().collect(Collectors.groupingBy(e -> e.getTargetModel() + "###" + e.getTargetName()))
                .forEach((mName, valueByName) -> {
                    if (!targetCiMap.containsKey(mName)) {
                        return;
                    }
                    com.ixnodor.aops.monitor.csbank.node.Builder nodeBuilder =
                            node.newBuilder().setCiId(targetCiMap.get(mName));
                    ObjectNode objectNode = objectMapper.createObjectNode();
                    valueByName.stream().collect(Collectors.groupingBy(OriginalModelMetric::getMetricKey))
                            .forEach((mKey, valueByKey) -> {
                                ArrayNode arrayNode = objectMapper.createArrayNode();
                                valueByKey.sort(Comparator.comparing(OriginalModelMetric::getMetricTime));
                                for (OriginalModelMetric item : valueByKey) {
                                    ObjectNode itemNode = objectMapper.createObjectNode();
                                    itemNode.put("timestamp", item.getMetricTime());
                                    itemNode.put("value", item.getMetricValue());
                                    arrayNode.add(itemNode);
                                }
                                // Each metric's time-sorted points become a JSON array string
                                // stored as a string value, e.g.
                                // {"cpu":"[{\"timestamp\":60000,\"value\":1.5}]"}, so the metrics
                                // field is JSON holding JSON strings.
                                objectNode.put(mKey, arrayNode.toString());
                            });
                    nodeBuilder.setMetrics(objectNode.toString());
                    builder.addNodes(nodeBuilder.build());
                });
    }

    /**
     * Turns one compute result into a charted correlation entry, reusing getGraphByType with the
     * correlation window so the trend, statistics and rule overlay match a normal chart.
     */
    private void getItemMetricCorrelation(long accountId, long userId, List<MetricCorrelationVo> result, Map<String,
            TopologyNode> ciMap, Map<String, String> hierarchyMap, Map<String, String> ciTargetMap,
                                          response item, long startTime, long endTime) {
        String ciId = item.getCiId();
        String mTarget = ciTargetMap.get(ciId);
        if (StringUtils.isBlank(mTarget)) {
            return;
        }
        // The stored key is model###target, so index 0 is the model and index 1 the target name.
        String[] strArr = mTarget.split("###");

        GraphQueryVo queryVo = new GraphQueryVo();
        queryVo.setModelId(strArr[0]);
        queryVo.setTargetName(strArr[1]);
        queryVo.setStartTime(startTime);
        queryVo.setEndTime(endTime);

        Example example = new Example(Metadata.class);
        Example.Criteria criteria = example.createCriteria();
        criteria.andEqualTo("metricCode", item.getMetric());
        criteria.andEqualTo("isDeleted", DeletedEnum.not_delelted.getValue());
        criteria.andEqualTo("accountId", accountId);
        criteria.andEqualTo("metricModel", strArr[0]);
        // Lookup is by code, model and account, so each code must map to one live row per model.
        // selectOneByExample fails when several match.
        Metadata metadata = metadataMapper.selectOneByExample(example);
        if (metadata == null) {
            return;
        }


        queryVo.setMetricId(metadata.getId());
        queryVo.setMetricKey(item.getMetric());
        // The rule lookup inside getGraphByType is dereferenced there, so this call relies on it
        // returning an object for this metric and target.
        GraphResultInfo trend = getGraphByType(accountId, userId, queryVo);
        MetricCorrelationVo vo = new MetricCorrelationVo();
        vo.setCiId(ciId);
        // The CI is always present in ciMap, because the reverse map only got entries for CI ids
        // that were found in that same map.
        vo.setCiName(ciMap.get(ciId).getCiName());
        vo.setCorrelation(item.getValue());
        vo.setStartTime(trend.getStartTime());
        vo.setEndTime(trend.getEndTime());
        vo.setMetrics(trend.getResult());
        vo.setMetricStatistical(trend.getMetricStatistical());
        // The hierarchy label is looked up by the metric's model, so a model outside the business
        // level model gives a null label.
        vo.setHierarchy(hierarchyMap.get(metadata.getMetricModel()));
        vo.setMetricCondition(trend.getMonitorCondition());
        vo.setRuleType(trend.getRuleType());
        vo.setMetricName(metadata.getMetricName());
        vo.setMetricCode(metadata.getMetricCode());
        result.add(vo);
    }

    /**
     * Requests the business topology centred on one CI, following up to 6 outbound levels and no
     * inbound ones.
     */
    private TopologyVo getTopologyInfo(long accountId, long userId, String ciId) {
        TopologyReqVo topologyReqVo = new TopologyReqVo();
        topologyReqVo.setAccountId(String.valueOf(accountId));
        topologyReqVo.setUserId(String.valueOf(userId));
        topologyReqVo.setCenterCiId(Lists.newArrayList(ciId));
        topologyReqVo.setInBoundLevel(0);
        topologyReqVo.setOutBoundLevel(6);
        topologyReqVo.setType(TopologyTypeEnum.BIZ.getType());
        log.info("getTopologyInfo topologyReqVo: {}", topologyReqVo);

        ResponseMessage<TopologyVo> topologyInfoVo = topologyRpcService.getTopologyInfo(topologyReqVo);
        // A null response yields null; a response without data also yields null through getData,
        // and both callers treat null as no topology.
        if (null != topologyInfoVo) {
            log.info("getTopologyInfo topologyInfoVo: {}", topologyInfoVo
            );
            return topologyInfoVo.getData();
        }
        return null;
    }


}
