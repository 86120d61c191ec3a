/*
 * Exposes the monitor's multi-dimension REST endpoints under
 * /api/{version}/monitor/multiDimension. Each endpoint is a POST handler that reads the accountId
 * and userId headers, binds the JSON body where there is one, and passes them straight to
 * MultiDimensionService, returning its result unchanged. The controller holds no state beyond the
 * injected service, so the endpoints can be called in any order. The algorithm endpoints are split
 * into a submit call at /multiDimensionAlgorithmTask and a separate result query at
 * /multiDimensionAlgorithmTaskQuery.
 */
package com.ixnodor.aops.monitor.controller;

import com.ixnodor.aops.monitor.annotation.ApiVersion;
import com.ixnodor.aops.monitor.annotation.ResponseResult;
import com.ixnodor.aops.monitor.model.multiDimension.MultiDimensionAlgorithmGenericResp;
import com.ixnodor.aops.monitor.model.multiDimension.MultiDimensionAlgorithmResultQueryResp;
import com.ixnodor.aops.monitor.model.multiDimension.MultiDimensionAlgorithmResultQueryVo;
import com.ixnodor.aops.monitor.model.multiDimension.MultiDimensionAlgorithmSubmitResult;
import com.ixnodor.aops.monitor.model.multiDimension.MultiDimensionAlgorithmTaskSubmitVo;
import com.ixnodor.aops.monitor.model.multiDimension.MultiDimensionDetailQueryVo;
import com.ixnodor.aops.monitor.model.multiDimension.MultiDimensionGraphDetailResult;
import com.ixnodor.aops.monitor.model.multiDimension.MultiDimensionGraphResult;
import com.ixnodor.aops.monitor.model.multiDimension.MultiDimensionKeyAndValueResult;
import com.ixnodor.aops.monitor.model.multiDimension.MultiDimensionKeyAndValueVo;
import com.ixnodor.aops.monitor.model.multiDimension.MultiDimensionQueryVo;
import com.ixnodor.aops.monitor.service.MultiDimensionService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 多维度接口
 *
 */
@Api(tags = "监控中心多维度接口")
@ApiVersion(1)
@RestController
@ResponseResult
@RequestMapping("/api/{version}/monitor/multiDimension")
public class MultiDimensionController {

    private static final Logger log = LoggerFactory.getLogger(MultiDimensionController.class);

    /**
     * Spring injects this field, and every handler delegates to this one service instance, so the
     * controller keeps no per-request state of its own.
     */
    @Autowired
    private MultiDimensionService multiDimensionService;

    /**
     * Both headers bind to primitive long, so Spring rejects a request that lacks either header or
     * sends a non-numeric value before this method runs; the same holds for every handler in this
     * class.
     */
    @ApiOperation("多维度趋势图")
    @PostMapping("/multiDimensionGraph")
    public MultiDimensionGraphResult getultiDimensionGraph(
            @RequestHeader("accountId") long accountId,
            @RequestHeader("userId") long userId,
            @PathVariable(required = false) String version,
            @RequestBody MultiDimensionQueryVo multiDimensionQueryVo
    ) {
        return multiDimensionService.getMultiDimensionGraph(accountId, userId, multiDimensionQueryVo);
    }

    /**
     * This has the same header contract as the graph endpoint but takes a
     * MultiDimensionDetailQueryVo body, and it calls the service method
     * getMultiDimensionGraphDetai under that exact name.
     */
    @ApiOperation("多维度趋势图详情")
    @PostMapping("/multiDimensionGraphDetail")
    public MultiDimensionGraphDetailResult getMultiDimensionGraphDetai(
            @RequestHeader("accountId") long accountId,
            @RequestHeader("userId") long userId,
            @PathVariable(required = false) String version,
            @RequestBody MultiDimensionDetailQueryVo multiDimensionDetailQueryVo
    ) {
        return multiDimensionService.getMultiDimensionGraphDetai(accountId,userId, multiDimensionDetailQueryVo);
    }


    /**
     * Passes the submission body to submitMultiDimensionAlgoritmTask and returns its result. The
     * query handler below overloads this method name with a different body type, and Spring routes
     * the two only by their paths.
     */
    @ApiOperation("多维度算法提交任务")
    @PostMapping("/multiDimensionAlgorithmTask")
    public MultiDimensionAlgorithmSubmitResult multiDimensionAlgorithmTask(
            @RequestHeader("accountId") long accountId,
            @RequestHeader("userId") long userId,
            @PathVariable(required = false) String version,
            @RequestBody MultiDimensionAlgorithmTaskSubmitVo multiDimensionAlgorithmTaskSubmitVo
    ) {
        return multiDimensionService.submitMultiDimensionAlgoritmTask(accountId,userId, multiDimensionAlgorithmTaskSubmitVo);
    }

    /**
     * There is no request body, so the service call depends only on the two headers; the path is
     * still mapped as POST, so a GET to it is not routed here.
     */
    @ApiOperation("多维度泛型列表")
    @PostMapping("/multiDimensionAlgorithmGenericList")
    public List<MultiDimensionAlgorithmGenericResp> multiDimensionAlgorithmGenericList(
            @RequestHeader("accountId") long accountId,
            @RequestHeader("userId") long userId,
            @PathVariable(required = false) String version

    ) {
        return multiDimensionService.multiDimensionAlgorithmGenericList(accountId, userId);
    }


    /**
     * This overload of multiDimensionAlgorithmTask takes a MultiDimensionAlgorithmResultQueryVo
     * and calls queryMultiDimensionAlgoritmTask rather than the submit method.
     */
    @ApiOperation("多维度算法查询任务结果")
    @PostMapping("/multiDimensionAlgorithmTaskQuery")
    public MultiDimensionAlgorithmResultQueryResp multiDimensionAlgorithmTask(
            @RequestHeader("accountId") long accountId,
            @RequestHeader("userId") long userId,
            @PathVariable(required = false) String version,
            @RequestBody MultiDimensionAlgorithmResultQueryVo multiDimensionAlgorithmResultQueryVo
    ) {
        return multiDimensionService.queryMultiDimensionAlgoritmTask(accountId, userId, multiDimensionAlgorithmResultQueryVo);
    }


    /**
     * The body type is MultiDimensionKeyAndValueVo even though the parameter is named
     * multiDimensionQueryVo, and it is forwarded as is.
     */
    @ApiOperation("多维度分析key,value值")
    @PostMapping("/multiDimensionKeyAndValues")
    public MultiDimensionKeyAndValueResult getMultiDimensionKeyAndValues(
            @RequestHeader("accountId") long accountId,
            @RequestHeader("userId") long userId,
            @PathVariable(required = false) String version,
            @RequestBody MultiDimensionKeyAndValueVo multiDimensionQueryVo
    ) {
        return multiDimensionService.getMultiDimensionKeyAndValues(accountId, userId, multiDimensionQueryVo);
    }


}
