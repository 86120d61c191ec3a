/*
 * Serves resource lookups under /api/{version}/resource by passing each request on to the injected
 * ResourceService and returning that service's result as the response body. Every handler reads
 * the accountId header, and the controller keeps no state of its own. Two handlers take that
 * header as a String and parse it with Long.valueOf, while the others bind it directly as a long.
 * listAttrs is the only handler that checks its input before delegating.
 */
package com.ixnodor.aops.metric.controller;

import com.ixnodor.aops.metric.annotation.ApiVersion;
import com.ixnodor.aops.metric.annotation.ResponseResult;
import com.ixnodor.aops.metric.model.Target;
import com.ixnodor.aops.metric.model.TargetDetailQuery;
import com.ixnodor.aops.metric.model.TargetQuery;
import com.ixnodor.aops.metric.model.cmdb.ModelAttr;
import com.ixnodor.aops.metric.model.cmdb.ModelAttrQuery;
import com.ixnodor.aops.metric.model.cmdb.ModelInfo;
import com.ixnodor.aops.metric.service.ResourceService;
import com.ixnodor.cmdb.rpc.pojo.vo.ModelGroupListVo;
import com.ixnodor.cmdb.rpc.pojo.vo.PageResponseVo;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.github.pagehelper.PageInfo;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "资源列表接口")
@ApiVersion(1)
@ResponseResult
@RestController
@RequestMapping("/api/{version}/resource")
public class ResourceController {

    private static final Logger log = LoggerFactory.getLogger(ResourceController.class);

    /**
     * Field-injected service that does all of the lookups; the controller only maps headers, query
     * parameters and bodies onto its method arguments.
     */
    @Autowired
    private ResourceService resourceService;

    /**
     * 获取层级下模型列表
     */
    @ApiOperation(value = "获取层级下模型列表", notes = "获取层级下模型列表")
    @GetMapping("/cmdbModels")
    public List<ModelGroupListVo> getModels(@RequestHeader(value = "accountId", required = true) long accountId) throws JsonProcessingException {
        // The header binds straight to a long and is marked required, so a missing header makes
        // Spring reject the request before the service is called.
        return resourceService.getModelList(accountId);
    }


    /**
     * 获取模型下配置项列表
     */
    @ApiOperation(value = "获取模型下配置项列表", notes = "获取模型下配置项列表")
    @PostMapping("/search/targets")
    public PageInfo<Map<String, Object>> getTargets(@PathVariable(required = false) String version,
                                         @RequestHeader(value = "accountId", required = true) @ApiParam(value = "帐户ID") String accountId,
                                         @RequestBody TargetQuery targetQuery)  {

        // The String header is parsed here, so a non-numeric accountId throws
        // NumberFormatException before the service sees the query.
        return resourceService.getTargetPageInfo(Long.valueOf(accountId), targetQuery);
    }

    /**
     * 获取模型下配置项
     */
    @ApiOperation(value = "获取模型下配置项", notes = "获取模型下配置项")
    @PostMapping("/search/target")
    public Map<String, Object> getTarget(@PathVariable(required = false) String version,
                                         @RequestHeader(value = "accountId", required = true) @ApiParam(value = "帐户ID") String accountId,
                                         @RequestBody TargetDetailQuery targetDetailQuery) {

        // Uses the same String-to-Long parsing as the paged search, so the same parse failure
        // applies.
        return resourceService.getTarget(Long.valueOf(accountId), targetDetailQuery);
    }

    /**
     * 获取模型下配置项属性，未指定模型时返回 null
     */
    @ApiOperation(value = "获取模型属性", notes = "获取模型属性")
    @PostMapping("/model/attributes")
    public Map<String, List<ModelAttr>> listAttrs(@RequestBody ModelAttrQuery modelAttrQuery ,
                                                  @RequestHeader(value = "accountId", required = true) long accountId) {
        // Only the modelIds list decides whether the service is called at all.
        List<String> modelIds = modelAttrQuery.getModelIds();
        // CollectionUtils.isEmpty is true for both a null list and an empty list, so both cases
        // return null and the service is not called.
        if(CollectionUtils.isEmpty(modelIds)){
            return null;
        }
        return resourceService.listModelAttr(accountId, modelAttrQuery);

    }

    /**
     * Shares the Java name getTargets with the Map-based search but is mapped to a different path;
     * it returns typed Target rows instead of raw maps.
     */
    @ApiOperation(value = "获取模型下配置项列表", notes = "获取模型下配置项列表")
    @PostMapping("/search/targetsList")
    public PageInfo<Target> getTargets(@RequestHeader(value = "accountId", required = true) @ApiParam(value = "帐户ID") long accountId,
                                                     @RequestBody TargetQuery targetQuery) {

        // Unpacks the query into separate arguments (model, page number, page size, conditions,
        // ciIds) instead of passing the query object through.
        return resourceService.getTargets(accountId, targetQuery.getModelId(), targetQuery.getPageNum(), targetQuery.getPageSize(), targetQuery.getConditions(), targetQuery.getCiIds());
    }

    /***
     * 查询模型下已有监控策略未选的对象列表
     * */
    @ApiOperation(value = "查询模型下已有监控策略未选的对象列表", notes = "获取模型属性")
    @GetMapping("/search/targetsList/unchecked")
    public List<Target> getUncheckedTargets(@RequestHeader(value = "accountId", required = true) @ApiParam(value = "帐户ID") long accountId, @RequestParam String modelId, @RequestParam String strategyId) {

        // modelId and strategyId are both required query parameters and are forwarded unchanged
        // together with the account.
        return resourceService.getUncheckedTargets(accountId, modelId, strategyId);
    }

    @ApiOperation(value = "获取模型下配置项列表", notes = "获取模型下配置项列表")
    @PostMapping("/search/targetsCmdbList")
    public PageResponseVo getCmdbTargets(@RequestHeader(value = "accountId", required = true) @ApiParam(value = "帐户ID") long accountId,
                 @RequestBody TargetQuery targetQuery) {

        // The account is turned back into a String for this call, and the last argument is always
        // null, so the query's conditions and ciIds are not passed on; only the model and paging
        // reach the service.
        return resourceService.getCiListTest(String.valueOf(accountId), targetQuery.getModelId(), targetQuery.getPageNum(), targetQuery.getPageSize(), null);
    }

    @ApiOperation(value = "获取上级有关联关系的模型列表", notes = "获取上级关联关系的模型列表")
    @GetMapping("/search/getUpModel")
    public List<ModelInfo> getUpModel(@RequestHeader(value = "accountId", required = true) @ApiParam(value = "帐户ID") long accountId,
                                      @RequestHeader(value = "userId") @ApiParam(value = "用户ID") long userId,
                                      @RequestParam(required = false) String modelId) {

        // The userId header has no required flag, so Spring's default makes it required; modelId
        // may be left out and then reaches the service as null.
        return resourceService.getUpModel(accountId, userId, modelId);
    }

}
