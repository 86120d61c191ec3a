/*
 * Serves the monitor-rule REST endpoints under /api/{version}/monitorrule. They list, create,
 * update and delete single and joint rules and business-scene rules, switch scene rules on and
 * off, and look up metric summaries and targets. Every handler takes the tenant from the accountId
 * header and passes its arguments to MonitorRuleService, except the scene metric delete, which
 * goes to MetadataService. Read handlers return the service result directly. Each write-style
 * handler wraps its service call in try/catch/finally, so an operation log record is filled and
 * printed through LogCollectUtil whether the call returns or throws.
 */
package com.ixnodor.aops.metric.controller;

import com.alibaba.fastjson.JSON;
import com.ixnodor.aops.metric.annotation.ApiVersion;
import com.ixnodor.aops.metric.annotation.ResponseResult;
import com.ixnodor.aops.metric.enums.ResultEnum;
import com.ixnodor.aops.metric.model.SceneRuleStatus;
import com.ixnodor.aops.metric.model.Target;
import com.ixnodor.aops.metric.model.TargetQuery;
import com.ixnodor.aops.metric.model.monitorrule.MetricSummaryView;
import com.ixnodor.aops.metric.model.monitorrule.MonitorRule;
import com.ixnodor.aops.metric.model.monitorrule.MonitorRuleQuery;
import com.ixnodor.aops.metric.model.monitorrule.MonitorRuleView;
import com.ixnodor.aops.metric.model.monitorrule.MonitorSceneRule;
import com.ixnodor.aops.metric.service.MetadataService;
import com.ixnodor.aops.metric.service.MonitorRuleService;
import com.ixnodor.aops.metric.service.ResourceService;
import com.ixnodor.cwop.log.LogCollectUtil;
import com.ixnodor.cwop.log.LogInfoDTO;
import com.ixnodor.cwop.log.enums.LogTypeEnum;
import com.ixnodor.cwop.log.enums.OperateEnum;
import com.github.pagehelper.PageInfo;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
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
 * The {version} segment in the mapping is bound by no handler parameter in this class, and
 * handlers return plain domain objects, booleans or PageInfo pages.
 */
@Api(tags = "监控规则接口")
@ApiVersion(1)
@RestController
@ResponseResult
@RequestMapping("/api/{version}/monitorrule")
public class MonitorRuleController {

    /**
     * Class-level SLF4J logger; the operation audit records in this class go through
     * LogCollectUtil instead.
     */
    private static final Logger log = LoggerFactory.getLogger(MonitorRuleController.class);

    /**
     * Receives every handler's call except the scene metric delete, always with accountId as the
     * first argument.
     */
    @Resource
    private MonitorRuleService monitorRuleService;

    @Resource
    private ResourceService resourceService;

    /**
     * Used only by deleteSceneMetricMedata.
     */
    @Resource
    private MetadataService metadataService;

    /**
     * 根据条件获取监控规则列表
     *
     * @param metricName      监控指标名称
     * @param pageNum         页码
     * @param pageSize        条数
     * @param monitorStrategyId  监控策略id
     * @return 监控规则列表
     */
    @ApiOperation(value = "获取监控规则列表", notes = "监控规则")
    @GetMapping("/list")
    public PageInfo<MonitorRuleView> listMetadataOfPage( @RequestParam(required = false) String metricName,
                                                        @RequestParam(required = false) Integer pageNum,
                                                        @RequestParam(required = false) Integer pageSize,
                                                        @RequestParam(required = false) Long monitorStrategyId,
                                                        @RequestHeader(value = "accountId", required = true) long accountId) {
        // The service takes accountId first, then name, paging and strategy id; the optional query
        // parameters are passed unchanged and may be null, while a missing accountId header fails
        // binding before this line runs.
        return this.monitorRuleService.listMonitorRuleOfPage(accountId, metricName, pageNum, pageSize, monitorStrategyId);
    }



    /**
     * 添加监控规则数据
     *
     * @param data 监控规则数据
     * @return 新增的监控规则
     */
    @ApiOperation("添加监控规则")
    @PostMapping("/add")
    public MonitorRule insertMonitorRule(@RequestBody String data,
                                         @RequestHeader(value =  "accountId", required = true) long accountId ,
                                         @RequestHeader("userId") long userId,
                                         HttpServletRequest request) {
        // Parsing happens before the try, so malformed JSON throws straight out of the method and
        // no operation log is written; the finally block later reads this object's strategy and
        // metric ids for the description.
        MonitorRule monitorRule = JSON.parseObject(data, MonitorRule.class);

        // Outcome flag for the log; it stays true unless the service throws, so it records only
        // whether an exception occurred, not what res contains.
        boolean result = true;
        // Empty on success; on failure it holds the exception message, which may itself be null.
        String exception = "";
        // Stays null if the service throws, but then the method exits by rethrowing, so null is
        // never returned from that path.
        MonitorRule res = null;

        try{
            res = this.monitorRuleService.insertMonitorRule(accountId, userId, monitorRule);

        }catch (Exception e){
            result = false;
            exception = e.getMessage();
            // Rethrows the same exception after recording failure, so the caller still gets the
            // error; the finally block runs before it propagates.
            throw e;
        }finally {
            // Runs on both success and failure and needs a LogInfoDTO stored earlier in the
            // request under the attribute name "LogInfoDTO"; its user name is read for the
            // description.
            LogInfoDTO logInfoDTO = (LogInfoDTO) request.getAttribute("LogInfoDTO");
            // Fills one record: module, operation type, a description built from user name,
            // strategy id, metric id and ResultEnum.getStrByBoo(result), the rule serialized back
            // to JSON as parameters, the result flag, exception text, log type and current epoch
            // milliseconds.
            logInfoDTO.setModule("指标体系/监控策略")
                    .setOperateType(OperateEnum.COMMON_CREATE.name())
                    .setDescription("【"+logInfoDTO.getUserName()+"】新增【监控策略模块】ID为"+monitorRule.getMonitorStrategyId()+"的监控策略，ID为"+monitorRule.getMetricId()+"指标的监控规则"+ ResultEnum.getStrByBoo(result))
                    .setParamaters(JSON.toJSONString(monitorRule))
                    .setResult(result)
                    .setExceptions(exception)
                    .setLogType(LogTypeEnum.OPERATELOG.getType())
                    .setTimestamp(System.currentTimeMillis())
                    ;
            // Emits the record; because this sits in finally, an exception thrown here during a
            // failing call would replace the original one.
            LogCollectUtil.printLog(logInfoDTO);
        }

        // Reached only when the service returned normally.
        return res;
    }

    /**
     * 获取指标列表的指标详情
     *
     * @param pageNum  页数
     * @param pageSize 单页数据量
     * @param metricName  指标名称
     * @param modelId  模型id
     * @param strategyId  策略id
     * @return 指标详情列表
     */
    @ApiOperation("获取指标详情")
    @GetMapping("/metriclist")
    public PageInfo<MetricSummaryView> getMetricList(@RequestParam(required = false) Integer pageNum,
                                  @RequestParam(required = false) Integer pageSize,
                                  @RequestParam(required = false) String metricName,
                                  @RequestParam(required = false) String modelId,
                                  @RequestParam(required = false) Long strategyId,
                                  @RequestHeader(value = "accountId", required = true) Long accountId) {
        // The header value is a boxed Long here but still required; paging, name, model id and
        // strategy id may be null and go to the service in that order after accountId.
        return this.monitorRuleService.getMetricList( accountId, pageNum, pageSize, metricName, modelId, strategyId);
    }


    /**
     * 修改监控规则
     *
     * @param data 监控规则数据
     * @return 修改后的监控规则
     */
    @ApiOperation("修改监控规则")
    @PutMapping("/update")
    public MonitorRule updateMetricMedata(@RequestBody String data,
                                          @RequestHeader(value =  "accountId", required = true) long accountId ,
                                          @RequestHeader("userId") long userId,
                                          HttpServletRequest request) {

        // As in insertMonitorRule, parsing precedes the try, so a parse failure leaves the method
        // without a log entry.
        MonitorRule monitorRule = JSON.parseObject(data, MonitorRule.class);

        // Flips to false only when the update call throws.
        boolean result = true;
        String exception = "";
        MonitorRule res = null;

        try{
            res = this.monitorRuleService.updateMonitorRule(accountId, userId, monitorRule);

        }catch (Exception e){
            result = false;
            exception = e.getMessage();
            throw e;
        }finally {
            // Same record pattern as the insert handler, but logged as COMMON_SET and identifying
            // the rule by its own id rather than by strategy and metric ids.
            LogInfoDTO logInfoDTO = (LogInfoDTO) request.getAttribute("LogInfoDTO");
            logInfoDTO.setModule("指标体系/监控策略")
                    .setOperateType(OperateEnum.COMMON_SET.name())
                    .setDescription("【"+logInfoDTO.getUserName()+"】设置【监控策略模块】ID为"+monitorRule.getId()+"的告警规则"+ResultEnum.getStrByBoo(result))
                    .setParamaters(JSON.toJSONString(monitorRule))
                    .setResult(result)
                    .setExceptions(exception)
                    .setLogType(LogTypeEnum.OPERATELOG.getType())
                    .setTimestamp(System.currentTimeMillis());
            // Printed on both outcomes, after the description has taken the final value of result.
            LogCollectUtil.printLog(logInfoDTO);
        }
        return res;
    }

    /**
     * 删除监控规则
     *
     * @param id 监控规则id
     * @return 删除结果
     */
    @ApiOperation("删除监控规则")
    @DeleteMapping("/delete/{id}")
    public long deleteMetricMedata(@PathVariable("id")  Long id,
                                   @RequestHeader(value =  "accountId", required = true) long accountId ,
                                   @RequestHeader("userId") long userId,
                                   HttpServletRequest request) {
        // res starts at 0 and is overwritten with the service's long result only if the delete
        // call returns normally.
        boolean result = true;
        String exception = "";
        long res = 0;

        try{
            // The boxed path id is passed unchanged with the account and user ids; its meaning as
            // a count or id is decided by the service.
            res = this.monitorRuleService.deleteMonitorRule(accountId, userId, id);

        }catch (Exception e){
            result = false;
            exception = e.getMessage();
            throw e;
        }finally {
            // The description and parameters use the raw path id, so the log can name the rule
            // even when the delete throws.
            LogInfoDTO logInfoDTO = (LogInfoDTO) request.getAttribute("LogInfoDTO");
            logInfoDTO.setModule("指标体系/监控策略")
                    .setOperateType(OperateEnum.COMMON_DELETE.name())
                    .setDescription("【"+logInfoDTO.getUserName()+"】删除【监控策略模块】ID为"+id+"的监控规则"+ResultEnum.getStrByBoo(result))
                    .setParamaters(id+"")
                    .setResult(result)
                    .setExceptions(exception)
                    .setLogType(LogTypeEnum.OPERATELOG.getType())
                    .setTimestamp(System.currentTimeMillis());
            LogCollectUtil.printLog(logInfoDTO);
        }
        // Returns the service's value, or 0 only if it returned 0, since a thrown exception never
        // reaches this line.
        return res;
    }


    /**
     * 通过id获取规则详情
     *
     * @param id 监控规则id
     * @return 监控规则
     */
    @ApiOperation("根据id获取规则详情")
    @GetMapping("/{id}")
    public MonitorRule getMetricMetadataInfoById(@PathVariable("id") Long id,
                                                    @RequestHeader(value =  "accountId", required = true) long accountId) {

        // Account-scoped lookup by rule id; reads write no operation log.
        return this.monitorRuleService.getMonitorRuleById(accountId, id);
    }


    /**
     * 通过metricId获取监控规则
     *
     * @param metricId 指标id
     * @return 监控规则
     */
    @ApiOperation("根据metricId获取监控规则")
    @GetMapping("/metricid/{metricId}")
    public MonitorRule getMonitorRuleByMetricId(@PathVariable("metricId") Long metricId,
                                                @RequestHeader(value =  "accountId", required = true) long accountId) {

        // Same account-scoped lookup, keyed by metric id instead of rule id.
        return this.monitorRuleService.getMonitorRuleByMetricId(accountId, metricId);
    }


    /**
     * A POST carrying the TargetQuery in the body, yet it is a paged read and writes no operation
     * log.
     */
    @ApiOperation(value = "获取模型下配置项列表", notes = "获取模型下配置项列表")
    @PostMapping("/targetsList")
    public PageInfo<Target> getTargets(@RequestHeader(value = "accountId", required = true) @ApiParam("帐户ID") long accountId
            ,@RequestBody TargetQuery targetQuery){
        // The query object is handed over as bound by Spring from the JSON body.
        return this.monitorRuleService.getTargets(accountId,targetQuery);
    }



    /**
     * 通过业务场景id获取业务场景监控规则
     *
     * @param monitorStrategyId 业务场景id
     * @return 业务场景监控规则
     */
    @ApiOperation("业务场景修改健康度阈值和告警规则")
    @GetMapping("/scene/detail")
    public MonitorSceneRule getSceneMetricMedata(@RequestParam("monitorStrategyId") Long monitorStrategyId ,
                                                   @RequestHeader(value =  "accountId", required = true) long accountId,
                                                   @RequestHeader("userId") long userId,
                                                   HttpServletRequest request) {

        // Returns the scene rule for one strategy; only account, user and strategy ids reach the
        // service and no log record is built.
        return this.monitorRuleService.getSceneMetricMedata(accountId, userId, monitorStrategyId);
    }


    /**
     * 添加业务场景监控规则
     *
     * @param data 业务场景监控规则数据
     * @return 新增的监控规则
     */
    @ApiOperation("业务场景添加健康度阈值和告警规则")
    @PostMapping("/scene/add")
    public MonitorRule insertSceneMetricMedata(@RequestBody String data,
                                                   @RequestHeader(value =  "accountId", required = true) long accountId,
                                                   @RequestHeader("userId") long userId,
                                                   HttpServletRequest request) {

        // Stays true when the service returns, even if the returned rule is null.
        boolean result = true;
        String exception = "";

        // A fresh object is created first so the finally block has an instance to read target name
        // and metric id from when the parse inside the try throws; those fields then hold whatever
        // a new MonitorSceneRule starts with.
        MonitorSceneRule monitorSceneRule = new MonitorSceneRule();

        try{
            // Parsing sits inside the try here, unlike the single-rule handlers, so a parse
            // failure is logged as a failed operation.
            monitorSceneRule= JSON.parseObject(data, MonitorSceneRule.class);
            // Returning from inside try still runs finally; the return value is computed first,
            // and result is still true when the log record is built.
            return this.monitorRuleService.insertSceneMonitorRule(accountId,userId,monitorSceneRule);

        }catch (Exception e){
            // Only reached when parsing or the service call throws.
            result = false;
            exception = e.getMessage();
            throw e;
        }finally {
            // Parameters store the raw request body string, not a re-serialized object, so the log
            // keeps exactly what the client sent.
            LogInfoDTO logInfoDTO = (LogInfoDTO) request.getAttribute("LogInfoDTO");
            logInfoDTO.setModule("指标体系/业务场景管理")
                    .setOperateType(OperateEnum.COMMON_CREATE.name())
                    .setDescription("【"+logInfoDTO.getUserName()+"】在【业务场景管理】的【"+monitorSceneRule.getTargetName()+"】对象的ID为"+monitorSceneRule.getMetricId()+"的指标，添加【健康阈值&告警规则】" + ResultEnum.getStrByBoo(result))
                    .setParamaters(data)
                    .setResult(result)
                    .setExceptions(exception)
                    .setLogType(LogTypeEnum.OPERATELOG.getType())
                    .setTimestamp(System.currentTimeMillis());
            // Printed before either the return value or the rethrown exception leaves the method.
            LogCollectUtil.printLog(logInfoDTO);
        }

    }

    /**
     * 业务场景修改监控规则
     *
     * @param data 业务场景监控规则数据
     * @return 修改后的监控规则
     */
    @ApiOperation("业务场景修改健康度阈值和告警规则")
    @PutMapping("/scene/update")
    public MonitorRule updateSceneMetricMedata(@RequestBody String data,
                                                   @RequestHeader(value =  "accountId", required = true) long accountId,
                                                   @RequestHeader("userId") long userId,
                                                   HttpServletRequest request) {

        // Outcome flag, logged as the success or failure text in the description.
        boolean result = true;
        String exception = "";

        // Same placeholder pattern as the scene add handler, so the finally block can build a
        // description after a parse failure.
        MonitorSceneRule monitorSceneRule = new MonitorSceneRule();

        try{
            monitorSceneRule= JSON.parseObject(data, MonitorSceneRule.class);
            // Delegates to the update variant; the log mirrors the add handler but with
            // COMMON_UPDATE and a modify wording in the description.
            return this.monitorRuleService.updateSceneMonitorRule(accountId,userId,monitorSceneRule);

        }catch (Exception e){
            // Any exception from parsing or updating lands here before the log is written.
            result = false;
            exception = e.getMessage();
            throw e;
        }finally {
            // Depends on the same request attribute as the other write handlers.
            LogInfoDTO logInfoDTO = (LogInfoDTO) request.getAttribute("LogInfoDTO");
            logInfoDTO.setModule("指标体系/业务场景管理")
                    .setOperateType(OperateEnum.COMMON_UPDATE.name())
                    .setDescription("【"+logInfoDTO.getUserName()+"】在【业务场景管理】的【"+monitorSceneRule.getTargetName()+"】对象的ID为"+monitorSceneRule.getMetricId()+"的指标，修改【健康阈值&告警规则】" + ResultEnum.getStrByBoo(result))
                    .setParamaters(data)
                    .setResult(result)
                    .setExceptions(exception)
                    .setLogType(LogTypeEnum.OPERATELOG.getType())
                    .setTimestamp(System.currentTimeMillis());
            // Runs after the return value is computed or before the exception propagates.
            LogCollectUtil.printLog(logInfoDTO);
        }

    }


    /**
     * 业务场景启停监控规则
     *
     * @param sceneRuleStatus 启停状态信息
     * @return 是否成功
     */
    @ApiOperation("业务场景健康度阈值和告警规则起停")
    @PutMapping("/scene/status")
    public boolean updateSceneMetricMedataStatus(@RequestBody SceneRuleStatus sceneRuleStatus,
                                                   @RequestHeader(value =  "accountId", required = true) long accountId,
                                                   @RequestHeader("userId") long userId,
                                                   HttpServletRequest request) {

        // The service's returned boolean is not copied into result, so a false return from the
        // service is still logged as success; only an exception marks failure.
        boolean result = true;
        String exception = "";

        try{
            // sceneRuleStatus is bound by Spring from the JSON body before the method runs, so the
            // finally block always has an object to read target name and metric id from.
            return this.monitorRuleService.updateSceneMonitorRuleStatus(accountId,userId,sceneRuleStatus);

        }catch (Exception e){
            // Reached only when the status update throws.
            result = false;
            exception = e.getMessage();
            throw e;
        }finally {
            // Same attribute lookup as every write handler.
            LogInfoDTO logInfoDTO = (LogInfoDTO) request.getAttribute("LogInfoDTO");
            // Parameters are built by joining the object with an empty string, giving its toString
            // output, which toJSONString then encodes as a quoted JSON string literal rather than
            // as an object.
            logInfoDTO.setModule("指标体系/业务场景管理")
                    .setOperateType(OperateEnum.COMMON_UPDATE.name())
                    .setDescription("【"+logInfoDTO.getUserName()+"】在【业务场景管理】的【"+sceneRuleStatus.getTargetName()+"】对象的ID为"+sceneRuleStatus.getMetricId()+"的指标，启停监控策略" + ResultEnum.getStrByBoo(result))
                    .setParamaters(JSON.toJSONString(sceneRuleStatus+""))
                    .setResult(result)
                    .setExceptions(exception)
                    .setLogType(LogTypeEnum.OPERATELOG.getType())
                    .setTimestamp(System.currentTimeMillis());
            // Printed on both outcomes.
            LogCollectUtil.printLog(logInfoDTO);
        }

    }


    /**
     * 业务场景删除指标
     *
     * @param id 指标编号
     * @return 是否删除成功
     */
    @ApiOperation("业务场景删除指标")
    @DeleteMapping("/metadata/scene/{id}")

    public boolean deleteSceneMetricMedata(@PathVariable("id")  Long id,
                                                  @RequestParam(value = "monitorStrategyId",required = false)  Long monitorStrategyId,
                                                  @RequestHeader("accountId") long accountId ,
                                                  @RequestHeader("userId") long userId,
                                                  HttpServletRequest request
    ) {

        // Here result takes the service's return value, so the log records false when the service
        // returns false as well as when it throws.
        boolean result = true;
        String exception = "";
        // monitorStrategyId is optional and may be null; it is passed through together with the
        // trailing true argument exactly as given.
        try{
            //删除元数据
            result = metadataService.deleteSceneMetricMedata(accountId, userId, id,monitorStrategyId,true);
            // The returned value equals the one recorded in the log.
            return result;

        }catch (Exception e){
            // Overrides whatever the service might have returned, since an exception means no
            // value came back.
            result = false;
            exception = e.getMessage();
            throw e;
        }finally {
            // The description names only the metric id, since this handler receives no target
            // name.
            LogInfoDTO logInfoDTO = (LogInfoDTO) request.getAttribute("LogInfoDTO");
            // Parameters are id plus an empty string passed through toJSONString, so an id of 42
            // is stored as the JSON string "42", quotes included.
            logInfoDTO.setModule("指标体系/业务场景管理")
                    .setOperateType(OperateEnum.COMMON_DELETE.name())
                    .setDescription("【"+logInfoDTO.getUserName()+"】在【业务场景管理】中，删除ID为"+id+"的指标" + ResultEnum.getStrByBoo(result))
                    .setParamaters(JSON.toJSONString(id + ""))
                    .setResult(result)
                    .setExceptions(exception)
                    .setLogType(LogTypeEnum.OPERATELOG.getType())
                    .setTimestamp(System.currentTimeMillis());
            // Printed after result holds its final value from the service or the catch block.
            LogCollectUtil.printLog(logInfoDTO);
        }
    }




    /**
     * 添加联合监控规则数据
     *
     * @param data 联合监控规则数据
     * @return 新增的联合监控规则
     */
    @ApiOperation("添加联合监控规则")
    @PostMapping("/addJointRule")
    public MonitorRule insertJointMonitorRule(@RequestBody String data,
                                         @RequestHeader(value =  "accountId", required = true) long accountId ,
                                         @RequestHeader("userId") long userId,
                                         HttpServletRequest request) {
        // Same flow as insertMonitorRule but routed to the joint-rule service method; module,
        // operation type and description format are identical, so joint and single inserts read
        // the same in the audit text.
        MonitorRule monitorRule = JSON.parseObject(data, MonitorRule.class);

        // Logged outcome; false only when the joint insert throws.
        boolean result = true;
        String exception = "";
        MonitorRule res = null;

        // Parsing is already done outside this try, so only service failures are caught and
        // logged.
        try{
            res = this.monitorRuleService.insertJointMonitorRule(accountId, userId, monitorRule);

        }catch (Exception e){
            result = false;
            exception = e.getMessage();
            throw e;
        }finally {
            // Builds the same kind of record as the single-rule insert.
            LogInfoDTO logInfoDTO = (LogInfoDTO) request.getAttribute("LogInfoDTO");
            logInfoDTO.setModule("指标体系/监控策略")
                    .setOperateType(OperateEnum.COMMON_CREATE.name())
                    .setDescription("【"+logInfoDTO.getUserName()+"】新增【监控策略模块】ID为"+monitorRule.getMonitorStrategyId()+"的监控策略，ID为"+monitorRule.getMetricId()+"指标的监控规则"+ ResultEnum.getStrByBoo(result))
                    .setParamaters(JSON.toJSONString(monitorRule))
                    .setResult(result)
                    .setExceptions(exception)
                    .setLogType(LogTypeEnum.OPERATELOG.getType())
                    .setTimestamp(System.currentTimeMillis())
            ;
            // Printed whether the joint insert succeeded or threw.
            LogCollectUtil.printLog(logInfoDTO);
        }

        // Returned only on success.
        return res;
    }

    /**
     * 更新联合监控规则数据
     *
     * @param data 联合监控规则数据
     * @return 更新后的联合监控规则
     */
    @ApiOperation("更新联合监控规则")
    @PostMapping("/updateJointRule")
    public MonitorRule updateJointMonitorRule(@RequestBody String data,
                                           @RequestHeader(value =  "accountId", required = true) long accountId ,
                                           @RequestHeader("userId") long userId,
                                           HttpServletRequest request) {
        // Mapped as POST although it updates; parsing precedes the try, so malformed JSON is not
        // logged.
        MonitorRule monitorRule = JSON.parseObject(data, MonitorRule.class);

        boolean result = true;
        String exception = "";
        MonitorRule res = null;

        try{
            // Routed to the joint-rule update in the service with the parsed rule unchanged.
            res = this.monitorRuleService.updateJointMonitorRule(accountId, userId, monitorRule);

        }catch (Exception e){
            result = false;
            exception = e.getMessage();
            throw e;
        }finally {
            // Reuses the request-scoped LogInfoDTO like every write handler.
            LogInfoDTO logInfoDTO = (LogInfoDTO) request.getAttribute("LogInfoDTO");
            // Logged as COMMON_UPDATE with the rule's strategy and metric ids, matching the joint
            // insert description apart from the verb.
            logInfoDTO.setModule("指标体系/监控策略")
                    .setOperateType(OperateEnum.COMMON_UPDATE.name())
                    .setDescription("【"+logInfoDTO.getUserName()+"】更新【监控策略模块】ID为"+monitorRule.getMonitorStrategyId()+"的监控策略，ID为"+monitorRule.getMetricId()+"指标的监控规则"+ ResultEnum.getStrByBoo(result))
                    .setParamaters(JSON.toJSONString(monitorRule))
                    .setResult(result)
                    .setExceptions(exception)
                    .setLogType(LogTypeEnum.OPERATELOG.getType())
                    .setTimestamp(System.currentTimeMillis())
            ;
            // Printed on both outcomes.
            LogCollectUtil.printLog(logInfoDTO);
        }

        // Returned only when the update did not throw.
        return res;
    }



    /**
     * 校验单规则跟联合监控规则的关系
     *
     * @param id 监控规则的id
     * @return 校验结果
     */
    @ApiOperation("校验单规则跟联合监控规则的关系")
    @GetMapping("/check")
    public boolean checkRuleOfJoint(@RequestParam long id, @RequestParam long monitorStrategyId,
                                     @RequestHeader(value =  "accountId", required = true) long accountId ,
                                     @RequestHeader("userId") long userId,
                                     HttpServletRequest request) {
        // Starts true but is overwritten by the service's answer, so the log's result field
        // records the check outcome itself, not just whether the call completed.
        boolean result = true;
        String exception = "";
        // Both id and monitorStrategyId are required primitive query parameters, so missing or
        // non-numeric values fail binding before this try.
        try{
            // Account, user, rule id and strategy id are passed in that order.
            result = this.monitorRuleService.checkRuleOfJoint(accountId, userId, id, monitorStrategyId);
            return result;
        }catch (Exception e){
            // An exception during the check is recorded as a false result.
            result = false;
            exception = e.getMessage();
            throw e;
        }finally {
            // Even this read-style check writes an operation log record, unlike the other GET
            // handlers.
            LogInfoDTO logInfoDTO = (LogInfoDTO) request.getAttribute("LogInfoDTO");
            // The parameters field holds only the rule id as text; the strategy id appears nowhere
            // in the record.
            logInfoDTO.setModule("指标体系/监控策略")
                    .setOperateType(OperateEnum.COMMON_DELETE.name())
                    .setDescription("【"+logInfoDTO.getUserName()+"】校验单规则【监控策略模块】ID为"+id+"的监控规则"+ResultEnum.getStrByBoo(result))
                    .setParamaters(id+"")
                    .setResult(result)
                    .setExceptions(exception)
                    .setLogType(LogTypeEnum.OPERATELOG.getType())
                    .setTimestamp(System.currentTimeMillis());
            // Printed after result holds its final value.
            LogCollectUtil.printLog(logInfoDTO);
        }
    }


    /**
     * 更新规则告警信息发送启停
     *
     * @param monitorRuleQuery 更新的信息
     * @return 是否更新成功
     */
    @ApiOperation("更新规则告警信息发送启停")
    @PutMapping("/updateMessageSend")
    public boolean updateMonitorRuleMessageSend(@RequestBody MonitorRuleQuery monitorRuleQuery,
                                     @RequestHeader(value =  "accountId", required = true) long accountId ,
                                     @RequestHeader("userId") long userId,
                                     HttpServletRequest request) {
        // As in the check handler, result is replaced by the service's boolean, so a false return
        // is logged as failure.
        boolean result = true;
        String exception = "";
        try{
            // monitorRuleQuery comes from the JSON body; only its id is copied into the log
            // description and parameters.
            result = this.monitorRuleService.updateMonitorRuleMessageSend(accountId, userId, monitorRuleQuery);
            return result;
        }catch (Exception e){
            // Reached only when the update throws.
            result = false;
            exception = e.getMessage();
            throw e;
        }finally {
            // Same request-attribute dependency as the other write handlers.
            LogInfoDTO logInfoDTO = (LogInfoDTO) request.getAttribute("LogInfoDTO");
            // Parameters are the query's id joined with an empty string, so a null id is logged as
            // the text null.
            logInfoDTO.setModule("指标体系/监控策略")
                    .setOperateType(OperateEnum.COMMON_DELETE.name())
                    .setDescription("【"+logInfoDTO.getUserName()+"】更新规则告警信息【监控策略模块】ID为"+monitorRuleQuery.getId()+"的监控规则"+ResultEnum.getStrByBoo(result))
                    .setParamaters(monitorRuleQuery.getId()+"")
                    .setResult(result)
                    .setExceptions(exception)
                    .setLogType(LogTypeEnum.OPERATELOG.getType())
                    .setTimestamp(System.currentTimeMillis());
            // Printed before the boolean is returned or the exception leaves the method.
            LogCollectUtil.printLog(logInfoDTO);
        }
    }



}
