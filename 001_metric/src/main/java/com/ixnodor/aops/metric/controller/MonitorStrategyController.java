/*
 * Exposes REST endpoints under /api/{version}/monitorstrategy to list, create, edit, switch and
 * delete monitor strategies, each scoped by the accountId header and handing the work to
 * MonitorStrategyService. The four write endpoints share one pattern: call the service inside try,
 * and on any exception record false and the message, then rethrow. In finally they fill in the
 * LogInfoDTO held as a request attribute and pass it to LogCollectUtil.printLog, so an operation
 * log is written whether the call succeeds or fails. The list and get-by-id endpoints return the
 * service result directly and write no log.
 */
package com.ixnodor.aops.metric.controller;

import com.alibaba.fastjson.JSON;
import com.ixnodor.aops.metric.annotation.ApiVersion;
import com.ixnodor.aops.metric.annotation.ResponseResult;
import com.ixnodor.aops.metric.constant.StatusEnum;
import com.ixnodor.aops.metric.enums.ResultEnum;
import com.ixnodor.aops.metric.model.monitorstrategy.MonitorStrategy;
import com.ixnodor.aops.metric.service.MonitorStrategyService;
import com.ixnodor.cwop.log.LogCollectUtil;
import com.ixnodor.cwop.log.LogInfoDTO;
import com.ixnodor.cwop.log.enums.LogTypeEnum;
import com.ixnodor.cwop.log.enums.OperateEnum;
import com.github.pagehelper.PageInfo;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;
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
 * 监控策略接口
 *
 */
@Api(tags = "监控策略接口")
@ApiVersion(1)
@RestController
@ResponseResult
@RequestMapping("/api/{version}/monitorstrategy")
public class MonitorStrategyController {

    private static final Logger log = LoggerFactory.getLogger(MonitorStrategyController.class);

    @Resource
    private MonitorStrategyService monitorStrategyService;

    /**
     * 监控策略查询(分页)
     *
     */
    @ApiOperation(value = "获取监控策略列表", notes = "监控策略")
    @GetMapping("/list")
    public PageInfo<MonitorStrategy> listMonitorStrategyOfPage(@RequestParam(required = false) Integer pageNum,
                                                               @RequestParam(required = false) Integer pageSize,
                                                               @RequestParam(required = false) String modelId,
                                                               @RequestParam(required = false) String name,
                                                               @RequestHeader(value = "accountId", required = true) long accountId,
                                                               @RequestHeader("userId") long userId) {

        // Paging and filter parameters are optional and are passed on as given, so a null pageNum,
        // pageSize, modelId or name reaches the service unchanged; the service takes name last,
        // which differs from the request parameter order.
        return monitorStrategyService.listMonitorStrategyOfPage(accountId, userId, modelId, pageNum, pageSize,name);
    }

    /**
     * 监控策略添加
     *
     */
    @ApiOperation("添加监控策略")
    @PostMapping("/add")
    public MonitorStrategy insertMonitorStrategy (@RequestBody MonitorStrategy monitorStrategy,
                                                  @RequestHeader(value = "accountId", required = true) long accountId,
                                                  @RequestHeader("userId") long userId, HttpServletRequest request) {
        // result and exception start at the success values and are changed only in the catch
        // block, so the finally block can read them to mark the log entry as a success or a
        // failure.
        boolean result = true;
        String exception = "";
        MonitorStrategy res = null;

        try {
            res =  monitorStrategyService.insertMonitorStrategy(accountId, userId, monitorStrategy);
        } catch (Exception e) {
            result = false;
            exception = e.getMessage();
            // Rethrowing after recording the failure lets the error reach the caller, while the
            // finally block still writes the failure log.
            throw e;
        }finally {
            // The request must already carry a LogInfoDTO under the attribute name LogInfoDTO;
            // this method only fills in its fields and takes the user name from it for the
            // description.
            LogInfoDTO logInfoDTO = (LogInfoDTO) request.getAttribute("LogInfoDTO");
            // The description and parameters come from the request body object, so they are logged
            // even when the insert fails; ResultEnum.getStrByBoo turns the success flag into the
            // text appended at the end.
            logInfoDTO.setModule("指标体系/监控策略")
                    .setOperateType( OperateEnum.COMMON_CREATE.name())
                    .setDescription("【" + logInfoDTO.getUserName() + "】新增【监控策略模块】"
                            + monitorStrategy.getModelId() + "模型的 " + monitorStrategy.getName() + "监控策略" + ResultEnum.getStrByBoo(result))
                    .setParamaters(JSON.toJSONString(monitorStrategy)).setResult(result).setExceptions(exception)
                    .setLogType(LogTypeEnum.OPERATELOG.getType())
                    .setTimestamp(System.currentTimeMillis());
            LogCollectUtil.printLog(logInfoDTO);
        }
        // Because a failure leaves through the rethrow, res is null here only when the service
        // itself returned null.
        return res;
    }

    /**
     * 修改监控策略
     *
     */
    @ApiOperation("修改监控策略")
    @PutMapping("/update")
    public MonitorStrategy updateMonitorStrategy (@RequestBody String data,
                                                  @RequestHeader(value = "accountId", required = true) long accountId,
                                                  @RequestHeader("userId") long userId, HttpServletRequest request) {
        boolean result = true;
        String exception = "";
        MonitorStrategy res = null;
        // Starting from an empty object lets the finally block still read modelId and name if
        // parsing the body throws; those fields then show as null in the log text.
        MonitorStrategy monitorStrategy = new MonitorStrategy();
        try {
            // The body arrives as a raw string and is parsed with fastjson inside the try, so
            // malformed JSON is logged as a failed edit before the exception propagates.
            monitorStrategy = JSON.parseObject(data, MonitorStrategy.class);
            res =  monitorStrategyService.updateMonitorStrategy(accountId, userId, monitorStrategy);
        } catch (Exception e) {
            result = false;
            exception = e.getMessage();
            throw e;
        }finally {
            LogInfoDTO logInfoDTO = (LogInfoDTO) request.getAttribute("LogInfoDTO");
            logInfoDTO.setModule("指标体系/监控策略")
                    .setOperateType( OperateEnum.COMMON_UPDATE.name())
                    .setDescription("【" + logInfoDTO.getUserName() + "】编辑【监控策略模块】"
                            + monitorStrategy.getModelId() + "模型的" + monitorStrategy.getName() + "监控策略" + ResultEnum.getStrByBoo(result))
                    .setParamaters(JSON.toJSONString(monitorStrategy)).setResult(result).setExceptions(exception)
                    .setLogType(LogTypeEnum.OPERATELOG.getType())
                    .setTimestamp(System.currentTimeMillis());
            // StringUtils.isEmpty on an Integer is true only for null, so any status present turns
            // this into a save of the strategy's monitored resource objects. The operate type
            // becomes COMMON_SAVE and the description is replaced, while the module, parameters,
            // result and timestamp set above are kept.
            if(!StringUtils.isEmpty(monitorStrategy.getStatus())){
                logInfoDTO.setOperateType( OperateEnum.COMMON_SAVE.name())
                        .setDescription("【" + logInfoDTO.getUserName() + "】编辑【监控策略模块】"
                                +monitorStrategy.getModelId() + "模型"+ monitorStrategy.getName() + "监控策略的监控资源对象" + ResultEnum.getStrByBoo(result));
            }
            LogCollectUtil.printLog(logInfoDTO);
        }
        return res;
    }

    /**
     * 修改监控策略状态
     *
     */
    @ApiOperation("修改监控策略")
    @PutMapping("/statusupdate")
    public MonitorStrategy updateMonitorStrategyStatus (@RequestBody MonitorStrategy monitorStrategy,
                                                        @RequestHeader(value = "accountId", required = true) long accountId,
                                                        @RequestHeader("userId") long userId, HttpServletRequest request) {
        boolean result = true;
        String exception = "";
        MonitorStrategy res = null;
        Integer status = null;
        Integer healthRunStatus = null;
        try {
            // Status and healthRunStatus are read from the body before the service call, so the
            // log branch below is chosen from the values the client sent.
            status = monitorStrategy.getStatus();
            healthRunStatus = monitorStrategy.getHealthRunStatus();
            res =  monitorStrategyService.updateMonitorStrategyStatus(accountId, userId, monitorStrategy);
        } catch (Exception e) {
            result = false;
            exception = e.getMessage();
            throw e;
        }finally {
            LogInfoDTO logInfoDTO = (LogInfoDTO) request.getAttribute("LogInfoDTO");
            logInfoDTO.setModule("指标体系/监控策略")
                    .setParamaters(JSON.toJSONString(monitorStrategy))
                    .setResult(result)
                    .setExceptions(exception)
                    .setLogType(LogTypeEnum.OPERATELOG.getType())
                    .setTimestamp(System.currentTimeMillis());
            // The %s slot after the user name is filled later by String.format with the action
            // text chosen below; here the strategy is named by its id rather than its name.
            String descriptionTemp = "【" + logInfoDTO.getUserName() + "】%s 【监控策略模块】"
                    +"ID为"+ monitorStrategy.getId() + "的监控策略"+ ResultEnum.getStrByBoo(result);
            String description;
            OperateEnum operateEnum;
            // status takes precedence: when it is present the entry is about monitoring, otherwise
            // about health calculation. For example, a status equal to StatusEnum.active's value
            // gives 开启监控 with COMMON_START, and any other non-null status gives 关闭监控 with
            // COMMON_STOP.
            if(status != null){
                description = StatusEnum.active.getValue()==status?"开启监控":"关闭监控";
                operateEnum = StatusEnum.active.getValue()==status? OperateEnum.COMMON_START:OperateEnum.COMMON_STOP;
            }else {
                description = StatusEnum.active.getValue()==healthRunStatus?"开启健康度计算":"关闭健康度计算";
                operateEnum = StatusEnum.active.getValue()==healthRunStatus? OperateEnum.COMMON_START:OperateEnum.COMMON_STOP;
            }

            // The operate type and description are set last because both depend on the branch
            // taken above.
            logInfoDTO.setOperateType(operateEnum.name());
            logInfoDTO.setDescription(String.format(descriptionTemp,description));
            LogCollectUtil.printLog(logInfoDTO);
        }
        return res;
    }

    /**
     * 删除监控策略
     *
     */
    @ApiOperation("删除监控策略")
    @DeleteMapping("/delete/{id}")
    public long deleteMonitorStrategy (@PathVariable("id") Long id,
                                       @RequestHeader(value = "accountId", required = true) long accountId,
                                       @RequestHeader("userId") long userId, HttpServletRequest request) {
        boolean result = true;
        String exception = "";
        // res defaults to 0, and the service's long result is returned as it is.
        long res = 0L;

        try {
            res =  monitorStrategyService.deleteMonitorStrategy(accountId, userId, id);
        } catch (Exception e) {
            result = false;
            exception = e.getMessage();
            throw e;
        }finally {
            LogInfoDTO logInfoDTO = (LogInfoDTO) request.getAttribute("LogInfoDTO");
            // Only the path id is known here, so it serves both as the identifier in the
            // description and as the logged parameters.
            logInfoDTO.setModule("指标体系/监控策略")
                    .setOperateType( OperateEnum.COMMON_DELETE.name())
                    .setDescription("【" + logInfoDTO.getUserName() + "】删除【监控策略模块】"
                            +"ID为"+ id + "的监控策略"+ ResultEnum.getStrByBoo(result))
                    .setParamaters(id.toString())
                    .setResult(result)
                    .setExceptions(exception)
                    .setLogType(LogTypeEnum.OPERATELOG.getType())
                    .setTimestamp(System.currentTimeMillis());
            LogCollectUtil.printLog(logInfoDTO);
        }
        return res;
    }

    /**
     * Looks up one strategy by id within the caller's account; unlike the write endpoints it needs
     * no userId header and writes no operation log.
     */
    @ApiOperation("根据id获取指标详情")
    @GetMapping("/{id}")
    public MonitorStrategy getMetricMetadataInfoById(
            @PathVariable("id") Long id,
            @RequestHeader(value = "accountId", required = true) long accountId) {
        return monitorStrategyService.getMonitorStrategyById(accountId, id);
    }
}
