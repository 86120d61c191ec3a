/*
 * Serves monitoring targets built from CMDB models and configuration items (CIs). It pulls them
 * over Dubbo RPC from the model, CI and search-template services, reads a per-model CI summary
 * cached in Redis, and uses mappers for follows, menus, rules, health scores and call-chain data.
 * listModelAttr turns a model's untyped content into attribute lists, optionally narrowed to its
 * key attributes. getTargets and getTargetName join a CI's key attribute values into a target name
 * with concatCruxAttribute. getTargetInfoList merges targets with follows, recent health scores
 * and incident counts, then sorts and pages them in memory, and getTargetInfo resolves CI ids and
 * alerts across a call-chain topology tree.
 */
package com.ixnodor.aops.monitor.service.impl;

import com.ixnodor.aops.monitor.common.BaseException;
import com.ixnodor.aops.monitor.constant.DeletedEnum;
import com.ixnodor.aops.monitor.entity.CallChainTopologyBasic;
import com.ixnodor.aops.monitor.entity.MonitorMenuEntity;
import com.ixnodor.aops.monitor.entity.MonitorRuleEntity;
import com.ixnodor.aops.monitor.entity.TargetUserFollowEntity;
import com.ixnodor.aops.monitor.enums.CmdbSchemaEnum;
import com.ixnodor.aops.monitor.enums.FollowType;
import com.ixnodor.aops.monitor.enums.ThresholdLevelEnum;
import com.ixnodor.aops.monitor.enums.monitorrule.CompareRuleEnum;
import com.ixnodor.aops.monitor.mapper.clickhouse.AlgorithmThresholdMapper;
import com.ixnodor.aops.monitor.mapper.clickhouse.CallChainAggregationMetricDataMapper;
import com.ixnodor.aops.monitor.mapper.clickhouse.HealthDataMapper;
import com.ixnodor.aops.monitor.mapper.clickhouse.OriginalMetadataMapper;
import com.ixnodor.aops.monitor.mapper.mysql.CallChainTypologyMapper;
import com.ixnodor.aops.monitor.mapper.mysql.MetadataMapper;
import com.ixnodor.aops.monitor.mapper.mysql.MonitorMenuMapper;
import com.ixnodor.aops.monitor.mapper.mysql.MonitorRuleMapper;
import com.ixnodor.aops.monitor.mapper.mysql.TargetUserFollowMapper;
import com.ixnodor.aops.monitor.model.Attribute;
import com.ixnodor.aops.monitor.model.AttributeField;
import com.ixnodor.aops.monitor.model.GraphQueryVo;
import com.ixnodor.aops.monitor.model.HealthData;
import com.ixnodor.aops.monitor.model.HealthVo;
import com.ixnodor.aops.monitor.model.MetricMetadataInfo;
import com.ixnodor.aops.monitor.model.ModelListGroupResp;
import com.ixnodor.aops.monitor.model.QueryCiList;
import com.ixnodor.aops.monitor.model.Target;
import com.ixnodor.aops.monitor.model.TargetInfo;
import com.ixnodor.aops.monitor.model.TargetInfoQuery;
import com.ixnodor.aops.monitor.model.cmdb.CiListByPathQuery;
import com.ixnodor.aops.monitor.model.cmdb.ModelAttr;
import com.ixnodor.aops.monitor.model.cmdb.ModelAttrItem;
import com.ixnodor.aops.monitor.model.cmdb.ModelAttrQuery;
import com.ixnodor.aops.monitor.model.monitorrule.MonitorAlertLevel;
import com.ixnodor.aops.monitor.model.scene.CallChainVo;
import com.ixnodor.aops.monitor.service.AlgorithmTaskService;
import com.ixnodor.aops.monitor.service.CallChainTypologyService;
import com.ixnodor.aops.monitor.service.HealthService;
import com.ixnodor.aops.monitor.service.IncidentService;
import com.ixnodor.aops.monitor.service.MetadataService;
import com.ixnodor.aops.monitor.service.ResourceService;
import com.ixnodor.aops.monitor.service.SceneService;
import com.ixnodor.aops.monitor.util.JsonMapperUtils;
import com.ixnodor.aops.monitor.util.LogUtils;
import com.ixnodor.aops.monitor.util.RedisUtil;
import com.ixnodor.cmdb.rpc.api.CiRpcService;
import com.ixnodor.cmdb.rpc.api.ModelDataRpcService;
import com.ixnodor.cmdb.rpc.api.SearchTemplateRpcService;
import com.ixnodor.cmdb.rpc.pojo.vo.CiChangeLogVo;
import com.ixnodor.cmdb.rpc.pojo.vo.CiDetailVo;
import com.ixnodor.cmdb.rpc.pojo.vo.CiHistoryReqVo;
import com.ixnodor.cmdb.rpc.pojo.vo.CiListRpcReqVo;
import com.ixnodor.cmdb.rpc.pojo.vo.CiPathRpcReqVo;
import com.ixnodor.cmdb.rpc.pojo.vo.ModelDetailVo;
import com.ixnodor.cmdb.rpc.pojo.vo.ModelGroupListVo;
import com.ixnodor.cmdb.rpc.pojo.vo.PageResponseVo;
import com.ixnodor.cmdb.rpc.pojo.vo.ResponseMessage;
import com.ixnodor.cmdb.rpc.pojo.vo.SearchTemplateRpcVo;
import com.ixnodor.doem.artemis.server.dubbo.service.IncidentDubboService;
import com.github.pagehelper.PageInfo;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.dubbo.config.annotation.DubboReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.stereotype.Service;

import tk.mybatis.mapper.entity.Example;

@Service
@RefreshScope
public class ResourceServiceImpl implements ResourceService {

    private static final Logger log = LoggerFactory.getLogger(ResourceServiceImpl.class);

    @Autowired
    private MonitorRuleMapper monitorRuleMapper;
    @Autowired
    private CallChainTypologyMapper callChainTypologyMapper;

    /**
     * Supplies the call-chain topology tree that getTargetInfo annotates with CI ids and alert
     * info.
     */
    @Autowired
    private CallChainTypologyService callChainTypologyService;

    @DubboReference(version = "${dubbo.rpc.subscribe.doem.version:1.0.0}", group = "${dubbo.rpc.subscribe.doem.groupName}")
    private IncidentDubboService incidentDubboService;

    @DubboReference(version = "${dubbo.rpc.subscribe.cmdb.version:1.0.0}", group = "${dubbo.rpc.subscribe.cmdb.groupName}")
    private ModelDataRpcService modelDataRpcService;

    @DubboReference(version = "${dubbo.rpc.subscribe.cmdb.version:1.0.0}", group = "${dubbo.rpc.subscribe.cmdb.groupName}")
    private SearchTemplateRpcService searchTemplateRpcService;

    @Autowired
    private SceneService sceneService;

    /**
     * Source of the full target list, metric metadata and per-CI incident strings used by
     * getTargetInfoList and getTargetInfo.
     */
    @Autowired
    private MetadataService metadataService;

    @Autowired
    private MonitorMenuMapper monitorMenuMapper;
    /**
     * Reads the latest health score rows per CI within a time window for getTargetInfoList.
     */
    @Autowired
    private HealthDataMapper healthDataMapper;
    /**
     * 关注信息mapper
     */
    @Autowired
    private TargetUserFollowMapper targetUserFollowMapper;
    /**
     * 健康度service
     */
    @Autowired
    private HealthService healthService;

    @Autowired
    private MetadataMapper metadataMapper;
    @Autowired
    private OriginalMetadataMapper originalMetadataMapper;

    /**
     * Model id that marks a scene model; getTargetInfo builds call-chain topology only when the
     * queried model id equals this value. It defaults to METRIC_SCENE.
     */
    @Value("${cmdb.metricScene:METRIC_SCENE}")
    private String metricScene;

    /**
     * Page size that getPageResponseVo uses when the caller gives no paging; it defaults to 5000.
     * Several methods have a parameter with the same name, so this.pageSize is needed to reach the
     * field.
     */
    @Value("${cmdb.pageSize.max.value:5000}")
    private Integer pageSize;

    @Autowired
    private CallChainAggregationMetricDataMapper chainAggregationMetricDataMapper;

    @DubboReference(version = "${dubbo.rpc.subscribe.cmdb.version:1.0.0}", group = "${dubbo.rpc.subscribe.cmdb.groupName}")
    private CiRpcService ciRpcService;

    @Autowired
    private AlgorithmTaskService algorithmTaskService;

    @Autowired
    private AlgorithmThresholdMapper algorithmThresholdMapper;

    /**
     * Backs the per-model CI cache that getModelCIList and getModelCISummaryList read: a hash
     * m_model_<modelId> plus per-CI hashes.
     */
    @Autowired
    private RedisUtil redisUtil;

    /**
     * 异常service
     */
    @Autowired
    private IncidentService incidentService;
    /**
     * 模型CI redis缓存过期时间
     */
    @Value("${redis.expire-time.modelci:600}")
    private long redisModelCiExpireTime;

    /**
     * Width, in seconds, of the window before the query time in which getTargetInfoList looks for
     * the latest health score; the default of 120 s becomes 120000 ms.
     */
    @Value("${flush.healthScore.interval.second:120}")
    private long flushHealthScoreIntervalSecond;
    @Value("${monitor.ck.health.query.batchSize:3000}")
    int batchSize;


    /**
     * Ranks alert level names from DISASTER (5) down to NORMAL (1). It is filled once in the
     * static block and read only by convertLevel.
     */
    private static Map<String, Integer> levelMap;

    static {
        // The map is filled in a local variable and only then assigned, so levelMap is never seen
        // partly filled.
        Map<String, Integer> tmpLevelMap = new HashMap<>();

        tmpLevelMap.put("DISASTER", 5);
        tmpLevelMap.put("HIGH", 4);
        tmpLevelMap.put("AVERAGE", 3);
        tmpLevelMap.put("WARNING", 2);
        tmpLevelMap.put("NORMAL", 1);

        levelMap = tmpLevelMap;
    }


    /**
     * Returns model id to attribute list, parsed from each model's content. It returns null when
     * no model ids are given or the RPC returns no details. A model with no basic group, no data
     * or, in key-attribute mode, no usable cruxAttributes keywords is left out of the map. Any
     * exception is logged and rethrown wrapped in BaseException.
     */
    @Override
    public Map<String, List<ModelAttr>> listModelAttr(long accountId, ModelAttrQuery modelAttrQuery) {
        try {
            List<String> modelIds = modelAttrQuery.getModelIds();
            if (CollectionUtils.isEmpty(modelIds)) {
                return null;
            }

            List<ModelDetailVo> modelDetails = getModelDetail(accountId, modelIds);

            if (CollectionUtils.isEmpty(modelDetails)) {
                return null;
            }

            Map<String, List<ModelAttr>> attrMap = new HashMap<>(modelDetails.size());

            // When true, only the key attributes named in cruxAttributes are returned per model;
            // when false, every parsed attribute is returned.
            boolean mainAttr = modelAttrQuery.isMainAttr();

            // 解析attr
            for (ModelDetailVo modelDetailVo : modelDetails) {
                String modelId = modelDetailVo.getModelId();

                Map<String, Object> contentMap = modelDetailVo.getContent();
                // 将属性都放到这个map里,拿关键属性
                Map<String, ModelAttr> modelAttrMap = Maps.newHashMap();

                // content.basic is a list of attribute groups. The data lists of all groups are
                // flattened below into one list of attribute definitions.
                Object basicArray = contentMap.get("basic");
                if (null == basicArray) {
                    log.debug("ResourceService get model[{}] attr null since basicArray is null.", modelId);
                    continue;
                }

                // The RPC content is untyped, so its structure is cast. A different shape throws
                // ClassCastException, which the outer catch wraps in BaseException.
                List<Map<String, Object>> attributesList = (List<Map<String, Object>>) basicArray;
                if (CollectionUtils.isEmpty(attributesList)) {
                    log.debug("ResourceService get model[{}] attr null since attributesList is empty.", modelId);
                    continue;
                }

                List<Map<String, Object>> datas = new ArrayList<>(attributesList.size());
                // Groups without a data key, or with null data, add nothing.
                for (Map<String, Object> map : attributesList) {
                    if (map.containsKey("data")) {
                        Object dataObj = map.get("data");
                        if (null != dataObj) {
                            datas.addAll((List<Map<String, Object>>) dataObj);
                        }
                    }
                }
                if (CollectionUtils.isEmpty(datas)) {
                    log.debug("ResourceService get model[{}] attr null since data is empty.", modelId);
                    continue;
                }

                // Each definition becomes one ModelAttr. A missing or null key leaves that field
                // unset, and present values are turned into text with String.valueOf.
                List<ModelAttr> attrs = new ArrayList<>();
                for (Map<String, Object> dataMap : datas) {
                    ModelAttr attr = new ModelAttr();
                    if (dataMap.containsKey("attrID")) {
                        Object attrID = dataMap.get("attrID");
                        if (null != attrID) {
                            attr.setAttrId(String.valueOf(attrID));
                        }
                    }
                    if (dataMap.containsKey("attrName")) {
                        Object attrName = dataMap.get("attrName");
                        if (null != attrName) {
                            attr.setAttrName(String.valueOf(attrName));
                        }
                    }
                    if (dataMap.containsKey("type")) {
                        Object attrName = dataMap.get("type");
                        if (null != attrName) {
                            attr.setType(String.valueOf(attrName));
                        }
                    }
                    // Each item map becomes a ModelAttrItem in source order. setItems is given the
                    // same list on every pass, so the attribute ends up holding all items, and an
                    // empty items list leaves items unset.
                    if (dataMap.containsKey("items")) {
                        Object itemsObj = dataMap.get("items");
                        if (null != itemsObj) {
                            List<Map<String, Object>> attrNameList = (List<Map<String, Object>>) itemsObj;
                            List<ModelAttrItem> items = new ArrayList<>();
                            for (Map<String, Object> map : attrNameList) {
                                String itemName = null;
                                String itemId = null;
                                Boolean check = null;
                                if (map.containsKey("itemName")) {
                                    Object itemNameObj = map.get("itemName");
                                    if (null != itemNameObj) {
                                        itemName = String.valueOf(itemNameObj);
                                    }
                                }
                                if (map.containsKey("itemId")) {
                                    Object itemIdObj = map.get("itemId");
                                    if (null != itemIdObj) {
                                        itemId = String.valueOf(itemIdObj);
                                    }
                                }
                                if (map.containsKey("check")) {
                                    Object checkObj = map.get("check");
                                    if (null != checkObj) {
                                        // check is parsed from its text with Boolean.valueOf, so
                                        // only "true", in any letter case, gives true.
                                        check = Boolean.valueOf(checkObj.toString());
                                    }
                                }
                                items.add(new ModelAttrItem(itemName, itemId, check));
                                attr.setItems(items);
                            }
                        }
                    }
                    attrs.add(attr);
                    // Indexed by attrId for the key-attribute lookup below. A later definition
                    // with the same id replaces the earlier one, and a definition with no attrID
                    // is stored under the null key.
                    modelAttrMap.put(attr.getAttrId(), attr);
                }

                // Only the first cruxAttributes entry is read. Its keyWords list gives the ordered
                // attribute ids whose definitions are returned; for example, keyWords [ip, port]
                // yields the ModelAttr for ip and then the one for port.
                if (mainAttr) {
                    List<String> ids = new ArrayList<>();
                    Object attributesObj = contentMap.get("cruxAttributes");
                    if (null == attributesObj) {
                        log.debug("ResourceService get model[{}] mainAttr null attributesObj is null.", modelId);
                        continue;
                    }
                    List<Map<String, Object>> attributesListMain = (List<Map<String, Object>>) attributesObj;
                    if (CollectionUtils.isEmpty(attributesListMain)) {
                        log.debug("ResourceService get model[{}] mainAttr null since attributesList is empty.", modelId);
                        continue;
                    }
                    Map<String, Object> attribute = attributesListMain.get(0);
                    if (MapUtils.isEmpty(attribute)) {
                        log.debug("ResourceService get model[{}] mainAttr null since attributes is empty.", modelId);
                        continue;
                    }

                    Object keyWordsObject = attribute.get("keyWords");
                    if (null == keyWordsObject) {
                        log.debug("ResourceService get model[{}] mainAttr since keyWordsObject is null.", modelId);
                        continue;
                    }
                    List<Map<String, Object>> keyWordsList = (List<Map<String, Object>>) keyWordsObject;
                    if (CollectionUtils.isEmpty(keyWordsList)) {
                        log.debug("ResourceService get model[{}] mainAttr since keyWordsList is empty.", modelId);
                        continue;
                    }
                    for (Map<String, Object> keyEntry : keyWordsList) {
                        if (keyEntry.containsKey("attrID")) {
                            Object attrIDObject = keyEntry.get("attrID");
                            if (null != attrIDObject) {
                                ids.add(String.valueOf(String.valueOf(attrIDObject)));
                            }
                        }
                    }

                    List<ModelAttr> attrsMain = new ArrayList<>(ids.size());
                    for (String id : ids) {
                        // An id that has no attribute definition is skipped.
                        ModelAttr modelAttr = modelAttrMap.get(id);
                        if (null != modelAttr) {
                            attrsMain.add(modelAttr);
                        }
                    }

                    // A model whose key attributes resolve to nothing is left out of the map
                    // rather than mapped to an empty list.
                    if (CollectionUtils.isNotEmpty(attrsMain)) {
                        attrMap.put(modelId, attrsMain);
                    }

                } else {
                    if (CollectionUtils.isNotEmpty(attrs)) {
                        attrMap.put(modelId, attrs);
                    }

                }

            }

            return attrMap;
        } catch (Exception e) {

            log.error("DataSourceService listModelAttr accountId {} modelAttrQuery {} exception [{}]", accountId, e);
            throw new BaseException(e);
        }

    }

    /**
     * Returns the full CMDB model tree for the account as ModelListGroupResp nodes. Each node's
     * isSelect is true when its model id already has a monitor menu under parentMenuId. Failures
     * are logged and rethrown as BaseException.
     */
    @Override
    public List<ModelListGroupResp> getModelList(long accountId, Long parentMenuId) {

        try {
            List<ModelGroupListVo> modelList = modelDataRpcService.getModelList(String.valueOf(accountId));
            List<ModelListGroupResp> modelListGroupResps = Lists.newArrayList();
            Example example = new Example(MonitorMenuEntity.class);
            Example.Criteria criteria1 = example.createCriteria();
            criteria1.andEqualTo("parentMenuId", parentMenuId);
            List<MonitorMenuEntity> monitorMenuEntities = monitorMenuMapper.selectByExample(example);
            // Model ids of the menus that already exist under this parent; processList marks
            // matching nodes as selected.
            List<String> modelIds = monitorMenuEntities.stream().map(MonitorMenuEntity::getModelId).collect(Collectors.toList());
            processList(modelList, modelListGroupResps, modelIds);
            return modelListGroupResps;
        } catch (Exception e) {
            log.error("DataSourceService getModelList accountId {} modelId {} exception [{}]",
                    accountId, e);
            throw new BaseException(e);
        }
    }

    /**
     * Collects the children of every second-level node of the model tree, which gives the third
     * level in tree order. A null or empty RPC result gives an empty list.
     */
    @Override
    public List<ModelGroupListVo> getModelGroupList(long accountId) {
        List<ModelGroupListVo> modelList = Lists.newArrayList();
        List<ModelGroupListVo> modelGroupList = modelDataRpcService.getModelList(String.valueOf(accountId));
        if (CollectionUtils.isNotEmpty(modelGroupList)) {
            modelGroupList.stream().forEach(modelGroup ->
                    modelGroup.getChildren().stream().forEach(modelGroupChild ->
                            modelList.addAll(modelGroupChild.getChildren())));
        }
        return modelList;
    }

    /**
     * Copies the tree depth first while keeping the input order. Each node's properties are copied
     * with BeanUtils, the node is marked selected if its model id is in modelIds, and its
     * converted children are filled by the recursive call. A null or empty list ends the
     * recursion.
     */
    private void processList(List<ModelGroupListVo> modelList, List<ModelListGroupResp> modelListGroupResps, List<String> modelIds) {
        if (CollectionUtils.isNotEmpty(modelList)) {
            for (ModelGroupListVo modelGroupListVo : modelList) {
                List<ModelListGroupResp> newChildList = Lists.newArrayList();
                ModelListGroupResp modelListGroupResp = new ModelListGroupResp();
                BeanUtils.copyProperties(modelGroupListVo, modelListGroupResp);
                if (modelIds.contains(modelListGroupResp.getModelId())) {
                    log.info("");
                }
                modelListGroupResp.setIsSelect(modelIds.contains(modelListGroupResp.getModelId()));
                // This replaces whatever copyProperties put into children with a fresh list, which
                // the recursive call below then fills with converted nodes.
                modelListGroupResp.setChildren(newChildList);
                modelListGroupResps.add(modelListGroupResp);
                processList(modelGroupListVo.getChildren(), newChildList, modelIds);
            }
        }
    }


    /**
     * Looks up the model's key attributes first and then delegates to the overload below.
     * Exceptions from either step are wrapped in BaseException.
     */
    @Override
    public PageInfo<Target> getTargets(long accountId, long userId, String modelId, Integer pageNum, Integer pageSize,
                                       Map<String, Map<String, Object>> attrCondition) {
        PageInfo<Target> targetPageInfo = new PageInfo<>();
        try {
            Map<String, List<ModelAttr>> modelDetailMap = Maps.newHashMap();

            ModelAttrQuery modelAttrQuery = new ModelAttrQuery();
            modelAttrQuery.setModelIds(Lists.newArrayList(modelId));
            modelAttrQuery.setMainAttr(true);
            modelDetailMap = listModelAttr(accountId, modelAttrQuery);

            targetPageInfo = getTargets(accountId, userId, modelId, modelDetailMap, pageNum, pageSize, attrCondition);
            return targetPageInfo;
        } catch (Exception e) {
            log.error("ResourceService getTargets fail, error is [{}]", e);
            throw new BaseException(e);
        }
    }

    /**
     * Fetches one page of the model's CIs from CMDB (never from the Redis cache) and turns each
     * row into a Target whose name joins the CI's key attribute values. When modelDetailMap has no
     * entry for the model, an empty PageInfo is returned without calling CMDB.
     */
    @Override
    public PageInfo<Target> getTargets(long accountId, long userId, String modelId,
                                       Map<String, List<ModelAttr>> modelDetailMap, Integer pageNum, Integer pageSize,
                                       Map<String, Map<String, Object>> attrCondition) {
        PageInfo<Target> targetPageInfo = new PageInfo<>();
        try {
            if (MapUtils.isNotEmpty(modelDetailMap) && modelDetailMap.containsKey(modelId)) {
                List<ModelAttr> modelAttrs = modelDetailMap.get(modelId);

                PageResponseVo<Map<String, Object>> pageResponseVo = getCiList(String.valueOf(accountId),
                        String.valueOf(userId), modelId, pageNum, pageSize, attrCondition,false);
                if (null != pageResponseVo && CollectionUtils.isNotEmpty(pageResponseVo.getList())) {
                    List<Map<String, Object>> list = pageResponseVo.getList();
                    List<Target> targets = Lists.newArrayList();
                    list.stream().forEach(c -> {
                        Target target = new Target();
                        // String.valueOf turns a missing ci id or ci name into the text "null"
                        // instead of failing.
                        target.setTargetId(String.valueOf(c.get(CmdbSchemaEnum.CIID.getCmdbColumn())));
                        target.setTargetShowName(String.valueOf(c.get(CmdbSchemaEnum.CINAME.getCmdbColumn())));
                        target.setTargetName(concatCruxAttribute(modelAttrs, c));
                        targets.add(target);
                    });
                    targetPageInfo.setList(targets);
                }

                // The paging fields are copied even when the page list is empty, so callers still
                // see the page count and total.
                if (null != pageResponseVo) {
                    targetPageInfo.setPages(pageResponseVo.getPageCount());
                    targetPageInfo.setTotal(pageResponseVo.getDataCount());
                    targetPageInfo.setPageNum(pageResponseVo.getPageNum());
                    targetPageInfo.setPageSize(pageResponseVo.getPageSize());
                }
            }

            return targetPageInfo;
        } catch (Exception e) {
            log.error("ResourceService getTargets fail, error is [{}]", e);
            throw new BaseException(e);
        }
    }

    /**
     * concat crux attribute
     *
     * @param modelAttrs model attributes
     * @param ciMap      ci attribute
     * @return targetName
     */
    public static String concatCruxAttribute(List<ModelAttr> modelAttrs, Map<String, Object> ciMap) {
        // Values are joined in modelAttrs order, separated by the SPLIT column value. For example,
        // attributes [ip, port] on a CI {ip: a, port: b} give a, the separator, then b. A missing
        // value appends "null", and a null or empty attribute list gives an empty string.
        StringBuilder concatCruxAttributeStr = new StringBuilder();
        if (CollectionUtils.isNotEmpty(modelAttrs)) {
            Iterator<ModelAttr> iterator = modelAttrs.iterator();
            if (iterator.hasNext()) {
                concatCruxAttributeStr.append(ciMap.get(iterator.next().getAttrId()));
                while (iterator.hasNext()) {
                    concatCruxAttributeStr.append(CmdbSchemaEnum.SPLIT.getMetricColumn())
                            .append(ciMap.get(iterator.next().getAttrId()));
                }
            }
        }
        return concatCruxAttributeStr.toString();
    }

    /**
     * With isRedis, the whole model is read from the Redis cache: paging and attribute conditions
     * are ignored and the page fields of the result stay unset. Otherwise the CMDB RPC is used
     * through getPageResponseVo.
     */
    @Override
    public PageResponseVo getCiList(String accountId, String userId, String modelId, Integer pageNum, Integer pageSize, Map<String, Map<String, Object>> attrCondition, boolean isRedis) {
        PageResponseVo ciList = new PageResponseVo();
        if (isRedis) {
            ciList.setList(getModelCIList(modelId));
        } else {
            //支持分页
            ciList = getPageResponseVo(accountId, userId, modelId, pageNum, pageSize, attrCondition);
        }
        return ciList;
    }

    /**
     * When both pageNum and pageSize are given, only that page is returned. Otherwise page 1 is
     * fetched at the configured size, every later page is fetched after it, and all of them are
     * folded into one page. For example, 12000 CIs at 5000 per page give 3 pages, and the result
     * has pageCount 1, pageNum 1, and pageSize and dataCount both 12000.
     */
    @Override
    public PageResponseVo getPageResponseVo(String accountId, String userId, String modelId, Integer pageNum, Integer pageSize, Map<String, Map<String, Object>> attrCondition) {
        PageResponseVo pageResponseVo;
        if (pageNum != null && pageSize != null) {
            pageResponseVo = modelDataRpcService.getCiList(accountId, userId, modelId, pageNum, pageSize, attrCondition);
        } else {
            pageNum = 1;
            pageSize = this.pageSize;
            pageResponseVo = modelDataRpcService.getCiList(accountId, userId, modelId, pageNum, pageSize, attrCondition);
            List<Map<String, Object>> list = pageResponseVo.getList();
            int pageCountVo = pageResponseVo.getPageCount();
            int pageSizeVo = pageResponseVo.getPageSize();

            // A single-page response is returned exactly as the server sent it.
            if (pageCountVo > 1) {
                for (int i = 2; i <= pageCountVo; i++) {
                    // Later pages use the page size the server reported and call the getCiList
                    // overload that takes no userId. Each page is appended to the first page's
                    // list.
                    List<Map<String, Object>> listNext = modelDataRpcService.getCiList(accountId, modelId, i, pageSizeVo, attrCondition).getList();
                    list.addAll(listNext);
                }
                pageResponseVo.setList(list);
                pageResponseVo.setPageCount(1);
                int size = list.size();
                pageResponseVo.setPageSize(size);
                pageResponseVo.setPageNum(1);
                pageResponseVo.setDataCount(size);
            }
        }
        return pageResponseVo;
    }

    /**
     * The RPC result is copied into a new list, so it must not be null.
     */
    @Override
    public List<ModelDetailVo> getModelDetail(long accountId, List<String> modelIds) {
        List<ModelDetailVo> modelDetails = Lists.newArrayList();
        modelDetails.addAll(modelDataRpcService.getModelDetail(String.valueOf(accountId), modelIds));
        return modelDetails;
    }

    /**
     * Builds one page of a model's targets with follow state, health score and alert info. All
     * targets of the model are loaded and, optionally, narrowed by a search template and by the
     * user's follows. They are then enriched, sorted and sliced in memory using the query's
     * pageNum and pageSize. When no targets remain, an empty PageInfo is returned.
     */
    @Override
    public PageInfo<TargetInfo> getTargetInfoList(long accountId, long userId, TargetInfoQuery targetInfoQuery) {
        PageInfo<TargetInfo> targetInfoPageInfo = new PageInfo<>();
        List<TargetInfo> targetInfoList = Lists.newArrayList();
        Set<String> followCiIdList = Sets.newHashSet();
        int total = 0 ;
        // Follow rows of this user for this model; their CI ids mark targets as followed below.
        Example example = new Example(TargetUserFollowEntity.class);
        Example.Criteria criteria = example.createCriteria();
        criteria.andEqualTo("accountId", accountId);
        criteria.andEqualTo("userId", userId);
        criteria.andEqualTo("modelId", targetInfoQuery.getModelId());
        List<TargetUserFollowEntity> targetUserFollowEntities = targetUserFollowMapper.selectByExample(example);
        if (CollectionUtils.isNotEmpty(targetUserFollowEntities)) {
            followCiIdList = targetUserFollowEntities.stream().map(TargetUserFollowEntity::getCiId).collect(Collectors.toSet());
        }
        PageInfo<Target> targets = metadataService.getTargets(accountId, userId, targetInfoQuery.getModelId(), null, null, null);
        Set<String> ciSet = Sets.newHashSet();
        // With a search template, the CMDB template query returns the ci_id values it matches, for
        // the query's page only. Targets outside that set are removed in place, and total and
        // pages are then overwritten with the template's counts.
        if (StringUtils.isNotEmpty(targetInfoQuery.getSearchTemplateId())) {
            CiListRpcReqVo ciListRpcReqVo = new CiListRpcReqVo();
            ciListRpcReqVo.setAccountId(String.valueOf(accountId));
            ciListRpcReqVo.setUserId(String.valueOf(userId));
            ciListRpcReqVo.setModelId(targetInfoQuery.getModelId());
            ciListRpcReqVo.setSearchTemplateId(targetInfoQuery.getSearchTemplateId());
            ciListRpcReqVo.setPathCiIds(targetInfoQuery.getPathCiIds());
            ciListRpcReqVo.setPageNum(targetInfoQuery.getPageNum());
            ciListRpcReqVo.setPageSize(targetInfoQuery.getPageSize());
            ResponseMessage<PageResponseVo<Map<String, Object>>> ciListByTemplate = searchTemplateRpcService.getCiListByTemplate(ciListRpcReqVo);
            // Only a "success" status with data applies the filter; any other response leaves the
            // targets unfiltered.
            if ("success".equals(ciListByTemplate.getStatus()) && null != ciListByTemplate.getData()) {
                ciListByTemplate.getData().getList().forEach(map -> ciSet.add(String.valueOf(map.get("ci_id"))));
                Iterator<Target> iterator = targets.getList().iterator();
                while (iterator.hasNext()) {
                    Target next = iterator.next();
                    if (!ciSet.contains(next.getTargetId())) {
                        iterator.remove();
                    }
                }
                targets.setTotal(ciListByTemplate.getData().getDataCount());
                targets.setPages(ciListByTemplate.getData().getPageCount());
            }
        }
        if (null != targets && !CollectionUtils.isEmpty(targets.getList())) {
            List<TargetInfo> finalTargetInfoList = Lists.newArrayList();
            // An effectively final copy, so the lambda can read the set.
            Set<String> finalFollowCiIdList = followCiIdList;
            targets.getList().stream().forEach(t -> {
                // In follow mode only followed targets are kept. Otherwise every target is kept,
                // and followed ones get followType FOLLOW while the rest keep TargetInfo's
                // default.
                if (FollowType.FOLLOW.getValue() == targetInfoQuery.getFollowType()) {
                    if (finalFollowCiIdList.contains(t.getTargetId())) {
                        finalTargetInfoList.add(new TargetInfo(targetInfoQuery.getModelId(), t.getTargetId(), t.getTargetName(), t.getTargetShowName()));
                    }
                } else {
                    TargetInfo targetInfo = new TargetInfo(targetInfoQuery.getModelId(), t.getTargetId(), t.getTargetName(), t.getTargetShowName());
                    if (finalFollowCiIdList.contains(t.getTargetId())) {
                        targetInfo.setFollowType(FollowType.FOLLOW.getValue());
                    }
                    finalTargetInfoList.add(targetInfo);
                }
            });
            targetInfoList.addAll(finalTargetInfoList);
            List<String> ciIds = targetInfoList.stream().map(TargetInfo::getCiId).collect(Collectors.toList());
            List<HealthData> maxTimeHealthDataListByCiIds = Lists.newArrayList();
            List<String> ciLists = Lists.newArrayList();
            // Latest health rows for the model within [currentTime − interval, currentTime], with
            // the interval converted to milliseconds; for example, a current time T and 120 s ask
            // for T−120000 to T.
            maxTimeHealthDataListByCiIds.addAll(healthDataMapper.getMaxTimeHealthDataListByCiIds(targetInfoQuery.getCurrentTime() -TimeUnit.MILLISECONDS.convert(flushHealthScoreIntervalSecond,TimeUnit.SECONDS), targetInfoQuery.getCurrentTime(), Sets.newHashSet(targetInfoQuery.getModelId()), ciLists));
            if (CollectionUtils.isNotEmpty(maxTimeHealthDataListByCiIds)) {
                // For duplicate ci ids the later row wins. Targets with no row get a null health
                // score.
                Map<String, Double> ciIdHealthMap = maxTimeHealthDataListByCiIds.stream().collect(Collectors.toMap(HealthData::getCiId, HealthData::getHealthScore, (h1, h2) -> h2));
                targetInfoList.stream().forEach(t -> t.setHealthScore(ciIdHealthMap.get(t.getCiId())));
            }

            List<String> ciIdList = targetInfoList.stream().map(TargetInfo::getCiId).collect(Collectors.toList());
            // Incident values are "count|level" strings; for example, "3|HIGH" gives alertCount 3
            // and alertLevel HIGH. When the map is non-empty, targets with no entry get 0 and an
            // empty level. When the map is empty, these fields are left unset.
            Map<String, String> incidentMap = metadataService.getIncidentList(accountId, targetInfoQuery.getModelId(), ciIdList);
            if (MapUtils.isNotEmpty(incidentMap)) {
                for (TargetInfo item : targetInfoList) {
                    long alertCount = 0L;
                    String alertLevel = "";
                    String ciAlertStr = "";
                    ciAlertStr = incidentMap.get(item.getCiId());
                    if (StringUtils.isNotEmpty(ciAlertStr)) {
                        String[] ciAlert = ciAlertStr.split("\\|");
                        alertCount = Long.valueOf(ciAlert[0]);
                        alertLevel = ciAlert[1];
                    }
                    item.setAlertCount(alertCount);
                    item.setAlertLevel(alertLevel);
                }
            }

            // 按健康度由低到高排序，告警数由多到少
            targetInfoList.sort(Comparator.comparing(TargetInfo::getHealthScore, Comparator.nullsLast(Double::compareTo)).
                    thenComparing(TargetInfo::getAlertCount, Comparator.reverseOrder()));
            // After the sort, unscored targets come last and equal scores are ordered by alert
            // count. Page p of size s covers [(p−1)·s, p·s), clipped to the list: with 25 items
            // and s=10, p=3 gives items 20 to 24 and p=4 gives an empty page. Without paging the
            // whole list is returned, and the query is set to page 1 with size equal to the list
            // size.
            int fromIndex = 0;
            int toIndex = targetInfoList.size();
            if (null != targetInfoQuery.getPageNum() && null != targetInfoQuery.getPageSize()) {
                fromIndex = ((targetInfoQuery.getPageNum() - 1) * targetInfoQuery.getPageSize());
                toIndex =( targetInfoQuery.getPageNum() * targetInfoQuery.getPageSize());
                if (toIndex > targetInfoList.size()) {
                    toIndex = targetInfoList.size();
                }
                if (fromIndex > toIndex) {
                    fromIndex = toIndex;
                }
            }else {
                targetInfoQuery.setPageNum(1);
                targetInfoQuery.setPageSize(targetInfoList.size());
            }
            targetInfoList = Lists.newArrayList(targetInfoList.subList(fromIndex, toIndex));
            // Both totals are taken before slicing. Follow mode counts every follow row of the
            // user for the model, while other modes count the targets left after any template
            // filter.
            if (FollowType.FOLLOW.getValue() == targetInfoQuery.getFollowType()){
                total = followCiIdList.size();
            }else {
                total = targets.getList().size();
            }
            targetInfoPageInfo.setPageNum(targetInfoQuery.getPageNum());
            targetInfoPageInfo.setPageSize(targetInfoQuery.getPageSize());
            targetInfoPageInfo.setTotal(total);
            // Pages is a ceiling division, e.g. total 25 at size 10 gives (25+9)/10 = 3. A page
            // size of 0 gives 0 instead of dividing by zero.
            targetInfoPageInfo.setPages(targetInfoQuery.getPageSize() == 0 ? 0
                    : (total + targetInfoQuery.getPageSize() - 1) / targetInfoQuery.getPageSize());
            targetInfoPageInfo.setList(targetInfoList);
            return targetInfoPageInfo;
        }
        // Reached only when there are no targets; every PageInfo field keeps its default.
        return targetInfoPageInfo;

    }

    /**
     * Assembles one target's detail: its display name from the CMDB CI detail, health score and
     * formula from HealthService, and metric metadata from MetadataService. For the scene model it
     * also adds the first matching call chain, whose topology is annotated with CI ids and alerts.
     */
    @Override
    public TargetInfo getTargetInfo(long accountId, long userId, TargetInfoQuery targetInfoQuery) {
        TargetInfo targetInfo = new TargetInfo();
        targetInfo.setModelId(targetInfoQuery.getModelId());
        targetInfo.setCiId(targetInfoQuery.getCiId());
        targetInfo.setTargetName(targetInfoQuery.getTargetName());
        ResponseMessage<CiDetailVo> ciDetail = ciRpcService.getCiDetail(String.valueOf(accountId), String.valueOf(userId), targetInfoQuery.getModelId(), targetInfoQuery.getCiId());
        // A failed or empty CMDB response only leaves the display name unset; the rest is still
        // filled.
        if ("success".equals(ciDetail.getStatus()) && null != ciDetail.getData()) {
            targetInfo.setTargetShowName(ciDetail.getData().getCiName());
        }
        HealthVo healthVo = healthService.getHealthScore(accountId, targetInfoQuery.getModelId(), targetInfoQuery.getTargetName(), targetInfoQuery.getCurrentTime());
        targetInfo.setHealthScore(healthVo.getScore());
        targetInfo.setHealthComputeFormula(healthVo.getHealthComputeFormula());
        GraphQueryVo graphQueryVo = new GraphQueryVo();
        // Properties of the query are copied into the graph query by name.
        BeanUtils.copyProperties(targetInfoQuery, graphQueryVo);
        List<MetricMetadataInfo> metricMetadataInfoList = metadataService.getMetricMetadataInfoList(accountId, userId, graphQueryVo);
        targetInfo.setMetricMetadataList(metricMetadataInfoList);

        // Topology is built only for the configured scene model with a ci id, and only the first
        // call chain found for that CI is used.
        if (metricScene.equals(targetInfoQuery.getModelId()) && StringUtils.isNotEmpty(targetInfoQuery.getCiId())) {
            List<CallChainVo> callChainVos = callChainTypologyMapper.getSceneInfo(targetInfoQuery.getCiId());
            if (CollectionUtils.isNotEmpty(callChainVos)) {
                targetInfo.setCallChainVo(callChainVos.get(0));
                List<CallChainTopologyBasic> callChainTopologyBasics = callChainTypologyService.getCallChainTypology(accountId, userId, callChainVos.get(0).getCallChainId(), targetInfoQuery.getStartTime(), targetInfoQuery.getEndTime());
                Set<String> ciIds = Sets.newHashSet();
                Map<String, String> targetNameCiIdMap = Maps.newHashMap();
                // Each topology node's ciId must be set before the incident lookup, which is keyed
                // by those ids. The map acts as a target-name to ci-id cache shared across the
                // whole recursion.
                getCallChainTypologiesCiId(callChainTopologyBasics, ciIds, targetNameCiIdMap);
                Map<String, String> incidentMap = incidentService.getIncidentMap(accountId, Lists.newArrayList(ciIds));
                if (MapUtils.isNotEmpty(incidentMap)) {
                    setAlertInfo(callChainTopologyBasics, incidentMap);
                }
                targetInfo.setCallChainTypologies(callChainTopologyBasics);
            }
        }
        return targetInfo;
    }

    /**
     * Walks the topology tree depth first. A node's target name is looked up in targetNameCiIdMap;
     * on a miss, the Redis summary of the node's model is loaded into the map and the lookup is
     * retried. If that summary is empty, the node keeps its own ciId and nothing is added to
     * ciIds; if the name is still missing after loading, the node's ciId becomes null. Names from
     * all models share one map.
     */
    private void getCallChainTypologiesCiId(List<CallChainTopologyBasic> callChainTopologyBasicList, Set<String> ciIds, Map<String, String> targetNameCiIdMap) {
        callChainTopologyBasicList.forEach(callChainTopologyBasic -> {
            String ciId = callChainTopologyBasic.getCiId();
            if (targetNameCiIdMap.containsKey(callChainTopologyBasic.getTargetName())) {
                ciId = targetNameCiIdMap.get(callChainTopologyBasic.getTargetName());
                ciIds.add(ciId);
            } else {
                List<Target> modelCISummaryList = getModelCISummaryList(callChainTopologyBasic.getTargetModel());
                if (CollectionUtils.isNotEmpty(modelCISummaryList)) {
                    modelCISummaryList.stream().forEach(target -> targetNameCiIdMap.put(target.getTargetName(), target.getTargetId()));
                    ciId = targetNameCiIdMap.get(callChainTopologyBasic.getTargetName());
                    ciIds.add(ciId);
                }
            }
            callChainTopologyBasic.setCiId(ciId);
            if (CollectionUtils.isNotEmpty(callChainTopologyBasic.getCallChainTopologyBasicList())) {
                getCallChainTypologiesCiId(callChainTopologyBasic.getCallChainTopologyBasicList(), ciIds, targetNameCiIdMap);
            }
        });
    }

    /**
     * Walks the tree depth first and parses "count|level" for each node that has an incident
     * entry; for example, "2|WARNING" sets alertCount 2 and alertLevel WARNING. Nodes without an
     * entry keep their values, and children are visited either way.
     */
    private void setAlertInfo(List<CallChainTopologyBasic> callChainTopologyBasicList, Map<String, String> incidentMap) {
        callChainTopologyBasicList.forEach(callChainTopologyBasic -> {
            String incidentListStr = incidentMap.get(callChainTopologyBasic.getCiId());
            if (StringUtils.isNotEmpty(incidentListStr)) {
                long alertCount = 0L;
                String alertLevel = "";
                if (StringUtils.isNotEmpty(incidentListStr)) {
                    String[] ciAlert = incidentListStr.split("\\|");
                    alertCount = Long.valueOf(ciAlert[0]);
                    alertLevel = ciAlert[1];
                }
                callChainTopologyBasic.setAlertCount(alertCount);
                callChainTopologyBasic.setAlertLevel(alertLevel);
            }
            if (CollectionUtils.isNotEmpty(callChainTopologyBasic.getCallChainTopologyBasicList())) {
                setAlertInfo(callChainTopologyBasic.getCallChainTopologyBasicList(), incidentMap);
            }
        });
    }

    /**
     * Groups rules that are not deleted by metric id. It returns null rather than an empty map
     * when none match.
     */
    private Map<Long, List<MonitorRuleEntity>> getMonitorRuleMapByMetricIds(List<Long> metricIds) {
        Example example = new Example(MonitorRuleEntity.class);
        Example.Criteria criteria = example.createCriteria();
        criteria.andEqualTo("isDeleted", DeletedEnum.not_delelted.getValue());
        criteria.andIn("metricId", metricIds);
        List<MonitorRuleEntity> monitorRules = monitorRuleMapper.selectByExample(example);
        if (CollectionUtils.isNotEmpty(monitorRules)) {
            return monitorRules.stream().collect(Collectors.groupingBy(MonitorRuleEntity::getMetricId));
        }
        return null;
    }


    /**
     * Returns the level of the first entry, in list order, whose value the compare rule accepts
     * against the measured value. Entries with a null value are skipped, and NORMAL's name is
     * returned when none match. List order therefore decides the winner when several thresholds
     * are met: if the stricter level comes first, it wins.
     */
    @Override
    public String getManualThresholdLevel(double value, CompareRuleEnum compareRule, List<MonitorAlertLevel> thresholdLevelList) {

        for (MonitorAlertLevel monitorAlertLevel : thresholdLevelList) {
            if (null != monitorAlertLevel.getValue() && compareRule.compareValue(value, monitorAlertLevel.getValue())) {
                return monitorAlertLevel.getLevel();
            }

        }

        return ThresholdLevelEnum.NORMAL.getThresholdName();
    }

    /**
     * Inserts one follow row per CI id in a single batch, with the id field passed as null.
     * Existing follows are not checked here.
     */
    @Override
    public void followTarget(long accountId, long userId, QueryCiList queryCiList) {
        List<TargetUserFollowEntity> targetUserFollowEntities = Lists.newArrayList();
        queryCiList.getCiIdList().stream().forEach(c ->
                targetUserFollowEntities.add(new TargetUserFollowEntity(null, queryCiList.getModelId(), c, userId, accountId))
        );
        targetUserFollowMapper.insertList(targetUserFollowEntities);
    }

    /**
     * Deletes this user's follow rows for the model whose ci id is in the given list.
     */
    @Override
    public void cancelFollowTarget(long accountId, long userId, QueryCiList queryCiList) {
        Example example = new Example(TargetUserFollowEntity.class);
        Example.Criteria criteria = example.createCriteria();
        criteria.andEqualTo("accountId", accountId);
        criteria.andEqualTo("userId", userId);
        criteria.andEqualTo("modelId", queryCiList.getModelId());
        criteria.andIn("ciId", queryCiList.getCiIdList());
        targetUserFollowMapper.deleteByExample(example);
    }

    /**
     * Builds a CI's target name the same way getTargets does: it takes the model's key attributes
     * and joins their values from the CI detail content. It returns an empty string when the model
     * has no key attributes.
     */
    @Override
    public String getTargetName(long accountId, long userId, String modelId, String ciId) {
        String targetName = "";

        Map<String, List<ModelAttr>> modelDetailMap = Maps.newHashMap();

        ModelAttrQuery modelAttrQuery = new ModelAttrQuery();
        modelAttrQuery.setModelIds(Lists.newArrayList(modelId));
        modelAttrQuery.setMainAttr(true);
        modelDetailMap = listModelAttr(accountId, modelAttrQuery);

        if (MapUtils.isNotEmpty(modelDetailMap) && modelDetailMap.containsKey(modelId)) {
            List<ModelAttr> modelAttrs = modelDetailMap.get(modelId);
            ResponseMessage<CiDetailVo> ciDetail = ciRpcService.getCiDetail(String.valueOf(accountId), String.valueOf(userId), modelId, ciId);
            List<String> attrId = modelAttrs.stream().map(ModelAttr::getAttrId).collect(Collectors.toList());
            // When ci_name is the only key attribute, the CI name from the detail is written into
            // the content map under ci_name, so the join finds a value for it.
            if (attrId.contains("ci_name") && 1 == attrId.size()) {
                ciDetail.getData().getContent().put("ci_name", ciDetail.getData().getCiName());
            }
            log.debug("ResourceService getTargetName ciRpcService.getCiDetail result is {}", ciDetail);

            targetName =
                    concatCruxAttribute(modelAttrs, ciDetail.getData().getContent());

        }


        return targetName;
    }

    /**
     * Returns the CI detail data when the status is "success"; otherwise it throws BaseException
     * carrying the response message.
     */
    @Override
    public CiDetailVo getCiDetail(long accountId, long userId, String modelId, String ciId) {
        ResponseMessage<CiDetailVo> ciDetail = ciRpcService.getCiDetail(String.valueOf(accountId), String.valueOf(userId), modelId, ciId);
        if (ciDetail != null && "success".equals(ciDetail.getStatus())) {
            return ciDetail.getData();
        } else {
            throw new BaseException(ciDetail.getMsg());
        }
    }

    /**
     * 等级转换
     *
     * @param level
     * @return Integer
     */
    public static Integer convertLevel(String level) {
        if (!levelMap.containsKey(level)) {
            return null;
        } else {
            return levelMap.get(level);
        }
    }

    /**
     * Reads every cached CI of a model. Each field name of the hash m_model_<modelId> becomes a
     * key m_<modelId>&<field>, and all keys are fetched in one pipelined call. The keys are
     * gathered in a HashSet, so no order is fixed.
     */
    private List<Map<String, Object>> getModelCIList(String modelId) {
        List<Map<String, Object>> list = Lists.newArrayList();

        Set<Object> hkey = redisUtil.hkey("m_model_" + modelId);

        Set<String> keys = new HashSet<>();
        hkey.forEach(key -> keys.add("m_" + modelId + "&" + key));

        list = redisUtil.hgetPipelined(keys);

        return list;
    }

    /**
     * Returns the model's attribute groups with this CI's value for each field. Values come from
     * the CI detail content, except ci_name, which is taken from the CI name, and a missing value
     * becomes an empty string. getCiDetail throws when CMDB does not report success.
     */
    @Override
    public List<Attribute> getAttribute(long accountId, long userId, String modelId, String ciId) {
        List<Map<String, Object>> attributesList = new ArrayList<>();
        CiDetailVo ciDetail = getCiDetail(accountId, userId, modelId, ciId);
        Map<String, Object> content = ciDetail.getContent();


        List<ModelDetailVo> modelDetailList = modelDataRpcService.getModelDetail(String.valueOf(accountId), Lists.newArrayList(modelId));
        List<Attribute> attributeList = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(modelDetailList)) {
            ModelDetailVo modelDetailVo = modelDetailList.get(0);

            Map<String, Object> contentMap = modelDetailVo.getContent();
            Object basicArray = contentMap.get("basic");
            // Only the first model detail is used. basic is a list of groups, and each group's
            // data list holds its field definitions.
            attributesList = (List<Map<String, Object>>) basicArray;

            for (Map<String, Object> map : attributesList) {
                Attribute attribute = new Attribute();

                List<AttributeField> attributeFieldList = new ArrayList<>();
                List<Map<String, Object>> data = (List<Map<String, Object>>) map.get("data");
                for (Map<String, Object> datum : data) {
                    AttributeField attributeField = new AttributeField();
                    String attrID = String.valueOf(datum.get("attrID"));
                    Object attrValue = "";
                    if (!attrID.equals("ci_name")) {
                        Object attrValueObj = content.get(attrID);
                        if (attrValueObj != null) {
                            attrValue = attrValueObj;
                        }
                    } else {
                        attrValue = ciDetail.getCiName();
                    }
                    attributeField.setAttrId(attrID);
                    Object attrName = datum.get("attrName");
                    if (attrName != null) {
                        attributeField.setAttrName(String.valueOf(attrName));
                    }

                    Object unit = datum.get("unit");
                    if (unit != null) {
                        attributeField.setUnit(String.valueOf(unit));
                    }
                    Object type = datum.get("type");
                    if (type != null) {
                        attributeField.setType(String.valueOf(type));
                    }

                    // Items are parsed as in listModelAttr: one ModelAttrItem per item map, in
                    // order, with check true only for the text "true".
                    if (datum.containsKey("items")) {
                        Object items = datum.get("items");
                        if (items != null) {
                            Object itemsObj = datum.get("items");
                            if (null != itemsObj) {
                                List<Map<String, Object>> attrNameList = (List<Map<String, Object>>) itemsObj;
                                List<ModelAttrItem> items1 = new ArrayList<>();
                                for (Map<String, Object> itemMap : attrNameList) {
                                    String itemName = null;
                                    String itemId = null;
                                    Boolean check = null;
                                    if (itemMap.containsKey("itemName")) {
                                        Object itemNameObj = itemMap.get("itemName");
                                        if (null != itemNameObj) {
                                            itemName = String.valueOf(itemNameObj);
                                        }
                                    }
                                    if (itemMap.containsKey("itemId")) {
                                        Object itemIdObj = itemMap.get("itemId");
                                        if (null != itemIdObj) {
                                            itemId = String.valueOf(itemIdObj);
                                        }
                                    }
                                    if (itemMap.containsKey("check")) {
                                        Object checkObj = itemMap.get("check");
                                        if (null != checkObj) {
                                            check = Boolean.valueOf(checkObj.toString());
                                        }
                                    }
                                    items1.add(new ModelAttrItem(itemName, itemId, check));
                                    attributeField.setItems(items1);
                                }
                            }
                        }
                    }

                    attributeField.setAttrValue(attrValue);
                    // String.valueOf makes a missing key the text "null"; the same applies to the
                    // group name, id and key below.
                    attributeField.setKey(String.valueOf(datum.get("key")));
                    attributeFieldList.add(attributeField);
                }

                attribute.setGroupName(String.valueOf(map.get("groupName")));
                attribute.setGroupId(String.valueOf(map.get("groupId")));
                attribute.setKey(String.valueOf(map.get("key")));
                attribute.setAttributeFieldList(attributeFieldList);
                attributeList.add(attribute);
            }

        }
        return attributeList;
    }

    /**
     * Runs getHistory and copies its list and paging fields into a PageInfo.
     */
    @Override
    public PageInfo<CiChangeLogVo> getHistoryChange(long accountId, long userId, Integer pageNum, Integer pageSize, Long startTime, Long endTime, String modelId, String ciId) {
        PageInfo<CiChangeLogVo> ciChangeLogVoPageInfo = new PageInfo<>();
        PageResponseVo<CiChangeLogVo> pageResponseVo = getHistory(String.valueOf(accountId), String.valueOf(userId), pageNum,
                pageSize, startTime, endTime, modelId, ciId);
        ciChangeLogVoPageInfo.setList(pageResponseVo.getList());
        ciChangeLogVoPageInfo.setPages(pageResponseVo.getPageCount());
        ciChangeLogVoPageInfo.setTotal(pageResponseVo.getDataCount());
        ciChangeLogVoPageInfo.setPageNum(pageResponseVo.getPageNum());
        ciChangeLogVoPageInfo.setPageSize(pageResponseVo.getPageSize());
        return ciChangeLogVoPageInfo;
    }

    /**
     * Sends one CI change-history query for the given time range and paging. Any exception is
     * logged and rethrown as BaseException, and the response data is returned unchanged.
     */
    @Override
    public PageResponseVo<CiChangeLogVo> getHistory(String accountId, String userId, Integer pageNum, Integer pageSize, Long startTime, Long endTime, String modelId, String ciId) {
        CiHistoryReqVo ciHistoryReqVo = new CiHistoryReqVo();
        ciHistoryReqVo.setAccountId(String.valueOf(accountId));
        ciHistoryReqVo.setUserId(String.valueOf(userId));
        ciHistoryReqVo.setPageNum(pageNum);
        ciHistoryReqVo.setPageSize(pageSize);
        ciHistoryReqVo.setStartTime(startTime);
        ciHistoryReqVo.setEndTime(endTime);

        ciHistoryReqVo.setModelId(modelId);
        ciHistoryReqVo.setCiId(ciId);
        PageResponseVo<CiChangeLogVo> pageResponseVo = new PageResponseVo<>();
        try {
            ResponseMessage<PageResponseVo<CiChangeLogVo>> pageResponseVoResponseMessage = ciRpcService.ciHistory(ciHistoryReqVo);
            pageResponseVo = pageResponseVoResponseMessage.getData();
            return pageResponseVo;
        } catch (Exception e) {
            log.error("ResourceServiceImpl getHistory error");
            throw new BaseException(e);
        }
    }

    /**
     * Reads the whole m_model_<modelId> hash. Each field name becomes the target name, and each
     * JSON value supplies the ci id and ci name. The Target arguments are, in order, ci id, hash
     * field, ci name. An empty or missing hash gives an empty list.
     */
    @Override
    public List<Target> getModelCISummaryList(String modelId) {
        List<Target> targetList = Lists.newArrayList();
        Map<Object, Object> hmget = redisUtil.hmget("m_model_" + modelId);
        if (MapUtils.isNotEmpty(hmget)) {
            hmget.entrySet().stream().forEach(entry -> {
                Map<String, String> valueMap = JsonMapperUtils.parse(entry.getValue().toString(), Map.class);
                targetList.add(new Target(valueMap.get(CmdbSchemaEnum.CIID.getCmdbColumn()), entry.getKey().toString(), valueMap.get(CmdbSchemaEnum.CINAME.getCmdbColumn())));
            });
        }

        return targetList;
    }

    /**
     * Returns null when the ci id is not cached, but an empty new Target when the model's cache is
     * empty. Duplicate ci ids make toMap throw IllegalStateException.
     */
    @Override
    public Target getTargetByCiId(String modelId, String ciId) {
        Target target = new Target();
        List<Target> modelCISummaryList = getModelCISummaryList(modelId);
        if (CollectionUtils.isNotEmpty(modelCISummaryList)) {
            Map<String, Target> ciIdTargetMap = modelCISummaryList.stream().collect(Collectors.toMap(Target::getTargetId, Function.identity()));
            target = ciIdTargetMap.get(ciId);
        }
        return target;
    }

    /**
     * Returns null when the name is not cached, but an empty new Target when the model's cache is
     * empty. Duplicate target names make toMap throw IllegalStateException.
     */
    @Override
    public Target getTargetByTargetName(String modelId, String targetName){
        Target target = new Target();
        List<Target> modelCISummaryList = getModelCISummaryList(modelId);
        if (CollectionUtils.isNotEmpty(modelCISummaryList)) {
            Map<String, Target> targetNameTargetMap = modelCISummaryList.stream()
                    .collect(Collectors.toMap(Target::getTargetName, Function.identity()));
            target = targetNameTargetMap.get(targetName);
        }
        return target;
    }

    /**
     * A non-success response, or any exception (which is logged), returns an empty PageInfo
     * instead of failing.
     */
    @Override
    public PageInfo<SearchTemplateRpcVo> getSearchTemplatePageList(long accountId, long userId, Integer pageNum, Integer pageSize, String name) {
        PageInfo<SearchTemplateRpcVo> searchTemplateRpcVoPageInfo = new PageInfo<>();
        try {
            ResponseMessage<PageResponseVo<SearchTemplateRpcVo>> templateList = searchTemplateRpcService.getSearchTemplateList(String.valueOf(accountId),
                    String.valueOf(userId), pageNum, pageSize, name);
            if ("success".equals(templateList.getStatus()) && null != templateList.getData()) {
                searchTemplateRpcVoPageInfo.setList(templateList.getData().getList());
                searchTemplateRpcVoPageInfo.setPageNum(templateList.getData().getPageNum());
                searchTemplateRpcVoPageInfo.setPageSize(templateList.getData().getPageSize());
                searchTemplateRpcVoPageInfo.setPages(templateList.getData().getPageCount());
                searchTemplateRpcVoPageInfo.setTotal(templateList.getData().getDataCount());
            }
        } catch (Exception e) {
            log.error("resourceService getSearchTemplatePageList fail, error is {}", LogUtils.getLogException(e));
        }
        return searchTemplateRpcVoPageInfo;
    }

    /**
     * Returns the path entries at even indexes, 0, 2, 4 and so on; a path of 5 entries yields
     * entries 0, 2 and 4. Errors are logged and give an empty list.
     */
    @Override
    public List<Map<String, String>> getSearchTemplateInfo(long accountId, long userId, Integer templateId) {
        List<Map<String, String>> modelInfoList = Lists.newArrayList();
        try {
            ResponseMessage<SearchTemplateRpcVo> searchTemplate = searchTemplateRpcService.getSearchTemplate(String.valueOf(accountId),
                    String.valueOf(userId), templateId);

            if ("success".equals(searchTemplate.getStatus()) && null != searchTemplate.getData()) {
                List<Map<String, String>> path = searchTemplate.getData().getPath();
                int size = searchTemplate.getData().getPath().size();
                for (int i = 0; i < size; i++) {
                    if (i % 2 == 0) {
                        modelInfoList.add(path.get(i));
                    }
                }
            }
        } catch (Exception e) {
            log.error("resourceService getSearchTemplateInfo fail, error is {}", LogUtils.getLogException(e));
        }
        return modelInfoList;
    }

    /**
     * Returns one page of CIs selected by a search template path. The template id is sent as text
     * through String.valueOf. A non-success response or any logged exception leaves the PageInfo
     * empty.
     */
    @Override
    public PageInfo<Map<String, String>> getCiListByPath(long accountId, long userId, CiListByPathQuery ciListByPathQuery) {
        PageInfo<Map<String, String>> ciListByPath = new PageInfo<>();
        try {
            CiPathRpcReqVo ciPathRpcReqVo = new CiPathRpcReqVo();
            ciPathRpcReqVo.setAccountId(String.valueOf(accountId));
            ciPathRpcReqVo.setUserId(String.valueOf(userId));
            ciPathRpcReqVo.setModelId(ciListByPathQuery.getModelId());
            ciPathRpcReqVo.setSearchTemplateId(String.valueOf(ciListByPathQuery.getSearchTemplateId()));
            ciPathRpcReqVo.setPageNum(ciListByPathQuery.getPageNum());
            ciPathRpcReqVo.setPageSize(ciListByPathQuery.getPageSize());
            ResponseMessage<PageResponseVo<Map<String, String>>> pageResponseVoResponseMessage = searchTemplateRpcService.selectCisByPath(ciPathRpcReqVo);
            if ("success".equals(pageResponseVoResponseMessage.getStatus()) && null != pageResponseVoResponseMessage.getData()) {
                ciListByPath.setList(pageResponseVoResponseMessage.getData().getList());
                ciListByPath.setPageNum(pageResponseVoResponseMessage.getData().getPageNum());
                ciListByPath.setPageSize(pageResponseVoResponseMessage.getData().getPageSize());
                ciListByPath.setPages(pageResponseVoResponseMessage.getData().getPageCount());
                ciListByPath.setTotal(pageResponseVoResponseMessage.getData().getDataCount());
            }
        } catch (Exception e) {
            log.error("resourceService getSearchTemplateInfo fail, error is {}", LogUtils.getLogException(e));
        }
        return ciListByPath;
    }
}
