/*
 * Triggers batch reruns of two historical jobs, health-score computation and alert-rule judgment,
 * over a caller-supplied time window. Both handlers are GET mappings under
 * /api/{version}/historyJob that hand startTime, endTime and intervalMs straight to
 * HistoryJobService and return nothing.
 */
package com.ixnodor.aops.metric.controller;

import com.ixnodor.aops.metric.annotation.ApiVersion;
import com.ixnodor.aops.metric.annotation.ResponseResult;
import com.ixnodor.aops.metric.service.HistoryJobService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "历史任务跑批")
@ApiVersion(1)
@RestController
@ResponseResult
@RequestMapping("/api/{version}/historyJob")
public class HistoryJobController {

    private static final Logger log = LoggerFactory.getLogger(HistoryJobController.class);

    @Autowired
    private HistoryJobService historyJobService;

    @ApiOperation(value = "健康度计算历史任务跑批", notes = "历史任务跑批")
    @GetMapping("/healthCompute")
    public void healthCompute(@RequestHeader(value = "accountId", required = true) long accountId,
                              @RequestParam(value = "startTime", required = true) long startTime,
                              @RequestParam(value = "endTime", required = false, defaultValue = "0") long endTime,
                              @RequestParam(value = "intervalMs", required = false, defaultValue = "10") long intervalMs) {
        // startTime is required; endTime defaults to 0 and intervalMs to 10 when omitted. All
        // three reach the service unchanged, so their interpretation belongs to the service.
        historyJobService.healthCompute(startTime, endTime, intervalMs);
    }

    @ApiOperation(value = "告警规则判定历史任务跑批", notes = "历史任务跑批")
    @GetMapping("/monitorRuleJudge")
    public void monitorRuleJudge(@RequestHeader(value = "accountId", required = true) long accountId,
                                 @RequestParam(value = "startTime", required = true) long startTime,
                                 @RequestParam(value = "endTime", required = false, defaultValue = "0") long endTime,
                                 @RequestParam(value = "intervalMs", required = false, defaultValue = "10") long intervalMs) {
        // Takes the same window parameters and defaults as healthCompute, but runs the alert-rule
        // judgment job instead.
        historyJobService.monitorRuleJudge(startTime, endTime, intervalMs);
    }

}
