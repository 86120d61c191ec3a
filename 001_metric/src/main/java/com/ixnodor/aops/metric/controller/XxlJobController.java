/*
 * Starts and stops scheduled jobs through XxlJobService under /api/{version}/job. Each endpoint
 * passes its two required query parameters, appName and executorHandler, straight through. /start
 * and /executor both call start with the same arguments; /stop calls stop. No endpoint reads
 * account headers or returns a body.
 */
package com.ixnodor.aops.metric.controller;

import com.ixnodor.aops.metric.annotation.ApiVersion;
import com.ixnodor.aops.metric.annotation.ResponseResult;
import com.ixnodor.aops.metric.service.XxlJobService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "标签接口")
@ApiVersion(1)
@ResponseResult
@RestController
@RequestMapping("/api/{version}/job")
public class XxlJobController {

    private static final Logger log = LoggerFactory.getLogger(XxlJobController.class);

    @Autowired
    private XxlJobService xxlJobService;

    /**
     * 任务调度
     * 开始任务
     */
    @ApiOperation(value = "任务调度", notes = "开始任务")
    @GetMapping("/start")
    public void startXxlJob(@RequestParam String appName, @RequestParam String executorHandler) {
        // A missing appName or executorHandler makes Spring reject the request before the service
        // runs.
        xxlJobService.start(appName, executorHandler);
    }

    /**
     * 任务调度
     * 开始任务
     */
    @ApiOperation(value = "任务调度", notes = "开始任务")
    @GetMapping("/executor")
    public void executor(@RequestParam String appName, @RequestParam String executorHandler) {
        // Calls the same start method as /start, so the two paths behave identically.
        xxlJobService.start(appName, executorHandler);
    }

    /**
     * 任务调度
     */
    @ApiOperation(value = "任务调度", notes = "停止任务")
    @GetMapping("/stop")
    public void stopXxlJob(@RequestParam String appName, @RequestParam String executorHandler) {
        // Takes the same pair of parameters as start, so a job is addressed the same way when it
        // is stopped as when it was started.
        xxlJobService.stop(appName, executorHandler);
    }



}
