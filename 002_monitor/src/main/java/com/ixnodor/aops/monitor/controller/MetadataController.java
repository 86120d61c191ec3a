/*
 * Serves read-only metric metadata through POST endpoints: a metric trend graph, the metric list
 * for a model object, a dimension-threshold or alert-rule preview graph, and the metrics most
 * correlated with a given one. Each handler takes the required accountId and userId headers plus a
 * JSON query body, and returns MetadataService's result as the response. None of them writes an
 * operation log.
 */
package com.ixnodor.aops.monitor.controller;

import com.ixnodor.aops.monitor.annotation.ApiVersion;
import com.ixnodor.aops.monitor.annotation.ResponseResult;
import com.ixnodor.aops.monitor.model.GraphQueryVo;
import com.ixnodor.aops.monitor.model.GraphResultInfo;
import com.ixnodor.aops.monitor.model.MetricCorrelationQueryVo;
import com.ixnodor.aops.monitor.model.MetricCorrelationVo;
import com.ixnodor.aops.monitor.model.MetricMetadataInfo;
import com.ixnodor.aops.monitor.service.MetadataService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * <p>
 * 元数据查询 Controller
 * </p>
 *
 */
@Api(tags = "指标元数据接口")
@ApiVersion(1)
@RestController
@ResponseResult
@RequestMapping("/api/{version}/metric")
public class MetadataController {

    private static final Logger log = LoggerFactory.getLogger(MetadataController.class);

    @Resource
    private MetadataService metadataService;

    /**
     * 生成指标趋势图
     *
     * @param metricGraphVOQuery 查询实体
     * @return 查询结果
     */
    @ApiOperation("获取指标趋势图")
    @PostMapping("/metadata/metricTrend")
    public GraphResultInfo getGraphByType(@RequestHeader("accountId") long accountId,
                                          @RequestHeader("userId") long userId,
                                          @PathVariable(required = false) String version,
                                          @RequestBody GraphQueryVo metricGraphVOQuery) {
        // Passes the account id, the user id and the query body to the service in that order; the
        // service builds the whole trend graph.
        return metadataService.getGraphByType(accountId, userId, metricGraphVOQuery);
    }

    /**
     * @param metricGraphVOQuery 查询实体
     * @return 获取模型对象下的指标信息列表
     */
    @ApiOperation("获取模型对象下的指标信息列表")
    @PostMapping("/metadata/metricInfo")
    public List<MetricMetadataInfo> getMetricThresholds(@RequestHeader("accountId") long accountId,
                                                        @RequestHeader("userId") long userId,
                                                        @PathVariable(required = false) String version,
                                                        @RequestBody GraphQueryVo metricGraphVOQuery) {
        // Returns the list from MetadataService.getMetricMetadataInfoList for the query, using the
        // same GraphQueryVo body type as the trend graph.
        return metadataService.getMetricMetadataInfoList(accountId, userId, metricGraphVOQuery);
    }


    /**
     * @param metricGraphVOQuery 查询实体
     * @return 获取维度指标阈值或告警规则指标预览
     */
    @ApiOperation("获取维度指标阈值或告警规则指标预览")
    @PostMapping("/metadata/dimensionMetricGraph")
    public GraphResultInfo getDimensionMetricGraph(@RequestHeader("accountId") long accountId,
                                                   @RequestHeader("userId") long userId,
                                                   @PathVariable(required = false) String version,
                                                   @RequestBody GraphQueryVo metricGraphVOQuery) {
        // Only the account id and the query reach the service here. The userId header is still
        // declared required, so a request without it fails to bind.
        return metadataService.getDimensionMetricGraph(accountId, metricGraphVOQuery);
    }

    /**
     * @return 获取指标相关性最大的x个指标信息
     */
    @ApiOperation("获取指标相关性最大的x个指标信息")
    @PostMapping("/correlation")
    public List<MetricCorrelationVo> getMetricCorrelation(@RequestHeader("accountId") long accountId,
                                                          @RequestHeader("userId") long userId,
                                                          @PathVariable(required = false) String version,
                                                          @RequestBody MetricCorrelationQueryVo metricCorrelationQueryVo) {

        // The correlation query body is forwarded unchanged, and the service decides which metrics
        // come back and how many.
        return metadataService.getMetricCorrelation(accountId, userId, metricCorrelationQueryVo);
    }
}
