/*
 * Serves health-score queries under /api/{version}/: one object's score at a moment, health over a
 * time axis, one object's health over a time range, and the formula summary behind an object's
 * score. Each handler takes accountId from a header and identifies the object by modelId together
 * with targetName or ciId. It passes these values to HealthService and returns the service's
 * result as it is.
 */
package com.ixnodor.aops.monitor.controller;

import com.ixnodor.aops.monitor.annotation.ApiVersion;
import com.ixnodor.aops.monitor.annotation.ResponseResult;
import com.ixnodor.aops.monitor.model.HealthResp;
import com.ixnodor.aops.monitor.model.HealthSummary;
import com.ixnodor.aops.monitor.model.HealthVo;
import com.ixnodor.aops.monitor.model.TimeAxisHealthQuery;
import com.ixnodor.aops.monitor.service.HealthService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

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
 * 健康度
 *
 */
@Api(tags = "健康度接口")
@ApiVersion(1)
@RestController
@ResponseResult
@RequestMapping("/api/{version}/")
public class HealthController {

    private static final Logger log = LoggerFactory.getLogger(HealthController.class);


    /**
     * Injected service behind every handler here; the controller adds no logic of its own around
     * its calls.
     */
    @Autowired
    private HealthService healthService;


    /**
     * 获取单个对象某时刻健康度
     */
    @ApiOperation("单个对象某时刻健康度")
    @GetMapping("/singleTargetHealth")
    public HealthVo getHealth(@RequestHeader(value = "accountId") long accountId,
                                 @RequestParam("modelId") String modelId,
                                 @RequestParam("targetName") String targetName,
                                 @RequestParam(value = "currentTime", required = false) Long currentTime,
                                 @PathVariable(required = false) String version
                    ) {
        // currentTime is optional, and when it is omitted it reaches getHealthScore as null.
        return healthService.getHealthScore(accountId, modelId, targetName, currentTime);
    }

    /**
     * 时间轴健康度
     */
    @ApiOperation("时间轴健康度")
    @PostMapping("/timeAxisHealth")
    public HealthResp getTimeAxisHealth(@RequestHeader(value = "accountId") long accountId,
                                        @RequestHeader(value= "userId") long userId,
                                        @PathVariable(required = false) String version,
                                        @RequestBody TimeAxisHealthQuery timeAxisHealthQuery) {
        // The whole query, including the time axis, arrives as a JSON TimeAxisHealthQuery body,
        // and only that body and accountId are passed to the service.
        return healthService.getTimeAxisHealth(accountId, timeAxisHealthQuery);
    }

    /**
     * 单个对象健康度列表
     */
    @ApiOperation("单个对象健康度列表")
    @GetMapping("/singleTargetHealthList")
    public HealthResp singleTargetHealthList(@RequestHeader(value = "accountId") long accountId,
                                          @RequestParam("modelId") String modelId,
                                          @RequestParam("targetName") String targetName,
                                          @RequestParam("startTime") long startTime,
                                          @RequestParam("endTime") long endTime,
                                          @PathVariable(required = false) String version
    ) {
        // startTime and endTime are primitive longs, so both must be present and numeric or Spring
        // rejects the request before the service is called.
        return healthService.getSingleTargetHealthList(accountId, modelId, targetName, startTime, endTime);
    }

    /**
     * Returns the health calculation summary for ciId under modelId, evaluated at currentTime if
     * one is given; currentTime is null when it is not given.
     */
    @ApiOperation("获取模型对象下健康度的计算公式")
    @GetMapping("/health/healthSummary")
    public HealthSummary getHealthSummary(@RequestHeader(value = "accountId") long accountId,
                                          @RequestHeader(value = "userId") long userId,
                                          @PathVariable(required = false) String version,
                                          @RequestParam(name = "modelId") String modelId,
                                          @RequestParam(name = "ciId") String ciId,
                                          @RequestParam(value = "currentTime", required = false) Long currentTime) {
        return healthService.getHealthSummary(accountId, userId, modelId, ciId, currentTime);
    }



}
