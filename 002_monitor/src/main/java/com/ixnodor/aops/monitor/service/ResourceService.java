package com.ixnodor.aops.monitor.service;

import com.ixnodor.aops.monitor.enums.monitorrule.CompareRuleEnum;
import com.ixnodor.aops.monitor.model.Attribute;
import com.ixnodor.aops.monitor.model.ModelListGroupResp;
import com.ixnodor.aops.monitor.model.QueryCiList;
import com.ixnodor.aops.monitor.model.Target;
import com.ixnodor.aops.monitor.model.TargetInfo;
import com.ixnodor.aops.monitor.model.TargetInfoQuery;
import com.ixnodor.aops.monitor.model.cmdb.CiListByPathQuery;
import com.ixnodor.aops.monitor.model.cmdb.ModelAttr;
import com.ixnodor.aops.monitor.model.cmdb.ModelAttrQuery;
import com.ixnodor.aops.monitor.model.monitorrule.MonitorAlertLevel;
import com.ixnodor.cmdb.rpc.pojo.vo.CiChangeLogVo;
import com.ixnodor.cmdb.rpc.pojo.vo.CiDetailVo;
import com.ixnodor.cmdb.rpc.pojo.vo.ModelDetailVo;
import com.ixnodor.cmdb.rpc.pojo.vo.ModelGroupListVo;
import com.ixnodor.cmdb.rpc.pojo.vo.PageResponseVo;
import com.ixnodor.cmdb.rpc.pojo.vo.SearchTemplateRpcVo;
import com.github.pagehelper.PageInfo;

import java.util.List;
import java.util.Map;

/**
 * Methods mix primitive long ids with String ids. For example, getCiList and getHistory take
 * String accountId and userId while most others take long. Paging arguments are boxed Integers and
 * may be null.
 */
public interface ResourceService {
    /**
     * Returns attribute lists in a map keyed by String. This is the same type the seven-argument
     * getTargets accepts as modelAttrMap.
     */
    Map<String, List<ModelAttr>> listModelAttr(long accountId, ModelAttrQuery modelAttrQuery);

    /**
     * modelGroupId is a boxed Long and may be null.
     */
    List<ModelListGroupResp> getModelList(long accountId, Long modelGroupId);

    /**
     * The tenant is passed as tenantId, not accountId.
     */
    List<ModelGroupListVo> getModelGroupList(long tenantId);

    /**
     * 获取用户可访问的目标对象
     *
     * @param accountId
     * @param userId
     * @param modelId
     * @param pageNumber
     * @param pageSize
     * @return
     */
    PageInfo<Target> getTargets(long accountId, long userId, String modelId, Integer pageNumber, Integer pageSize, Map<String, Map<String, Object>> queryFilters);

    /**
     * This overload also takes modelAttrMap, of the type listModelAttr returns, so attributes
     * already fetched can be handed in.
     */
    PageInfo<Target> getTargets(long accountId, long userId, String modelId, Map<String, List<ModelAttr>> modelAttrMap, Integer pageNumber, Integer pageSize, Map<String, Map<String, Object>> queryFilters);

    /**
     * 根据模型IDs获取属性详情列表
     *
     * @param accountId
     * @param modelId
     * @return
     */
    List<ModelDetailVo> getModelDetail(long accountId, List<String> modelId);

    /**
     * 根据modelId查询对象列表信息
     *
     * @param accountId
     * @return
     */
    PageInfo<TargetInfo> getTargetInfoList(long accountId, long userId, TargetInfoQuery targetInfoQuery);

    /**
     * 根据id查询对象
     *
     * @param accountId
     * @param targetInfoQuery
     * @return
     */
    TargetInfo getTargetInfo(long accountId, long userId, TargetInfoQuery targetInfoQuery);

    /**
     * 获取手动计算阈值
     *
     * @param anomalyValue
     * @param anomalyComplare
     * @param manualThreshold
     * @return
     */
    String getManualThresholdLevel(double anomalyValue, CompareRuleEnum anomalyComplare,
                                   List<MonitorAlertLevel> manualThreshold);

    /**
     * 关注对象
     *
     * @param accountId
     * @param userId
     * @param queryCiList
     */
    void followTarget(long accountId, long userId, QueryCiList queryCiList);

    /**
     * 取消关注
     *
     * @param accountId
     * @param userId
     * @param queryCiList
     */
    void cancelFollowTarget(long accountId, long userId, QueryCiList queryCiList);

    /**
     * 获取名称
     *
     * @param accountId
     * @param userId
     * @param ciId
     * @param modelId
     * @return
     */
    String getTargetName(long accountId, long userId, String ciId, String modelId);

    /**
     * 获取CI详情
     *
     * @param accountId
     * @param userId
     * @param ciId
     * @param modelId
     * @return
     */
    CiDetailVo getCiDetail(long accountId, long userId, String ciId, String modelId);

    /**
     * 根据模型ID获取CI分页列表
     *
     * @param accountId
     * @param userId
     * @param modelId
     * @param pageNumber
     * @param pageSize
     * @param map
     * @param includeSummaryAttrs
     * @return
     */
    PageResponseVo getCiList(String accountId, String userId, String modelId, Integer pageNumber, Integer pageSize, Map<String, Map<String, Object>> map, boolean includeSummaryAttrs);

    /**
     * 获取CI分页列表
     *
     * @param accountId
     * @param userId
     * @param modelId
     * @param pageNumber
     * @param pageSize
     * @param map
     * @return
     */
    PageResponseVo getPageResponseVo(String accountId, String userId, String modelId, Integer pageNumber, Integer pageSize, Map<String, Map<String, Object>> map);

    /**
     * 获取CI汇总属性
     *
     * @param accountId
     * @param userId
     * @param ids
     * @param modelId
     * @return
     */
    List<Attribute> getAttribute(long accountId, long userId, String ids, String modelId);

    /**
     * 获取CI变更历史
     *
     * @param accountId
     * @param userId
     * @param pageNumber
     * @param pageSize
     * @param beginTime
     * @param endTime
     * @param id
     * @param modelId
     * @return
     */
    PageInfo<CiChangeLogVo> getHistoryChange(long accountId, long userId, Integer pageNumber, Integer pageSize, Long beginTime, Long endTime, String id, String modelId);

    /**
     * Takes String ids and returns the CMDB PageResponseVo. getHistoryChange takes long ids and
     * returns PageInfo.
     */
    PageResponseVo<CiChangeLogVo> getHistory(String accountId, String userId, Integer pageNumber, Integer pageSize, Long beginTime, Long endTime, String id, String modelId);

    /**
     * 根据模型ID查询对象列表信息
     *
     * @param modelId
     * @return
     */
    List<Target> getModelCISummaryList(String modelId);

    /**
     * 根据CiId及模型ID查询对象信息
     *
     * @param ciId
     * @param modelId
     * @return
     */
    Target getTargetByCiId(String ciId, String modelId);

    /**
     * 根据对象名称及模型ID查询对象信息
     *
     * @param targetName
     * @param modelId
     * @return
     */
    Target getTargetByTargetName(String targetName, String modelId);

    /**
     * pageNumber and pageSize are boxed and may be null.
     */
    PageInfo<SearchTemplateRpcVo> getSearchTemplatePageList(long accountId, long userId, Integer pageNumber, Integer pageSize, String modelId);

    /**
     * templateId is a boxed Integer. Each result row is a String-to-String map.
     */
    List<Map<String, String>> getSearchTemplateInfo(long accountId, long userId, Integer templateId);

    /**
     * Each CI comes back as a String-to-String map, not as a Target.
     */
    PageInfo<Map<String, String>> getCiListByPath(long accountId, long userId, CiListByPathQuery query);
}
