/*
 * Serves health-score endpoints under /api/{version}, each delegating to HealthService with the
 * accountId header: reading a model's health score, listing metadata for health computation, and
 * reading or switching a target's health-computation status. Only the status change writes an
 * audit record. It returns the service result from inside try, records and rethrows any exception,
 * and completes and prints the request's LogInfoDTO in finally.
 */
package com.ixnodor.aops.metric.controller;

import com.alibaba.fastjson.JSON;
import com.ixnodor.aops.metric.annotation.ApiVersion;
import com.ixnodor.aops.metric.annotation.ResponseResult;
import com.ixnodor.aops.metric.entity.MonitorTargetHealthStatus;
import com.ixnodor.aops.metric.enums.ResultEnum;
import com.ixnodor.aops.metric.model.HealthVo;
import com.ixnodor.aops.metric.model.metadata.HealthMetricVo;
import com.ixnodor.aops.metric.service.HealthService;
import com.ixnodor.cwop.log.LogCollectUtil;
import com.ixnodor.cwop.log.LogInfoDTO;
import com.ixnodor.cwop.log.enums.LogTypeEnum;
import com.ixnodor.cwop.log.enums.OperateEnum;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.validation.Valid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "健康度管理")
@ApiVersion(1)
@RestController
@ResponseResult
@RequestMapping("/api/{version}")
public class HealthController {

    private static final Logger log = LoggerFactory.getLogger(HealthController.class);

    @Resource
    private HealthService healthService;

    @ApiOperation(value = "查询健康度", notes = "健康度定义")
    @GetMapping("/health")
    public HealthVo selectHealthScore(@RequestHeader(value = "accountId" ,required = true) long accountId,
                                       @RequestParam String healthModel,
                                       @RequestParam(required = false) String healthTarget){
        // healthModel is a required query parameter, so omitting it fails the request before this
        // method runs. healthTarget is optional and forwarded as null when absent.
        return healthService.getHealthScore(accountId,healthModel,healthTarget);
    }

    @ApiOperation(value = "修改健康度状态", notes = "健康度定义")
    @PutMapping("/health/status")
    public MonitorTargetHealthStatus modifyHealthStatus(@RequestBody @Valid MonitorTargetHealthStatus healthStatus,
                                       @RequestHeader("accountId") long accountId, @RequestHeader("userId") long userId, HttpServletRequest request){
        boolean result = true ;
        String exception = "" ;
        try{
            // Returning from inside try still runs finally before the value reaches the caller, so
            // the audit entry is written after the service call completes or throws.
            return healthService.modifyHealthStatus(healthStatus, accountId);
        }catch (Exception e){
            result = false;
            exception = e.getMessage();
            throw e;
        }finally {
            LogInfoDTO logInfoDTO = (LogInfoDTO)request.getAttribute("LogInfoDTO" );
            logInfoDTO.setModule("指标体系/指标定义" )
                    .setParamaters(JSON.toJSONString(healthStatus))
                    .setResult(result)
                    .setExceptions(exception)
                    .setLogType(LogTypeEnum.OPERATELOG.getType())
                    .setTimestamp(System.currentTimeMillis());
            // The start/stop wording and operation type come from the requested status in the
            // body, not from the service result. Status 1 is logged as a start (COMMON_START); any
            // other value, such as 0, is logged as a stop (COMMON_STOP).
            String status =  healthStatus.getStatus() == 1 ? "启动" : "停止";
            OperateEnum operateEnum = healthStatus.getStatus() == 1 ? OperateEnum.COMMON_START : OperateEnum.COMMON_STOP;
            logInfoDTO.setOperateType(operateEnum.name())
                    .setDescription("【" + logInfoDTO.getUserName() + "】"+status+"[modelId]为"+healthStatus.getModelId()+"[targetName]为"+healthStatus.getTargetName()+"的健康度计算"  + ResultEnum.getStrByBoo(result));
            LogCollectUtil.printLog(logInfoDTO);
        }
    }

    @ApiOperation(value = "指标列表", notes = "健康度定义")
    @GetMapping("/health/metadata")
    public List<HealthMetricVo> metadataList(@RequestParam(value = "modelId" ,required = true) String modelId,
                                                  @RequestParam(value = "targetId" ,required = false) String targetId,
                                                  @RequestHeader(value = "accountId" ,required = true) long accountId){

        // modelId is required and targetId optional; a missing targetId reaches the service as
        // null.
        return healthService.metadataList(accountId,modelId, targetId);

    }

    @ApiOperation(value = "查询健康度状态", notes = "健康度定义")
    @GetMapping("/health/status")
    public MonitorTargetHealthStatus getHealthStatus(@RequestParam(value = "modelId" ,required = true) String modelId,
                                                  @RequestParam(value = "targetName" ,required = false) String targetName,
                                                  @RequestParam(value = "targetId" ,required = false) String targetId,
                                                  @RequestHeader(value = "accountId" ,required = true) long accountId){

        // targetName and targetId are both optional and forwarded as null when absent, so the
        // service decides how the target is identified.
        return healthService.getHealthStatus(accountId, modelId, targetName, targetId);
    }

}
