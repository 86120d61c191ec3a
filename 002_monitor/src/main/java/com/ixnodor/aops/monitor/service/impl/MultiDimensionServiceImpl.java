/*
 * Serves multi-dimensional metric analysis by building per-dimension chart series, listing the
 * values of each dimension, submitting analysis tasks to a remote algorithm service over gRPC and
 * reading their results back. Chart and detail views send MultiDimensionDbQuery objects to
 * DetailMetadataMapper. These objects are often reused and re-timed between calls, so the order of
 * setter calls before each mapper call decides which window is queried. Submission hashes the
 * request into an analysis id, records a task row with status 0, then sends a request that carries
 * SQL rendered from a Beetl template. The result query finds the task by that id or by alert id,
 * merges the algorithm's result rows into one status, and writes any non-zero status back to the
 * task.
 */
package com.ixnodor.aops.monitor.service.impl;

import com.ixnodor.aops.monitor.common.BaseException;
import com.ixnodor.aops.monitor.configuration.MultiDimensionConfig;
import com.ixnodor.aops.monitor.entity.PrimaryKey;
import com.ixnodor.aops.monitor.enums.CompareEnum;
import com.ixnodor.aops.monitor.enums.multiDimension.QueryFunctionEnum;
import com.ixnodor.aops.monitor.mapper.clickhouse.AlogorithmDimensionResultMapper;
import com.ixnodor.aops.monitor.mapper.clickhouse.DetailMetadataMapper;
import com.ixnodor.aops.monitor.mapper.mysql.AlogorithmDimensionTaskMapper;
import com.ixnodor.aops.monitor.mapper.mysql.MetadataMapper;
import com.ixnodor.aops.monitor.model.DimensionCondition;
import com.ixnodor.aops.monitor.model.DimensionMetricGraph;
import com.ixnodor.aops.monitor.model.MetricGraph;
import com.ixnodor.aops.monitor.model.multiDimension.AlgorithmDimensionTask;
import com.ixnodor.aops.monitor.model.multiDimension.BasicMetricQuery;
import com.ixnodor.aops.monitor.model.multiDimension.MultiDimensionAlgorithmDetail;
import com.ixnodor.aops.monitor.model.multiDimension.MultiDimensionAlgorithmGeneric;
import com.ixnodor.aops.monitor.model.multiDimension.MultiDimensionAlgorithmGenericResp;
import com.ixnodor.aops.monitor.model.multiDimension.MultiDimensionAlgorithmResultQueryResp;
import com.ixnodor.aops.monitor.model.multiDimension.MultiDimensionAlgorithmResultQueryVo;
import com.ixnodor.aops.monitor.model.multiDimension.MultiDimensionAlgorithmSubmitResult;
import com.ixnodor.aops.monitor.model.multiDimension.MultiDimensionAlgorithmTaskSubmitVo;
import com.ixnodor.aops.monitor.model.multiDimension.MultiDimensionDbAlgorithmResult;
import com.ixnodor.aops.monitor.model.multiDimension.MultiDimensionDbQuery;
import com.ixnodor.aops.monitor.model.multiDimension.MultiDimensionDbResult;
import com.ixnodor.aops.monitor.model.multiDimension.MultiDimensionDetailQueryVo;
import com.ixnodor.aops.monitor.model.multiDimension.MultiDimensionGraphDetail;
import com.ixnodor.aops.monitor.model.multiDimension.MultiDimensionGraphDetailResult;
import com.ixnodor.aops.monitor.model.multiDimension.MultiDimensionGraphResult;
import com.ixnodor.aops.monitor.model.multiDimension.MultiDimensionKeyAndValueResult;
import com.ixnodor.aops.monitor.model.multiDimension.MultiDimensionKeyAndValueVo;
import com.ixnodor.aops.monitor.model.multiDimension.MultiDimensionQueryVo;
import com.ixnodor.aops.monitor.model.multiDimension.MultiDimensionValueVo;
import com.ixnodor.aops.monitor.model.multiDimension.QueryFuncDetail;
import com.ixnodor.aops.monitor.rongyao.AlgorithmRecommendParadigmRequest;
import com.ixnodor.aops.monitor.rongyao.AlgorithmRecommendParadigmResponse;
import com.ixnodor.aops.monitor.rongyao.AlgorithmRequest;
import com.ixnodor.aops.monitor.rongyao.AlgorithmResponse;
import com.ixnodor.aops.monitor.rongyao.AlgorithmServiceGrpc;
import com.ixnodor.aops.monitor.service.GrpcDimensionClientService;
import com.ixnodor.aops.monitor.service.MultiDimensionService;
import com.ixnodor.aops.monitor.util.JsonMapperUtils;
import com.ixnodor.aops.monitor.util.TimeIntervalUtils;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.beetl.core.GroupTemplate;
import org.beetl.core.Template;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import tk.mybatis.mapper.entity.Condition;
import tk.mybatis.mapper.entity.Example;

/**
 * Spring bean implementing MultiDimensionService. No per-request state lives in its fields, and
 * task submission is the only synchronized method, so all other calls run concurrently on the
 * shared mappers.
 */
@Component
public class MultiDimensionServiceImpl  implements MultiDimensionService {

    private static final Logger log = LoggerFactory.getLogger(MultiDimensionServiceImpl.class);

    /**
     * Supplies the tunables used here: the key-and-value lookback in seconds, the analysis
     * half-window counted in intervals, the drill-down mode, depth and k, and the maximum running
     * time in seconds, which also bounds how long a task may wait for results.
     */
    @Autowired
    private MultiDimensionConfig multiDimensionConfig;

    /**
     * Splits a target name into slices on "|" when a metric has more than one primary key, so
     * "web01|eu" becomes ["web01","eu"].
     */
    private final Splitter splitter = Splitter.on("|");
    /**
     * Joins group dimension names into result keys and tag values into display labels with "-",
     * dropping nulls, so ["host", null, "dc"] gives "host-dc".
     */
    private final Joiner joiner = Joiner.on("-").skipNulls();

    /**
     * Database name put into every metric query and into the rendered SQL. It defaults to cw_db
     * when the property is absent.
     */
    @Value("${spring.datasource.hikari.clickhouse.monitor.database:cw_db}")
    private String dbName;

    /**
     * Length in milliseconds of the recent window that ends at the abnormal time in the detail
     * view. The default of 1800000 is 30 minutes.
     */
    @Value("${current.time.interval:1800000}")
    private  long currentTimeInterval;

    /**
     * Beetl engine that buildSql uses to render the ${...} placeholders of the analysis SQL.
     */
    @Autowired
    private GroupTemplate groupTemplate;

    /**
     * Provides the blocking stub for both calls to the algorithm service.
     */
    @Autowired
    private GrpcDimensionClientService grpcDimensionClientService;

    /**
     * Runs the metric data queries and the dimension value lookups against the metric database.
     */
    @Autowired
    private DetailMetadataMapper detailMetadataMapper;

    /**
     * Reads the primary key JSON of a metric, which getMultiDimensionKeyAndValues uses to
     * preselect dimension values.
     */
    @Autowired
    private MetadataMapper metadataMapper;

    /**
     * Reads the algorithm's result rows by analysis id.
     */
    @Autowired
    private AlogorithmDimensionResultMapper alogorithmDimensionResultMapper;

    /**
     * Stores analysis tasks, finds them by example, and updates their status by analysis id.
     */
    @Autowired
    private AlogorithmDimensionTaskMapper alogorithmDimensionTaskMapper;

    /**
     * Builds chart series for each query function. First, each basic query is expanded into one
     * database query per group dimension list, keyed by that list's JSON. When no group lists are
     * given, it becomes a single ungrouped query keyed "*". Then each DEFAULT_ONE_SELF or
     * TIME_SHIFT function runs those queries, and other function kinds add nothing. The result
     * nests the function name, metric key, group key and one series per tag combination.
     */
    @Override
    public MultiDimensionGraphResult getMultiDimensionGraph(long accountId, long userId, MultiDimensionQueryVo multiDimensionQueryVo) {
        List<BasicMetricQuery> basicMetricQueries = multiDimensionQueryVo.getBasicMetricQueries();
        Map<String,Map<String,MultiDimensionDbQuery>> basicQueryMap = Maps.newHashMap();
        // Every entry of one inner map carries the same metric key, so each metricMap built from
        // it later holds exactly one key.
        for (BasicMetricQuery basicMetricQuery : basicMetricQueries) {
            Map<String,MultiDimensionDbQuery> aggreDimensionStrMap = Maps.newHashMap();
            List<List<String>> groupDimensions = basicMetricQuery.getGroupDimensions();
            if(CollectionUtils.isNotEmpty(groupDimensions)){
                for (List<String> groupDimension : groupDimensions) {
                    MultiDimensionDbQuery multiDimensionDbQuery = new MultiDimensionDbQuery();
                    multiDimensionDbQuery.setQueryDb(dbName);
                    multiDimensionDbQuery.setQueryTable(multiDimensionQueryVo.getQueryTable());
                    multiDimensionDbQuery.setMetricKey(basicMetricQuery.getMetricKey());
                    multiDimensionDbQuery.setStartTime(multiDimensionQueryVo.getStartTime());
                    multiDimensionDbQuery.setEndTime(multiDimensionQueryVo.getEndTime());
                    multiDimensionDbQuery.setIntervalMs(TimeIntervalUtils.toMilliSeconds(multiDimensionQueryVo.getMetricInterval()));
                    multiDimensionDbQuery.setAggFunction(basicMetricQuery.getAggFuncEnum().getValue());
                    multiDimensionDbQuery.setDimensionConfig(basicMetricQuery.getDimensionConfig());
                    multiDimensionDbQuery.setAggreDimension(groupDimension);
                    // The list's JSON is both the map key and the group key the caller sees, so
                    // two identical lists collapse into one query.
                    multiDimensionDbQuery.setAggreDimensionStr(JsonMapperUtils.toJSONString(groupDimension));
                    aggreDimensionStrMap.put(multiDimensionDbQuery.getAggreDimensionStr(), multiDimensionDbQuery);
                }
            }else{
                MultiDimensionDbQuery multiDimensionDbQuery = new MultiDimensionDbQuery();
                multiDimensionDbQuery.setQueryDb(dbName);
                multiDimensionDbQuery.setQueryTable(multiDimensionQueryVo.getQueryTable());
                multiDimensionDbQuery.setMetricKey(basicMetricQuery.getMetricKey());
                multiDimensionDbQuery.setStartTime(multiDimensionQueryVo.getStartTime());
                multiDimensionDbQuery.setEndTime(multiDimensionQueryVo.getEndTime());
                multiDimensionDbQuery.setIntervalMs(TimeIntervalUtils.toMilliSeconds(multiDimensionQueryVo.getMetricInterval()));
                multiDimensionDbQuery.setAggFunction(basicMetricQuery.getAggFuncEnum().getValue());
                multiDimensionDbQuery.setDimensionConfig(basicMetricQuery.getDimensionConfig());
                multiDimensionDbQuery.setAggreDimension(Lists.newArrayList());
                // "*" stands for the ungrouped query and is the group key returned for it.
                multiDimensionDbQuery.setAggreDimensionStr("*");
                aggreDimensionStrMap.put(multiDimensionDbQuery.getAggreDimensionStr(), multiDimensionDbQuery);
            }
            // Query names must be unique, because a repeated name replaces the earlier group map.
            basicQueryMap.put(basicMetricQuery.getQueryName(),aggreDimensionStrMap);
        }

        List<QueryFuncDetail> queryFuncDetails = multiDimensionQueryVo.getQueryFuncDetails();
        Map<String, Map<String, Map<String,List<DimensionMetricGraph>>>> resultMap = Maps.newHashMap();
        // Results are keyed by the enum name, so a second function of the same kind replaces the
        // results of the first.
        for (QueryFuncDetail queryFuncDetail : queryFuncDetails) {
            if(queryFuncDetail.getQueryFunctionEnum() == QueryFunctionEnum.DEFAULT_ONE_SELF ){
                List<Object> values = queryFuncDetail.getValues();
                // The first value names the basic query to run. A name that matches no basic query
                // is skipped.
                String queryName = values.get(0).toString();
                Map<String, MultiDimensionDbQuery> aggreDimensionStrMap = basicQueryMap.get(queryName);
                if(aggreDimensionStrMap == null){
                    continue;
                }
                Map<String, Map<String, List<DimensionMetricGraph>>>  metricMap = Maps.newHashMap();
                Map<String,List<DimensionMetricGraph>> aggreDimensonResult = Maps.newHashMap();
                for (Map.Entry<String, MultiDimensionDbQuery> entry : aggreDimensionStrMap.entrySet()) {
                    MultiDimensionDbQuery multiDimensionDbQuery = entry.getValue();
                    String metricKey = multiDimensionDbQuery.getMetricKey();
                    // One synchronous query runs per group key. The null offset makes
                    // transToDimensionMetricGraph use the row times as stored.
                    List<MultiDimensionDbResult> multiDimensionDbResults = detailMetadataMapper.selectMultiDimensionMetricData(multiDimensionDbQuery);
                    aggreDimensonResult.put(entry.getKey(),transToDimensionMetricGraph(multiDimensionDbResults,null,multiDimensionQueryVo.getStartTime(),multiDimensionQueryVo.getEndTime(),multiDimensionQueryVo.getMetricInterval()));
                    metricMap.put(metricKey,aggreDimensonResult);
                }
                resultMap.put(queryFuncDetail.getQueryFunctionEnum().name(),metricMap);
            }

            // Expects values of the form [queryName, offsetMs]. The offset is parsed from its text
            // form, so a non-numeric value throws NumberFormatException. An unknown query name
            // leaves no TIME_SHIFT entry at all.
            if(queryFuncDetail.getQueryFunctionEnum() == QueryFunctionEnum.TIME_SHIFT){
                List<Object> values = queryFuncDetail.getValues();
                String queryName = values.get(0).toString();
                Long timeOffSet = Long.parseLong(String.valueOf(values.get(1)));
                Map<String, MultiDimensionDbQuery> aggreDimensionStrMap = basicQueryMap.get(queryName);
                Map<String, Map<String, List<DimensionMetricGraph>>>  metricMap = Maps.newHashMap();
                if(MapUtils.isNotEmpty(aggreDimensionStrMap)){
                    Map<String,List<DimensionMetricGraph>> aggreDimensonResult = Maps.newHashMap();
                    for (Map.Entry<String, MultiDimensionDbQuery> entry : aggreDimensionStrMap.entrySet()) {
                        // Works on a copy so the stored query stays unshifted for any later
                        // function that reads the same map.
                        MultiDimensionDbQuery multiDimensionDbQuery = new MultiDimensionDbQuery();
                        BeanUtils.copyProperties(entry.getValue(), multiDimensionDbQuery);
                        String metricKey = multiDimensionDbQuery.getMetricKey();
                        // Moves the window back by the offset: start 10000 and end 20000 with
                        // offset 3600 give 6400 to 16400. transToDimensionMetricGraph then adds
                        // the offset back to each point, so the series lines up with the requested
                        // window.
                        multiDimensionDbQuery.setEndTime(multiDimensionDbQuery.getEndTime() - timeOffSet);
                        multiDimensionDbQuery.setStartTime(multiDimensionDbQuery.getStartTime() - timeOffSet);
                        List<MultiDimensionDbResult> multiDimensionDbResults = detailMetadataMapper.selectMultiDimensionMetricData(multiDimensionDbQuery);
                        aggreDimensonResult.put(entry.getKey(),transToDimensionMetricGraph(multiDimensionDbResults,timeOffSet,multiDimensionQueryVo.getStartTime(),multiDimensionQueryVo.getEndTime(),multiDimensionQueryVo.getMetricInterval()));
                        metricMap.put(metricKey,aggreDimensonResult);
                    }
                    resultMap.put(queryFuncDetail.getQueryFunctionEnum().name(),metricMap);
                }
            }
        }
        MultiDimensionGraphResult multiDimensionGraphResult = new MultiDimensionGraphResult();
        multiDimensionGraphResult.setStartTime(multiDimensionQueryVo.getStartTime());
        multiDimensionGraphResult.setEndTime(multiDimensionQueryVo.getEndTime());
        multiDimensionGraphResult.setDimensionMetricGraphListsMap(resultMap);
        return multiDimensionGraphResult;
    }

    /**
     * Turns raw rows into one gap-filled series per metric tags value. The start is floored to the
     * interval and the end is kept at the same distance from it. A point is emitted for every
     * interval step up to and including the end, and a point has a value only when a row carries
     * exactly that time. For example, start 1500, end 5500 and interval 1000 give period 4000,
     * start 1000, end 5000 and five points from 1000 to 5000. The interval must be positive,
     * because zero makes the division throw.
     */
    private List<DimensionMetricGraph> transToDimensionMetricGraph(List<MultiDimensionDbResult> multiDimensionDbResults, Long timeOffSet,Long startTime,Long endTime,
                                                                   String metricInterval) {
        // groupingBy rejects null keys, so every row must carry non-null metric tags.
        Map<String, List<MultiDimensionDbResult>> collect = multiDimensionDbResults.stream().collect(Collectors.groupingBy(MultiDimensionDbResult::getMetricTags));
        List<DimensionMetricGraph> resultList = Lists.newArrayList();
        long period = endTime - startTime;
        long interval = TimeIntervalUtils.toMilliSeconds(metricInterval);
        // Integer division floors the start, so 1500 / 1000 * 1000 = 1000.
        startTime = startTime / interval * interval;
        endTime = startTime + period;
        for (Map.Entry<String, List<MultiDimensionDbResult>> entry : collect.entrySet()) {
            DimensionMetricGraph metricGraph = new DimensionMetricGraph();
            metricGraph.setMetricDimensionKey(entry.getKey());
            List<MetricGraph> metricGraphs = Lists.newArrayList();
            List<MultiDimensionDbResult> value = entry.getValue();
            Map<Long,Double> timeMap = Maps.newHashMap();
            for (MultiDimensionDbResult multiDimensionDbResult : value) {
                // Shifted rows are moved forward by the same offset that was subtracted from the
                // query window, so their times fall on the unshifted grid.
                if(timeOffSet != null){
                    // Two rows with the same time in one tag group keep only the last value.
                    timeMap.put(multiDimensionDbResult.getMetricTime() + timeOffSet ,multiDimensionDbResult.getMetricValue());
                }else{
                    timeMap.put(multiDimensionDbResult.getMetricTime(),multiDimensionDbResult.getMetricValue());
                }
            }
            for (long i = startTime; i <= endTime; i = i +interval) {
                MetricGraph graph = new MetricGraph();
                graph.setTime(i);
                // Values are rounded half up to two decimals through BigDecimal.valueOf, so 2.675
                // becomes 2.68. Empty buckets keep no value rather than zero.
                if(timeMap.get(i) != null ){
                    graph.setCurrentValue(BigDecimal.valueOf(timeMap.get(i).doubleValue())
                            .setScale(2, BigDecimal.ROUND_HALF_UP)
                            .doubleValue());
                }
                metricGraphs.add(graph);

            }
            metricGraph.setResult(metricGraphs);
            resultList.add(metricGraph);
        }
        return resultList;
    }

    /**
     * Lists the known values of each requested dimension key over a lookback window that ends now,
     * and flags the value that should appear selected. The selection comes from the caller's
     * metricTags JSON and from the metric's primary keys, whose tag values are taken from the
     * target name. Primary keys win for keys present in both, because they are written later. The
     * request object itself is filled with times, database and dimension key, then passed to the
     * mapper as the query.
     */
    @Override
    public MultiDimensionKeyAndValueResult getMultiDimensionKeyAndValues(long accountId, long userId, MultiDimensionKeyAndValueVo multiDimensionKeyAndValueVo) {
        long endTime = System.currentTimeMillis();
        multiDimensionKeyAndValueVo.setEndTime(endTime);
        // The lookback is configured in seconds, so 3600 gives a window from one hour before now
        // up to now.
        multiDimensionKeyAndValueVo.setStartTime(endTime - multiDimensionConfig.getDimensonKeyAndTimeTimeInterval() * 1000L);
        multiDimensionKeyAndValueVo.setDbName(dbName);
        MultiDimensionKeyAndValueResult multiDimensionKeyAndValueResult = new MultiDimensionKeyAndValueResult();
        //处理slice的情况
        String primaryKeysJson = metadataMapper.getPrimaryKeysByMetric(accountId,multiDimensionKeyAndValueVo.getModelId(),multiDimensionKeyAndValueVo.getMetricKey());
        List<PrimaryKey>  primaryKeys = Lists.newArrayList();
        // A missing primary key JSON leaves the list empty. An unparsable one only prints a stack
        // trace, and the method then goes on without primary key selection.
        if(StringUtils.isNotEmpty(primaryKeysJson)){
            try {
                primaryKeys = JsonMapperUtils.getMapper().readValue(primaryKeysJson, new TypeReference<List<PrimaryKey>>() {});
            } catch (JsonProcessingException e) {
                e.printStackTrace();
            }
        }
        Map<String, String> selectDimensionKeyAndValueMap = Maps.newHashMap();
        List<String> selectDimensionKeys = Lists.newArrayList();
        if(StringUtils.isNotEmpty(multiDimensionKeyAndValueVo.getMetricTags())){
            // This reassignment is why finalSelectDimensionKeyAndValueMap exists below, since the
            // lambda needs an effectively final reference.
            selectDimensionKeyAndValueMap = JsonMapperUtils.parse(multiDimensionKeyAndValueVo.getMetricTags(), Map.class);
            selectDimensionKeys.addAll(selectDimensionKeyAndValueMap.keySet());
        }


       List<String> targetSlices = Lists.newArrayList();
        // With one primary key, the whole target name is its value. With several, the target name
        // is split on "|" and slice i belongs to primary key i.
        if(primaryKeys.size() > 1){
            targetSlices = splitter.splitToList(multiDimensionKeyAndValueVo.getTargetName());
        }
        // The index also advances past keys that are not tag mappings, so slices must follow the
        // primary key order. For example, keys [metric_tags.host, metric_tags.dc] with "web01|eu"
        // select host=web01 and dc=eu. Fewer slices than keys makes get(i) throw
        // IndexOutOfBoundsException.
        for (int i = 0;i< primaryKeys.size();i++) {
            String mappingKey = primaryKeys.get(i).getMappingKey();
            if(mappingKey.startsWith("metric_tags")){
                // Strips the "metric_tags." prefix to get the tag name, so "metric_tags.host"
                // gives "host".
                String dimensionKey = mappingKey.substring("metric_tags.".length());
                selectDimensionKeys.add(dimensionKey);
                String value = null;
                if(CollectionUtils.isNotEmpty(targetSlices)){
                    value = targetSlices.get(i);
                }else{
                    value = multiDimensionKeyAndValueVo.getTargetName();
                }
                selectDimensionKeyAndValueMap.put(dimensionKey, value);
            }

        }
        Map<String,List<MultiDimensionValueVo>> resultMap = Maps.newHashMap();
        Map<String, String> finalSelectDimensionKeyAndValueMap = selectDimensionKeyAndValueMap;
        // The dimension key is set on the request object, which is the mapper's only argument, so
        // each call sees the key of its own iteration.
        multiDimensionKeyAndValueVo.getDimensionKeys().forEach(d -> {
            multiDimensionKeyAndValueVo.setDimensionKey(d);
            List<MultiDimensionValueVo> multiDimensionValueVos = Lists.newArrayList();
            List<String> metricKeyDimensionValueMapList = detailMetadataMapper.getDimensionValueList(multiDimensionKeyAndValueVo);
            metricKeyDimensionValueMapList.forEach(m -> {
                MultiDimensionValueVo multiDimensionValueVo = new MultiDimensionValueVo();
                // A value is marked selected only when its key was chosen and the value equals the
                // chosen value exactly as a string.
                multiDimensionValueVo.setSelect(selectDimensionKeys.contains(d)&& m.equals(finalSelectDimensionKeyAndValueMap.get(d)));
                multiDimensionValueVo.setDimensionValue(m);
                multiDimensionValueVos.add(multiDimensionValueVo);
            });
            resultMap.put(d,multiDimensionValueVos);
        });

        multiDimensionKeyAndValueResult.setDimensionMap(resultMap);
        return multiDimensionKeyAndValueResult;
    }
    /**
     * Submits an analysis task unless an equal task with a status other than 2 already exists, in
     * which case that id is returned without contacting the service. The result query writes
     * status 2 on timeout or failure, so such tasks can be submitted again under the same id. The
     * method is synchronized, so the lookup and insert of two identical requests on this bean
     * cannot interleave. The task row is inserted before the gRPC call and stays in place if the
     * call throws.
     */
    @Override
    public synchronized MultiDimensionAlgorithmSubmitResult submitMultiDimensionAlgoritmTask(long accountId, long userId, MultiDimensionAlgorithmTaskSubmitVo multiDimensionAlgorithmTaskSubmitVo) {
        MultiDimensionAlgorithmSubmitResult multiDimensionAlgorithmResult = new MultiDimensionAlgorithmSubmitResult();

        //情况一 进行分析 情况二 插入一条数据
        String submitId = buildAlgorithmAnalysisId(multiDimensionAlgorithmTaskSubmitVo);

        // The parameter JSON is built once and used in both the stored row and the request, so
        // both carry identical text.
        String algorithmParamter = buildAlogorithmParmater(multiDimensionAlgorithmTaskSubmitVo);

        Example example = new Example(AlgorithmDimensionTask.class);
        Example.Criteria criteria = example.createCriteria();
        criteria.andEqualTo("algorithmAnalysisId",submitId);
        // Excluding status 2 lets a timed-out or failed analysis be run again.
        criteria.andNotEqualTo("status",2);
        List<AlgorithmDimensionTask> algorithmDimensionTasks = alogorithmDimensionTaskMapper.selectByExample(example);
        // An existing task is reused even while it is still running, and the caller polls
        // queryMultiDimensionAlgoritmTask with the returned id.
        if(CollectionUtils.isNotEmpty(algorithmDimensionTasks)){
            multiDimensionAlgorithmResult.setAlgorithmAnalysisId(submitId);
            return multiDimensionAlgorithmResult;
        }
        AlgorithmDimensionTask algorithmDimensionTask = new AlgorithmDimensionTask();
        algorithmDimensionTask.setAlgorithmGenericName(multiDimensionAlgorithmTaskSubmitVo.getAlgorithmGenericName());
        algorithmDimensionTask.setAlgorithmAnalysisId(submitId);
        algorithmDimensionTask.setStartTime(String.valueOf(multiDimensionAlgorithmTaskSubmitVo.getStartTime()));
        algorithmDimensionTask.setEndTime(String.valueOf(multiDimensionAlgorithmTaskSubmitVo.getEndTime()));
        algorithmDimensionTask.setAbnormalTime(String.valueOf(multiDimensionAlgorithmTaskSubmitVo.getAbnormalTime()));
        algorithmDimensionTask.setMetricKey(multiDimensionAlgorithmTaskSubmitVo.getMetricKey());
        algorithmDimensionTask.setAlertId(multiDimensionAlgorithmTaskSubmitVo.getAlertId());
        algorithmDimensionTask.setDimensionConfig(JsonMapperUtils.toJSONString(multiDimensionAlgorithmTaskSubmitVo.getDimensionConfig()));
        algorithmDimensionTask.setAnalysisDimension(JsonMapperUtils.toJSONString(multiDimensionAlgorithmTaskSubmitVo.getAnalysisimension()));
        algorithmDimensionTask.setDimensionTable(multiDimensionAlgorithmTaskSubmitVo.getDimensionTable());
        algorithmDimensionTask.setAlgorithmParameter(algorithmParamter);
        algorithmDimensionTask.setCreationTime(new Date());
        algorithmDimensionTask.setModifiedTime(new Date());
        // Status 0 is the initial state, which queryMultiDimensionAlgoritmTask later changes to 1
        // or 2.
        algorithmDimensionTask.setStatus(0);
        alogorithmDimensionTaskMapper.insertSelective(algorithmDimensionTask);


        //构建请求
        long interval = TimeIntervalUtils.toMilliSeconds(multiDimensionAlgorithmTaskSubmitVo.getMetricInterval());
        // The analysis window is the abnormal time plus and minus a configured number of
        // intervals. For example, interval 60000 ms and period 30 give 1800000, so abnormal time
        // 10000000 yields 8200000 to 11800000. buildSql computes the same window on its own, so
        // the two must be changed together.
        long multiInterval = multiDimensionConfig.getAlgorithmAnalysisTimePeriod() * interval;
        long startTime = multiDimensionAlgorithmTaskSubmitVo.getAbnormalTime() - multiInterval;
        long endTime = multiDimensionAlgorithmTaskSubmitVo.getAbnormalTime() + multiInterval;

       // Start and end here are the widened window, not the task's own start and end, which appear
       // only in the row and in the id.
       AlgorithmRequest.Builder builder = AlgorithmRequest.newBuilder()
                .setAlertId(multiDimensionAlgorithmTaskSubmitVo.getAlertId())
                .setStartTime(startTime)
                .setEndTime(endTime)
                .setAlgorithmName(multiDimensionAlgorithmTaskSubmitVo.getAlgorithmGenericName())
                .setAlgorithmParameter(algorithmParamter)
                .setQuerySql(buildSql(multiDimensionAlgorithmTaskSubmitVo))
                .setDimensionConfig(JsonMapperUtils.toJSONString(multiDimensionAlgorithmTaskSubmitVo.getDimensionConfig()))
               .setAlgorithmAnalysisId(submitId);

        try {
            AlgorithmServiceGrpc.AlgorithmServiceBlockingStub blockingStub = grpcDimensionClientService.getBlockingStub();
            AlgorithmRequest algorithmRequest = builder.build();
            log.info("submit algotithm dimension builder.build(): {}",algorithmRequest);
            AlgorithmResponse algorithmResponse = blockingStub.algorithmService(algorithmRequest);
            // Only a response code of "1" counts as accepted, and any other code throws.
            if (!algorithmResponse.getCode().equals("1")) {
                log.error("submit algotithm dimension fail");
                throw new BaseException("submit algotithm dimension fail");
            }
            log.info("submit algotithm dimension success");
            multiDimensionAlgorithmResult.setAlgorithmAnalysisId(submitId);
            return multiDimensionAlgorithmResult;
        }catch (Exception e){
            log.error("submit algotithm dimension error",e);
            throw new BaseException("submit algotithm dimension error");
        }
    }

    /**
     * Turns the caller's parameter JSON into the payload for the algorithm service, with the
     * interval given in seconds where queries use milliseconds. For algorithms other than
     * "insight_finder", the JSON must hold a map under the algorithm's own name, which gets
     * outlier_time set to the abnormal time; if that entry is missing, a NullPointerException is
     * thrown. For "insight_finder", the insight parameters are replaced by an empty map. The fixed
     * fields name the columns of buildSql's query: metric_time orders the rows, metric_value is
     * the measure, and the analysis dimensions are the unordered dimensions.
     */
    private String buildAlogorithmParmater(MultiDimensionAlgorithmTaskSubmitVo multiDimensionAlgorithmTaskSubmitVo) {
        String algorithmGenericName = multiDimensionAlgorithmTaskSubmitVo.getAlgorithmGenericName();
        String algorithmParameterStr = multiDimensionAlgorithmTaskSubmitVo.getAlgorithmParameterStr();
        MultiDimensionAlgorithmGeneric parse = JsonMapperUtils.parse(algorithmParameterStr, MultiDimensionAlgorithmGeneric.class);
        parse.setInterval(TimeIntervalUtils.toSeconds(multiDimensionAlgorithmTaskSubmitVo.getMetricInterval()));
        Map<String, Map<String, Object>> insightParameterMap = parse.getInsightParameters();
        if(!multiDimensionAlgorithmTaskSubmitVo.getAlgorithmGenericName().equals("insight_finder")){
            Map<String, Object> map = insightParameterMap.get(algorithmGenericName);
            map.put("outlier_time",multiDimensionAlgorithmTaskSubmitVo.getAbnormalTime());
            insightParameterMap.put(algorithmGenericName,map);
        }else{
            Map<String,Map<String,Object>> temp = Maps.newHashMap();
            parse.setInsightParameters(temp);
        }
        parse.setOrderDimensions(Lists.newArrayList("metric_time"));
        parse.setDisorderDimensions(multiDimensionAlgorithmTaskSubmitVo.getAnalysisimension());
        parse.setMeasures(Lists.newArrayList("metric_value"));
        parse.setDateName("metric_time");
        parse.setDrillDownMode(multiDimensionConfig.getAlgorithmDrillDownMode());
        parse.setDrillDepth(multiDimensionConfig.getAlgorithmDrillDepth());
        parse.setK(multiDimensionConfig.getAlgorithmK());
        parse.setMaxRunningTime(multiDimensionConfig.getAlgorithmMaxRunningTime());
        return JsonMapperUtils.toJSONString(parse);
    }

    /**
     * Derives a deterministic id as the 32-character MD5 hex of a string built in this order:
     * alert id, start, end and abnormal times joined by "_", then the analysis dimensions JSON,
     * the algorithm name, "_" and the dimension config JSON. Equal submissions therefore map to
     * the same id, which the duplicate check in submitMultiDimensionAlgoritmTask relies on. Any
     * difference in the serialized JSON, including field order, changes the id.
     */
    private String buildAlgorithmAnalysisId(MultiDimensionAlgorithmTaskSubmitVo multiDimensionAlgorithmTaskSubmitVo) {
        String connector = "_";
        StringBuilder stringBuilder =  new StringBuilder();
        stringBuilder.append(multiDimensionAlgorithmTaskSubmitVo.getAlertId())
                .append(connector)
                .append(multiDimensionAlgorithmTaskSubmitVo.getStartTime())
                .append(connector)
                .append(multiDimensionAlgorithmTaskSubmitVo.getEndTime())
                .append(connector)
                .append(multiDimensionAlgorithmTaskSubmitVo.getAbnormalTime())
                .append(JsonMapperUtils.toJSONString(multiDimensionAlgorithmTaskSubmitVo.getAnalysisimension()))
                .append(multiDimensionAlgorithmTaskSubmitVo.getAlgorithmGenericName())
                .append(connector)
                .append(JsonMapperUtils.toJSONString(multiDimensionAlgorithmTaskSubmitVo.getDimensionConfig()));
        String md5 = DigestUtils.md5Hex(stringBuilder.toString());
        log.info("submit algorithm str:{},id:{}",stringBuilder.toString(),md5);
        return md5;
    }

    /**
     * Renders the query that the algorithm service runs over the analysis window. Rows are
     * bucketed by rounding metric_time up to the next interval boundary: with 60000 ms, a time of
     * 61000 becomes ceiling(1.0167) * 60000 = 120000. The rows are then aggregated per bucket, key
     * and tags with the requested function. The window excludes its start and includes its end.
     * The table name and metric key are escaped for their quoting, while the database name comes
     * from configuration and the function from the enum.
     */
    private String buildSql(MultiDimensionAlgorithmTaskSubmitVo multiDimensionAlgorithmTaskSubmitVo) {
        String sqlTemplate = "SELECT metric_key,metric_tags,toInt64(ceiling(metric_time / ${intervalMs})) * ${intervalMs} as metric_time, ${aggFunction}(metric_value)" +
                " as metric_value " +
                "FROM `${dbName}`.`${tableName}` " +
                "WHERE metric_time > ${startTime} " +
                "AND metric_time <= ${endTime}  " +
                "AND metric_key = '${metricKey}' " +
                "${dimensionConditionSql} " +
                "GROUP BY metric_time,metric_key,metric_tags ";
        Template template = groupTemplate.getTemplate(sqlTemplate);
        long interval = TimeIntervalUtils.toMilliSeconds(multiDimensionAlgorithmTaskSubmitVo.getMetricInterval());
        long multiInterval = multiDimensionConfig.getAlgorithmAnalysisTimePeriod() * interval;
        long startTime = multiDimensionAlgorithmTaskSubmitVo.getAbnormalTime() - multiInterval;
        long endTime = multiDimensionAlgorithmTaskSubmitVo.getAbnormalTime() + multiInterval;
        // Binding names must match the ${...} names in the template text exactly.
        template.binding("dbName",dbName);
        template.binding("aggFunction",multiDimensionAlgorithmTaskSubmitVo.getAggFuncEnum().getValue());
        template.binding("tableName",escapeSqlIdentifier(multiDimensionAlgorithmTaskSubmitVo.getDimensionTable()));
        template.binding("metricKey",escapeSqlValue(multiDimensionAlgorithmTaskSubmitVo.getMetricKey()));
        template.binding("intervalMs",TimeIntervalUtils.toMilliSeconds(multiDimensionAlgorithmTaskSubmitVo.getMetricInterval()));
        template.binding("startTime",startTime);
        template.binding("endTime",endTime);
        // Dimension conditions are read from the dimension config, which must be non-null here.
        template.binding("dimensionConditionSql", getDimensionConditionSql(multiDimensionAlgorithmTaskSubmitVo.getDimensionConfig().getDimensionConditions()));
        String render = template.render();
        log.info("submit algorithm sql:{}",render);
        return render;
    }

    // escapes a name for use inside a backtick-quoted SQL identifier
    private String escapeSqlIdentifier(String name) {
        if (name == null) {
            return null;
        }
        // Backslashes are doubled before backticks are escaped, because the reverse order would
        // also double the backslash added for each backtick. For example, a`b becomes a\`b.
        return name.replace("\\", "\\\\").replace("`", "\\`");
    }

    // escapes a value for use inside a single-quoted SQL string literal
    private String escapeSqlValue(Object value) {
        if (value == null) {
            return null;
        }
        // Any value is first turned into text with String.valueOf, so numbers and lists are
        // escaped in their string form. The same ordering as for identifiers applies, so it's
        // becomes it\'s.
        return String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'");
    }


    /**
     * Builds the extra WHERE fragments appended after the template's fixed conditions. Each
     * fragment begins with AND so it chains onto them, and an empty or null list yields an empty
     * string. Only IN, NOT_IN, LIKE, NOT_LIKE, EQUALS and NOT_EQUALS produce text, and any other
     * comparison is ignored. The operator text comes from the enum's compare value, and keys and
     * values are escaped for single quotes.
     */
    public String getDimensionConditionSql(List<DimensionCondition> dimensionConditions) {
        StringBuilder dimensionConditionSqlStringBuilder = new StringBuilder("");
        if(CollectionUtils.isNotEmpty(dimensionConditions)){
            dimensionConditions.stream().forEach(d ->{
                // For list comparisons the values must be a List. A null or empty list skips only
                // this condition, since return leaves the lambda for this one element.
                if(d.getCompare() == CompareEnum.IN || d.getCompare() == CompareEnum.NOT_IN){
                    List value = (List)d.getValues();
                    if (value == null || value.size() == 0) {
                        return ;
                    }
                    // String tags are read as plain strings and other JSON types as raw text, so a
                    // numeric tag 5 compares against '5'. For key host and values [a, b], this
                    // yields AND if(JSONType(metric_tags, 'host') = 'String', ...) followed by the
                    // operator and ('a','b').
                    dimensionConditionSqlStringBuilder.append("AND if(JSONType(metric_tags, '" + escapeSqlValue(d.getKey()) + "') = 'String', JSONExtractString(metric_tags, '" + escapeSqlValue(d.getKey()) + "'), JSONExtractRaw(metric_tags, '" + escapeSqlValue(d.getKey()) + "')) ")
                            .append(d.getCompare().getCompareValue()+
                                    " (");
                    // The last value gets no trailing comma, which gives a list like 'a','b','c'.
                    for (int i = 0; i < value.size(); i++) {
                        if (i == value.size() - 1) {
                            dimensionConditionSqlStringBuilder.append("'").append(escapeSqlValue(value.get(i))).append("'");
                        } else {
                            dimensionConditionSqlStringBuilder.append("'").append(escapeSqlValue(value.get(i))).append("',");
                        }
                    }
                    dimensionConditionSqlStringBuilder.append(")");
                }
                // Matches the value as a substring by wrapping it in % on both sides. The whole
                // values object is turned into one piece of text.
                if(d.getCompare() == CompareEnum.LIKE || d.getCompare() == CompareEnum.NOT_LIKE){
                    dimensionConditionSqlStringBuilder.append(" AND toString(JSONExtractRaw(metric_tags, '")
                            .append(escapeSqlValue(d.getKey()))
                            .append("')) "+d.getCompare().getCompareValue()+" ")
                            .append("CONCAT('%',toString('")
                            .append(escapeSqlValue(d.getValues()))
                            .append("'),'%')");
                }
                // Compares the tag's raw JSON text with the value as a quoted string.
                if(d.getCompare() == CompareEnum.EQUALS || d.getCompare() == CompareEnum.NOT_EQUALS){
                    dimensionConditionSqlStringBuilder.append(" AND toString(JSONExtractRaw(metric_tags, '")
                            .append(escapeSqlValue(d.getKey()))
                            .append("')) "+d.getCompare().getCompareValue()+" '")
                            .append(escapeSqlValue(d.getValues()))
                            .append("' ");

                }

            });
        }
        return dimensionConditionSqlStringBuilder.toString();
    }


    /**
     * Returns the latest task for the analysis id, or for the alert id when no analysis id is
     * given, skipping status-2 tasks, and derives its status from result rows. With no rows, a
     * task older than the maximum running time plus 30 seconds is marked 2 with a timeout message;
     * otherwise it stays 0. With rows, any status-1 row gives status 1 with details, else any
     * status-2 row gives 2 with that row's error, else 0. Non-zero statuses are written back to
     * the task, and no matching task yields an empty response.
     */
    @Override
    public MultiDimensionAlgorithmResultQueryResp queryMultiDimensionAlgoritmTask(long accountId, long userId, MultiDimensionAlgorithmResultQueryVo multiDimensionAlgorithmResultQueryVo) {
        MultiDimensionAlgorithmResultQueryResp multiDimensionAlgorithmResultQueryResp = new MultiDimensionAlgorithmResultQueryResp();

        Condition condition = new Condition(AlgorithmDimensionTask.class);
        Example.Criteria criteria = condition.createCriteria();
        if (StringUtils.isNotEmpty(multiDimensionAlgorithmResultQueryVo.getAlgorithmAnalysisId())) {
            criteria.andEqualTo("algorithmAnalysisId", multiDimensionAlgorithmResultQueryVo.getAlgorithmAnalysisId());
        } else {
            criteria.andEqualTo("alertId", multiDimensionAlgorithmResultQueryVo.getAlertId());
        }
        criteria.andNotEqualTo("status",2);
        // Sorted newest first, so get(0) picks the most recent matching task when an alert has
        // several.
        condition.orderBy("creationTime").desc();
        List<AlgorithmDimensionTask> algorithmDimensionTasks = alogorithmDimensionTaskMapper.selectByExample(condition);

        AlgorithmDimensionTask algorithmDimensionTask = null;
        if (CollectionUtils.isNotEmpty(algorithmDimensionTasks)) {
            algorithmDimensionTask = algorithmDimensionTasks.get(0);
            List<MultiDimensionDbAlgorithmResult> multiDimensionDbAlgorithmResults = alogorithmDimensionResultMapper.getMultiDimensionDbAlgorithmResult(algorithmDimensionTask.getAlgorithmAnalysisId());
            DateTime dateTime = new DateTime();
            //超时
            if (dateTime.getMillis() - new DateTime(algorithmDimensionTask.getCreationTime()).getMillis() > multiDimensionConfig.getAlgorithmMaxRunningTime() * 1000 + 30 * 1000 && CollectionUtils.isEmpty(multiDimensionDbAlgorithmResults)) {
                // For example, a maximum running time of 300 seconds sets the limit at 330000 ms
                // after creation. The timeout applies only while no result rows exist.
                multiDimensionAlgorithmResultQueryResp.setStatus(2);
                multiDimensionAlgorithmResultQueryResp.setErrorMsg("已经超时");
                if (multiDimensionAlgorithmResultQueryResp.getStatus().intValue() != 0) {
                    // Once written, status 2 hides this task from later lookups. The next query by
                    // alert id then returns an older task or an empty response, and resubmitting
                    // the same request creates a new row.
                    alogorithmDimensionTaskMapper.updateByAlgorithmAnalysisId(algorithmDimensionTask.getAlgorithmAnalysisId(), multiDimensionAlgorithmResultQueryResp.getStatus());
                }
                multiDimensionAlgorithmResultQueryResp.setAlgorithmAnalysisId(algorithmDimensionTask.getAlgorithmAnalysisId());
                multiDimensionAlgorithmResultQueryResp.setAlertId(algorithmDimensionTask.getAlertId());
                multiDimensionAlgorithmResultQueryResp.setAlgorithmGenericsName(algorithmDimensionTask.getAlgorithmGenericName());
                multiDimensionAlgorithmResultQueryResp.setAlgorithmParameterStr(algorithmDimensionTask.getAlgorithmParameter());
                // Returns without details, since there are no result rows to report.
                return multiDimensionAlgorithmResultQueryResp;
            }
            //分析成功 或 分析等待结果 失败
            List<MultiDimensionAlgorithmDetail> multiDimensionAlgorithmDetails = Lists.newArrayList();
            if (CollectionUtils.isNotEmpty(multiDimensionDbAlgorithmResults)) {

                List<MultiDimensionDbAlgorithmResult> successResult = multiDimensionDbAlgorithmResults.stream().filter(new Predicate<MultiDimensionDbAlgorithmResult>() {
                    @Override
                    public boolean test(MultiDimensionDbAlgorithmResult multiDimensionDbAlgorithmResult) {
                        // getAlgorithmStatus must be non-null, because intValue() is called on it.
                        return multiDimensionDbAlgorithmResult.getAlgorithmStatus().intValue() == 1;
                    }
                }).collect(Collectors.toList());

                List<MultiDimensionDbAlgorithmResult> failResult = multiDimensionDbAlgorithmResults.stream().filter(new Predicate<MultiDimensionDbAlgorithmResult>() {
                    @Override
                    public boolean test(MultiDimensionDbAlgorithmResult multiDimensionDbAlgorithmResult) {
                        return multiDimensionDbAlgorithmResult.getAlgorithmStatus().intValue() == 2;
                    }
                }).collect(Collectors.toList());

                // Success wins over failure: if any row has status 1, failed rows are ignored and
                // only successful rows become details.
                if(CollectionUtils.isNotEmpty(successResult)) {
                    for (MultiDimensionDbAlgorithmResult multiDimensionDbAlgorithmResult : successResult) {
                        MultiDimensionAlgorithmDetail multiDimensionAlgorithmDetail = new MultiDimensionAlgorithmDetail();
                        multiDimensionAlgorithmDetail.setMetricTags(multiDimensionDbAlgorithmResult.getDimensions());
                        multiDimensionAlgorithmDetail.setScore(multiDimensionDbAlgorithmResult.getScore());
                        multiDimensionAlgorithmDetail.setDesc(multiDimensionDbAlgorithmResult.getDesc());
                        multiDimensionAlgorithmDetails.add(multiDimensionAlgorithmDetail);
                    }
                    multiDimensionAlgorithmResultQueryResp.setStatus(1);
                }else if(CollectionUtils.isNotEmpty(failResult)){
                    multiDimensionAlgorithmResultQueryResp.setStatus(2);
                    // Only the first failing row's error text is reported.
                    multiDimensionAlgorithmResultQueryResp.setErrorMsg(failResult.get(0).getAlgorithmErrorInfo());
                }else{
                    multiDimensionAlgorithmResultQueryResp.setStatus(0);
                }

            } else {
                multiDimensionAlgorithmResultQueryResp.setStatus(0);
            }

            //更新 任务 状态
            if (multiDimensionAlgorithmResultQueryResp.getStatus().intValue() != 0) {
                alogorithmDimensionTaskMapper.updateByAlgorithmAnalysisId(algorithmDimensionTask.getAlgorithmAnalysisId(), multiDimensionAlgorithmResultQueryResp.getStatus());
            }

            multiDimensionAlgorithmResultQueryResp.setAlgorithmAnalysisId(algorithmDimensionTask.getAlgorithmAnalysisId());
            multiDimensionAlgorithmResultQueryResp.setAlertId(algorithmDimensionTask.getAlertId());
            multiDimensionAlgorithmResultQueryResp.setAlgorithmGenericsName(algorithmDimensionTask.getAlgorithmGenericName());
            multiDimensionAlgorithmResultQueryResp.setAlgorithmParameterStr(algorithmDimensionTask.getAlgorithmParameter());

            // Removes null-valued tags and metric_time from each detail's tags JSON, so
            // {"host":"a","metric_time":123,"dc":null} becomes {"host":"a"}. The tags must be a
            // JSON object.
            multiDimensionAlgorithmDetails.forEach(e -> {
                String metricTags = e.getMetricTags();
                Map<String,Object> objectObjectHashMap = Maps.newHashMap();
                Map parse = JsonMapperUtils.parse(metricTags, Map.class);
                for (Object o : parse.keySet()) {
                    if(parse.get(o) != null && !o.equals("metric_time")){
                        objectObjectHashMap.put(String.valueOf(o),parse.get(o));
                    }
                }
                e.setMetricTags(JsonMapperUtils.toJSONString(objectObjectHashMap));

            });
            multiDimensionAlgorithmResultQueryResp.setMultiDimensionAlgorithmDetails(multiDimensionAlgorithmDetails);
        }

        return multiDimensionAlgorithmResultQueryResp;
    }

    /**
     * Compares a normal time with an abnormal time for each group dimension list. Both times are
     * floored to the interval, and each comparison window is the single interval ending there:
     * interval 60000 and abnormal time 125000 give 60000 to 120000. Three windows are queried for
     * the ungrouped total and for each group: normal, abnormal, and the recent window of
     * currentTimeInterval ending at the raw abnormal time. Each group's list starts with a "*"
     * entry, followed by one entry per tag combination seen in the normal or abnormal window.
     */
    @Override
    public MultiDimensionGraphDetailResult getMultiDimensionGraphDetai(long accountId, long userId, MultiDimensionDetailQueryVo multiDimensionDetailQueryVo) {
        long interval = TimeIntervalUtils.toMilliSeconds(multiDimensionDetailQueryVo.getMetricInterval());
        long normalEndTime = (multiDimensionDetailQueryVo.getNormalTime() / interval) * interval;
        long abnormalEndTime = (multiDimensionDetailQueryVo.getAbnormalTime() / interval) * interval;
        long normalStartTime = normalEndTime - interval;
        long abnormalStartTime = abnormalEndTime - interval;
        Map<String,List<MultiDimensionGraphDetail>> resultMap = Maps.newHashMap();
        List<List<String>> groupDimensions = multiDimensionDetailQueryVo.getGroupDimensions();
        //获取根,即 维度 为空 * 的所有数据
        MultiDimensionDbQuery multiDimensionDbQueryAll = new MultiDimensionDbQuery();
        multiDimensionDbQueryAll.setMetricKey(multiDimensionDetailQueryVo.getMetricKey());
        multiDimensionDbQueryAll.setQueryDb(dbName);
        multiDimensionDbQueryAll.setQueryTable(multiDimensionDetailQueryVo.getDimensionTable());
        // One query object is reused for the three ungrouped queries, so each start and end must
        // be set before its mapper call. The returned lists are separate objects.
        multiDimensionDbQueryAll.setStartTime(normalStartTime);
        multiDimensionDbQueryAll.setEndTime(normalEndTime);
        multiDimensionDbQueryAll.setIntervalMs(interval);
        // Unlike the group queries, this one sets tags to "*" and an empty aggregate dimension
        // list.
        multiDimensionDbQueryAll.setTags("*");
        multiDimensionDbQueryAll.setAggreDimension(Lists.newArrayList());
        multiDimensionDbQueryAll.setAggFunction(multiDimensionDetailQueryVo.getAggFuncEnum().getValue());
        multiDimensionDbQueryAll.setDimensionConfig(multiDimensionDetailQueryVo.getDimensionConfig());
        List<MultiDimensionDbResult> normalListAll = detailMetadataMapper.selectMultiDimensionMetricData(multiDimensionDbQueryAll);

        multiDimensionDbQueryAll.setStartTime(abnormalStartTime);
        multiDimensionDbQueryAll.setEndTime(abnormalEndTime);
        List<MultiDimensionDbResult> abnormalAll = detailMetadataMapper.selectMultiDimensionMetricData(multiDimensionDbQueryAll);

        // The recent window ends at the unfloored abnormal time, unlike the comparison windows.
        long currentTimeEndTime = multiDimensionDetailQueryVo.getAbnormalTime();
        long currentTimeStartTime = currentTimeEndTime - currentTimeInterval;
        multiDimensionDbQueryAll.setStartTime(currentTimeStartTime);
        multiDimensionDbQueryAll.setEndTime(currentTimeEndTime);

        List<MultiDimensionDbResult> lastetIntervalAll = detailMetadataMapper.selectMultiDimensionMetricData(multiDimensionDbQueryAll);
        for (List<String> groupDimension : groupDimensions) {
            List<MultiDimensionGraphDetail> multiDimensionGraphDetails = Lists.newArrayList();
            MultiDimensionDbQuery multiDimensionDbQuery = new MultiDimensionDbQuery();
            multiDimensionDbQuery.setMetricKey(multiDimensionDetailQueryVo.getMetricKey());
            multiDimensionDbQuery.setQueryDb(dbName);
            multiDimensionDbQuery.setQueryTable(multiDimensionDetailQueryVo.getDimensionTable());
            multiDimensionDbQuery.setStartTime(normalStartTime);
            multiDimensionDbQuery.setEndTime(normalEndTime);
            multiDimensionDbQuery.setIntervalMs(interval);
            multiDimensionDbQuery.setAggFunction(multiDimensionDetailQueryVo.getAggFuncEnum().getValue());
            multiDimensionDbQuery.setDimensionConfig(multiDimensionDetailQueryVo.getDimensionConfig());
            multiDimensionDbQuery.setAggreDimension(groupDimension);
            multiDimensionDbQuery.setAggreDimensionStr(JsonMapperUtils.toJSONString(groupDimension));


            // A fresh query per group leaves the ungrouped query unchanged, and within the group
            // the same object is re-timed before each call.
            List<MultiDimensionDbResult> normalList = detailMetadataMapper.selectMultiDimensionMetricData(multiDimensionDbQuery);
            Map<String, List<MultiDimensionDbResult>> normalListMap = Maps.newHashMap();
            Map<String, List<MultiDimensionDbResult>> abNormalListMap = Maps.newHashMap();
            if(CollectionUtils.isNotEmpty(normalList)){
                normalListMap  = normalList.stream().collect(Collectors.groupingBy(MultiDimensionDbResult::getMetricTags));
            }

            multiDimensionDbQuery.setStartTime(abnormalStartTime);
            multiDimensionDbQuery.setEndTime(abnormalEndTime);
            List<MultiDimensionDbResult> abnormalList = detailMetadataMapper.selectMultiDimensionMetricData(multiDimensionDbQuery);
            if(CollectionUtils.isNotEmpty(abnormalList)){
                abNormalListMap  = abnormalList.stream().collect(Collectors.groupingBy(MultiDimensionDbResult::getMetricTags));
            }

            currentTimeEndTime = multiDimensionDetailQueryVo.getAbnormalTime();
            currentTimeStartTime = currentTimeEndTime - currentTimeInterval;
            multiDimensionDbQuery.setStartTime(currentTimeStartTime);
            multiDimensionDbQuery.setEndTime(currentTimeEndTime);

            List<MultiDimensionDbResult> lastetIntervalList = detailMetadataMapper.selectMultiDimensionMetricData(multiDimensionDbQuery);

            // The "*" entry is rebuilt for every group from the same ungrouped lists, so every
            // group's list begins with an identical entry.
            addMultiDimensionGraphDetails(multiDimensionGraphDetails, "*", normalListAll,abnormalAll,lastetIntervalAll,normalListAll,abnormalAll);

            // Only tags present in the normal or abnormal window get an entry, and the set removes
            // duplicates. Tags seen only in the recent window are left out.
            HashSet<String> metricTags = Sets.newHashSet();
            metricTags.addAll(normalListMap.keySet());
            metricTags.addAll(abNormalListMap.keySet());
            for (String metricTag : metricTags) {
               addMultiDimensionGraphDetails(multiDimensionGraphDetails, metricTag, normalList,abnormalList,lastetIntervalList,normalListAll,abnormalAll);
            }
            // Keys the group by its dimension names, so ["host","dc"] gives "host-dc". Two lists
            // that join to the same text overwrite each other.
            String join = joiner.join(groupDimension);
            resultMap.put(join, multiDimensionGraphDetails);
        }
        MultiDimensionGraphDetailResult multiDimensionGraphDetailResult = new MultiDimensionGraphDetailResult();
        multiDimensionGraphDetailResult.setAbnormalTime(multiDimensionDetailQueryVo.getAbnormalTime());
        multiDimensionGraphDetailResult.setNormalTime(multiDimensionDetailQueryVo.getNormalTime());
        multiDimensionGraphDetailResult.setResultMap(resultMap);
        return multiDimensionGraphDetailResult;
    }

    /**
     * Asks the algorithm service for its algorithms with an empty request and returns one entry
     * per algorithm, pairing the name with its parameter JSON. An empty paradigm string counts as
     * failure, and every exception is logged and rethrown as a generic BaseException.
     */
    @Override
    public List<MultiDimensionAlgorithmGenericResp> multiDimensionAlgorithmGenericList(long accountId, long userId) {
        List<MultiDimensionAlgorithmGenericResp> multiDimensionAlgorithmGenericResps = Lists.newArrayList();
        AlgorithmRecommendParadigmRequest.Builder builder = AlgorithmRecommendParadigmRequest.newBuilder();

        try {
            AlgorithmServiceGrpc.AlgorithmServiceBlockingStub blockingStub = grpcDimensionClientService.getBlockingStub();
            AlgorithmRecommendParadigmRequest request = builder.build();
            log.info("submit algotithm dimension builder.build(): {}",request);
            AlgorithmRecommendParadigmResponse algorithmRecommendParadigmResponse = blockingStub.algorithmRecommendParadigmService(request);
            String paradigm = algorithmRecommendParadigmResponse.getParadigm();
            if (!StringUtils.isNotEmpty(paradigm)) {
                log.error("submit algotithm dimension fail");
                throw new BaseException("submit algotithm dimension fail");
            }
            // The paradigm is parsed as a map from algorithm name to parameters, and each value is
            // serialized back to JSON text for the response.
            Map<String, MultiDimensionAlgorithmGeneric> multiDimensionAlgorithmGenericMap = JsonMapperUtils.parse(paradigm, Map.class);
            for (Map.Entry<String, MultiDimensionAlgorithmGeneric> entry : multiDimensionAlgorithmGenericMap.entrySet()) {
                multiDimensionAlgorithmGenericResps.add(new MultiDimensionAlgorithmGenericResp(entry.getKey(), JsonMapperUtils.toJSONString(entry.getValue())));
            }
            return multiDimensionAlgorithmGenericResps;
        }catch (Exception e){
            log.error("submit algotithm dimension error",e);
            throw new BaseException("submit algotithm dimension error");
        }
    }


    /**
     * Builds one detail entry for a tag key. Each list is grouped by tags and looked up by the
     * key, so the key must equal the rows' metric tags text exactly. The label is "*" for the
     * ungrouped entry; otherwise it is the tag values joined with "-", so {"host":"a","dc":"x"}
     * gives "a-x" in the parsed map's key order. The curve comes from the recent window. Normal
     * and abnormal values take the first row of the key's group, rounded to two decimals.
     */
    private void addMultiDimensionGraphDetails(List<MultiDimensionGraphDetail> multiDimensionGraphDetails,String key, List<MultiDimensionDbResult> normalList,List<MultiDimensionDbResult> abnormalList,List<MultiDimensionDbResult> lastetIntervalAll,List<MultiDimensionDbResult> normalListAll,List<MultiDimensionDbResult>  abnormalListAll) {

        Map<String,List<MultiDimensionDbResult>> normalListMap = Maps.newHashMap();
        Map<String,List<MultiDimensionDbResult>> abnormalListMap = Maps.newHashMap();
        Map<String,List<MultiDimensionDbResult>> lastetIntervalListMap = Maps.newHashMap();
        if(CollectionUtils.isNotEmpty(normalList)){
             normalListMap  = normalList.stream().collect(Collectors.groupingBy(MultiDimensionDbResult::getMetricTags));
        }
        if(CollectionUtils.isNotEmpty(abnormalList)){
            abnormalListMap  = abnormalList.stream().collect(Collectors.groupingBy(MultiDimensionDbResult::getMetricTags));
        }
        if(CollectionUtils.isNotEmpty(lastetIntervalAll)){
            lastetIntervalListMap = lastetIntervalAll.stream().collect(Collectors.groupingBy(MultiDimensionDbResult::getMetricTags));
        }

        MultiDimensionGraphDetail multiDimensionGraphDetail = new MultiDimensionGraphDetail();
        String value ;
        if("*".equals(key)){
            value = key;
        }else{
            Map parse = JsonMapperUtils.parse(key, Map.class);
            List<Object> objects = Lists.newArrayList();
            for (Object o : parse.keySet()) {
                objects.add(parse.get(o));
            }
            // Null tag values are dropped by the joiner, so {"host":"a","dc":null} gives "a".
            value = joiner.join(objects);
        }
        multiDimensionGraphDetail.setMetricTags(value);
        multiDimensionGraphDetail.setResult(buildMetricGraphList(lastetIntervalListMap.get(key)));
        if(CollectionUtils.isNotEmpty(normalListMap.get(key))){
            multiDimensionGraphDetail.setNormalValue(BigDecimal.valueOf(normalListMap.get(key).get(0).getMetricValue())
                    .setScale(2, BigDecimal.ROUND_HALF_UP)
                    .doubleValue());
        }
        if(CollectionUtils.isNotEmpty(abnormalListMap.get(key))){
            multiDimensionGraphDetail.setAbnormalValue(BigDecimal.valueOf(abnormalListMap.get(key).get(0).getMetricValue())
                    .setScale(2, BigDecimal.ROUND_HALF_UP)
                    .doubleValue());
        }

        // The change rate needs both values, since it subtracts one from the other.
        if(multiDimensionGraphDetail.getNormalValue() != null   && multiDimensionGraphDetail.getAbnormalValue() != null){
            multiDimensionGraphDetail.setChangeRate(getChange(multiDimensionGraphDetail.getNormalValue(),multiDimensionGraphDetail.getAbnormalValue()));
        }

        // Besides both values, the contribution rate needs total rows, and it takes the first row
        // of each ungrouped list as the totals.
        if(multiDimensionGraphDetail.getNormalValue() != null   && multiDimensionGraphDetail.getAbnormalValue() != null && CollectionUtils.isNotEmpty(abnormalListAll)){
            multiDimensionGraphDetail.setContributionRate(getContributionRate(multiDimensionGraphDetail.getNormalValue()
                    ,multiDimensionGraphDetail.getAbnormalValue(),normalListAll.get(0).getMetricValue(),abnormalListAll.get(0).getMetricValue()));
        }

        multiDimensionGraphDetails.add(multiDimensionGraphDetail);
    }

    /**
     * Copies rows into points in the order they are returned, without sorting or gap filling, so
     * the curve holds only buckets that exist. Null values stay empty, and other values are
     * rounded half up to two decimals.
     */
    private List<MetricGraph> buildMetricGraphList(List<MultiDimensionDbResult> value) {
        List<MetricGraph> metricGraphList = Lists.newArrayList();
        if(CollectionUtils.isEmpty(value)){
            return metricGraphList;
        }
        for (MultiDimensionDbResult multiDimensionDbResult : value) {
            MetricGraph metricGraph = new MetricGraph();
            metricGraph.setTime(multiDimensionDbResult.getMetricTime());
            if(multiDimensionDbResult.getMetricValue() != null){
                metricGraph.setCurrentValue(BigDecimal.valueOf(multiDimensionDbResult.getMetricValue())
                        .setScale(2, BigDecimal.ROUND_HALF_UP)
                        .doubleValue());
            }

            metricGraphList.add(metricGraph);
        }
        return metricGraphList;
    }

    /**
     * Computes the share of the total change caused by one tag combination: (abnormal - normal) /
     * (abnormalAll - normalAll). Each difference is rounded to 4 places, and so is the quotient,
     * half up. For example, 10 to 30 against a total of 100 to 140 gives 20 / 40 = 0.5. A total
     * change of zero returns 0 instead of dividing, and for the "*" entry the result is 1 whenever
     * the total changed.
     */
    private Double getContributionRate(Double normalValue,Double abnormalValue,Double normalAllValue,Double abnormalAllValue) {
        // new BigDecimal(double) keeps the full binary expansion, which setScale(4) then rounds,
        // so an input of 0.1 is used as 0.1000.
        BigDecimal change = new BigDecimal(abnormalValue.doubleValue()).subtract(new BigDecimal(normalValue.doubleValue())).setScale(4,BigDecimal.ROUND_HALF_UP);
        BigDecimal allChange = new BigDecimal(abnormalAllValue.doubleValue()).subtract(new BigDecimal(normalAllValue.doubleValue())).setScale(4,BigDecimal.ROUND_HALF_UP);
        if(allChange.compareTo(BigDecimal.ZERO) == 0){
            return BigDecimal.ZERO.doubleValue();
        }

        return change.divide(allChange,4,BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    /**
     * Computes the relative change against the abnormal value, (abnormal - normal) / abnormal,
     * rounded half up to 4 places. For example, normal 10 and abnormal 30 give 20 / 30 = 0.6667,
     * and normal 30 and abnormal 10 give -20 / 10 = -2.0. An abnormal value of zero returns 0.
     */
    private Double getChange(Double normalValue,Double abnormalValue) {
        BigDecimal subtract = new BigDecimal(abnormalValue.doubleValue()).subtract(new BigDecimal(normalValue.doubleValue())).setScale(4, BigDecimal.ROUND_HALF_UP);
        if(new BigDecimal(abnormalValue.doubleValue()).compareTo(BigDecimal.ZERO) == 0){
            return BigDecimal.ZERO.doubleValue();
        }
        return subtract.divide(new BigDecimal(abnormalValue.doubleValue()),4,BigDecimal.ROUND_HALF_UP).doubleValue();
    }
}
