/*
 * Serves call-chain queries under the fixed path /api/v1. It offers paged lists of root groups, of
 * target nodes within a root group, and of traces under a chain node, plus the topology of one
 * chain over a time window and the span stack of one trace. The three paged endpoints wrap pageNum
 * and pageSize in a fresh Pageination and pass it to the service, which returns the typed page.
 * The topology and span-stack endpoints are the only ones that forward the accountId and userId
 * headers. The optional version path variable is declared on every method but never read.
 */
package com.ixnodor.aops.metric.controller;

import com.ixnodor.aops.metric.annotation.ApiVersion;
import com.ixnodor.aops.metric.annotation.ResponseResult;
import com.ixnodor.aops.metric.entity.callchain.CallChainTopologyBasic;
import com.ixnodor.aops.metric.model.callchain.CallChainRootVo;
import com.ixnodor.aops.metric.model.callchain.CallChainTargetVo;
import com.ixnodor.aops.metric.model.common.Pageination;
import com.ixnodor.aops.metric.model.scene.Trace;
import com.ixnodor.aops.metric.model.scene.TraceSpan;
import com.ixnodor.aops.metric.service.CallChainTypologyService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "指标体系调用链接口")
@ApiVersion(1)
@ResponseResult
@RestController
@RequestMapping("/api/v1")
public class CallChainTypologyController {

    private static final Logger log = LoggerFactory.getLogger(CallChainTypologyController.class);

    /**
     * The service is injected by type and is the only collaborator shared by all five endpoints.
     */
    @Autowired
    private CallChainTypologyService callChainTypologyService;

    /**
     * 获取调用链头节点
     */
    @ApiOperation(value = "获取调用链头节点列表", notes = "调用链")
    @GetMapping(value = "/callchainRootGroupList")
    Pageination<CallChainRootVo> getCallChainRootGroup(
        @RequestHeader long accountId,
        @RequestParam Integer pageNum,
        @RequestParam Integer pageSize,
        @RequestParam(required = false) String rootGroupName,
        @PathVariable(required = false) String version) {
        // This page object carries only the requested number and size. Its String type differs
        // from the returned page of CallChainRootVo, so it serves as paging input alone.
        Pageination<String> pageination = new Pageination<>();
        pageination.setPageNum(pageNum);
        pageination.setPageSize(pageSize);
        // rootGroupName is optional and is forwarded as null when the query omits it. The
        // accountId header is required but is not passed on.
        return callChainTypologyService.getCallChainRootGroup(rootGroupName, pageination);
    }

    /**
     * 获取调用链节点
     */
    @ApiOperation(value = "获取调用链节点列表", notes = "调用链")
    @GetMapping(value = "/callchainTargetNameList")
    Pageination<CallChainTargetVo> getCallChainTargetName(
        @RequestHeader long accountId,
        @RequestParam Integer pageNum,
        @RequestParam Integer pageSize,
        @RequestParam(required = true) String rootGroupName,
        @RequestParam(required = false) String targetName,
        @PathVariable(required = false) String version) {
        // Paging is set up the same way as in the root-group list.
        Pageination<String> pageination = new Pageination<>();
        pageination.setPageNum(pageNum);
        pageination.setPageSize(pageSize);
        // rootGroupName is required here to scope the lookup to one group, while targetName stays
        // optional and may be null.
        return callChainTypologyService
            .getCallChainTargetName(rootGroupName, targetName, pageination);
    }

    @ApiOperation(value = "获取单个调用链的拓扑", notes = "调用链")
    @GetMapping(value = "/callChainTypology")
    public List<CallChainTopologyBasic> getCallChainTypology(
        @RequestHeader long accountId,
        @RequestHeader long userId,
        @RequestParam String rootGroupId,
        @RequestParam Long startTime,
        @RequestParam Long endTime,
        @PathVariable(required = false) String version) {
        // No paging applies here: the whole topology for the startTime to endTime window comes
        // back as one list, and both caller ids are forwarded.
        return callChainTypologyService.getCallChainTypology(accountId, userId, rootGroupId, startTime,
            endTime);
    }

    /**
     * 获取trace列表
     */
    @ApiOperation(value = "获取trace列表", notes = "调用链")
    @GetMapping(value = "/callChainTraceList")
    Pageination<Trace> getCallChainTraceList(
        @RequestHeader long accountId,
        @RequestHeader long userId,
        @RequestParam Integer pageNum,
        @RequestParam Integer pageSize,
        @RequestParam String callChainId, //分组id
        @RequestParam(required = false) String nodeId, //上级节点id
        @PathVariable(required = false) String version) {
        // Paging input is built as in the other list endpoints.
        Pageination<String> pageination = new Pageination<>();
        pageination.setPageNum(pageNum);
        pageination.setPageSize(pageSize);
        // The page goes first here, ahead of the ids, unlike the other paged calls.
        return callChainTypologyService
            .getCallChainNodeTraceList(pageination, callChainId, nodeId);
    }

    /**
     * 获取单个trace的堆栈
     */
    @ApiOperation(value = "获取单个trace的堆栈", notes = "调用链")
    @GetMapping(value = "/traceSpanStack")
    List<TraceSpan> getTraceSpanStack(
        @RequestHeader long accountId,
        @RequestHeader long userId,
        @RequestParam Integer pageNum,
        @RequestParam Integer pageSize,
        @RequestParam String traceId,
        @RequestParam Long traceStartTime,
        @PathVariable(required = false) String version) {
        // pageNum and pageSize must still be sent because they are required, but only the two
        // caller ids, traceId and traceStartTime reach the service, and the whole stack comes back
        // as a list.
        return callChainTypologyService
            .getTraceSpanStack(accountId, userId, traceId, traceStartTime);
    }
}
