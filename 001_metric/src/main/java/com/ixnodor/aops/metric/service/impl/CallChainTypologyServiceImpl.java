/*
 * Answers call-chain queries from ClickHouse mappers: paged root groups and target names, a
 * topology tree for each root CI, a paged list of traces through a chain node with a pass or fail
 * status, and the spans of one trace. The paged methods share one sequence: a count query sets the
 * total, then the offset from the Pageination and its page size fetch one page. The topology
 * method deduplicates rows, groups them by root, and hands each root's rows to a recursive
 * builder. That builder links children to parents and drops edges back to an ancestor, tracking
 * ancestors in a per-node id set.
 */
package com.ixnodor.aops.metric.service.impl;

import com.ixnodor.aops.metric.configuration.CallChainConfig;
import com.ixnodor.aops.metric.entity.callchain.CallChainMetricData;
import com.ixnodor.aops.metric.entity.callchain.CallChainResourceData;
import com.ixnodor.aops.metric.entity.callchain.CallChainTopologyBasic;
import com.ixnodor.aops.metric.mapper.clickhouse.CallChainMetricDataMapper;
import com.ixnodor.aops.metric.mapper.clickhouse.CallChainResourceDataMapper;
import com.ixnodor.aops.metric.mapper.clickhouse.CallChainTopologyBacisMapper;
import com.ixnodor.aops.metric.model.callchain.CallChainRootVo;
import com.ixnodor.aops.metric.model.callchain.CallChainTargetVo;
import com.ixnodor.aops.metric.model.common.Pageination;
import com.ixnodor.aops.metric.model.scene.Trace;
import com.ixnodor.aops.metric.model.scene.TraceSpan;
import com.ixnodor.aops.metric.service.CallChainTypologyService;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CallChainTypologyServiceImpl implements CallChainTypologyService {

    private final static Logger log = LoggerFactory.getLogger(CallChainTypologyServiceImpl.class);
    @Autowired
    private CallChainTopologyBacisMapper callChainTopologyBacisMapper;
    @Autowired
    private CallChainMetricDataMapper callChainMetricDataMapper;
    @Autowired
    private CallChainResourceDataMapper callChainResourceDataMapper;
    @Autowired
    private CallChainConfig callChainConfig;

    /**
     * 获取根节点分组数据
     * @param rootGroupName
     * @param pageination
     * @return
     */
    @Override
    public Pageination<CallChainRootVo> getCallChainRootGroup(String rootGroupName, Pageination pageination) {
        // Without a page number or size, a fresh Pageination replaces the caller's, so the
        // caller's object is neither filled nor returned.
        if (pageination.getPageNum() == null || pageination.getPageSize() == null){
            pageination = new Pageination();
            //todo 需要在这里写默认值
        }

        // The count and the page query take the same rootGroupName filter, so the total describes
        // the same rows the list is drawn from.
        pageination.setTotal(callChainTopologyBacisMapper.selectCallChainRootGroupCount(rootGroupName));
        Integer startOfPage = pageination.getStartOfPage();
        pageination.setPageCount(pageination.getPageCount());

        // Fetches at most pageSize rows, starting at the offset startOfPage.
        List<CallChainRootVo> callChainRootVos = callChainTopologyBacisMapper.getCallChainRootGroup(rootGroupName, startOfPage, pageination.getPageSize());
        pageination.setList(callChainRootVos);
        return pageination;
    }


    /**
     * 获取目标节点名称分组
     * @param rootGroupName
     * @param targetName
     * @param pageination
     * @return
     */
    @Override
    public Pageination<CallChainTargetVo> getCallChainTargetName(String rootGroupName,String targetName, Pageination pageination) {
        if (pageination.getPageNum() == null || pageination.getPageSize() == null){
            pageination = new Pageination();
            //todo 需要在这里写默认值
        }
        // Mirrors the root-group method, with targetName added to the count filter and the page
        // filter.
        pageination.setTotal(callChainTopologyBacisMapper.selectCallChainTargetNameCount(rootGroupName,targetName));
        Integer startOfPage = pageination.getStartOfPage();
        pageination.setPageCount(pageination.getPageCount());
        List<CallChainTargetVo> callChainRootVos = callChainTopologyBacisMapper.getCallChainTargetNames(rootGroupName,targetName, startOfPage, pageination.getPageSize());

        pageination.setList(callChainRootVos);

        return pageination;
    }

    /**
     * 获取调用链拓扑图
     *
     * @param accountId
     * @param userId
     * @param rootGroupId 拓扑图根节点  todo 这里是分组id
     * @param startTime   查询开始时间
     * @param endTime     查询结束时间
     * @return
     */
    @Override
    public List<CallChainTopologyBasic> getCallChainTypology(long accountId, long userId, String rootGroupId, Long startTime, Long endTime) {
        List<CallChainTopologyBasic> callChainTopologyBasicsResult = Lists.newArrayList();
        // The rows fetched here are then cut to one per metricTags value: the TreeSet keeps the
        // first row seen for each value and hands the list back sorted by metricTags. A null
        // metricTags would fail in the comparator.
        List<CallChainTopologyBasic> callChainTopologyBasics = callChainTopologyBacisMapper.selectByRootGroupId(rootGroupId, startTime, endTime);


        //按照metrics去重原始数据
        callChainTopologyBasics = callChainTopologyBasics.stream().collect(
                Collectors.collectingAndThen(
                        Collectors.toCollection(() ->
                                new TreeSet<>(Comparator.comparing(CallChainTopologyBasic::getMetricTags))), ArrayList::new));

        //根据根调用链进行分组
        Map<String, List<CallChainTopologyBasic>> rootCiList = callChainTopologyBasics.stream()
                .collect(Collectors.groupingBy(CallChainTopologyBasic::getRootCiId));

        // Each root CI gets an independent tree built only from the rows that carry its rootCiId.
        for (Map.Entry<String, List<CallChainTopologyBasic>> entry : rootCiList.entrySet()) {
            List<CallChainTopologyBasic> basicList = entry.getValue();
            // Children are indexed by previousCiId so the builder can look up a node's children by
            // its own ciId. groupingBy rejects null keys, so a null previousCiId throws here; head
            // rows must carry an empty one.
            Map<String, List<CallChainTopologyBasic>> parentSpanMap = basicList.stream()
                    .collect(Collectors.groupingBy(CallChainTopologyBasic::getPreviousCiId));

            List<CallChainTopologyBasic> headList = basicList.stream()
                    .filter(callChainTopologyBasic -> StringUtils.isEmpty(callChainTopologyBasic.getPreviousCiId()))
                    .collect(Collectors.toList());

            // A root whose rows have no head produces no tree; when there are several heads, only
            // the first is used.
            if(headList.isEmpty()){
                continue;
            }
            //获取该对象调用链的头节点
            CallChainTopologyBasic callChainTopologyBasic = headList.get(0);
            // The copy is passed down as the chain-head argument, while links and pre-sets are
            // written onto the original head and its rows.
            CallChainTopologyBasic callChainTopologyBasicInfo = new CallChainTopologyBasic();
            BeanUtils.copyProperties(callChainTopologyBasic,callChainTopologyBasicInfo);
            //构造树关系
            transToTree(parentSpanMap, callChainTopologyBasic, callChainTopologyBasicInfo,null);
            // The head added here already holds its whole linked subtree through its child lists.
            callChainTopologyBasicsResult.add(callChainTopologyBasic);
        }
        return callChainTopologyBasicsResult;
    }

    /**
     * 递归遍历整个调用链
     * @param parentSpanMap
     * @param curCallChainTopologyBasic 当前节点
     * @param rootCallChainResourceDataInfo 当前调用链的头节点
     * @param preCallChainResourceData 当前节点的父节点
     */
    private void transToTree(Map<String,List<CallChainTopologyBasic>> parentSpanMap,
                             CallChainTopologyBasic curCallChainTopologyBasic,
                             CallChainTopologyBasic rootCallChainResourceDataInfo,
                             CallChainTopologyBasic preCallChainResourceData){

        // Leaves return before touching their pre-set or child list, so only nodes with children
        // get an ancestor set.
        List<CallChainTopologyBasic> childList= parentSpanMap.get(curCallChainTopologyBasic.getCiId());
        if(CollectionUtils.isEmpty(childList)){
            return;
        }
        // The head is entered with a null parent, so it collects only its own id. Descendants
        // collect their ancestors' ids plus their own.
        if(preCallChainResourceData != null){
            //填充父节点前置节点id集合
            curCallChainTopologyBasic.addAllPreSet(preCallChainResourceData.getPreSet());
        }
        //追加当前节点id
        curCallChainTopologyBasic.addPreSet(curCallChainTopologyBasic.getCiId());
        if(!CollectionUtils.isEmpty(childList)){
            // Copying into a CopyOnWriteArrayList lets the loop remove entries while iterating
            // over a snapshot without a ConcurrentModificationException. The stored child list
            // then shows the pruned result.
            childList = new CopyOnWriteArrayList<CallChainTopologyBasic>(childList);
            curCallChainTopologyBasic.setCallChainTopologyBasicList(childList);
            for(CallChainTopologyBasic childCallChainResourceData:childList){
                //防止循环遍历
                if(!curCallChainTopologyBasic.getPreSet().contains(childCallChainResourceData.getCiId())){
                    // Passing the current node as the parent lets the child inherit its ancestor
                    // set. For example, in the chain A→B→C→A, C's set is {A,B,C}, so its child A
                    // is removed instead of being revisited forever.
                    transToTree(parentSpanMap,childCallChainResourceData, rootCallChainResourceDataInfo, curCallChainTopologyBasic);
                }else {
                    //删除会导致死循环的节点(当前节点的某个子节点在这个节点的传递者里，说明这个节点由当前节点追踪，防止死循环)
                    childList.remove(childCallChainResourceData);
                }

            }
        }
    }



    /**
     * 根据根节点列表和目标节点列表查询具体的调用链情况
     */
    @Override
    public Pageination<Trace> getCallChainNodeTraceList(Pageination pageination, String callChainId, String nodeId) {


        // Unlike the other paged methods, this one also accepts a null Pageination.
        if (pageination == null || pageination.getPageNum() == null || pageination.getPageSize() == null){
            pageination = new Pageination();
        }

        // Both the count and the page query are limited by the configured call-chain time value.
        pageination.setTotal(callChainMetricDataMapper.selectCallChainNodeTraceCount(callChainId, nodeId,callChainConfig.getCallChainTime()));
        Integer startOfPage = pageination.getStartOfPage();
        pageination.setPageCount(pageination.getPageCount());

        //根据目标节点id 和 根节点id 分页拉取

        List<CallChainMetricData> callChainMetricDatas = callChainMetricDataMapper.getCallChainNodeTraceList(callChainId, nodeId,callChainConfig.getCallChainTime(), startOfPage, pageination.getPageSize());
        // For an empty page, the total is already set and the list is left as it was.
        if(CollectionUtils.isEmpty(callChainMetricDatas)){
            log.error("trace metric lose ,please check data");
            return pageination;
        }

        List<Trace> traces = Lists.newArrayList();
        List<String> traceIds = callChainMetricDatas.stream().map(CallChainMetricData::getTraceId).collect(Collectors.toList());
        // One extra query, limited to this page's trace ids and the configured fail criterion,
        // finds which of them failed.
        List<CallChainMetricData> failResult = callChainMetricDataMapper.getTraceListFail(traceIds,callChainConfig.getCallChainFail());
        Map<String, List<CallChainMetricData>> failMap = failResult.stream().collect(Collectors.groupingBy(CallChainMetricData::getTraceId));
        callChainMetricDatas.forEach(callChainOriginalMetricDataEntity -> {
            Trace trace = new Trace();
            trace.setTraceStartTime(callChainOriginalMetricDataEntity.getTraceStartTime());
            trace.setTraceCostTime(callChainOriginalMetricDataEntity.getTraceDuration());
            trace.setTraceId(callChainOriginalMetricDataEntity.getTraceId());
            // Status 1 marks a trace with no fail rows and 2 one with any. For example, for ids
            // [t1,t2] where only t2 has fail rows, t1 gets 1 and t2 gets 2.
            if (MapUtils.isEmpty(failMap)){
                trace.setStatus(1);
            }else {
                trace.setStatus(CollectionUtils.isEmpty(failMap.get(callChainOriginalMetricDataEntity.getTraceId()))?1:2);
            }
            traces.add(trace);
        });
        pageination.setList(traces);
        return pageination;
    }


    /**
     * 获取调用链追踪情况
     *
     * @param accountId
     * @param userId
     * @param traceId
     * @param traceStartTime
     * @return
     */
    @Override
    public List<TraceSpan> getTraceSpanStack(long accountId, long userId, String traceId, Long traceStartTime) {

        // The span search window runs from 30000 before to 120000 after traceStartTime, in its
        // units. A null traceStartTime throws when it is unboxed.
        Long startTime = traceStartTime - 30000;
        Long endTime = traceStartTime + 120000;
        List<CallChainResourceData> callChainOriginalSourceDataList = callChainResourceDataMapper.selectSpanByTraceId(traceId,
                startTime,
                endTime);

        // The list gets one TraceSpan per row, kept in the order the mapper returns them.
        List<TraceSpan> traceSpanList = new ArrayList<>(callChainOriginalSourceDataList.size());
        callChainOriginalSourceDataList.forEach(item -> {
            TraceSpan traceSpan = new TraceSpan();
            // Metadata fills both serviceId and metedata; resourceType becomes the type and
            // invokeCode the status, unchanged.
            traceSpan.setServiceId(item.getMetadata());
            traceSpan.setSpanId(item.getSpanId());
            traceSpan.setParentSpanId(item.getParentSpanId());
            traceSpan.setSpanStartTime(item.getStartTime());
            traceSpan.setSpanEndTime(item.getEndTime());
            traceSpan.setType(item.getResourceType());
            traceSpan.setStatus(item.getInvokeCode());
            traceSpan.setMetedata(item.getMetadata());
            traceSpanList.add(traceSpan);
        });


        return traceSpanList;
    }


}
