/*
 * REST endpoints for metric metadata: paged listing, create, update, delete, detail, summaries,
 * algorithms, graph and trend previews, dimension value lists, and a Redis key dictionary refresh.
 * Most of them pass the accountId header straight to MetadataService. The create, update and
 * delete endpoints share one pattern: call the service inside try, record failure and rethrow in
 * catch, then in finally fill and print the LogInfoDTO stored on the request. That way each call
 * produces exactly one operation log entry, whether it succeeds or fails. Two more endpoints run
 * scheduled job handlers directly, using hand-built trigger parameters.
 */
package com.ixnodor.aops.metric.controller;

import com.alibaba.fastjson.JSON;
import com.ixnodor.aops.metric.annotation.ApiVersion;
import com.ixnodor.aops.metric.annotation.ResponseResult;
import com.ixnodor.aops.metric.enums.MetricTypeEnum;
import com.ixnodor.aops.metric.enums.ResultEnum;
import com.ixnodor.aops.metric.job.xxljob.ExecuteDerivedMetricJobHandler;
import com.ixnodor.aops.metric.job.xxljob.MockDimensionDataJobHandler;
import com.ixnodor.aops.metric.model.Algorithm;
import com.ixnodor.aops.metric.model.DimensionInfo;
import com.ixnodor.aops.metric.model.GraphQueryVo;
import com.ixnodor.aops.metric.model.GraphResultInfo;
import com.ixnodor.aops.metric.model.MetricMetadata;
import com.ixnodor.aops.metric.model.MetricSummary;
import com.ixnodor.aops.metric.model.monitorrule.MonitorRuleView;
import com.ixnodor.aops.metric.service.MetadataService;
import com.ixnodor.cwop.log.LogCollectUtil;
import com.ixnodor.cwop.log.LogInfoDTO;
import com.ixnodor.cwop.log.enums.LogTypeEnum;
import com.ixnodor.cwop.log.enums.OperateEnum;
import com.github.pagehelper.PageInfo;
import com.xxl.job.core.biz.model.TriggerParam;
import com.xxl.job.core.util.ShardingUtil;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * <p>
 * 指标元数据表 前端控制器
 * </p>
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
     * The job handlers are injected so that the test and mockDimensionData endpoints can run them
     * in-process.
     */
    @Autowired
    ExecuteDerivedMetricJobHandler executeDerivedMetricJobHandler;
    @Autowired
    MockDimensionDataJobHandler mockDimensionDataJobHandler;

    /**
     * 指标列表
     */
    @ApiOperation(value = "获取指标列表", notes = "通用指标")
    @GetMapping("/metadata")
    public PageInfo<MetricMetadata> listMetadataOfPage(@PathVariable(required = false) String version,
                                                       @RequestHeader("accountId") long accountId,
                                                       @RequestParam(required = false) Integer pageNum, @RequestParam(required = false) Integer pageSize,
                                                       @RequestParam(required = false) String metricModel, @RequestParam(required = false) String targetName,
                                                       @RequestParam(required = false) String targetId, @RequestParam(required = false) String metricName,
                                                       @RequestParam(required = false) String[] tagIds, @RequestParam(required = false) Boolean showPreview,
                                                       @RequestParam(required = false) String sortField, @RequestParam(required = false) String sortType) {

        // The service takes its arguments in a different order from the request parameters:
        // metricName and tagIds come before targetName and targetId. Omitted optional parameters
        // arrive as null.
        return metadataService.listMetadataOfPage(accountId, pageNum, pageSize, metricModel, metricName, tagIds, targetName, targetId, showPreview, sortField, sortType);
    }

    @ApiOperation("添加指标")
    @PostMapping("/metadata")
    public MetricMetadata insertMetricMedata(@RequestBody MetricMetadata metricMetadata,
                                             @RequestHeader("accountId") long accountId,
                                             @RequestHeader("userId") long userId, HttpServletRequest request) {

        // result starts as true and is flipped only in catch. exception stays empty when the call
        // succeeds.
        boolean result = true;
        String exception = "";
        MetricMetadata res = null;
        try {
            res = metadataService.insertMetricMedata(accountId, userId, metricMetadata);
        } catch (Exception e) {
            result = false;
            exception = e.getMessage();
            // The rethrow still runs finally before the exception propagates. It compiles without
            // a throws clause because the try body can only throw unchecked exceptions.
            throw e;
        } finally {
            //存日志
            LogInfoDTO logInfoDTO = (LogInfoDTO) request.getAttribute("LogInfoDTO");
            // The LogInfoDTO must already be present as the "LogInfoDTO" request attribute. Its
            // user name goes into the description, and the request body is serialized to JSON with
            // fastjson as the logged parameters.
            logInfoDTO.setModule("指标体系/指标定义").setOperateType(OperateEnum.COMMON_CREATE.name())
                .setParamaters(JSON.toJSONString(metricMetadata))
                .setResult(result).setExceptions(exception).setLogType(LogTypeEnum.OPERATELOG.getType())
                .setTimestamp(System.currentTimeMillis());
            // Chooses the log text. The CALL_CHAIN_AGGREGATION_METRIC model switches the module to
            // call-chain management. Otherwise, the original metric type is described as a metric
            // and any other type as a derived metric. In every case ResultEnum.getStrByBoo(result)
            // appends the outcome.
            if ("CALL_CHAIN_AGGREGATION_METRIC".equals(metricMetadata.getMetricModel())) {
                logInfoDTO.setModule("指标体系/调用链管理")
                    .setDescription("【" + logInfoDTO.getUserName() + "】新增【调用链管理-链路指标管理模块】"
                            + metricMetadata.getMetricModel() + "模型的 " + metricMetadata.getMetricName() + "指标"
                            + ResultEnum.getStrByBoo(result));
            } else if (metricMetadata.getMetricType() == MetricTypeEnum.ORIGINAL_METRIC.getValue()) {
                logInfoDTO.setDescription("【" + logInfoDTO.getUserName() + "】新增【指标定义-指标管理模块】"
                        + metricMetadata.getMetricModel() + "模型的 " + metricMetadata.getMetricName() + "指标"
                        + ResultEnum.getStrByBoo(result));
            } else {
                logInfoDTO.setDescription("【" + logInfoDTO.getUserName() + "】新增【指标定义-指标管理模块】"
                        + metricMetadata.getMetricModel() + "模型的 " + metricMetadata.getMetricName() + "衍生指标"
                        + ResultEnum.getStrByBoo(result));
            }
            // Because printing happens in finally, a failed insert is logged too, with
            // result=false and the exception message.
            LogCollectUtil.printLog(logInfoDTO);
        }
        return res;
    }

    @ApiOperation("修改指标")
    @PutMapping("/metadata")
    public MetricMetadata updateMetricMedata(@RequestBody MetricMetadata metricMetadata,
                                             @RequestHeader("accountId") long accountId,
                                             @RequestHeader("userId") long userId, HttpServletRequest request) {
        boolean result = true;
        String exception = "";
        MetricMetadata res = null;
        try {
            res = metadataService.updateMetricMetadata(accountId, userId, metricMetadata);
        } catch (Exception e) {
            result = false;
            exception = e.getMessage();
            throw e;
        } finally {
            //存日志
            LogInfoDTO logInfoDTO = (LogInfoDTO) request.getAttribute("LogInfoDTO");
            // A default description is set here first. The call-chain branch below replaces both
            // the module and the description.
            logInfoDTO.setModule("指标体系/指标定义").setOperateType(OperateEnum.COMMON_UPDATE.name())
                .setParamaters(JSON.toJSONString(metricMetadata))
                .setDescription("【" + logInfoDTO.getUserName() + "】修改【指标定义-指标管理模块】"
                        + metricMetadata.getMetricModel() + "模型的 " + metricMetadata.getMetricName()
                        + "指标" + ResultEnum.getStrByBoo(result))
                .setResult(result).setExceptions(exception).setLogType(LogTypeEnum.OPERATELOG.getType())
                .setTimestamp(System.currentTimeMillis());
            if ("CALL_CHAIN_AGGREGATION_METRIC".equals(metricMetadata.getMetricModel())) {
                logInfoDTO.setModule("指标体系/调用链管理")
                    .setDescription("【" + logInfoDTO.getUserName() + "】修改【调用链管理-链路指标管理模块】"
                            + metricMetadata.getMetricModel() + "模型的 " + metricMetadata.getMetricName() + "指标"
                            + ResultEnum.getStrByBoo(result));
            }
            LogCollectUtil.printLog(logInfoDTO);
        }
        return res;
    }

    @ApiOperation("删除指标")
    @DeleteMapping("/metadata/{id}")
    public List<MonitorRuleView> deleteMetricMedata(@PathVariable("id") Long id, @RequestHeader("accountId") long accountId, @RequestHeader("userId") long userId, HttpServletRequest request) {
        boolean result = true;
        String exception = "";
        List<MonitorRuleView> res = null;
        try {
            // The response body is the list of MonitorRuleView returned by the service delete,
            // called with its final flag set to true.
            res = metadataService.deleteMetricMetadata(accountId, userId, id, true);
        } catch (Exception e) {
            result = false;
            exception = e.getMessage();
            throw e;
        } finally {
            //存日志
            LogInfoDTO logInfoDTO = (LogInfoDTO) request.getAttribute("LogInfoDTO");
            // Only the id string is logged as the parameters. The id comes from the path, so
            // toString has a value to work on.
            logInfoDTO.setModule("指标体系/指标定义").setOperateType(OperateEnum.COMMON_DELETE.name())
                .setParamaters(id.toString())
                .setDescription("【" + logInfoDTO.getUserName() + "】删除【指标定义-指标管理模块】ID为"
                        + id + "的指标" + ResultEnum.getStrByBoo(result))
                .setResult(result).setExceptions(exception).setLogType(LogTypeEnum.OPERATELOG.getType())
                .setTimestamp(System.currentTimeMillis());
            LogCollectUtil.printLog(logInfoDTO);
        }
        return res;
    }

    @ApiOperation("根据id获取指标详情")
    @GetMapping("/metadata/{id}")
    public MetricMetadata getMetricMetadataInfoById(@PathVariable("id") Long id, @RequestHeader("accountId") long accountId) {
        // The lookup is scoped by the accountId header as well as by id.
        return metadataService.getMetricMetadataInfoById(accountId, id);
    }

    @ApiOperation("获取单指标概要列表")
    @GetMapping("/metadata/summary")
    public List<MetricSummary> getMetricSummary(@RequestParam("modelId") String modelId, @RequestParam(value = "targetName", required = false) String targetName, @RequestHeader("accountId") long accountId) {
        // When targetName is omitted, it is passed to the service as null.
        return metadataService.getMetricSummary(accountId, modelId, targetName);
    }

    @ApiOperation("获取算法列表")
    @GetMapping("/metadata/algorithm")
    public List<Algorithm> getAlgorithm() {
        return metadataService.getAlgorithm();
    }

    @ApiOperation("获取阈值或告警规则指标预览")
    @PostMapping("/metadata/metricGraph")
    public GraphResultInfo getGraphByType(@RequestHeader("accountId") long accountId, @PathVariable(required = false) String version, @RequestBody GraphQueryVo graphQueryVo) {
        // Like the trend and dimension endpoints below, this reads its whole query from the
        // GraphQueryVo body. The optional version path variable is accepted but not forwarded.
        return metadataService.getGraphByType(accountId, graphQueryVo);
    }

    @ApiOperation("获取指标预览")
    @PostMapping("/metadata/metricTrend")
    public GraphResultInfo getMetricTrend(@RequestHeader("accountId") long accountId, @PathVariable(required = false) String version, @RequestBody GraphQueryVo graphQueryVo) {
        return metadataService.getMetricTrend(accountId, graphQueryVo);
    }

    @ApiOperation("获取维度指标阈值或告警规则指标预览")
    @PostMapping("/metadata/dimensionMetricGraph")
    public GraphResultInfo getDimensionMetricGraph(@RequestHeader("accountId") long accountId, @PathVariable(required = false) String version, @RequestBody GraphQueryVo graphQueryVo) {
        return metadataService.getDimensionMetricGraph(accountId, graphQueryVo);
    }

    @ApiOperation("指标维度枚举下拉查询")
    @PostMapping("/metadata/dimensionValuesList")
    public Map<String, List<DimensionInfo>> getDimensionValuesList(@RequestHeader("accountId") long accountId, @PathVariable(required = false) String version, @RequestBody GraphQueryVo graphQueryVo) {
        // The response maps each key to its list of selectable dimension values.
        return metadataService.getDimensionValuesList(accountId, graphQueryVo);
    }

    @ApiOperation("更新redisKey字典")
    @GetMapping("/metadata/updateRedis")
    public AtomicInteger updateRedis(@RequestHeader("accountId") long accountId) {
        // The AtomicInteger returned by the service is sent back as the response body.
        return metadataService.updateRedis(accountId);
    }

    @GetMapping("/metadata/test")
    public void test() throws Exception {
        // "2m" is passed verbatim as the executor parameter string the job handler reads.
        TriggerParam triggerParam = new TriggerParam();
        triggerParam.setExecutorParams("2m");
        // Setting the sharding context to shard 0 of 1 makes this run cover every shard. The job
        // then executes synchronously on the request thread.
        ShardingUtil.setShardingVo(new ShardingUtil.ShardingVO(0, 1));
        executeDerivedMetricJobHandler.execute(triggerParam);
    }

    @GetMapping("/metadata/mockDimensionData")
    public void mockDimensionData() throws Exception {
        // An empty TriggerParam is used here, and no sharding context is set before the mock job
        // runs.
        TriggerParam triggerParam = new TriggerParam();
        mockDimensionDataJobHandler.execute(triggerParam);
    }


}
