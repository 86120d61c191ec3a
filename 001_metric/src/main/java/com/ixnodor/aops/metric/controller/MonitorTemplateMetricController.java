/*
 * Provides two endpoints under /api/{version}/monitorTemplateMetric, both handing work to
 * MonitorTemplateMetricService along with the caller's accountId header. A GET lists the metrics
 * of one monitor template, optionally narrowed by metricModel, and a POST adds several template
 * metrics in one request and returns the service's TemplateMetricResult. Neither endpoint writes
 * an operation log.
 */
package com.ixnodor.aops.metric.controller;

import com.ixnodor.aops.metric.annotation.ApiVersion;
import com.ixnodor.aops.metric.annotation.ResponseResult;
import com.ixnodor.aops.metric.model.metadata.TemplateMetricMetadataParam;
import com.ixnodor.aops.metric.model.metadata.TemplateMetricResult;
import com.ixnodor.aops.metric.model.monitorTemplate.MonitorTemplateMetricVo;
import com.ixnodor.aops.metric.service.MonitorTemplateMetricService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "监控模版的指标")
@ApiVersion(1)
@ResponseResult
@RestController
@RequestMapping(value = "/api/{version}/monitorTemplateMetric")
public class MonitorTemplateMetricController {

    private final static Logger log = LoggerFactory.getLogger(MonitorTemplateMetricController.class);

    @Resource
    private MonitorTemplateMetricService monitorTemplateMetricService;

    /**
     * monitorTemplateId is a required query parameter, while metricModel may be absent and is then
     * passed on as null.
     */
    @ApiOperation(value = "获取模版指标详情", notes = "指标模版")
    @GetMapping
    public List<MonitorTemplateMetricVo> listMonitorTemplateMetric(@RequestParam Long monitorTemplateId,
                                                                   @RequestParam(required = false) String metricModel,
                                                                   @RequestHeader(value = "accountId", required = true) long accountId) {
        // The service takes metricModel first and the template id last, an order different from
        // the request parameters.
        return monitorTemplateMetricService.listMonitorTemplateMetricByTemplateId(metricModel, accountId, monitorTemplateId);
    }


    /**
     * The accountId and userId headers are both required here; the whole
     * TemplateMetricMetadataParam body goes to the service, which decides how the batch is
     * inserted and what the result reports.
     */
    @ApiOperation("批量添加模板指标")
    @PostMapping("/metadata/templateMetric")
    public TemplateMetricResult batchInsertTemplateMetric(@RequestHeader("accountId") long accountId,
                                                          @RequestHeader("userId") long userId,
                                                          @PathVariable(required = false) String version,
                                                          @RequestBody TemplateMetricMetadataParam templateMetricMetadataParam
    ) {

        return monitorTemplateMetricService.batchInsertTemplateMetric(accountId, userId, templateMetricMetadataParam);
    }

}
