/*
 * Builds CMDB-based topology views for monitoring. The business-level model comes from the CMDB
 * RPC service as JSON. getCmdbHierarchy returns its levels, and getCmdbLevel also attaches to each
 * level the models found in it. getTopologyInfo resolves a stored hierarchy config and the level
 * of the queried model, then asks the topology RPC for neighbours within a capped number of
 * levels. It keeps only the nodes whose model maps to a monitor level, adds model names, and adds
 * the latest health scores from ClickHouse-backed queries over a time window. Dubbo references and
 * the window and batch settings come from properties.
 */
package com.ixnodor.aops.monitor.service.impl;

import com.ixnodor.aops.monitor.entity.HierarchyCategoryEntity;
import com.ixnodor.aops.monitor.enums.cmdb.TopologyTypeEnum;
import com.ixnodor.aops.monitor.mapper.clickhouse.HealthDataMapper;
import com.ixnodor.aops.monitor.mapper.mysql.HierarchyCategoryMapper;
import com.ixnodor.aops.monitor.model.HealthData;
import com.ixnodor.aops.monitor.model.cmdb.BusinessLevelModel;
import com.ixnodor.aops.monitor.model.cmdb.BusinessModelNode;
import com.ixnodor.aops.monitor.model.cmdb.CmdbLevel;
import com.ixnodor.aops.monitor.model.cmdb.ModelInfo;
import com.ixnodor.aops.monitor.model.config.HierarchyConfig;
import com.ixnodor.aops.monitor.model.config.HierarchyMap;
import com.ixnodor.aops.monitor.model.topology.MonitorHierarchy;
import com.ixnodor.aops.monitor.model.topology.QueryTopologyInfo;
import com.ixnodor.aops.monitor.model.topology.TopologyInfo;
import com.ixnodor.aops.monitor.model.topology.TopologyNode;
import com.ixnodor.aops.monitor.service.ResourceService;
import com.ixnodor.aops.monitor.service.TopologyService;
import com.ixnodor.aops.monitor.util.JsonMapperUtils;
import com.ixnodor.cmdb.rpc.api.BusinessLevelRpcService;
import com.ixnodor.cmdb.rpc.api.ModelDataRpcService;
import com.ixnodor.cmdb.rpc.api.TopologyRpcService;
import com.ixnodor.cmdb.rpc.pojo.vo.ModelDetailVo;
import com.ixnodor.cmdb.rpc.pojo.vo.ModelGroupListVo;
import com.ixnodor.cmdb.rpc.pojo.vo.ResponseMessage;
import com.ixnodor.cmdb.rpc.pojo.vo.TopologyReqVo;
import com.ixnodor.cmdb.rpc.pojo.vo.topology.TopologyVo;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.dubbo.config.annotation.DubboReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

import tk.mybatis.mapper.entity.Example;

@Service
public class TopologyServiceImpl implements TopologyService {
    private static final Logger log = LoggerFactory.getLogger(TopologyServiceImpl.class);

    /**
     * Length in seconds of the health-score window used when the request gives no start time. The
     * default is 60.
     */
    @Value("${flush.healthScore.interval.second:60}")
    private long flushHealthScoreIntervalSecond;

    /**
     * The three CMDB RPC references share the version property (default 1.0.0) and the group
     * property. The group property has no default.
     */
    @DubboReference(version = "${dubbo.rpc.subscribe.cmdb.version:1.0.0}",
            group = "${dubbo.rpc.subscribe.cmdb.groupName}")
    private BusinessLevelRpcService businessLevelRpcService;

    @DubboReference(version = "${dubbo.rpc.subscribe.cmdb.version:1.0.0}",
            group = "${dubbo.rpc.subscribe.cmdb.groupName}")
    private TopologyRpcService topologyRpcService;

    @Autowired
    private HealthDataMapper healthDataMapper;

    @Autowired
    private ResourceService resourceService;

    @DubboReference(version = "${dubbo.rpc.subscribe.cmdb.version:1.0.0}",
            group = "${dubbo.rpc.subscribe.cmdb.groupName}")
    private ModelDataRpcService modelDataRpcService;

    @Autowired
    private HierarchyCategoryMapper hierarchyCategoryMapper;

    /**
     * Number of CI ids per health query. It must be positive, because Lists.partition rejects 0.
     */
    @Value("${monitor.ck.health.query.batchSize:500}")
    private int batchSize;

    /**
     * Returns a fresh list holding the model's levels. The list is empty when the parse yields
     * null or the model has no levels.
     */
    @Override
    public List<CmdbLevel> getCmdbHierarchy(long accountId, long userId, Integer templateId) {
        List<CmdbLevel> cmdbHierachies = Lists.newArrayList();
        BusinessLevelModel businessLevelModel = getCmdbBizLevelModel(accountId, userId, templateId);
        if (null != businessLevelModel && CollectionUtils.isNotEmpty(businessLevelModel.getHierarchy())) {
            cmdbHierachies.addAll(businessLevelModel.getHierarchy());
        }
        return cmdbHierachies;
    }

    /**
     * A level's id is matched against the nodes' groupId. The matching node models become the
     * level's modelInfoList, and models with no name in the account's model list are skipped.
     * Levels without nodes keep the modelInfoList they were parsed with. The CmdbLevel objects are
     * shared with the parsed model and are changed in place.
     */
    @Override
    public List<CmdbLevel> getCmdbLevel(long accountId, long userId, Integer templateId) {
        List<CmdbLevel> cmdbHierachies = Lists.newArrayList();
        BusinessLevelModel businessLevelModel = getCmdbBizLevelModel(accountId, userId, templateId);
        if (null != businessLevelModel && CollectionUtils.isNotEmpty(businessLevelModel.getHierarchy())) {
            cmdbHierachies.addAll(businessLevelModel.getHierarchy());
            if (CollectionUtils.isNotEmpty(businessLevelModel.getNode())) {
                Map<String, List<BusinessModelNode>> groupIdNodeMap = businessLevelModel.getNode().stream()
                        .collect(Collectors.groupingBy(BusinessModelNode::getGroupId));
                List<ModelGroupListVo> modelList = resourceService.getModelGroupList(accountId);
                // Collectors.toMap throws on a duplicate modelId, so the model list must hold each
                // id once.
                Map<String, String> modelIdNameMap = modelList.stream()
                        .collect(Collectors.toMap(ModelGroupListVo::getModelId, ModelGroupListVo::getModelName));

                cmdbHierachies.stream().forEach(c -> {
                    List<BusinessModelNode> businessModelNodes = groupIdNodeMap.get(c.getId());
                    if (CollectionUtils.isNotEmpty(businessModelNodes)) {
                        Set<ModelInfo> modelInfoList = Sets.newHashSet();
                        businessModelNodes.stream().forEach(b -> {
                            String s = modelIdNameMap.get(b.getModelId());
                            if (StringUtils.isNotEmpty(s)) {
                                modelInfoList.add(new ModelInfo(b.getModelId(), modelIdNameMap.get(b.getModelId()), b.getIconPath()));
                            }
                        });
                        c.setModelInfoList(modelInfoList);
                    }
                });
            }
        }
        return cmdbHierachies;
    }

    /**
     * Sends the ids to the RPC as strings and parses its data string as JSON. The
     * BusinessLevelModel created first is replaced by the parse result, so callers check that
     * result for null.
     */
    public BusinessLevelModel getCmdbBizLevelModel(long acconutId, long userId, Integer templateId) {
        BusinessLevelModel businessLevelModel = new BusinessLevelModel();
        ResponseMessage<String> model = businessLevelRpcService.getModel(String.valueOf(acconutId),
                String.valueOf(userId), templateId);
        businessLevelModel = JsonMapperUtils.parse(model.getData(), BusinessLevelModel.class);
        return businessLevelModel;
    }

    /**
     * Any exception is caught, and the method then returns an empty TopologyInfo, because results
     * are set on it only at the end. One such case is a hierarchy id with no row, which leaves a
     * null entity. Another is a current group id that is missing from the hierarchy, because
     * unboxing the null index fails. The request object is changed in place by the window
     * defaults.
     */
    @Override
    public TopologyInfo getTopologyInfo(long accountId, long userId, QueryTopologyInfo queryTopologyInfo) {
        TopologyInfo topologyInfo = new TopologyInfo();
        try {
            // currentTime takes priority and fixes the window to end there. For example, with the
            // 60 s default and currentTime 1,000,000 the window is 940,000 to 1,000,000 ms.
            if (null != queryTopologyInfo.getCurrentTime()) {
                queryTopologyInfo.setEndTime(queryTopologyInfo.getCurrentTime());
                queryTopologyInfo.setStartTime(queryTopologyInfo.getEndTime() - TimeUnit.MILLISECONDS
                        .convert(flushHealthScoreIntervalSecond, TimeUnit.SECONDS));
            } else {
                // Without currentTime, only the missing bounds are filled: the end becomes now,
                // and the start is the end minus the interval.
                if (null == queryTopologyInfo.getEndTime()) {
                    queryTopologyInfo.setEndTime(System.currentTimeMillis());
                }
                if (null == queryTopologyInfo.getStartTime()) {
                    queryTopologyInfo.setStartTime(queryTopologyInfo.getEndTime() - TimeUnit.MILLISECONDS
                            .convert(flushHealthScoreIntervalSecond, TimeUnit.SECONDS));
                }
            }

            Example example = new Example(HierarchyCategoryEntity.class);
            Example.Criteria criteria = example.createCriteria();
            criteria.andEqualTo("id", queryTopologyInfo.getHierarchyId());
            HierarchyCategoryEntity hierarchyCategoryEntity = hierarchyCategoryMapper.selectOneByExample(example);
            // The stored config supplies the template id for the CMDB model and the topology
            // request. It also supplies the mapping from monitor levels to CMDB levels.
            HierarchyConfig hierarchyConfig = JsonMapperUtils.parse(hierarchyCategoryEntity.getValueStr(), HierarchyConfig.class);
            BusinessLevelModel cmdbBizLevelModel = getCmdbBizLevelModel(accountId, userId, hierarchyConfig.getTemplateId());

            if (null == cmdbBizLevelModel) {
                return topologyInfo;
            }

            // Maps each model id to its CMDB level (group) id. With duplicate model ids, the last
            // node wins.
            Map<String, String> modelLevelMap = Maps.newHashMap();
            if (CollectionUtils.isNotEmpty(cmdbBizLevelModel.getNode())) {
                cmdbBizLevelModel.getNode().stream().forEach(n -> {
                    modelLevelMap.put(n.getModelId(), n.getGroupId());
                });
            }

            String currentGroupId = modelLevelMap.get(queryTopologyInfo.getModelId());
            if (StringUtils.isEmpty(currentGroupId)) {
                return topologyInfo;
            }
            Map<String, Integer> levelIndexMap = Maps.newHashMap();
            cmdbBizLevelModel.getHierarchy().stream().forEach(h -> {
                levelIndexMap.put(h.getId(), h.getIndex());
            });
            // levels above and below the current group, at most 6 each
            int size = cmdbBizLevelModel.getHierarchy().size();
            // The index is used as a 0-based position. For example, with 10 levels and the current
            // level at index 2, up = 2 and down = 10-2-1 = 7, which is capped to 6.
            int up = levelIndexMap.get(currentGroupId);
            int down = size - levelIndexMap.get(currentGroupId) - 1;
            up = up > 6 ? 6 : up;
            down = down > 6 ? 6 : down;
            TopologyReqVo topologyReqVo = new TopologyReqVo();
            topologyReqVo.setAccountId(String.valueOf(accountId));
            topologyReqVo.setUserId(String.valueOf(userId));
            topologyReqVo.setCenterCiId(Lists.newArrayList(queryTopologyInfo.getCiId()));
            topologyReqVo.setInBoundLevel(up);
            topologyReqVo.setOutBoundLevel(down);
            topologyReqVo.setType(TopologyTypeEnum.ALL.getType());
            topologyReqVo.setTemplateId(hierarchyConfig.getTemplateId());
            ResponseMessage<TopologyVo> topologyInfoVo = topologyRpcService.getTopologyInfoV3(topologyReqVo);
            // Only a status equal to "success" with non-null data is used. Any other reply returns
            // the empty result.
            if (null == topologyInfoVo || !"success".equals(topologyInfoVo.getStatus())) {
                return topologyInfo;
            }
            TopologyVo topologyVo = topologyInfoVo.getData();
            if (null == topologyVo) {
                return topologyInfo;
            }

            Map<String, String> levelIdMap = Maps.newHashMap();
            List<MonitorHierarchy> hierarchy = Lists.newArrayList();
            // Inverts the config: CMDB level id → monitor level name. A CMDB level listed under
            // several monitor levels ends up under the last one. The hierarchy list keeps the
            // config order.
            for (HierarchyMap hierarchyMap : hierarchyConfig.getHierarchyMap()) {
                hierarchy.add(new MonitorHierarchy(hierarchyMap.getMonitorLevelName()));
                hierarchyMap.getCmdbLevels().stream().forEach(c -> {
                    levelIdMap.put(c.getId(), hierarchyMap.getMonitorLevelName());
                });
            }

            List<TopologyNode> nodes = Lists.newArrayList();
            Set<String> ciIds = Sets.newHashSet();
            Set<String> modelIds = Sets.newHashSet();
            topologyVo.getNodes().stream().forEach(n -> {
                // A node is kept only if its model has a group and that group maps to a monitor
                // level. Only the kept nodes contribute to the CI and model id sets used below.
                String levelName = levelIdMap.get(modelLevelMap.get(n.getModelId()));
                if (StringUtils.isNotEmpty(levelName)) {
                    ciIds.add(n.getCiId());
                    modelIds.add(n.getModelId());
                    nodes.add(new TopologyNode(n.getCiId(), n.getCiName(), n.getModelId(), levelName, n.getIcon()));
                }
            });

            List<ModelDetailVo> modelDetail = resourceService.getModelDetail(accountId, Lists.newArrayList(modelIds));
            // toMap throws on a duplicate modelId, which ends in the catch. Nodes whose model is
            // absent from the details get a null modelName.
            Map<String, String> modelIdNameMap = modelDetail.stream()
                    .collect(Collectors.toMap(ModelDetailVo::getModelId, ModelDetailVo::getModelName));
            nodes.stream().forEach(n -> n.setModelName(modelIdNameMap.get(n.getModelId())));

            // The batches are queried on parallel-stream threads, so the shared result list is
            // synchronized for their concurrent addAll calls.
            List<HealthData> maxTimeHealthDataListByCiIds = Collections.synchronizedList(Lists.newArrayList());
            // For example, 1200 CI ids with batchSize 500 give batches of 500, 500 and 200, so
            // there are three queries. Each query gets the full model id set and the same window.
            // No ids means no queries.
            List<List<String>> partition = Lists.partition(Lists.newArrayList(ciIds), batchSize);
            partition.parallelStream().forEach(subCiIds -> {
                maxTimeHealthDataListByCiIds.addAll(healthDataMapper.getMaxTimeHealthDataListByCiIds(queryTopologyInfo.getStartTime(), queryTopologyInfo.getEndTime(), modelIds, subCiIds));
            });

            if (CollectionUtils.isNotEmpty(maxTimeHealthDataListByCiIds)) {
                // The queries must return at most one row per CI, with a non-null score. Otherwise
                // toMap throws, and the catch returns the empty result. Nodes without a row keep a
                // null health.
                Map<String, Double> ciIdHealthMap = maxTimeHealthDataListByCiIds.stream()
                        .collect(Collectors.toMap(HealthData::getCiId, HealthData::getHealthScore));
                nodes.stream().forEach(n -> n.setHealth(ciIdHealthMap.get(n.getCiId())));
            }

            topologyInfo.setNodes(nodes);
            // The edges are passed through from the RPC reply as they are, without filtering
            // against the kept nodes.
            topologyInfo.setEdges(topologyVo.getEdges());
            topologyInfo.setHierarchy(hierarchy);

            return topologyInfo;
        } catch (Exception e) {
            log.error("TopologyService getTopologyInfo fail, error is {}", e);
            return topologyInfo;
        }
    }
}
