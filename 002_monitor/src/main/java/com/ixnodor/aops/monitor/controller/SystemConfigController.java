/*
 * Serves versioned REST endpoints under /api/{version}/monitor/system that read a system
 * configuration entry by key, update an entry, and sync the hierarchy configuration from CMDB,
 * each by handing off to SystemConfigService. The two write endpoints share one pattern. They call
 * the service inside try, note success or the exception message, and rethrow on failure. In
 * finally they fill in the LogInfoDTO stored under the request attribute "LogInfoDTO" and print it
 * as an operation log, so a log entry is produced whether the call succeeds or fails.
 */
package com.ixnodor.aops.monitor.controller;

import com.alibaba.fastjson.JSON;
import com.ixnodor.aops.monitor.annotation.ApiVersion;
import com.ixnodor.aops.monitor.annotation.ResponseResult;
import com.ixnodor.aops.monitor.enums.ResultEnum;
import com.ixnodor.aops.monitor.model.config.SystemConfig;
import com.ixnodor.aops.monitor.service.SystemConfigService;
import com.ixnodor.cwop.log.LogCollectUtil;
import com.ixnodor.cwop.log.LogInfoDTO;
import com.ixnodor.cwop.log.enums.LogTypeEnum;
import com.ixnodor.cwop.log.enums.OperateEnum;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "监控中心系统配置接口")
@ApiVersion(1)
@RestController
@ResponseResult
@RequestMapping("/api/{version}/monitor/system")
public class SystemConfigController {

    private static final Logger log = LoggerFactory.getLogger(SystemConfigController.class);

    @Autowired
    private SystemConfigService systemConfigService;

    @ApiOperation(value = "根据配置key获取相应配置", notes = "系统配置")
    @GetMapping("/config")
    public SystemConfig getSystemConfig(@RequestHeader("accountId") long accountId, @RequestHeader("userId") long userId,
            @RequestParam(name = "configKey") String configKey) {
        // The key goes to the service unchanged, and whatever the service returns, including null,
        // is passed back as the response body.
        SystemConfig systemConfigByKey = systemConfigService.getSystemConfigByKey(configKey);
        return systemConfigByKey;
    }

    @ApiOperation(value = "根据配置key修改相应配置", notes = "系统配置")
    @PutMapping("/config")
    public SystemConfig updateSystemConfig(@RequestHeader("accountId") long accountId, @RequestHeader("userId") long userId,
            @RequestBody SystemConfig systemConfig, HttpServletRequest request) {
        // result starts true and exception starts empty, so the log records success unless the
        // catch block runs; res stays null only on the failing path, where the method never
        // returns normally.
        boolean result = true;
        String exception = "";
        SystemConfig res = null;
        try {
            res = systemConfigService.updateSystemConfigByKey(userId, systemConfig);
        } catch (Exception e) {
           result = false;
           exception = e.getMessage();
           // Rethrowing keeps the original failure visible to the caller, while finally still runs
           // first and logs the outcome as failed with the exception message.
           throw e;
        } finally {
           //记录结果、异常信息，统一在finally里面记录日志
           LogInfoDTO logInfoDTO = (LogInfoDTO) request.getAttribute("LogInfoDTO");
           // Parameters are the request body serialized with fastjson, and the timestamp is taken
           // when the log is written, after the service call has finished or failed.
           logInfoDTO.setModule("监控中心/设置")
                   .setOperateType(OperateEnum.COMMON_UPDATE.name())
                   .setParamaters(JSON.toJSONString(systemConfig))
                   .setResult(result)
                   .setExceptions(exception)
                   .setLogType(LogTypeEnum.OPERATELOG.getType())
                   .setTimestamp(System.currentTimeMillis());
                //判断保存的是 设置-其它设置-请求阈值设置 还是 设置-层级拓扑配置
           if("thresholdConfig".equals(systemConfig.getConfigKey())){
                logInfoDTO.setOperateType(OperateEnum.COMMON_SAVE.name())
                        .setDescription("【" + logInfoDTO.getUserName() + "】保存【设置-其它设置模块】的" + systemConfig.getConfigKey() + "的请求阈值设置" + ResultEnum.getStrByBoo(result));
            }else {
                logInfoDTO.setDescription("【" + logInfoDTO.getUserName() + "】编辑【设置-层级拓扑配置模块】" + systemConfig.getConfigKey() + "的层级配置" + ResultEnum.getStrByBoo(result));

           }
           //生产日志
            LogCollectUtil.printLog(logInfoDTO);
        }
        return res;
    }

    @ApiOperation(value = "同步cmdb层级配置", notes = "系统配置")
    @PutMapping("/syncCmdbHierarchy")
    public SystemConfig syncCmdbHierarchy(@RequestHeader("accountId") long accountId, @RequestHeader("userId") long userId,
            @RequestParam(value = "templateId", required = false) Integer templateId, HttpServletRequest request) {
        // The same record-then-rethrow pattern as the update endpoint. templateId is optional, so
        // it may reach the service as null.
        boolean result = true;
        String exception = "";
        SystemConfig res = null;
        try {
            res = systemConfigService.syncCmdbHierarchy(accountId, userId, templateId);
        } catch (Exception e) {
            result = false;
            exception = e.getMessage();
            throw e;
        } finally {
           //记录结果、异常信息，统一在finally里面记录日志
           LogInfoDTO logInfoDTO = (LogInfoDTO) request.getAttribute("LogInfoDTO");
           // Unlike the update endpoint, no parameters are attached to this log record. Only the
           // module, the COMMON_UPDATE type, the description, the outcome and the timestamp are
           // set.
           logInfoDTO.setModule("监控中心/设置")
                   .setOperateType(OperateEnum.COMMON_UPDATE.name())
                   .setDescription("【" + logInfoDTO.getUserName() + "】同步" +  "【设置-层级拓扑配置模块】" + "的配置中心层级"  + ResultEnum.getStrByBoo(result))
                   .setResult(result)
                   .setExceptions(exception)
                   .setLogType(LogTypeEnum.OPERATELOG.getType())
                   .setTimestamp(System.currentTimeMillis());
           //生产日志
           LogCollectUtil.printLog(logInfoDTO); 
        }
        return res;
    }
}
