/*
 * Reads and edits a user's metric display configuration for a model. A read builds a
 * MetricDisplayConfig key from the account and user headers and the modelId parameter. An edit
 * stamps those header ids onto the request body and saves it through MetricDisplayConfigService,
 * then records an operation log through LogInfoUtils in a finally block, whether the save
 * succeeded or failed.
 */
package com.ixnodor.aops.monitor.controller;

import com.ixnodor.aops.monitor.annotation.ApiVersion;
import com.ixnodor.aops.monitor.annotation.ResponseResult;
import com.ixnodor.aops.monitor.model.LogInfoHelp;
import com.ixnodor.aops.monitor.model.displayconfig.MetricDisplayConfig;
import com.ixnodor.aops.monitor.service.MetricDisplayConfigService;
import com.ixnodor.aops.monitor.util.LogInfoUtils;
import com.ixnodor.cwop.log.enums.LogTypeEnum;
import com.ixnodor.cwop.log.enums.OperateEnum;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.ObjectUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * <p>
 * 指标显示配置 Controller
 * </p>
 *
 */
@Api(tags = "监控中心用户指标显示配置接口")
@ApiVersion(1)
@RestController
@ResponseResult
@RequestMapping("/api/{version}/monitor/displayconfig")
public class MetricDisplayConfigController {

    private static final Logger log = LoggerFactory.getLogger(MetricDisplayConfigController.class);

    /**
     * Module name recorded on each edit log entry.
     */
    public static final String SYSTEM_CONFIG = "监控中心/监控菜单/指标信息";
    public static final String OPERATE_MESSAGE = "的指标显示信息";

    @Autowired
    private MetricDisplayConfigService metricDisplayConfigService;


    @ApiOperation(value = "获取指标显示配置", notes = "指标显示配置")
    @GetMapping("/getDisplayConfig")
    public MetricDisplayConfig getMetricDisplayConfig(@RequestHeader("accountId") long accountId,
                                                      @RequestHeader("userId") long userId,
                                                      @RequestParam("modelId") String modelId) {
        // The lambda sets the account, user and model ids on the object that build yields, and
        // that object becomes the lookup passed to the service. modelId is a required parameter,
        // so Spring rejects a request without it.
        return metricDisplayConfigService.getMetricDisplayConfig(MetricDisplayConfig.build(x -> {
            x.setAccountId(accountId);
            x.setUserId(userId);
            x.setModelId(modelId);
        }));
    }

    @ApiOperation(value = "编辑指标显示配置", notes = "指标显示配置")
    @PutMapping("/editDisplayConfig")
    public int editDisplayConfig(@RequestHeader("accountId") long accountId,
                                 @RequestHeader("userId") long userId,
                                 @RequestBody MetricDisplayConfig metricDisplayConfig,
                                 HttpServletRequest request) {
        // The header ids overwrite any accountId or userId sent in the body, so the edit is
        // applied under the caller's own ids.
        metricDisplayConfig.setAccountId(accountId);
        metricDisplayConfig.setUserId(userId);
        // The flags are held in one-element arrays because the log lambda below can capture only
        // effectively final variables, yet the catch must still change the outcome it reports.
        boolean[] result = {true};
        String[] exception = {""};
        int flag;
        try {
            flag = metricDisplayConfigService.editMetricDisplayConfig(metricDisplayConfig);
        } catch (Exception e) {
            result[0] = false;
            exception[0] = e.getMessage();
            throw e;
        } finally {
            // metricDisplayConfig is reassigned here, so it is not effectively final. That is why
            // operateDetail is built outside the lambda, which captures only the finished string.
            metricDisplayConfig = ObjectUtils.isEmpty(metricDisplayConfig) ? new MetricDisplayConfig() : metricDisplayConfig;
            //操作日志
            String operateDetail = "】编辑【指标显示信息】用户ID为" + metricDisplayConfig.getUserId() + "的指标显示信息";
            // The entry is logged as operation type COMMON_CREATE under the SYSTEM_CONFIG module.
            // It takes the result flag and exception message from the arrays, and the request is
            // passed in for LogInfoUtils.
            LogInfoUtils.recordOperateLog(LogInfoHelp.build(logInfoHelp -> {
                logInfoHelp.setRequest(request);
                logInfoHelp.setOperateType(OperateEnum.COMMON_CREATE.name());
                logInfoHelp.setLogType(LogTypeEnum.OPERATELOG.getType());
                logInfoHelp.setResult(result[0]);
                logInfoHelp.setException(exception[0]);
                logInfoHelp.setOperateDetail(operateDetail);
                logInfoHelp.setModelName(SYSTEM_CONFIG);
            }));
        }

        // Reached only on success; flag holds the service's return value, which becomes the
        // response.
        return flag;
    }
}
