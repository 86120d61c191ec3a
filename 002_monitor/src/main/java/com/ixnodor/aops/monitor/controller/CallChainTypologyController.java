/*
 * Exposes call-chain queries over REST under /api/v1: paged call-chain lists, trace lists for a
 * chain or one of its nodes, the span stack of a single trace, metric trend data, a chain's
 * topology and an object's horizontal call relationships. Each handler reads accountId and userId
 * from request headers and binds its query parameters or JSON body. It then hands the lookup to
 * CallChainTypologyService and returns the service's result unchanged. The controller keeps no
 * state of its own besides the injected service.
 */
package com.ixnodor.aops.monitor.controller;

import com.ixnodor.aops.monitor.annotation.ApiVersion;
import com.ixnodor.aops.monitor.annotation.ResponseResult;
import com.ixnodor.aops.monitor.entity.CallChainTopologyBasic;
import com.ixnodor.aops.monitor.model.Pageination;
import com.ixnodor.aops.monitor.model.scene.CallChainMetricReqVo;
import com.ixnodor.aops.monitor.model.scene.CallChainMetricResult;
import com.ixnodor.aops.monitor.model.scene.CallChainTypology;
import com.ixnodor.aops.monitor.model.scene.Trace;
import com.ixnodor.aops.monitor.model.scene.TraceSpan;
import com.ixnodor.aops.monitor.model.topology.CallChainHorizontalRelationship;
import com.ixnodor.aops.monitor.service.CallChainTypologyService;
import com.github.pagehelper.PageInfo;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * @Description CallChainTypologyController 调用链接口
 */
@Api(tags = "调用链接口")
@ApiVersion(1)
@ResponseResult
@RestController
@RequestMapping("/api/v1")
public class CallChainTypologyController {

    private static final Logger log = LoggerFactory.getLogger(CallChainTypologyController.class);

    /**
     * Injected by Spring, and every handler here calls it, so the whole controller depends on this
     * one service.
     */
    @Autowired
    private CallChainTypologyService callChainTypologyService;

    /**
     * Lists call chains page by page. Status is mandatory, while the four name filters are
     * optional and arrive as null when they are absent from the query string.
     */
    @ApiOperation(value = "根据条件获取调用链分页列表", notes="调用链")
    @GetMapping(value = "/callchains")
    public PageInfo<CallChainTypology> getCallChainTypologyPage(@RequestHeader long accountId,
                                                                @RequestHeader long userId,
                                                                @RequestParam Integer pageNum,
                                                                @RequestParam Integer pageSize,
                                                                @RequestParam(required = false) String callChainName,
                                                                @RequestParam(required = false) String callChainDefaultName,
                                                                @RequestParam(required = false) String headBizName,
                                                                @RequestParam(required = false) String globalName,
                                                                @RequestParam(required = true) Integer status,
                                                                @PathVariable(required = false) String version) {
        // callChainDefaultName is passed ahead of callChainName, the reverse of their order in
        // this method's signature. Any edit must keep the order the service's parameters expect,
        // because both are Strings and the compiler would not catch a swap.
        return callChainTypologyService.getCallChainTypologyPage(accountId, userId, pageNum, pageSize, callChainDefaultName, callChainName, headBizName, globalName,status);
    }

    /**
     * Returns a page of traces for one call chain, narrowed to a single node when nodeId is given.
     */
    @ApiOperation(value = "获取trace列表", notes="调用链")
    @GetMapping(value = "/callChainTraceList")
    public Pageination<Trace> getCallChainTraceList(@RequestHeader long accountId,
                                                         @RequestHeader long userId,
                                                         @RequestParam Integer pageNum,
                                                         @RequestParam Integer pageSize,
                                                         @RequestParam String callChainId,
                                                         @RequestParam(required = false) String nodeId,
                                                         @PathVariable(required = false) String version) {
        // Only pageNum and pageSize are set on this Pageination before it goes to the service,
        // which returns its own Pageination of Trace items.
        Pageination<String> pageination = new Pageination<>();
        pageination.setPageNum(pageNum);
        pageination.setPageSize(pageSize);
        return callChainTypologyService.getCallChainNodeTraceList(pageination, callChainId, nodeId);
    }

    /**
     * Returns the spans that make up one trace, identified by traceId together with
     * traceStartTime. traceStartTime is a required Long, so Spring rejects a request without it
     * before the service is called.
     */
    @ApiOperation(value = "获取单个trace的堆栈", notes="调用链")
    @GetMapping(value = "/traceSpanStack")
    List<TraceSpan> getTraceSpanStack(@RequestHeader long accountId,
                                                  @RequestHeader long userId,
                                                  @RequestParam Integer pageNum,
                                                  @RequestParam Integer pageSize,
                                                  @RequestParam String traceId,
                                                  @RequestParam Long traceStartTime,
                                                  @PathVariable(required = false) String version) {
        return callChainTypologyService.getTraceSpanStack(accountId, userId, traceId, traceStartTime);
    }

    /**
     * Takes its query as a JSON CallChainMetricReqVo body and returns the list of
     * CallChainMetricResult that the service builds from it.
     */
    @ApiOperation(value = "获取调用链指标趋势图", notes="调用链")
    @PostMapping(value = "/callChainNodeMetricData")
    public List<CallChainMetricResult> getCallChainNodeMetricData(@RequestHeader long accountId,
                                                                  @RequestHeader long userId,
                                                                  @RequestBody CallChainMetricReqVo callChainMetricReqVo,
                                                                  @PathVariable(required = false) String version) {
        return callChainTypologyService.getCallChainNodeMetricData(accountId, userId, callChainMetricReqVo);
    }

    /**
     * Shares its Java name with the metric handler above but has different parameters and a
     * different mapping. It returns the topology of the chain rooted at rootGroupId for the
     * startTime to endTime window, and all three values are required.
     */
    @ApiOperation(value = "获取单个调用链的拓扑", notes="调用链")
    @GetMapping(value = "/callChainTypology")
    public List<CallChainTopologyBasic> getCallChainNodeMetricData(@RequestHeader long accountId,
                                                          @RequestHeader long userId,
                                                          @RequestParam String rootGroupId,
                                                          @RequestParam Long startTime,
                                                          @RequestParam Long endTime,
                                                          @PathVariable(required = false) String version) {
        return callChainTypologyService.getCallChainTypology(accountId, userId, rootGroupId, startTime, endTime);
    }

    /**
     * Returns the horizontal call relationships of the object named by modelId and targetName.
     * startTime and endTime are optional and reach the service as null when they are omitted.
     */
    @ApiOperation(value = "获取某个模型对象的水平调用关系", notes="调用链")
    @GetMapping(value = "/callChainHorizontalRelationship")
    public CallChainHorizontalRelationship getHorizontalRelationship(@RequestHeader long accountId,
                                                                     @RequestHeader long userId,
                                                                     @RequestParam String modelId,
                                                                     @RequestParam String targetName,
                                                                     @RequestParam(required = false) Long startTime,
                                                                     @RequestParam(required = false) Long endTime,
                                                                     @PathVariable(required = false) String version) {
        return callChainTypologyService.getHorizontalRelationship(accountId, userId, modelId, targetName, startTime, endTime);
    }
}
