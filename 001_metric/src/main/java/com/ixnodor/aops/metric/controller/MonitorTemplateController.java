/*
 * Serves a paged summary list of monitor templates at /api/{version}/monitorTemplate/listSummary.
 * It passes the optional page number and size, together with the required accountId header,
 * straight to MonitorTemplateService and returns its PageInfo unchanged.
 */
package com.ixnodor.aops.metric.controller;

import com.ixnodor.aops.metric.annotation.ApiVersion;
import com.ixnodor.aops.metric.annotation.ResponseResult;
import com.ixnodor.aops.metric.model.monitorTemplate.MonitorTemplateSummaryVo;
import com.ixnodor.aops.metric.service.MonitorTemplateService;
import com.github.pagehelper.PageInfo;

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

@Api(tags = "监控模版")
@ApiVersion(1)
@ResponseResult
@RestController
@RequestMapping(value = "/api/{version}/monitorTemplate")
public class MonitorTemplateController {

    private static final Logger log = LoggerFactory.getLogger(MonitorTemplateController.class);

    @Autowired
    private MonitorTemplateService monitorTemplateService;

    /**
     * 监控模板查询(概要)
     *
     */
    @ApiOperation(value = "获取指标梗概模版列表", notes = "指标模版")
    @GetMapping("/listSummary")
    public PageInfo<MonitorTemplateSummaryVo> listMonitorTemplateSummaryOfpage(
            @RequestParam(required = false) Integer pageNum,
            @RequestParam(required = false) Integer pageSize,
            @RequestHeader(value = "accountId", required = true) long accountId) {
        // A null pageNum or pageSize reaches the service as null; a request without the accountId
        // header is rejected by Spring before this method runs, since that header is required and
        // bound to a primitive long.
        return monitorTemplateService.listMonitorTemplateOfPage(pageNum, pageSize, accountId);
    }
}
