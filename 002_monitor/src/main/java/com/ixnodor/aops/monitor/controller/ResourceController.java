/*
 * Serves resource and configuration-item lookups under /api/{version}/monitor/resource: model
 * lists under a menu level, paged target lists and details, following and unfollowing, CI details
 * and attributes, change history, model attributes, search templates and path-based CI lists. Each
 * handler binds headers, query parameters or a JSON body, calls ResourceService and returns its
 * value as the response. listAttrs is the only handler with logic of its own, a guard that skips
 * the service when the model-id list is empty. Several return types come from the cmdb rpc package
 * and pass through without conversion, and paged results use PageHelper's PageInfo.
 */
package com.ixnodor.aops.monitor.controller;

import com.ixnodor.aops.monitor.annotation.ApiVersion;
import com.ixnodor.aops.monitor.annotation.ResponseResult;
import com.ixnodor.aops.monitor.model.Attribute;
import com.ixnodor.aops.monitor.model.HistoryChangeQueryQuery;
import com.ixnodor.aops.monitor.model.ModelListGroupResp;
import com.ixnodor.aops.monitor.model.QueryCiList;
import com.ixnodor.aops.monitor.model.TargetInfo;
import com.ixnodor.aops.monitor.model.TargetInfoQuery;
import com.ixnodor.aops.monitor.model.cmdb.CiListByPathQuery;
import com.ixnodor.aops.monitor.model.cmdb.ModelAttr;
import com.ixnodor.aops.monitor.model.cmdb.ModelAttrQuery;
import com.ixnodor.aops.monitor.service.ResourceService;
import com.ixnodor.cmdb.rpc.pojo.vo.CiChangeLogVo;
import com.ixnodor.cmdb.rpc.pojo.vo.CiDetailVo;
import com.ixnodor.cmdb.rpc.pojo.vo.SearchTemplateRpcVo;
import com.github.pagehelper.PageInfo;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 资源列表接口
 */
@Api(tags = "资源列表接口")
@ApiVersion(1)
@ResponseResult
@RestController
@RequestMapping("/api/{version}/monitor/resource")
public class ResourceController {

    private static final Logger log = LoggerFactory.getLogger(ResourceController.class);

    /**
     * This injected service is the only collaborator, and every handler funnels into it without
     * caching or keeping state in the controller.
     */
    @Autowired
    private ResourceService resourceService;

    /**
     * Only the accountId header is read here, not userId. parentMenuId is required, so a request
     * without it fails with a 400 before the service runs.
     */
    @ApiOperation(value = "获取层级下模型列表", notes = "获取层级下模型列表")
    @GetMapping("/cmdbModels")
    public List<ModelListGroupResp> getModels(
            @RequestHeader(value = "accountId", required = true) long accountId,
            @PathVariable(required = false) String version,
            @RequestParam(required = true, value = "parentMenuId") Long parentMenuId
    ) {
        return resourceService.getModelList(accountId, parentMenuId);
    }

    /**
     * The same TargetInfoQuery body type serves this paged list and the single-item lookup below,
     * and it is passed through here without any checks.
     */
    @ApiOperation(value = "获取配置项列表", notes = "获取配置项列表")
    @PostMapping(value = "/targetList")
    public PageInfo<TargetInfo> getTargetInfoList(
            @RequestHeader(value = "accountId", required = true) long accountId,
            @RequestHeader(value = "userId", required = true) long userId,
            @PathVariable(required = false) String version,
            @RequestBody TargetInfoQuery targetInfoQuery
    ) {
        return resourceService.getTargetInfoList(accountId, userId, targetInfoQuery);
    }

    @ApiOperation(value = "获取配置项详情", notes = "获取配置项详情")
    @PostMapping(value = "/targetInfo")
    public TargetInfo getTargetInfo(
            @RequestHeader(value = "accountId", required = true) long accountId,
            @RequestHeader(value = "userId", required = true) long userId,
            @PathVariable(required = false) String version,
            @RequestBody TargetInfoQuery targetInfoQuery
    ) {
        return resourceService.getTargetInfo(accountId, userId, targetInfoQuery);
    }

    /**
     * POST and DELETE share /target/follow and are told apart by HTTP method; both carry a
     * QueryCiList body, so clients must send a body with the DELETE request too.
     */
    @ApiOperation(value = "关注配置项", notes = "关注配置项")
    @PostMapping(value = "/target/follow")
    public void followTarget(
            @RequestHeader(value = "accountId", required = true) long accountId,
            @RequestHeader(value = "userId", required = true) long userId,
            @PathVariable(required = false) String version,
            @RequestBody QueryCiList queryCiList
    ) {
        resourceService.followTarget(accountId, userId, queryCiList);
    }

    /**
     * Mirrors followTarget and returns void, so the caller sees success only as the absence of an
     * error.
     */
    @ApiOperation(value = "取关配置项", notes = "取关配置项")
    @DeleteMapping(value = "/target/follow")
    public void cancelFollowTarget(
            @RequestHeader(value = "accountId", required = true) long accountId,
            @RequestHeader(value = "userId", required = true) long userId,
            @PathVariable(required = false) String version,
            @RequestBody QueryCiList queryCiList
    ) {
        resourceService.cancelFollowTarget(accountId, userId, queryCiList);
    }

    /**
     * modelId and ciId are both required query parameters and are passed as strings, with no
     * parsing or validation before the service call.
     */
    @ApiOperation(value = "获取ci详情", notes = "取关配置项")
    @GetMapping(value = "/ciDetail")
    public CiDetailVo getCiInfo(
            @RequestHeader(value = "accountId", required = true) long accountId,
            @RequestHeader(value = "userId", required = true) long userId,
            @PathVariable(required = false) String version,
            @RequestParam("modelId") String modelId,
            @RequestParam("ciId") String ciId
    ) {
        return resourceService.getCiDetail(accountId, userId, modelId, ciId);
    }

    /**
     * Takes the same modelId and ciId pair as /ciDetail, but asks the service for a list of
     * Attribute rather than a CiDetailVo.
     */
    @ApiOperation(value = "获取ci详情", notes = "取关配置项")
    @GetMapping(value = "/attribute")
    public List<Attribute> getAttribute(
            @RequestHeader(value = "accountId", required = true) long accountId,
            @RequestHeader(value = "userId", required = true) long userId,
            @PathVariable(required = false) String version,
            @RequestParam("modelId") String modelId,
            @RequestParam("ciId") String ciId
    ) {
        return resourceService.getAttribute(accountId, userId, modelId, ciId);
    }

    @ApiOperation(value = "查询历史变更", notes = "查询历史变更")
    @PostMapping(value = "/historyChange")
    public PageInfo<CiChangeLogVo> getHistoryChange(
            @RequestHeader(value = "accountId", required = true) long accountId,
            @RequestHeader(value = "userId", required = true) long userId,
            @PathVariable(required = false) String version,
            @RequestBody HistoryChangeQueryQuery historyChangeQueryQuery
    ) {
        // Unpacks the body into eight positional arguments after the two headers, in the order
        // pageNum, pageSize, startTime, endTime, modelId, ciId, which must match the service
        // signature exactly.
        return resourceService.getHistoryChange(
                accountId,
                userId,
                historyChangeQueryQuery.getPageNum(),
                historyChangeQueryQuery.getPageSize(),
                historyChangeQueryQuery.getStartTime(),
                historyChangeQueryQuery.getEndTime(),
                historyChangeQueryQuery.getModelId(),
                historyChangeQueryQuery.getCiId()
        );
    }

    /**
     * Unlike the other handlers, this one binds no userId header and no version path variable, and
     * it declares the body before the header.
     */
    @ApiOperation(value = "获取模型属性", notes = "获取模型属性")
    @PostMapping("/model/attributes")
    public  Map<String, List<ModelAttr>> listAttrs(
            @RequestBody ModelAttrQuery modelAttrQuery,
            @RequestHeader(value = "accountId", required = true) long accountId
    ) {
        List<String> modelIds = modelAttrQuery.getModelIds();
        // CollectionUtils.isEmpty is true for both a null list and an empty list, so a body with
        // no modelIds or with an empty array never reaches the service.
        if (CollectionUtils.isEmpty(modelIds)) {
            // The caller gets null here rather than an empty map.
            return null;
        }
        return resourceService.listModelAttr(accountId, modelAttrQuery);
    }

    /**
     * pageNum and pageSize fall back to 1 and 10 when omitted, and name may be absent; a bare
     * request therefore asks the service for page 1 with size 10 and name null.
     */
    @ApiOperation(value = "搜索模版列表接口", notes = "搜索模版")
    @GetMapping(value = "/searchTemplatePageList")
    public PageInfo<SearchTemplateRpcVo> getSearchTemplatePageList(
            @RequestHeader(value = "accountId", required = true) long accountId,
            @RequestHeader(value = "userId", required = true) long userId,
            @PathVariable(required = false) String version,
            @RequestParam(value = "pageNum", defaultValue = "1") Integer pageNum,
            @RequestParam(value = "pageSize", defaultValue = "10") Integer pageSize,
            @RequestParam(value = "name", required = false) String name
    ) {
        return resourceService.getSearchTemplatePageList(accountId, userId, pageNum, pageSize, name);
    }

    /**
     * templateId binds to Integer and is required, so Spring rejects a missing or non-numeric
     * value before the service is reached.
     */
    @ApiOperation(value = "搜索模版详情", notes = "搜索模版")
    @GetMapping(value = "/searchTemplateInfo")
    public List<Map<String, String>> getSearchTemplateInfo(
            @RequestHeader(value = "accountId", required = true) long accountId,
            @RequestHeader(value = "userId", required = true) long userId,
            @PathVariable(required = false) String version,
            @RequestParam("templateId") Integer templateId
    ) {
        return resourceService.getSearchTemplateInfo(accountId, userId, templateId);
    }

    /**
     * Path-based CI search takes all of its criteria from the CiListByPathQuery body and returns
     * rows as string-keyed maps inside a PageInfo.
     */
    @ApiOperation(value = "通过模型路径搜索配置项列表", notes = "搜索模版")
    @PostMapping(value = "/ciListByPath")
    public PageInfo<Map<String, String>> getCiListByPath(
            @RequestHeader(value = "accountId", required = true) long accountId,
            @RequestHeader(value = "userId", required = true) long userId,
            @PathVariable(required = false) String version,
            @RequestBody CiListByPathQuery ciListByPathQuery
    ) {
        return resourceService.getCiListByPath(accountId, userId, ciListByPathQuery);
    }
}
