/*
 * Serves two read-only GET endpoints under /api/{version}/alertTemplate. Each takes the caller's
 * account id from the required accountId header and its other inputs from query parameters, then
 * hands them to the injected alert template service and returns that result as the response body.
 * The controller keeps no state of its own, and the service field is its only collaborator.
 */
package com.ixnodor.aops.metric.controller;

import com.ixnodor.aops.metric.annotation.ApiVersion;
import com.ixnodor.aops.metric.annotation.ResponseResult;
import com.ixnodor.aops.metric.model.AlertTemplateVo;
import com.ixnodor.aops.metric.model.alert.DefaultAlertTemplateVo;
import com.ixnodor.aops.metric.service.AlertTemplateService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "告警模版接口")
@ApiVersion(1)
@RestController
@ResponseResult
@RequestMapping(value = "/api/{version}/alertTemplate")
public class AlertTemplateController {

    private static final Logger log = LoggerFactory.getLogger(AlertTemplateController.class);
    @Resource
    private AlertTemplateService alertTemplateService;

    /**
     * If the accountId header is missing or a numeric parameter fails to parse, Spring rejects the
     * request before this method runs.
     */
    @ApiOperation(value = "查询告警模版参数", notes = "查询告警模版参数")
    @GetMapping("/params")
    public AlertTemplateVo getAlertTemplateParam(@RequestParam("ruleType") int ruleType
            , @RequestParam("metricKey") String metricKey
            , @RequestParam("modelId") String modelId
            , @RequestParam(value = "metricType", required = false, defaultValue = "1") int metricType
            , @RequestHeader(value = "accountId", required = true) long accountId){
        // When the query omits metricType it arrives as 1. The account id is passed first, ahead
        // of the query values.
        return alertTemplateService.selectAlertTemplateParams(accountId, ruleType, metricKey,modelId,metricType);
    }

    /**
     * Returns the default template for one rule type in the caller's account; no metric or model
     * is needed here.
     */
    @GetMapping("/defaultTemplate")
    public DefaultAlertTemplateVo getDefaultTemplate(@RequestParam("ruleType") int ruleType
            , @RequestHeader(value = "accountId", required = true) long accountId){
        return alertTemplateService.getDefaultTemplate(accountId, ruleType);
    }
}
