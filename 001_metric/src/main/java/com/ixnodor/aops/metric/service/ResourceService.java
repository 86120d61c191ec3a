/*
 * Declares the lookups the metric module runs against CMDB model data: model lists and attributes,
 * paged and unpaged target or CI listings, single-target lookups, and checks that decide whether a
 * monitoring rule with an empty target scope covers a whole model. Most methods are scoped by an
 * account id and a model id. Paged results come back either as PageHelper PageInfo or as the CMDB
 * PageResponseVo. Filters are passed as a map from a key to a map of conditions, and host lists
 * narrow results further where a method accepts them.
 */
package com.ixnodor.aops.metric.service;

import com.ixnodor.aops.metric.model.Target;
import com.ixnodor.aops.metric.model.TargetDetailQuery;
import com.ixnodor.aops.metric.model.TargetQuery;
import com.ixnodor.aops.metric.model.cmdb.ModelAttr;
import com.ixnodor.aops.metric.model.cmdb.ModelAttrQuery;
import com.ixnodor.aops.metric.model.cmdb.ModelInfo;
import com.ixnodor.aops.metric.model.monitorrule.MonitorRule;
import com.ixnodor.aops.metric.model.monitorrule.MonitorRuleInfo;
import com.ixnodor.cmdb.rpc.pojo.vo.ModelDetailVo;
import com.ixnodor.cmdb.rpc.pojo.vo.ModelGroupListVo;
import com.ixnodor.cmdb.rpc.pojo.vo.PageResponseVo;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.github.pagehelper.PageInfo;

import java.util.List;
import java.util.Map;

/**
 * 目标资源类
 */
public interface ResourceService {

    /**
     * @param accountId
     * @param requestVo 属性查询参数
     */
    PageInfo<Map<String, Object>> getTargetPageInfo(Long accountId, TargetQuery requestVo);

    /**
     * 获取模型属性
     *
     */
    Map<String, List<ModelAttr>> listModelAttr(long accountId, ModelAttrQuery query);
    /**
     * 获取模型列表
     * @param accountId
     */
    List<ModelGroupListVo> getModelList(long accountId) throws JsonProcessingException;

    /**
     * 获取目标列表
     */
    PageInfo<Target> getTargets(long accountId, String modelId, Integer pageNum, Integer pageSize, Map<String, Map<String, Object>> filters, List<String> hosts);


    /**
     * 获取换肤异常的目标
     * @param accountId
     * @param modelId
     * @param ciId
     */
    List<Target> getUncheckedTargets(long accountId, String modelId, String ciId);


    /**
     * Overload of getTargets that also takes a map of model attribute lists, the same shape
     * listModelAttr returns, so a caller that already holds those attributes can pass them in with
     * the paging, filter and host arguments.
     */
    PageInfo<Target> getTargets(long accountId, String modelId, Map<String, List<ModelAttr>> modelAttrMap, Integer pageNum, Integer pageSize, Map<String, Map<String, Object>> filters, List<String> hosts);

    /**
     * 获取目标列表
     * @param accountId
     * @param modelId
     */
    List<String> getModelCiTarget(long accountId,String modelId);


    /**
     * Returns model details for several model ids at once within one account, as a single flat
     * list of ModelDetailVo.
     */
    List<ModelDetailVo> getModelDetail(long accountId,List<String> modelIds);

    /**
     * Takes a list of target records as key-value maps for one model and account, and returns a
     * map from an object key to a key-value map for each entry.
     */
    Map<Object, Map<String, Object>> processAlert(long accountId,String modelId,List<Map<String, Object>> targetMap);

    /**
     * Paged CI query by model id with a keyword and filters but no account id or host list,
     * returning the CMDB page wrapper.
     */
    PageResponseVo getCiListTest(String modelId, String keyword, Integer pageNum, Integer pageSize, Map<String, Map<String, Object>> filters);
    /**
     * Account-scoped paged CI query for a model, narrowed by filters and by a list of hosts rather
     * than a keyword.
     */
    PageResponseVo getCiList(long accountId,String modelId, Integer pageNum, Integer pageSize, Map<String, Map<String, Object>> filters, List<String> hosts);
    /**
     * Same parameters as getCiListTest: model id, keyword, page position and filters, again
     * returning the CMDB page wrapper.
     */
    PageResponseVo getPageResponseVo(String modelId, String keyword,Integer pageNum, Integer pageSize, Map<String, Map<String, Object>> filters);
    /**
     * Unpaged CI listing for one model, with each CI as a plain key-value map.
     */
    List<Map<String,Object>> getModelCIList(String modelId);

    /**
     * Looks up ModelInfo entries for an account from a model group id together with a model id.
     */
    List<ModelInfo> getUpModel(long accountId, long modelGroupId, String modelId);

    /**
     * Unpaged listing for one model that returns Target objects instead of raw maps.
     */
    List<Target> getModelCISummaryList(String modelId);
    /**
     * 根据cmdb的数据id从缓存中获取目标信息
     * @param modelId 模型id
     * @param ciId cmdb数据id
     * @return 目标信息
     */
    Target getTargetByCiId(String modelId, String ciId);

    /**
     * Counterpart of getTargetByCiId that finds the target within a model by its target name
     * rather than by its CMDB data id.
     */
    Target getTargetByTargetName(String modelId, String targetName);

    /**
     * @param targetId
     * @param requestVo 属性查询参数
     */
    Map<String, Object>  getTarget(Long targetId, TargetDetailQuery requestVo);

    /**
     * 判断监控规则目标范围为空，是否应用到了整个模型上
     * @param accountId
     * @param modelId
     * @param rules
     */
    void judgeModelRuleRealScope(long accountId,String modelId, List<MonitorRule> rules);

    /**
     * 判断监控规则目标范围为空，是否应用到了整个模型上
     * @param accountId
     * @param modelId
     * @param ruleInfos
     */
    void judgeModelRuleInfoRealScope(long accountId, String modelId, List<MonitorRuleInfo> ruleInfos);

    /**
     * 判断监控规则目标范围为空，是否应用到了整个模型上
     * @param accountId
     * @param ruleInfoJob
     */
    void judgeModelRuleInfoRealScope(long accountId,String modelId, MonitorRuleInfo ruleInfoJob);

    /**
     * 缓存模型的下游关系
     */
    void cacheCmdbRelation();

}
