/*
 * Exposes the metric data-source REST endpoints under /api/{version}. Each handler forwards the
 * accountId header (and usually userId), the path values and any body to DataSourceService, and
 * returns the service result unchanged. The five state-changing handlers (create, update, delete,
 * enable, disable) share one audit pattern. A success flag and exception text are tracked across
 * try/catch/finally, the exception is rethrown, and the finally block fills in the LogInfoDTO
 * found on the request and hands it to LogCollectUtil.printLog. Lookups, dimension queries, system
 * initialization and refresh are plain pass-throughs with no audit record.
 */
package com.ixnodor.aops.metric.controller;

import com.alibaba.fastjson.JSON;
import com.ixnodor.aops.metric.annotation.ApiVersion;
import com.ixnodor.aops.metric.annotation.ResponseResult;
import com.ixnodor.aops.metric.entity.SystemInit;
import com.ixnodor.aops.metric.enums.ResultEnum;
import com.ixnodor.aops.metric.model.DataSource;
import com.ixnodor.aops.metric.model.DataSourceDimensionQuery;
import com.ixnodor.aops.metric.model.original.OriginalMetricTags;
import com.ixnodor.aops.metric.service.DataSourceService;
import com.ixnodor.bdp.model.DataPage;
import com.ixnodor.cmdb.rpc.pojo.vo.ModelDetailVo;
import com.ixnodor.cwop.log.LogCollectUtil;
import com.ixnodor.cwop.log.LogInfoDTO;
import com.ixnodor.cwop.log.enums.LogTypeEnum;
import com.ixnodor.cwop.log.enums.OperateEnum;
import com.github.pagehelper.PageInfo;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;
import java.util.Map;
import java.util.Set;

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

@Api(tags = "数据源接口")
@ApiVersion(1)
@ResponseResult
@RestController
@RequestMapping("/api/{version}")
public class DataSourceController {

    private static final Logger log = LoggerFactory.getLogger(DataSourceController.class);

    /**
     * All business logic lives in this service; each handler only maps headers, path variables and
     * body onto its arguments.
     */
    @Resource
    private DataSourceService dataSourceService;

    @ApiOperation(value = "数据源保存", notes = "数据源保存")
    @PostMapping("/datasources")
    public DataSource addDataSource(@RequestBody DataSource dataSource, @RequestHeader(value = "accountId", required = true) long accountId,
                                    @RequestHeader(value = "userId", required = true) long userId, HttpServletRequest request) {
        // result starts true and is cleared only in the catch block, so the audit entry reports
        // failure only when the service call throws.
        boolean result = true ;
        String exception = "" ;
        // res stays null if the service throws, but in that case the method leaves through the
        // rethrow and never reaches the return.
        DataSource res = null ;
        try{
            res = dataSourceService.addDataSource(accountId, userId, dataSource);
        }catch (Exception e){
            result = false;
            exception = e.getMessage();
            // Rethrowing lets the caller still see the error, and the finally block runs before
            // the exception propagates, so the failed attempt is still logged.
            throw e ;
        }finally {
            // The audit object is not built here but read from the request, so it must already be
            // stored under the attribute name LogInfoDTO before this handler runs. Its user name
            // is read back into the description.
            LogInfoDTO logInfoDTO = (LogInfoDTO)request.getAttribute("LogInfoDTO" );
            // The whole request body is serialized with fastjson as the logged parameters. The
            // description takes the model ID and data-source ID from the body object after the
            // service call and ends with a status text that ResultEnum.getStrByBoo picks from
            // result.
            logInfoDTO.setModule("指标体系/指标定义" )
                    .setOperateType(OperateEnum.COMMON_CREATE.name())
                    .setParamaters(JSON.toJSONString(dataSource))
                    .setDescription("【" + logInfoDTO.getUserName() + "】新增【指标定义-指标管理模块】" + dataSource.getModelId() + "模型ID为 " + dataSource.getDataSourceId() + "的数据源" + ResultEnum.getStrByBoo(result))
                    .setResult(result)
                    .setExceptions(exception)
                    .setLogType(LogTypeEnum.OPERATELOG.getType())
                    .setTimestamp(System.currentTimeMillis());
            // printLog sits in finally, so it runs on both the success path and the failure path.
            LogCollectUtil.printLog(logInfoDTO);
        }
        // Returns the DataSource produced by the service, not the request body that was sent in.
        return res;
    }

    @ApiOperation(value = "数据源修改", notes = "数据源修改")
    @PutMapping("/datasources")
    public DataSource modifyDataSource(@RequestBody DataSource dataSource, @RequestHeader(value = "accountId", required = true) long accountId,
                                       @RequestHeader(value = "userId", required = true) long userId, HttpServletRequest request) {
        boolean result = true ;
        String exception = "" ;
        DataSource res = null ;
        try{
            // Same audit pattern as creation, tagged COMMON_UPDATE. The literal true is forwarded
            // to the service as is.
            res = dataSourceService.modifyDataSource(accountId, userId, dataSource, true);
        }catch (Exception e){
            result = false;
            exception = e.getMessage();
            throw e ;
        }finally {
            LogInfoDTO logInfoDTO = (LogInfoDTO)request.getAttribute("LogInfoDTO" );
            logInfoDTO.setModule("指标体系/指标定义" )
                    .setOperateType(OperateEnum.COMMON_UPDATE.name())
                    .setDescription("【" + logInfoDTO.getUserName() + "】修改【指标定义-指标管理模块】" + dataSource.getModelId()+"模型下ID为 "+ dataSource.getDataSourceId() + "的数据源"+ ResultEnum.getStrByBoo(result))
                    .setParamaters(JSON.toJSONString(dataSource))
                    .setResult(result)
                    .setExceptions(exception)
                    .setLogType(LogTypeEnum.OPERATELOG.getType())
                    .setTimestamp(System.currentTimeMillis());
            LogCollectUtil.printLog(logInfoDTO);
        }
        return res;
    }

    @ApiOperation(value = "数据源删除", notes = "数据源删除")
    @DeleteMapping("/datasources/{id}")
    public void removeDataSource(@PathVariable("id") long dataSourceId, @RequestHeader(value = "accountId", required = true) long accountId
            , @RequestHeader("userId") long userId, HttpServletRequest request) {
        boolean result = true ;
        String exception = "" ;
        try{
            // Only the path ID is known here, so the logged parameters are the ID turned into a
            // string (42 becomes "42") instead of a JSON body.
            dataSourceService.removeDataSource(accountId, userId, dataSourceId);
        }catch (Exception e){
            result = false;
            exception = e.getMessage();
            throw e ;
        }finally {
            LogInfoDTO logInfoDTO = (LogInfoDTO)request.getAttribute("LogInfoDTO" );
            logInfoDTO.setModule("指标体系/指标定义" )
                    .setOperateType(OperateEnum.COMMON_DELETE.name())
                    .setDescription("【" + logInfoDTO.getUserName() + "】删除【指标定义-指标管理模块】ID为" + dataSourceId + "的数据源"+ ResultEnum.getStrByBoo(result))
                    .setParamaters(dataSourceId + "")
                    .setResult(result)
                    .setExceptions(exception)
                    .setLogType(LogTypeEnum.OPERATELOG.getType())
                    .setTimestamp(System.currentTimeMillis());
            LogCollectUtil.printLog(logInfoDTO);
        }
    }

    @ApiOperation(value = "数据源获取", notes = "数据源获取")
    @GetMapping("/datasources/{id}")
    public DataSource getDataSource(@PathVariable("id") long dataSourceId, @RequestHeader(value = "accountId", required = true) long accountId,
                                    @RequestHeader(value = "userId", required = true) long userId) {
        // Read-only, so no audit entry is written. The trailing true is passed straight through.
        return dataSourceService.getDataSource(accountId, userId, dataSourceId, true);
    }

    @ApiOperation(value = "数据源列表分页", notes = "数据源列表")
    @GetMapping("/datasources/{modelId}/list")
    public PageInfo<DataSource> listDataSources(@PathVariable("modelId") String modelId, @RequestHeader("userId") long userId, @RequestParam(required = false) Integer pageNum,
                                                @RequestParam(required = false) Integer pageSize, @RequestHeader(value = "accountId", required = true) long accountId,
                                                @RequestParam(required = false, defaultValue = "true") Boolean isHiddenOriginMetric) {
        // pageNum and pageSize are optional and arrive as null when omitted; no defaults are
        // applied here, so any paging defaults come from the service. isHiddenOriginMetric becomes
        // true when the parameter is absent.
        return dataSourceService.listDataSources(accountId, userId, modelId, pageNum, pageSize, isHiddenOriginMetric);
    }

    @ApiOperation(value = "数据源列表", notes = "数据源列表")
    @GetMapping("/dodb/datasources")
    public DataPage<com.ixnodor.bdp.model.data.DataSource> listDataSourcesOfAll(@RequestHeader(value = "accountId", required = true) long accountId,
                                                                                  @RequestParam(required = false, defaultValue = "true") Boolean isHiddenOriginMetric) {
        // Only the account and the hidden-origin flag (default true) narrow this list, and there
        // is no paging input.
        return dataSourceService.listDataSourcesOfAll(accountId, isHiddenOriginMetric);
    }

    @ApiOperation(value = "数据源列表", notes = "数据源列表")
    @GetMapping("/cmdb/consumer/model/detail/{id:.+}")
    public ModelDetailVo getModelDetail(@PathVariable("id") String id, @RequestHeader(value = "accountId", required = true) long accountId) {
        return dataSourceService.getModelDetail(accountId, id);
    }

    @ApiOperation(value = "数据源启动", notes = "数据源启动")
    @PutMapping("/datasources/{id}/enable")
    public void enableDataSource(@PathVariable("id") long dataSourceId, @RequestHeader(value = "accountId", required = true) long accountId,
                                 @RequestHeader("userId") long userId, HttpServletRequest request) {
        boolean result = true ;
        String exception = "" ;
        try{
            // Audited as COMMON_START; apart from that, the flow matches the delete handler,
            // logging only the path ID.
            dataSourceService.enableDataSource(accountId, userId, dataSourceId);
        }catch (Exception e){
            result = false;
            exception = e.getMessage();
            throw e ;
        }finally {
            LogInfoDTO logInfoDTO = (LogInfoDTO)request.getAttribute("LogInfoDTO" );
            logInfoDTO.setModule("指标体系/指标定义" )
                    .setOperateType(OperateEnum.COMMON_START.name())
                    .setDescription("【" + logInfoDTO.getUserName() + "】启动【指标定义-指标管理模块】ID为" + dataSourceId + "的数据源"+ ResultEnum.getStrByBoo(result))
                    .setParamaters(dataSourceId + "")
                    .setResult(result)
                    .setExceptions(exception)
                    .setLogType(LogTypeEnum.OPERATELOG.getType())
                    .setTimestamp(System.currentTimeMillis());
            LogCollectUtil.printLog(logInfoDTO);
        }
    }

    @ApiOperation(value = "数据源停止", notes = "数据源停止")
    @PutMapping("/datasources/{id}/disable")
    public void disableDataSource(@PathVariable("id") long dataSourceId, @RequestHeader(value = "accountId", required = true) long accountId,
                                  @RequestHeader("userId") long userId, HttpServletRequest request) {
        boolean result = true ;
        String exception = "" ;
        try{
            // Mirrors the enable handler with COMMON_STOP as the operation type.
            dataSourceService.disableDataSource(accountId, userId, dataSourceId);
        }catch (Exception e){
            result = false;
            exception = e.getMessage();
            throw e ;
        }finally {
            LogInfoDTO logInfoDTO = (LogInfoDTO)request.getAttribute("LogInfoDTO" );
            logInfoDTO.setModule("指标体系/指标定义" )
                    .setOperateType(OperateEnum.COMMON_STOP.name())
                    .setDescription("【" + logInfoDTO.getUserName() + "】停止【指标定义-指标管理模块】ID为" + dataSourceId + "的数据源"+ ResultEnum.getStrByBoo(result))
                    .setParamaters(dataSourceId + "")
                    .setResult(result)
                    .setExceptions(exception)
                    .setLogType(LogTypeEnum.OPERATELOG.getType())
                    .setTimestamp(System.currentTimeMillis());
            LogCollectUtil.printLog(logInfoDTO);
        }
    }

    @ApiOperation(value = "原始指标metricKey列表获取", notes = "metricKey列表")
    @GetMapping("/datasources/metrickey/page")
    public Map<String, Boolean> getMetricKeyPage(@RequestParam("dataSourceId") Long dataSourceId, @RequestHeader(value = "accountId", required = true) long accountId,
                                   @RequestParam(required = false) String modelId, @RequestParam(required = false) String targetName) {
        // dataSourceId is a required query parameter, so a request without it is rejected before
        // this method runs. modelId and targetName are optional and forwarded as null when
        // missing.
        return dataSourceService.getMetricKeyPage(accountId, dataSourceId, modelId, targetName);
    }

    @ApiOperation(value = "衍生指标metricKey维度列表获取", notes = "metricKey列表")
    @GetMapping("/datasources/metrickey/derivative")
    public List<OriginalMetricTags> getDerivativeMetricKey(@RequestParam("dataSourceId") Long dataSourceId, @RequestHeader(value = "accountId", required = true) long accountId) {
        return dataSourceService.getDerivativeMetricKey(accountId, dataSourceId);
    }

    @ApiOperation(value = "原始指标维度key列表获取", notes = "维度key列表")
    @PostMapping("/datasources/dimension/key")
    public Set<String> getDimensionKey(@RequestBody DataSourceDimensionQuery dataSourceDimensionQuery, @RequestHeader(value = "accountId", required = true) long accountId) {
        // The query comes as a JSON body rather than query parameters. Because the result is a
        // Set, a dimension key can appear in the response only once.
        return dataSourceService.getDimensionKey(accountId, dataSourceDimensionQuery);
    }

    @ApiOperation(value = "原始指标维度key的value列表获取", notes = "维度key的value列表")
    @PostMapping("/datasources/dimension/value")
    public List<String> getDimensionValueByKey(@RequestBody DataSourceDimensionQuery dataSourceDimensionQuery, @RequestHeader(value = "accountId", required = true) long accountId) {
        // Takes the same body type as getDimensionKey but returns a List, so order and any repeats
        // are whatever the service returns.
        return dataSourceService.getDimensionValueByKey(accountId, dataSourceDimensionQuery);
    }

    @ApiOperation(value = "初始化dodb的标签、数据表、数据源、pipeline", notes = "初始化dodb的标签、数据表、数据源、pipeline")
    @GetMapping("/systemInitData")
    public List<SystemInit> systemInitData(){
        // Unlike every other handler in this controller, this one reads no accountId or userId
        // header; it only triggers the service's system-level dodb initialization and returns its
        // list of SystemInit entries.
        return dataSourceService.systemInitDodbData();
    }

    @PostMapping("/datasources/refresh")
    public String refresh(@RequestHeader(value = "accountId", required = true) long accountId,
                                    @RequestHeader(value = "userId", required = true) long userId){
        return dataSourceService.refresh(accountId, userId);
    }

}
