/*
 * Serves call-chain views for one account: paged chain lists, a topology tree per root group, the
 * previous and next neighbours of one target, trace pages for one node, the spans of one trace,
 * and metric series per node. Topology and neighbour queries default a missing time bound to a
 * configured offset before now, and then attach the latest health score for each target. Health
 * scores are read from records that fall within flushHealthScoreIntervalSecond before the window
 * end; when a target has several records, the last one in the list wins. The tree is built by
 * transToTree, which recurses from each head node through a map keyed by previous ciId. It also
 * carries each node's set of ancestor ciIds so that it never walks into a cycle.
 */
package com.ixnodor.aops.monitor.service.impl;

import com.ixnodor.aops.monitor.common.BaseException;
import com.ixnodor.aops.monitor.configuration.NacosConfig;
import com.ixnodor.aops.monitor.entity.CallChainOriginalMetricDataEntity;
import com.ixnodor.aops.monitor.entity.CallChainOriginalSourceData;
import com.ixnodor.aops.monitor.entity.CallChainTopologyBasic;
import com.ixnodor.aops.monitor.entity.OriginalMetricMetadata;
import com.ixnodor.aops.monitor.entity.OriginalMetricMetadataQuery;
import com.ixnodor.aops.monitor.enums.CompareEnum;
import com.ixnodor.aops.monitor.mapper.clickhouse.CallChainAggregationMetricDataMapper;
import com.ixnodor.aops.monitor.mapper.clickhouse.CallChainMetricDataMapper;
import com.ixnodor.aops.monitor.mapper.clickhouse.CallChainSourceDataMapper;
import com.ixnodor.aops.monitor.mapper.clickhouse.CallChainTopologyBacisMapper;
import com.ixnodor.aops.monitor.mapper.clickhouse.HealthDataMapper;
import com.ixnodor.aops.monitor.mapper.clickhouse.HealthMessageMapper;
import com.ixnodor.aops.monitor.mapper.clickhouse.OriginalMetadataMapper;
import com.ixnodor.aops.monitor.mapper.mysql.CallChainTypologyMapper;
import com.ixnodor.aops.monitor.model.DimensionCondition;
import com.ixnodor.aops.monitor.model.DimensionConfig;
import com.ixnodor.aops.monitor.model.HealthData;
import com.ixnodor.aops.monitor.model.MetricGraph;
import com.ixnodor.aops.monitor.model.Pageination;
import com.ixnodor.aops.monitor.model.scene.CallChainMetricReqVo;
import com.ixnodor.aops.monitor.model.scene.CallChainMetricResult;
import com.ixnodor.aops.monitor.model.scene.CallChainTypology;
import com.ixnodor.aops.monitor.model.scene.Trace;
import com.ixnodor.aops.monitor.model.scene.TraceSpan;
import com.ixnodor.aops.monitor.model.topology.CallChainHorizontalRelationship;
import com.ixnodor.aops.monitor.model.topology.CallChainTarget;
import com.ixnodor.aops.monitor.service.CallChainTypologyService;
import com.ixnodor.aops.monitor.service.HealthService;
import com.ixnodor.aops.monitor.util.JsonMapperUtils;
import com.ixnodor.aops.monitor.util.RedisUtil;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.pagehelper.PageHelper;
import com.github.pagehelper.PageInfo;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * 调用链拓扑服务
 */
@Service
public class CallChainTypologyServiceImpl implements CallChainTypologyService {
    private static final Logger log = LoggerFactory.getLogger(CallChainTypologyServiceImpl.class);

    @Autowired
    private RedisUtil redisUtil;

    /**
     * Prefix of the Redis key whose value is a chain's modification time; the value under
     * "callChainId-" plus the id must be decimal epoch milliseconds, because
     * getCallChainTypologyPage parses it with Long.valueOf.
     */
    private static final String REDIS_CALLCHAIN_RPEFIX = "callChainId-";

    /**
     * Length in seconds of the health-score lookup window that ends at the query end time, default
     * 120; it is converted to milliseconds, so 120 becomes 120000 ms.
     */
    @Value("${flush.healthScore.interval.second:120}")
    private long flushHealthScoreIntervalSecond;

    @Autowired
    private NacosConfig nacosConfig;

    @Autowired
    private HealthService healthService;

    @Autowired
    private HealthDataMapper healthDataMapper;

    @Autowired
    private CallChainTypologyMapper callChainTypologyMapper;

    @Autowired
    private CallChainAggregationMetricDataMapper chainAggregationMetricDataMapper;

    @Autowired
    private CallChainTopologyBacisMapper callChainTopologyBacisMapper;

    @Autowired
    private CallChainSourceDataMapper callChainSourceDataMapper;

    @Autowired
    private CallChainMetricDataMapper callChainMetricDataMapper;

    @Autowired
    private OriginalMetadataMapper originalMetadataMapper;

    @Autowired
    private HealthMessageMapper healthMessageMapper;

    private static final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * @see CallChainTypologyService#getCallChainTypologyPage(long, long, Integer, Integer, String, String, String, String, int)
     */
    @Override
    public PageInfo<CallChainTypology> getCallChainTypologyPage(long accountId, long userId, Integer pageNum, Integer pageSize, String callChainDefaultName,
                                                                String callChainName, String headBizName, String globalName, int status) {
        try {
            // Paging starts only when both numbers are given, otherwise the mapper returns every
            // matching row; PageHelper applies to the next query on this thread, so startPage must
            // stay right before the mapper call.
            if (pageNum != null && pageSize != null) {
                PageHelper.startPage(pageNum, pageSize);
            }
            List<CallChainTypology> callChainTypologyPage;
            //globalName存在时，仅通过该字段查询，与其他条件互斥
            if (StringUtils.isNotEmpty(globalName)) {
                callChainTypologyPage = callChainTypologyMapper.getCallChainTypologyListByGlobalName(accountId, globalName, status);
            } else {
                callChainTypologyPage = callChainTypologyMapper.getCallChainTypologyList(accountId, callChainDefaultName, callChainName, headBizName, status);
            }
            //更新callChainId的更新时间
            for (CallChainTypology chainTypology : callChainTypologyPage) {
                // A Redis entry overrides the stored modified time; a value that is not a number
                // throws NumberFormatException, which the catch below turns into BaseException.
                Object updateTime = redisUtil.get(REDIS_CALLCHAIN_RPEFIX + chainTypology.getCallChainId());
                if (updateTime != null) {
                    chainTypology.setModifiedTime(new Date(Long.valueOf(String.valueOf(updateTime))));
                }
            }
            // When paging was started, the list from the mapper carries the page totals that
            // PageInfo reads; without paging the totals describe the whole list.
            PageInfo<CallChainTypology> pageInfo = new PageInfo<>(callChainTypologyPage);
            return pageInfo;
        } catch (Exception e) {
            // Every failure, including mapper and Redis errors, surfaces to callers as the single
            // code 2020002L, and the cause is only logged.
            log.error("CallChainTypologyService getCallChainTypologyPage fail, error is {}", e);
            throw new BaseException(2020002L);
        }
    }

    /**
     * @see CallChainTypologyService#getCallChainTypology(long, long, String, Long, Long)
     */
    @Override
    public List<CallChainTopologyBasic> getCallChainTypology(long accountId, long userId, String rootGroupId, Long startTime, Long endTime) {
        //将最终结果封装同样的callChainTopologyLinks的结构
        List<CallChainTopologyBasic> callChainTopologyBasicsResult = Lists.newArrayList();

        //根据rootGroupId获取到所有的呼叫链信息（存在重复，需要先进行去重）
        List<CallChainTopologyBasic> callChainTopologyBasics = callChainTopologyBacisMapper.selectByRootGroupId(rootGroupId, startTime, endTime);

        //先去重
        callChainTopologyBasics = callChainTopologyBasics.stream().collect(Collectors.collectingAndThen(
                Collectors.toCollection(() -> new TreeSet<>(Comparator.comparing(CallChainTopologyBasic::getMetricTags))), ArrayList::new
        ));

        //构造指标查询条件
        OriginalMetricMetadataQuery originalMetricMetadataQuery = new OriginalMetricMetadataQuery();
        // The list above is now unique by metricTags: the TreeSet keeps the first row seen for
        // each tags value and drops the later ones, and ArrayList::new returns the rows sorted by
        // tags.
        originalMetricMetadataQuery.setModelId(nacosConfig.getCallChainDefaultModelId());
        // If either bound is missing, both are replaced, so end becomes now and start becomes end
        // minus the configured offset; the link query above still received the caller's original
        // values.
        if (startTime == null || endTime == null) {
            endTime = System.currentTimeMillis();
            startTime = endTime - nacosConfig.getCallChainTopologyOffSet();
        }
        originalMetricMetadataQuery.setStartTime(startTime);
        originalMetricMetadataQuery.setEndTime(endTime);
        // Only the fail and time metric keys are requested, and the same list is used again below
        // to filter the returned rows in memory.
        List<String> metricKeyLists = Lists.newArrayList(nacosConfig.getCallChainFail(), nacosConfig.getCallChainTime());
        originalMetricMetadataQuery.setMetricKeys(metricKeyLists);

        //根据传入的rootGroup获取该rootGroup下的参数
        DimensionConfig dimensionConfig = new DimensionConfig();
        // Restricts the metric query to rows whose root_group_id dimension equals the requested
        // rootGroupId.
        dimensionConfig.setDimensions(Lists.newArrayList("root_group_id"));
        DimensionCondition dimensionCondition = new DimensionCondition();
        dimensionCondition.setCompare(CompareEnum.EQUALS);
        dimensionCondition.setKey("root_group_id");
        dimensionCondition.setValues(rootGroupId);
        dimensionConfig.setDimensionConditions(Lists.newArrayList(dimensionCondition));
        if (CollectionUtils.isNotEmpty(callChainTopologyBasicsResult)) {
            List<String> targetNames = callChainTopologyBasicsResult.stream().map(CallChainTopologyBasic::getTargetName).collect(Collectors.toList());
            originalMetricMetadataQuery.setTargetNames(targetNames);
        }
        originalMetricMetadataQuery.setDimensionConfig(dimensionConfig);

        //一次性把结果查回来内存处理
        List<OriginalMetricMetadata> originalMetricMetadataList = originalMetadataMapper.getOriginalMetricDimensionNoOrder(originalMetricMetadataQuery);
        // Drops any returned row whose metric key is not one of the two configured keys, so
        // transToTree only has to split the rows by key.
        originalMetricMetadataList = originalMetricMetadataList.stream().filter(originalMetricMetadata -> metricKeyLists.contains(originalMetricMetadata.getMetricKey())).collect(Collectors.toList());

        //获取该rootGroupId下所有的targetName，用于找到最新的健康分
        Set<String> targetNames = callChainTopologyBasics.stream().map(CallChainTopologyBasic::getTargetName).collect(Collectors.toSet());
        //批量获取所有targetName的健康分
        List<HealthData> maxTimeHealthDataList = Lists.newArrayList();
        // Health window ends at the topology window end; for example, with an interval of 120 s
        // and an end of 1,000,000 ms it spans 880,000 to 1,000,000.
        maxTimeHealthDataList.addAll(healthDataMapper.getMaxTimeHealthDataList(
                endTime - TimeUnit.MILLISECONDS.convert(flushHealthScoreIntervalSecond, TimeUnit.SECONDS), endTime, Sets.newHashSet(nacosConfig.getCallChainDefaultModelId()), targetNames));
        Map<String, Double> healthMap = Maps.newHashMap();
        if (CollectionUtils.isNotEmpty(maxTimeHealthDataList)) {
            // On duplicate target names the merge keeps the later record, so the score used is the
            // last one in the mapper's order.
            healthMap = maxTimeHealthDataList.stream().collect(Collectors.toMap(HealthData::getTargetName, HealthData::getHealthScore, (h1, h2) -> h2));
        }

        //以rootCiId作为根，分为多组，每组从头节点开始递归构建树
        Map<String, List<CallChainTopologyBasic>> rootCiList = callChainTopologyBasics.stream().collect(Collectors.groupingBy(CallChainTopologyBasic::getRootCiId));
        for (Map.Entry<String, List<CallChainTopologyBasic>> entry : rootCiList.entrySet()) {
            // Within a group previousCiId must also be non-null for groupingBy; head rows carry an
            // empty previousCiId, which is what the head filter looks for.
            List<CallChainTopologyBasic> basicList = entry.getValue();
            //按上一节点分组，用于递归查找子节点
            Map<String, List<CallChainTopologyBasic>> parentSpanMap = basicList.stream().collect(Collectors.groupingBy(CallChainTopologyBasic::getPreviousCiId));
            //取出头节点，头节点同一个rootCiId有且只有一个
            List<CallChainTopologyBasic> headList = basicList.stream().filter(callChainTopologyBasic -> StringUtils.isEmpty(callChainTopologyBasic.getPreviousCiId())).collect(Collectors.toList());
            // A group without a head node is skipped.
            if (headList.isEmpty()) {
                continue;
            }
            // Only the first head is expanded, so any other rows with an empty previousCiId in the
            // same group do not start a tree.
            CallChainTopologyBasic callChainTopologyBasic = headList.get(0);
            CallChainTopologyBasic callChainTopologyBasicInfo = new CallChainTopologyBasic();
            // copyProperties makes a shallow copy of the head's properties before recursion
            // starts, so collection fields are shared with the head rather than duplicated.
            BeanUtils.copyProperties(callChainTopologyBasic, callChainTopologyBasicInfo);
            // Passing null as the previous node marks the head, which makes transToTree match
            // metric rows by target name alone.
            transToTree(originalMetricMetadataList, parentSpanMap, callChainTopologyBasic, callChainTopologyBasicInfo, null, healthMap);
            // The head object itself, now filled with metrics and children, is added; groups are
            // visited in HashMap order, so the order of the trees is unspecified.
            callChainTopologyBasicsResult.add(callChainTopologyBasic);
        }
        return callChainTopologyBasicsResult;
    }

    /**
     * 转换为树结构
     */
    private void transToTree(List<OriginalMetricMetadata> originalMetricMetadataList, Map<String, List<CallChainTopologyBasic>> parentSpanMap,
                             CallChainTopologyBasic curCallChainTopologyBasic, CallChainTopologyBasic rootCallChainResourceDataInfo,
                             CallChainTopologyBasic preCallChainResourceData, Map<String, Double> healthMap) {
        // Children are the rows whose previousCiId equals this node's ciId; the list is null for a
        // leaf.
        List<CallChainTopologyBasic> childList = parentSpanMap.get(curCallChainTopologyBasic.getCiId());

        //填充指标数据
        Map<String, BigDecimal> metricMap = curCallChainTopologyBasic.getMetricMap();
        // Effectively final alias of the child list, so it can be used in the lambdas even though
        // childList is reassigned further down.
        List<CallChainTopologyBasic> finalChildList = childList;
        // A metric row belongs to this node when its targetName matches; for a non-head node the
        // row's preTargetName tag must also equal the parent's targetName. For example, node B
        // under A takes only B rows tagged preTargetName A. The JSON tags are parsed again for
        // every row at every node.
        List<OriginalMetricMetadata> curMetricDataList = originalMetricMetadataList.stream().filter(originalMetricMetadata -> {
            Map<String, String> tagsMap = JsonMapperUtils.parse(originalMetricMetadata.getMetricTags(), Map.class);
            String preTargetName = tagsMap.get("preTargetName");
            //为根节点，判断当前结点的targetname=过滤后的targetname
            if (preCallChainResourceData == null) {
                return curCallChainTopologyBasic.getTargetName().equals(originalMetricMetadata.getTargetName());
            }
            //过滤前后targetname一致，用于判断前面是否存在多个targetname的情况
            return curCallChainTopologyBasic.getTargetName().equals(originalMetricMetadata.getTargetName())
                    && preCallChainResourceData.getTargetName().equals(preTargetName);
        }).filter(originalMetricMetadata -> {
            // When the node has exactly one child, a row that carries a nextTargetName tag must
            // name that child; with zero or several children, or with no tag, every row passes.
            if (CollectionUtils.isNotEmpty(finalChildList) && finalChildList.size() == 1) {
                Map<String, String> tagsMap = JsonMapperUtils.parse(originalMetricMetadata.getMetricTags(), Map.class);
                String nextTargetName = tagsMap.get("nextTargetName");
                if (StringUtils.isNotEmpty(nextTargetName)) {
                    return nextTargetName.equals(finalChildList.get(0).getTargetName());
                }
                return true;
            }
            return true;
        }).collect(Collectors.toList());
        //区分各指标数据
        List<OriginalMetricMetadata> originalMetricMetadataListTime = curMetricDataList.stream().filter(originalMetricMetadata -> originalMetricMetadata.getMetricKey().equals(nacosConfig.getCallChainTime())).collect(Collectors.toList());
        // Holds the rows with the fail key, despite the variable name.
        List<OriginalMetricMetadata> originalMetricMetadataListSuccess = curMetricDataList.stream().filter(originalMetricMetadata -> originalMetricMetadata.getMetricKey().equals(nacosConfig.getCallChainFail())).collect(Collectors.toList());
        // The time metric is the mean of the matched rows, or 0 when none match, rounded half-up
        // to two places; for example, 1.234 and 2.0 give 1.617, stored as 1.62.
        metricMap.put(nacosConfig.getCallChainTime(), BigDecimal.valueOf(originalMetricMetadataListTime.stream().mapToDouble(OriginalMetricMetadata::getMetricValue).average().orElse(0d)).setScale(2, BigDecimal.ROUND_HALF_UP));
        // The fail metric is the sum of the matched rows; for example, 1, 0 and 2 give 3.00.
        metricMap.put(nacosConfig.getCallChainFail(), BigDecimal.valueOf(originalMetricMetadataListSuccess.stream().mapToDouble(OriginalMetricMetadata::getMetricValue).sum()).setScale(2, BigDecimal.ROUND_HALF_UP));

        //填充健康分
        if (MapUtils.isNotEmpty(healthMap) && healthMap.get(curCallChainTopologyBasic.getTargetName()) != null) {
            metricMap.put("healthScore", BigDecimal.valueOf(healthMap.get(curCallChainTopologyBasic.getTargetName()).doubleValue()));
        }

        //将重复的对象去掉,如果不满足条件向上返回集合被清空，保存自身以及之前对象处理集合
        // The preSet holds the ciIds on the path from the root to this node, the root's own
        // included.
        if (preCallChainResourceData != null) {
            // The parent's path is copied first, so after the next line the set holds every
            // ancestor plus this node.
            curCallChainTopologyBasic.addAllPreSet(preCallChainResourceData.getPreSet());
        }
        curCallChainTopologyBasic.addPreSet(curCallChainTopologyBasic.getCiId());

        if (!CollectionUtils.isEmpty(childList)) {
            // A copy-on-write list lets the loop remove children while it iterates, because the
            // iterator reads a snapshot. It also keeps the removals out of the list stored in
            // parentSpanMap, which other nodes with the same ciId share.
            childList = new CopyOnWriteArrayList<>(childList);
            // The list is attached before the loop, so the removals made below show up in the
            // node's own child list.
            curCallChainTopologyBasic.setCallChainTopologyBasicList(childList);
            for (CallChainTopologyBasic childCallChainResourceData : childList) {
                // A child already on the path would close a cycle, so it is dropped instead of
                // expanded; for example, in A→B→A the visit to B finds A in {A, B} and removes it.
                if (!curCallChainTopologyBasic.getPreSet().contains(childCallChainResourceData.getCiId())) {
                    transToTree(originalMetricMetadataList, parentSpanMap, childCallChainResourceData, rootCallChainResourceDataInfo, curCallChainTopologyBasic, healthMap);
                } else {
                    childList.remove(childCallChainResourceData);
                }
            }
        }
    }

    /**
     * @see CallChainTypologyService#updateCallChain(String, String, Integer)
     */
    @Override
    public void updateCallChain(String callChainId, String callChainName, Integer status) {
        //变更呼叫链名称及状态
        try {
            // Name and status are passed together in one mapper call; any exception becomes
            // BaseException 2020002L after logging.
            callChainTypologyMapper.updateCallChainByCallChainId(callChainId, callChainName, status);
        } catch (Exception e) {
            log.error("CallChainTypologyService updateCallChainName fail", e);
            throw new BaseException(2020002L);
        }
        return;
    }

    /**
     * 根据调用链id和节点id分页查询trace列表，有失败指标(值大于0)的trace状态为2，否则为1
     */
    @Override
    public Pageination<Trace> getCallChainNodeTraceList(Pageination pageination, String callChainId, String nodeId) {
        // A missing pagination object, or one without a page number or size, is replaced by a
        // fresh Pageination, so the caller's partial values are discarded.
        if (pageination == null || pageination.getPageNum() == null || pageination.getPageSize() == null) {
            pageination = new Pageination();
        }
        // The count and the page share the time-metric filter, so the total matches the pages.
        pageination.setTotal(callChainMetricDataMapper.selectCallChainNodeTraceCount(callChainId, nodeId, nacosConfig.getCallChainTime()));
        Integer startOfPage = pageination.getStartOfPage();
        pageination.setPageCount(pageination.getPageCount());

        // Fetches one page of time-metric rows for the node, one row per trace, starting at the
        // offset computed by Pageination.
        List<CallChainOriginalMetricDataEntity> callChainMetricDatas = callChainMetricDataMapper.getCallChainNodeTraceList(callChainId, nodeId,
                nacosConfig.getCallChainTime(), startOfPage, pageination.getPageSize());
        // An empty page returns the pagination with its total set but no trace list assigned.
        if (CollectionUtils.isEmpty(callChainMetricDatas)) {
            log.error("trace metric lose ,please check data");
            return pageination;
        }

        List<Trace> traces = Lists.newArrayList();
        List<String> traceIds = callChainMetricDatas.stream().map(CallChainOriginalMetricDataEntity::getTraceId).collect(Collectors.toList());
        // Fail rows for all traces on the page come back in one batched query, grouped by trace id
        // below.
        List<CallChainOriginalMetricDataEntity> failResult = callChainMetricDataMapper.getTraceListFail(traceIds, nacosConfig.getCallChainFail());
        Map<String, List<CallChainOriginalMetricDataEntity>> failMap = failResult.stream().collect(Collectors.groupingBy(CallChainOriginalMetricDataEntity::getTraceId));
        callChainMetricDatas.forEach(callChainOriginalMetricDataEntity -> {
            Trace trace = new Trace();
            trace.setTraceStartTime(callChainOriginalMetricDataEntity.getTraceStartTime());
            trace.setTraceCostTime(callChainOriginalMetricDataEntity.getTraceDuration());
            trace.setTraceId(callChainOriginalMetricDataEntity.getTraceId());
            // A trace with at least one fail row gets status 2, otherwise 1; traces keep the order
            // of the page query.
            trace.setStatus(CollectionUtils.isEmpty(failMap.get(callChainOriginalMetricDataEntity.getTraceId())) ? 1 : 2);
            traces.add(trace);
        });
        pageination.setList(traces);
        return pageination;
    }

    /**
     * @see CallChainTypologyService#getHorizontalRelationship(long, long, String, String, Long, Long)
     */
    @Override
    public CallChainHorizontalRelationship getHorizontalRelationship(long accountId, long userId, String modelId, String targetName, Long startTime, Long endTime) {
        // Both bounds are replaced when either is missing, using the horizontal-relationship
        // offset, which is a separate setting from the topology offset.
        if (startTime == null || endTime == null) {
            //以当前时间为基础向前取配置的偏移量
            endTime = System.currentTimeMillis();
            startTime = endTime - nacosConfig.getCallChainHorizontalRelationshipOffset();
        }

        //根据targetName获取横向结构
        List<String> previousList = callChainTopologyBacisMapper.selectPrevoiusListByCurrent(startTime, endTime, modelId, targetName);
        List<String> nextList = callChainTopologyBacisMapper.selectNextListByCurrent(startTime, endTime, modelId, targetName);
        // The previous targets, the next targets and the target itself are merged into one set, so
        // a single health query covers every name in the answer.
        Set<String> targetNames = Sets.newHashSet(previousList);
        targetNames.addAll(nextList);
        targetNames.add(targetName);

        List<HealthData> maxTimeHealthDataList = Lists.newArrayList();
        // Targets come from the given modelId, but health scores are looked up under the default
        // call-chain model id.
        maxTimeHealthDataList.addAll(healthDataMapper.getMaxTimeHealthDataList(
                endTime - TimeUnit.MILLISECONDS.convert(flushHealthScoreIntervalSecond, TimeUnit.SECONDS), endTime, Sets.newHashSet(nacosConfig.getCallChainDefaultModelId()), targetNames));

        Map<String, Double> healthMap = Maps.newHashMap();
        if (CollectionUtils.isNotEmpty(maxTimeHealthDataList)) {
            healthMap = maxTimeHealthDataList.stream().collect(Collectors.toMap(HealthData::getTargetName, HealthData::getHealthScore, (h1, h2) -> h2));
        }

        //返回数据
        List<CallChainTarget> previousTargetList = Lists.newArrayList();
        List<CallChainTarget> nextTargetList = Lists.newArrayList();
        // Neighbours keep the mapper's order and any duplicates; a neighbour without a health
        // record gets a null score.
        for (String s : previousList) {
            previousTargetList.add(new CallChainTarget(s, healthMap.get(s)));
        }
        for (String s : nextList) {
            nextTargetList.add(new CallChainTarget(s, healthMap.get(s)));
        }

        CallChainHorizontalRelationship callChainHorizontalRelationship = new CallChainHorizontalRelationship();
        callChainHorizontalRelationship.setPreviousTargetList(previousTargetList);
        callChainHorizontalRelationship.setNextTargetList(nextTargetList);
        callChainHorizontalRelationship.setCallChainTarget(new CallChainTarget(targetName, healthMap.get(targetName)));
        callChainHorizontalRelationship.setModelId(modelId);
        return callChainHorizontalRelationship;
    }

    /**
     * @see CallChainTypologyService#getTraceSpanStack(long, long, String, Long)
     */
    @Override
    public List<TraceSpan> getTraceSpanStack(long accountId, long userId, String traceId, Long traceStartTime) {
        // Spans are searched from 30 s before to 120 s after the trace start; for example, a start
        // of 1,000,000 ms gives 970,000 to 1,120,000. traceStartTime must not be null, because it
        // is unboxed here.
        Long startTime = traceStartTime - 30000L;
        Long endTime = traceStartTime + 120000L;
        List<CallChainOriginalSourceData> callChainOriginalSourceDataList = callChainSourceDataMapper.selectSpanByTraceId(traceId, startTime, endTime);
        // Each source row maps to one TraceSpan in the same order; the row's collectResourcesType
        // becomes the span type and isError becomes its status.
        List<TraceSpan> traceSpanList = new ArrayList<>(callChainOriginalSourceDataList.size());
        callChainOriginalSourceDataList.forEach(item -> {
            TraceSpan traceSpan = new TraceSpan();
            traceSpan.setServiceId(item.getServiceId());
            traceSpan.setServiceCallerId(item.getServiceCallerId());
            traceSpan.setSpanId(item.getSpanId());
            traceSpan.setParentSpanId(item.getParentSpanId());
            traceSpan.setSpanStartTime(item.getSpanStartTime());
            traceSpan.setSpanEndTime(item.getSpanEndTime());
            traceSpan.setType(item.getCollectResourcesType());
            traceSpan.setStatus(item.getIsError());
            traceSpan.setMetedata(item.getMetadata());
            traceSpanList.add(traceSpan);
        });
        return traceSpanList;
    }

    /**
     * @see CallChainTypologyService#getCallChainNodeMetricData(long, long, CallChainMetricReqVo)
     */
    @Override
    public List<CallChainMetricResult> getCallChainNodeMetricData(long accountId, long userId, CallChainMetricReqVo callChainMetricReqVo) {
        log.info("request callChainMetricReqVo:{}", callChainMetricReqVo);
        OriginalMetricMetadataQuery callChainMetricMetadataQuery = prepareCallChainMetricAggregationDesc(callChainMetricReqVo);
        List<OriginalMetricMetadata> callChainAggregationlMetricDataEntities = chainAggregationMetricDataMapper.getCallChainMetricAggregation(callChainMetricMetadataQuery);
        // Rows are grouped by nodeId, which must be non-null; requested nodes with no rows do not
        // appear, and nodes come back in HashMap order.
        Map<String, List<OriginalMetricMetadata>> collect = callChainAggregationlMetricDataEntities.stream().collect(Collectors.groupingBy(OriginalMetricMetadata::getNodeId));
        List<CallChainMetricResult> callChainMetricResults = Lists.newArrayList();
        for (Map.Entry<String, List<OriginalMetricMetadata>> entry : collect.entrySet()) {
            CallChainMetricResult callChainMetricResult = new CallChainMetricResult();
            callChainMetricResult.setNodeId(entry.getKey());
            List<OriginalMetricMetadata> callChainOriginalMetricDataEntityList = entry.getValue();
            List<MetricGraph> metricGraphs = Lists.newArrayList();
            // Points keep the order in which the aggregation query returned them within each node.
            callChainOriginalMetricDataEntityList.forEach(item -> {
                MetricGraph metricGraph = new MetricGraph();
                metricGraph.setTime(item.getMetricTime());
                metricGraph.setCurrentValue(item.getMetricValue());
                metricGraphs.add(metricGraph);
            });
            callChainMetricResult.setMetricGraphList(metricGraphs);
            callChainMetricResults.add(callChainMetricResult);
        }
        return callChainMetricResults;
    }

    /**
     * 准备CallChainMetricMetadataQuery对象
     */
    private OriginalMetricMetadataQuery prepareCallChainMetricAggregationDesc(CallChainMetricReqVo callChainMetricReqVo) {
        OriginalMetricMetadataQuery callChainMetricMetadataQuery = new OriginalMetricMetadataQuery();
        // The request's start and end go into the compare-time fields rather than the start and
        // end fields, and a single metric key is set rather than a list.
        Long start = callChainMetricReqVo.getStartTime();
        Long end = callChainMetricReqVo.getEndTime();
        callChainMetricMetadataQuery.setMetricKey(callChainMetricReqVo.getMetricKey());
        callChainMetricMetadataQuery.setCallChainId(callChainMetricReqVo.getCallChainId());
        callChainMetricMetadataQuery.setNodeIds(callChainMetricReqVo.getNodes());
        callChainMetricMetadataQuery.setCompareStartTime(start);
        callChainMetricMetadataQuery.setCompareEndTime(end);
        return callChainMetricMetadataQuery;
    }
}
