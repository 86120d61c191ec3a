/*
 * Manages monitoring scenes held as CMDB configuration items and the local rows tied to them:
 * follow records, call-chain links, per-scene metrics and alert strategies. Create, update and
 * delete go through the CMDB RPC service first, then touch the local tables only once the response
 * code allows it. syncScene re-creates every legacy scene row as a CMDB item and re-points its
 * call-chain and follow rows at the new item id. syncSceneMetric rebuilds the metrics recorded
 * under the history model: it deletes each original metric, its derived metrics and their rules,
 * re-inserts per-target copies with new rules, and deletes all old strategies at the end. Every
 * public method runs in one transaction that rolls back on any exception, and that transaction
 * covers only the mapper writes.
 */
package com.ixnodor.aops.metric.service.impl;

import com.ixnodor.aops.metric.common.BaseException;
import com.ixnodor.aops.metric.constant.DeletedEnum;
import com.ixnodor.aops.metric.entity.Metadata;
import com.ixnodor.aops.metric.entity.MetricRelation;
import com.ixnodor.aops.metric.entity.MonitorRuleEntity;
import com.ixnodor.aops.metric.entity.MonitorStrategyEntity;
import com.ixnodor.aops.metric.entity.MonitorStrategyTargetEntity;
import com.ixnodor.aops.metric.entity.SceneCallChain;
import com.ixnodor.aops.metric.entity.SceneEntity;
import com.ixnodor.aops.metric.entity.TargetMetric;
import com.ixnodor.aops.metric.entity.TargetUserFollowEntity;
import com.ixnodor.aops.metric.entity.callchain.CallChainEntity;
import com.ixnodor.aops.metric.enums.MetricTypeEnum;
import com.ixnodor.aops.metric.enums.ScopeEnum;
import com.ixnodor.aops.metric.mapper.mysql.CallChainMapper;
import com.ixnodor.aops.metric.mapper.mysql.CallChainTypologyMapper;
import com.ixnodor.aops.metric.mapper.mysql.MetadataMapper;
import com.ixnodor.aops.metric.mapper.mysql.MetricRelationMapper;
import com.ixnodor.aops.metric.mapper.mysql.MonitorRuleMapper;
import com.ixnodor.aops.metric.mapper.mysql.MonitorSceneMapper;
import com.ixnodor.aops.metric.mapper.mysql.MonitorStrategyMapper;
import com.ixnodor.aops.metric.mapper.mysql.MonitorStrategyTargetMapper;
import com.ixnodor.aops.metric.mapper.mysql.SceneCallChainMapper;
import com.ixnodor.aops.metric.mapper.mysql.SceneUserRefMapper;
import com.ixnodor.aops.metric.mapper.mysql.TargetMetricMapper;
import com.ixnodor.aops.metric.mapper.mysql.TargetUserFollowMapper;
import com.ixnodor.aops.metric.model.AggregationConfCompoundMetric;
import com.ixnodor.aops.metric.model.AggregationConfDeltaMetric;
import com.ixnodor.aops.metric.model.AggregationConfSingleMetric;
import com.ixnodor.aops.metric.model.MetricInfo;
import com.ixnodor.aops.metric.model.MetricMetadata;
import com.ixnodor.aops.metric.model.Target;
import com.ixnodor.aops.metric.model.TargetResource;
import com.ixnodor.aops.metric.model.callchain.CallChainVo;
import com.ixnodor.aops.metric.model.monitorrule.MonitorSceneRule;
import com.ixnodor.aops.metric.model.monitorstrategy.MonitorStrategy;
import com.ixnodor.aops.metric.model.scene.Scene;
import com.ixnodor.aops.metric.service.MetadataService;
import com.ixnodor.aops.metric.service.MonitorRuleService;
import com.ixnodor.aops.metric.service.MonitorStrategyService;
import com.ixnodor.aops.metric.service.ResourceService;
import com.ixnodor.aops.metric.service.SceneService;
import com.ixnodor.aops.metric.util.CaffeineRedisCache;
import com.ixnodor.cmdb.rpc.api.CiRpcService;
import com.ixnodor.cmdb.rpc.pojo.vo.CiInfoReqVo;
import com.ixnodor.cmdb.rpc.pojo.vo.ResponseMessage;
import com.github.pagehelper.PageInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.dubbo.config.annotation.DubboReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import tk.mybatis.mapper.entity.Example;

/**
 * RefreshScope rebuilds this bean when the configuration is refreshed, so the two model-id
 * properties below are re-read without a restart.
 */
@Service
@RefreshScope
public class SceneServiceImpl implements SceneService {

    private static final Logger log = LoggerFactory.getLogger(SceneServiceImpl.class);

    /**
     * The CMDB client comes from Dubbo; an empty address property leaves the url blank, and
     * version and group come from configuration.
     */
    @DubboReference(url = "${dubbo.rpc.subscribe.cmdb.address:}",
        version = "${dubbo.rpc.subscribe.cmdb.version:1.0.0}", group = "${dubbo.rpc.subscribe.cmdb.groupName}")
    private CiRpcService ciRpcService;

    @Autowired
    private ResourceService resourceService;

    @Autowired
    private CaffeineRedisCache caffeineRedisCache;

    @Autowired
    private SceneCallChainMapper sceneCallChainMapper;

    @Autowired
    private CallChainMapper callChainMapper;

    @Autowired
    private SceneUserRefMapper sceneUserRefMapper;

    @Autowired
    private TargetUserFollowMapper targetUserFollowMapper;

    @Autowired
    private CallChainTypologyMapper callChainTypologyMapper;

    @Autowired
    private MonitorSceneMapper monitorSceneMapper;

    @Autowired
    private MonitorStrategyService monitorStrategyService;

    @Autowired
    private TargetMetricMapper targetMetricMapper;

    @Autowired
    private MonitorStrategyMapper monitorStrategyMapper;

    @Autowired
    private MetadataService metadataService;

    @Autowired
    private MetadataMapper metadataMapper;

    @Autowired
    private MonitorRuleService monitorRuleService;

    @Autowired
    private MonitorRuleMapper monitorRuleMapper;

    @Autowired
    private MonitorStrategyTargetMapper monitorStrategyTargetMapper;
    @Autowired
    private MetricRelationMapper metricRelationMapper;

    /**
     * Model id used for every CMDB call and strategy lookup made on scenes, defaulting to
     * METRIC_SCENE.
     */
    @Value("${cmdb.metricScene:METRIC_SCENE}")
    private String metricScene;
    /**
     * Model id that syncSceneMetric matches against Metadata.metricModel to find the metrics it
     * rebuilds; it has the same default as metricScene.
     */
    @Value("${cmdb.metricSceneHistory:METRIC_SCENE}")
    private String metricSceneHistory;

    /**
     * Creates the scene in the CMDB, then records the caller as a follower and, when a call-chain
     * id is given, stores the call chain and links it to the new item. Returns the CMDB item id,
     * or null when the response has no data or no ciId; in that case the item exists in the CMDB
     * but no follow row is written.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public String addScene(long accountId, long userId,Scene scene) {

        CiInfoReqVo ciInfoReqVo = new CiInfoReqVo();
        String modelId = scene.getModelId();
        // Copies the scene's matching properties into the request; the account, user and model set
        // next overwrite whatever was copied for those fields.
        BeanUtils.copyProperties(scene, ciInfoReqVo);
        ciInfoReqVo.setAccountId(String.valueOf(accountId));
        ciInfoReqVo.setUserId(String.valueOf(userId));
        ciInfoReqVo.setModelId(modelId);
        // The item content lists the caller as the only director and stamps the current time in
        // milliseconds as create_time.
        Map<String, Object> content = new HashMap<>();
        List<Long> director = new ArrayList<>();
        director.add(userId);
        content.put("director", director);
        content.put("create_time" , System.currentTimeMillis());
        ciInfoReqVo.setContent(content);
        // The remote item is created outside the local transaction, so a later rollback of the
        // follow or call-chain inserts does not remove it.
        ResponseMessage responseMessage = ciRpcService.createCi(ciInfoReqVo);

        // Response codes 312009 and 100001 are mapped to distinct business errors before any local
        // write; any other code goes on to read the data map.
        if(responseMessage.getCode() == 312009){
            log.info("addScene repeat sceneName ={}",scene.getCiName());
            throw new BaseException(1050001L);
        }
        if(responseMessage.getCode() == 100001){
            log.info("addScene fail sceneName ={}",scene.getCiName());
            throw new BaseException(1050002L);
        }
        String ciId = null;
        try {
            // A missing data map or ciId ends the call quietly with null instead of throwing, so
            // nothing is rolled back.
            if(responseMessage.getData() == null)
            {
                return null;
            }
            Map<String,Object> dataMap = (Map<String, Object>)responseMessage.getData();
            Object obj = dataMap.get("ciId");
            if(obj == null)
            {
                return null;
            }
            // The id may come back as a number or as a string; String.valueOf stores it as text
            // either way.
            ciId = String.valueOf(obj);
            //添加关注
            TargetUserFollowEntity targetUserFollowEntity = new TargetUserFollowEntity();
            targetUserFollowEntity.setModelId(modelId);
            targetUserFollowEntity.setAccountId(accountId);
            targetUserFollowEntity.setCiId(ciId);
            targetUserFollowEntity.setUserId(userId);
            targetUserFollowMapper.insert(targetUserFollowEntity);

            // The chain is stored only when the request carries a non-empty callChainId; a null
            // chain object or an empty id creates no link.
            if(scene.getCallChainVo() != null && StringUtils.isNotEmpty(scene.getCallChainVo().getCallChainId())) {
                //关联调用链
                CallChainEntity callChainEntity = new CallChainEntity();
                CallChainVo callChainVo = scene.getCallChainVo();
                callChainEntity.setCallChainId(callChainVo.getCallChainId());
                callChainEntity.setCallChainName(callChainVo.getCallChainName());
                callChainEntity.setCallChainShowRule(callChainVo.getCallChainShowRule());
                callChainMapper.insert(callChainEntity);
                SceneCallChain sceneCallChain = new SceneCallChain();
                sceneCallChain.setSceneId(ciId);
                // The link uses the id read back from the chain entity after its insert, so the
                // link is only correct if that insert fills in the generated key.
                sceneCallChain.setCallChainId(callChainEntity.getId());
                sceneCallChainMapper.insert(sceneCallChain);
            }
        }
        catch (Exception e) {
            // Any failure after the item was created, including mapper errors, is logged with the
            // whole scene and rethrown as BaseException 1060001, which rolls back the local
            // inserts.
            log.error("SceneService addScene fail, scene is {}, error is {}", scene.toString(), e);
            throw new BaseException(1060001L);
        }
        return ciId;
    }
    /**
     * Renames the CMDB item and then reconciles its call-chain link. A chain with a database id is
     * updated in place, and the scene's links are replaced by a single link to it. A chain with no
     * id but a callChainId is inserted as new and linked. Without a chain object the links are
     * left as they are.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public String updateScene(long accountId, long userId,Scene scene) {
        CiInfoReqVo ciInfoReqVo = new CiInfoReqVo();
        String ciId = scene.getCiId();
        String modelId = scene.getModelId();
        ciInfoReqVo.setAccountId(String.valueOf(accountId));
        ciInfoReqVo.setUserId(String.valueOf(userId));
        ciInfoReqVo.setModelId(modelId);
        ciInfoReqVo.setCiName(scene.getCiName());
        ciInfoReqVo.setCiId(ciId);
        Map<String, Object> content = new HashMap<>();
        List<Long> director = new ArrayList<>();
        director.add(userId);
        content.put("director", director);
        // create_time is sent as the current time on every update as well, the same way addScene
        // builds it.
        content.put("create_time" , System.currentTimeMillis());
        ciInfoReqVo.setContent(content);
        ResponseMessage responseMessage = ciRpcService.modifyCi(ciInfoReqVo);
        // Code 312009 raises the same error as in addScene; code 100001 raises a separate update
        // error, 1050003.
        if(responseMessage.getCode() == 312009){
            log.info("addScene repeat sceneName ={}",scene.getCiName());
            throw new BaseException(1050001L);
        }
        if(responseMessage.getCode() == 100001){
            log.info("updateScene fail sceneName ={}",scene.getCiName());
            throw new BaseException(1050003L);
        }
        try {
            //更新关联信息
            if(scene.getCallChainVo() != null && scene.getCallChainVo().getId() != null){
                CallChainEntity callChainEntity = new CallChainEntity();
                CallChainVo callChainVo = scene.getCallChainVo();
                callChainEntity.setId(callChainVo.getId());
                callChainEntity.setCallChainId(callChainVo.getCallChainId());
                callChainEntity.setCallChainName(callChainVo.getCallChainName());
                callChainEntity.setCallChainShowRule(callChainVo.getCallChainShowRule());
                // updateByPrimaryKey writes every column, so fields left null in the request are
                // stored as null.
                callChainMapper.updateByPrimaryKey(callChainEntity);

                //删除关联的调用链
                Example example = new Example(SceneCallChain.class);
                // Every link for this scene is deleted before the one new link is inserted, so
                // afterwards the scene points at exactly one chain.
                Example.Criteria criteria = example.createCriteria();
                criteria.andEqualTo("sceneId", ciId);
                sceneCallChainMapper.deleteByExample(example);

                // The new link reuses the id from the request because the chain was updated, not
                // inserted.
                SceneCallChain sceneCallChain = new SceneCallChain();
                sceneCallChain.setSceneId(scene.getCiId());
                sceneCallChain.setCallChainId(callChainEntity.getId());
                sceneCallChainMapper.insert(sceneCallChain);
            }
            else if(scene.getCallChainVo() !=null && scene.getCallChainVo().getId() == null && scene.getCallChainVo().getCallChainId() != null){
                // This branch adds a link without deleting any existing ones, so a scene can end
                // up with more than one chain link.
                CallChainEntity callChainEntity = new CallChainEntity();
                CallChainVo callChainVo = scene.getCallChainVo();
                callChainEntity.setCallChainId(callChainVo.getCallChainId());
                callChainEntity.setCallChainName(callChainVo.getCallChainName());
                callChainEntity.setCallChainShowRule(callChainVo.getCallChainShowRule());
                callChainMapper.insert(callChainEntity);

                SceneCallChain sceneCallChain = new SceneCallChain();
                sceneCallChain.setSceneId(ciId);
                sceneCallChain.setCallChainId(callChainEntity.getId());
                sceneCallChainMapper.insert(sceneCallChain);
            }
            // Returns the id from the request, not one read from the CMDB response.
            return ciId;
        } catch (Exception e) {
            log.error("SceneService updateScene fail, scene is {}, error is {}", scene.toString(), e);
            throw new BaseException(1060001L);
        }
    }
    /**
     * Deletes the scene's item from the CMDB under the metricScene model. Only code 100001 raises
     * an error; any other code returns true. Local metrics and links are removed separately by
     * deleteSceneMetric.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public boolean deleteScene(long accountId, long userId,String id){
        //删除CMDB中的场景实例
        ResponseMessage responseMessage = ciRpcService.deleteCi(String.valueOf(accountId),String.valueOf(userId), metricScene,id);
        if(responseMessage.getCode() == 100001){
            log.error("deleteScene fail scenId ={}", id);
            throw new BaseException(1050004L);
        }
        // Local metrics, strategies and call-chain links are not touched here.
        return true;
    }

    /**
     * Removes what hangs off a scene locally. It finds the scene's target-metric rows, deletes the
     * live strategies named after each pair, deletes those metrics, and finally drops the
     * call-chain links. Returns true even when no rows matched.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public boolean deleteSceneMetric(long accountId, long userId,String id) {
        Example example = new Example(TargetMetric.class);
        Example.Criteria criteria = example.createCriteria();
        criteria.andEqualTo("ciId", id);
        // An id with no target metrics gives an empty list, which skips both the strategy and the
        // metric deletion.
        List<TargetMetric> targetMetrics = targetMetricMapper.selectByExample(example);
        //查询出当前CI_Id的所有告警，并删除对应场景的告警策略
        List<String> strategyNameList = new ArrayList<>();
        for (TargetMetric targetMetric : targetMetrics) {
            // Strategy names are ciId and metricId joined by an underscore; ciId "s1" with
            // metricId 42 gives "s1_42".
            String strategyName = targetMetric.getCiId()+"_"+targetMetric.getMetricId();
            strategyNameList.add(strategyName);
        }
        if (!CollectionUtils.isEmpty(strategyNameList)) {
            // The lookup is limited to strategies that are not deleted and belong to the
            // metricScene model, so same-named strategies under other models are kept.
            Example example1 = new Example(MonitorStrategyEntity.class);
            Example.Criteria criteria11 = example1.createCriteria();
            criteria11.andEqualTo("isDeleted", DeletedEnum.not_delelted);
            criteria11.andEqualTo("modelId", metricScene);
            criteria11.andIn("name",strategyNameList);
            List<MonitorStrategyEntity> monitorStrategyEntities = monitorStrategyMapper.selectByExample(example1);
            // Strategies are removed as one batch through the strategy service, and only when at
            // least one matched.
            List<Long> strategyIdList = monitorStrategyEntities.stream().map(MonitorStrategyEntity::getId).collect(Collectors.toList());
            if (!CollectionUtils.isEmpty(strategyIdList)) {
                monitorStrategyService.deleteMonitorStrategyList(accountId,userId,strategyIdList);
            }
        }

        //删除对应场景的指标
        if(!CollectionUtils.isEmpty(targetMetrics)) {
            // Metric ids come straight from the target-metric rows; a metric listed twice appears
            // twice in the list passed on.
            List<Long> metadataIdList = targetMetrics.stream().map(TargetMetric::getMetricId).collect(Collectors.toList());
            //删除指标
            metadataService.deleteMetricMetadataList(accountId,userId,metadataIdList,true);
        }
        //删除对应场景的调用链关联
        try {
            // Failures while deleting the links are only logged, so the method still returns true
            // and the earlier deletions are not undone by this step.
            Example example2 = new Example(SceneCallChain.class);
            Example.Criteria criteria2 = example2.createCriteria();
            criteria2.andEqualTo("sceneId", id);
            sceneCallChainMapper.deleteByExample(example2);
        }
        catch (Exception e) {
            // The exception fills the single placeholder, so its text is logged there.
            log.error("SceneService deleteScene fail, error is {}", e);
        }
        return true;
    }

    /**
     * Moves every row of the legacy scene table into the CMDB, one item per row, under the
     * metricScene model. Each item gets the row's creator as director and the row's creation time.
     * Then the call-chain links that pointed at the old numeric scene id, and the follow rows
     * keyed by the prefixed old id, are re-pointed to the new CMDB id.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public boolean syncScene() {
        //查出所有场景
        List<SceneEntity> sceneEntities = monitorSceneMapper.selectAll();
        //创建模型实例
        for (SceneEntity sceneEntity : sceneEntities) {
            // Account and creator come from the legacy row, not from a caller, because this runs
            // as a bulk migration.
            CiInfoReqVo ciInfoReqVo = new CiInfoReqVo();
            ciInfoReqVo.setAccountId(String.valueOf(sceneEntity.getAccountId()));
            ciInfoReqVo.setUserId(String.valueOf(sceneEntity.getCreationUserId()));
            ciInfoReqVo.setModelId(metricScene);
            ciInfoReqVo.setCiName(sceneEntity.getSceneName());
            Map<String, Object> content = new HashMap<>();
            List<Long> maintainer = new ArrayList<>();
            maintainer.add(sceneEntity.getCreationUserId());
            content.put("director", maintainer);
            // The legacy creation time is kept as epoch milliseconds, so the CMDB item shows the
            // original creation date; a null creation time throws here.
            content.put("create_time", sceneEntity.getCreationTime().getTime());
            ciInfoReqVo.setContent(content);
            ResponseMessage responseMessage = ciRpcService.createCi(ciInfoReqVo);

            // A repeat or failure code for any scene throws, which rolls back the local updates
            // already made for earlier scenes; their CMDB items remain.
            if(responseMessage.getCode() == 312009){
                log.info("addScene repeat sceneName ={}",sceneEntity.getSceneName());
                throw new BaseException(1050001L);
            }
            if(responseMessage.getCode() == 100001){
                log.info("addScene fail sceneName ={}",sceneEntity.getSceneName());
                throw new BaseException(1050002L);
            }
            String ciId = null;
            try {
                // A missing data map or ciId returns false part-way; scenes handled before it keep
                // their new ids and later scenes are not processed.
                if(responseMessage.getData() == null)
                {
                    return false;
                }
                Map<String,Object> dataMap = (Map<String, Object>)responseMessage.getData();
                Object obj = dataMap.get("ciId");
                if(obj == null)
                {
                    return false;
                }
                ciId = String.valueOf(obj);
                //关联场景的调用链
                Example example = new Example(SceneCallChain.class);
                // Links are looked up by the legacy scene id and rewritten to hold the CMDB id, so
                // the link rows keep their primary keys.
                Example.Criteria criteria = example.createCriteria();
                criteria.andEqualTo("sceneId", sceneEntity.getId());
                List<SceneCallChain> sceneCallChains = sceneCallChainMapper.selectByExample(example);
                for (SceneCallChain sceneCallChain : sceneCallChains) {
                    sceneCallChain.setSceneId(ciId);
                    sceneCallChainMapper.updateByPrimaryKey(sceneCallChain);
                }
                //更新关注人
                Example example1 = new Example(TargetUserFollowEntity.class);
                Example.Criteria criteria1 = example1.createCriteria();
                // Follow rows for legacy scenes are keyed by "METRIC_SCENE_" plus the legacy id;
                // scene 7, for example, matches "METRIC_SCENE_7".
                criteria1.andEqualTo("ciId", "METRIC_SCENE_" + sceneEntity.getId());
                List<TargetUserFollowEntity> targetUserFollowEntities = targetUserFollowMapper.selectByExample(example1);
                for (TargetUserFollowEntity targetUserFollowEntity : targetUserFollowEntities) {
                    targetUserFollowEntity.setCiId(ciId);
                    targetUserFollowMapper.updateByPrimaryKey(targetUserFollowEntity);
                }
            }
            catch (Exception e) {
                log.error("SceneService updateScene fail, scene is {}, error is {}", sceneEntity.getSceneName(), e);
                throw new BaseException(1060001L);
            }
        }
        // Returns true when every scene produced an item; an empty legacy table also returns true.
        return true;

    }

    /**
     * 同步业务中云级别的指标至业务侧，新增目标信息与告警策略关联
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public boolean syncSceneMetric() {
        // Every failure, including duplicate-key errors from the map building below, ends in the
        // catch at the bottom as a plain BaseException, so the whole sync rolls back.
        try {
            //1、查询业务中的原始指标和衍生指标
            Example example = new Example(Metadata.class);
            Example.Criteria criteria = example.createCriteria();
            criteria.andEqualTo("metricModel",metricSceneHistory);
            // Only metrics whose metricModel equals metricSceneHistory are rebuilt; the derived
            // metrics are reached later through MetricRelation.
            List<Metadata> metadataList = metadataMapper.selectByExample(example);
            //2、查询所有场景
            PageInfo<Target> targets = resourceService.getTargets(110L, metricScene, null, null, null, null);
            // Scene targets are fetched once and reused for every metric whose scope is not
            // TARGET.
            List<Target> list = targets.getList();
            // Collectors.toMap throws when two targets share a name, which aborts the sync through
            // the outer catch.
            Map<String, String> allTarget = list.stream().collect(Collectors.toMap(Target::getTargetName, Target::getTargetId));
            //创建一个集合，用来存放所有的场景-告警策略
            Set<Long> monitorStrategySet = new HashSet<>();
            // Maps the code of each compound metric inserted so far to its new id; it lives across
            // all metrics and targets in this run.
            Map<String, Long> compoundMetricMap = new HashMap<>();
            for (Metadata metadata : metadataList) {
                // By default a metric is copied to every scene target.
                Map<String, String> target = allTarget;
                // A metric scoped to targets is copied only to the targets listed in its own
                // target-metric rows, keyed by target name with the ciId as value.
                if(metadata.getMetricScope() == ScopeEnum.TARGET.getValue()){
                    Example example1 = new Example(TargetMetric.class);
                    Example.Criteria criteria1 = example1.createCriteria();
                    criteria1.andEqualTo("metricId",metadata.getId());
                    List<TargetMetric> targetMetrics = targetMetricMapper.selectByExample(example1);
                    // Duplicate target names among these rows throw here as well.
                    target = targetMetrics.stream().collect(Collectors.toMap(TargetMetric::getTargetName, TargetMetric::getCiId));
                }
               log.info("同步指标：{}",metadata);
               // Only original metrics are rebuilt; metadata of any other type is logged and left
               // as it is.
               if(metadata.getMetricType() == MetricTypeEnum.ORIGINAL_METRIC.getValue()){
                   //1.获取指标和衍生指标
                   MetricRelation metricRelation = new MetricRelation();
                   metricRelation.setOriginalMetricId(metadata.getId());
                   List<MetricRelation> metricRelations = metricRelationMapper.select(metricRelation);
                   //2、衍生指标集合
                   List<Long> derivativeMetricIdList = metricRelations.stream().map(MetricRelation::getDerivativeMetricId).collect(Collectors.toList());
                   //3、查询衍生指标
                   Example exampleDerivative = new Example(Metadata.class);
                   Example.Criteria criteriaDerivative = exampleDerivative.createCriteria();
                   criteriaDerivative.andIn("id", derivativeMetricIdList);
                   // The IN query is skipped for an empty id list and an empty list is used
                   // instead.
                   List<Metadata> derivativeMetricList = derivativeMetricIdList.isEmpty() ? new ArrayList<>() : metadataMapper.selectByExample(exampleDerivative);
                   //4.查询衍生指标指标监控规则列表
                   Map<Long,List<MonitorRuleEntity>> derivativeMonitorRuleEntityMap = new HashMap<>();
                   // Each derived metric's live rules are kept in the map before they and the
                   // metric are deleted, because the re-insert below copies from those saved
                   // entities.
                   for (Long id : derivativeMetricIdList) {
                       Example derivativeMonitorRuleExample = new Example(MonitorRuleEntity.class);
                       Example.Criteria derivativeMonitorRuleCriteria = derivativeMonitorRuleExample.createCriteria();
                       derivativeMonitorRuleCriteria.andEqualTo("metricId", id);
                       derivativeMonitorRuleCriteria.andEqualTo("isDeleted", DeletedEnum.not_delelted.getValue());
                       List<MonitorRuleEntity> derivativeMonitorRuleEntityList = monitorRuleMapper.selectByExample(derivativeMonitorRuleExample);
                       derivativeMonitorRuleEntityMap.put(id,derivativeMonitorRuleEntityList);
                       //删除衍生指标指标监控规则
                       for (MonitorRuleEntity monitorRuleEntity : derivativeMonitorRuleEntityList) {
                           monitorRuleService.deleteMonitorRule(110L,2L,monitorRuleEntity.getId());
                           log.info("删除历史衍生指标监控规则：{}",monitorRuleEntity);
                       }
                       //删除指标
                       metadataService.deleteMetricMetadata(110L,2L,id,true);
                       // Derived metrics are deleted before their original, and all of this
                       // happens before any re-insert.
                       log.info("删除历史衍生指标：{}",id);
                   }
                   //5.查询原始指标指标监控规则列表
                   Example monitorRuleExample = new Example(MonitorRuleEntity.class);
                   // The original metric's live rules are read before it is deleted; the same list
                   // is then filtered and copied for every target.
                   Example.Criteria monitorRuleCriteria = monitorRuleExample.createCriteria();
                   monitorRuleCriteria.andEqualTo("metricId", metadata.getId());
                   monitorRuleCriteria.andEqualTo("isDeleted", DeletedEnum.not_delelted.getValue());
                   List<MonitorRuleEntity> monitorRuleEntityList = monitorRuleMapper.selectByExample(monitorRuleExample);
                   //删除原始指标监控规则
                   for (MonitorRuleEntity monitorRuleEntity : monitorRuleEntityList) {
                       monitorRuleService.deleteMonitorRule(110L,2L,monitorRuleEntity.getId());
                       log.info("删除历史原始指标监控规则：{}",monitorRuleEntity);
                   }
                   //删除指标
                   metadataService.deleteMetricMetadata(110L,2L,metadata.getId(),true);
                   // Deleting the original leaves the in-memory metadata object, which every
                   // per-target copy below is built from.
                   log.info("删除历史原始指标：{}",metadata);
                   //重新插入原始指标
                   for (Map.Entry<String, String> targetEntry : target.entrySet()) {
                       //6.重新插入新的指标
                       MetricMetadata metricMetadata = new MetricMetadata();
                       // Each target gets its own copy of the original metric, so one metric over
                       // three targets becomes three target-scoped metrics.
                       BeanUtils.copyProperties(metadata, metricMetadata);
                       // The target name is appended to the code; code cpu_usage on target web
                       // gives cpu_usage_web.
                       metricMetadata.setMetricCode(metadata.getMetricCode() + "_" + targetEntry.getKey());
                       metricMetadata.setMetricScope(ScopeEnum.TARGET.getValue());
                       //添加目标id
                       List<TargetResource> targetList = new ArrayList<>();
                       TargetResource targetResource = new TargetResource();
                       targetResource.setTargetId(targetEntry.getValue());
                       targetResource.setTargetName(targetEntry.getKey());
                       targetList.add(targetResource);
                       metricMetadata.setTargetList(targetList);
                       //提交插入新的指标
                       metricMetadata.setId(null);
                       // The new metric is owned by the original metric's account and creator, not
                       // by the fixed ids used for the deletions.
                       MetricMetadata newMetricMetadata = metadataService.insertMetricMedata(metadata.getAccountId(), metadata.getCreationUserId(), metricMetadata);
                       log.info("插入新原始指标：{}",newMetricMetadata);
                       //7.新增原始指标的指标监控规则(过滤掉目标监控策略，只留场景监控策略)
                       List<MonitorRuleEntity> removeMonitorRuleEntityList = new ArrayList<>();
                       // Every strategy id seen is collected for deletion at the end, whether or
                       // not its rule survives the filter.
                       for (MonitorRuleEntity monitorRuleEntity : monitorRuleEntityList) {
                           MonitorStrategy monitorStrategyInfoById = monitorStrategyMapper.getMonitorStrategyInfoById(monitorRuleEntity.getMonitorStrategyId());
                           monitorStrategySet.add(monitorRuleEntity.getMonitorStrategyId());
                           Integer strategyScope = monitorStrategyInfoById.getStrategyScope();
                           //目标的监控策略家入过滤
                           if(strategyScope == ScopeEnum.TARGET.getValue()){
                               // For a strategy scoped to targets, its target link rows are loaded
                               // by strategy id.
                               Example strategyTargetExample = new Example(MonitorStrategyTargetEntity.class);
                               Example.Criteria strategyTargetCriteria = strategyTargetExample.createCriteria();
                               strategyTargetCriteria.andEqualTo("strategyId",monitorStrategyInfoById.getId());
                               List<MonitorStrategyTargetEntity> monitorStrategyTargetList = monitorStrategyTargetMapper.selectByExample(strategyTargetExample);
                               //含该目标监控策略累加过滤列表
                               if(!monitorStrategyTargetList.stream().map(MonitorStrategyTargetEntity::getId).collect(Collectors.toList()).contains(monitorRuleEntity.getMonitorStrategyId())){
                                   removeMonitorRuleEntityList.add(monitorRuleEntity);
                               }
                           }
                       }
                       // Rules dropped by the filter are removed from the shared list itself, so
                       // later targets start from the already filtered list.
                       monitorRuleEntityList.removeAll(removeMonitorRuleEntityList);
                       // Only the first remaining rule is copied; if three rules survive, the
                       // second and third produce no new rule for this target.
                       if (CollectionUtils.isNotEmpty(monitorRuleEntityList)) {
                           // The new rule keeps the old rule's other properties but points at the
                           // new metric, this target and the metric's model, with its id cleared
                           // for insertion.
                           MonitorRuleEntity monitorRuleEntity = monitorRuleEntityList.get(0);
                           MonitorSceneRule monitorSceneRule = new MonitorSceneRule();
                           BeanUtils.copyProperties(monitorRuleEntity, monitorSceneRule);
                           monitorSceneRule.setMetricId(newMetricMetadata.getId());
                           monitorSceneRule.setTargetId(targetEntry.getValue());
                           monitorSceneRule.setTargetName(targetEntry.getKey());
                           monitorSceneRule.setModelId(metadata.getMetricModel());
                           monitorSceneRule.setId(null);
                           monitorRuleService.insertSceneMonitorRule(monitorRuleEntity.getAccountId(), monitorRuleEntity.getCreationUserId(), monitorSceneRule);
                           log.info("插入新原始指标监控规则：{}",monitorSceneRule);
                       }
                       //8.1重新插入衍生指标信息
                       for (Metadata derivativeMetric : derivativeMetricList) {
                           // Each derived metric is rebuilt for this target by copying its stored
                           // metadata and re-pointing its aggregation config at the new original
                           // metric.
                           MetricMetadata derivativeMetricMetadata = new MetricMetadata();
                           BeanUtils.copyProperties(derivativeMetric, derivativeMetricMetadata);
                           Integer metricType = derivativeMetric.getMetricType();
                           // The branch is chosen by the stored metric type; a type the enum
                           // lookup does not recognise falls to default and is inserted without
                           // changing its config.
                           switch (MetricTypeEnum.getMetricTypeEnumByValue(metricType)) {
                               case SINGLE_METRIC:
                                   // A single metric keeps at most the first entry of its metrics
                                   // list, re-pointed to the new id and code; an empty list stays
                                   // empty.
                                   AggregationConfSingleMetric aggregationConfSingleMetric = (AggregationConfSingleMetric)derivativeMetricMetadata.getAggregationConfObject();
                                   //重新关联指标id
                                   aggregationConfSingleMetric.setMetricId(newMetricMetadata.getId());
                                   aggregationConfSingleMetric.setMetricCode(newMetricMetadata.getMetricCode());
                                   aggregationConfSingleMetric.setMetricName(newMetricMetadata.getMetricName());
                                   List<MetricInfo> metricInfos = new ArrayList<>();
                                   if(CollectionUtils.isNotEmpty(aggregationConfSingleMetric.getMetrics())) {
                                       MetricInfo metricInfo = aggregationConfSingleMetric.getMetrics().get(0);
                                       metricInfo.setMetricId(newMetricMetadata.getId());
                                       metricInfo.setMetricCode(newMetricMetadata.getMetricCode());
                                       metricInfos.add(metricInfo);
                                   }
                                   aggregationConfSingleMetric.setMetrics(metricInfos);
                                   //9.重新构造入口实体
                                   derivativeMetricMetadata.setAggregationConfObject(aggregationConfSingleMetric);
                                   break;
                               case DELTA_METRIC:
                                   // A delta metric is re-pointed the same way as a single metric,
                                   // except that its top-level metric fields are left unchanged.
                                   AggregationConfDeltaMetric aggregationConfDeltaMetric = (AggregationConfDeltaMetric)derivativeMetricMetadata.getAggregationConfObject();
                                   //重新关联指标id
                                   List<MetricInfo> metricInfoDeltas = new ArrayList<>();
                                   if(CollectionUtils.isNotEmpty(aggregationConfDeltaMetric.getMetrics())) {
                                       MetricInfo metricInfo = aggregationConfDeltaMetric.getMetrics().get(0);
                                       metricInfo.setMetricId(newMetricMetadata.getId());
                                       metricInfo.setMetricCode(newMetricMetadata.getMetricCode());
                                       metricInfoDeltas.add(metricInfo);
                                   }
                                   aggregationConfDeltaMetric.setMetrics(metricInfoDeltas);
                                   //重新构造入口实体
                                   derivativeMetricMetadata.setAggregationConfObject(aggregationConfDeltaMetric);
                                   break;
                               case COMPOUND_METRIC:
                                   // A compound metric can combine several metrics; only entries
                                   // whose code equals the original's unsuffixed code are
                                   // re-pointed.
                                   AggregationConfCompoundMetric aggregationConfCompoundMetric = (AggregationConfCompoundMetric)derivativeMetricMetadata.getAggregationConfObject();
                                   //重新关联指标id
                                   for (MetricInfo metric : aggregationConfCompoundMetric.getMetrics()) {
                                       if(metric.getMetricCode().equals(metadata.getMetricCode())){
                                           metric.setMetricId(newMetricMetadata.getId());
                                           metric.setMetricCode(newMetricMetadata.getMetricCode());
                                       }
                                   }
                                   //校验组合指标聚合规则
                                   Set<Long> ids = aggregationConfCompoundMetric.getMetrics().stream().map(MetricInfo::getMetricId).collect(Collectors.toSet());
                                   // The metadata of every id the compound metric still references
                                   // is loaded and passed to the scope check.
                                   List<Metadata> metricMetadataInfoByIds = metadataMapper.getMetricMetadataInfoByIds(ids);
                                   try {
                                       metadataService.judgeCompoundMetricScope(derivativeMetricMetadata, metricMetadataInfoByIds);
                                   }catch (BaseException b) {
                                       // Inside the switch, continue moves on to the next derived
                                       // metric, so a compound metric that fails the check is not
                                       // inserted or given rules for this target.
                                       continue;
                                   }
                                   //重新构造入口实体
                                   derivativeMetricMetadata.setAggregationConfObject(aggregationConfCompoundMetric);
                                   break;
                               default:
                                   break;
                           }
                           // Every rebuilt derived metric is scoped to targets and inserted as a
                           // new row of its original type.
                           derivativeMetricMetadata.setMetricScope(ScopeEnum.TARGET.getValue());
                           //提交插入新的指标
                           derivativeMetricMetadata.setId(null);
                           derivativeMetricMetadata.setMetricType(derivativeMetric.getMetricType());
                           // The derived metric gets the same single-target list as the original
                           // metric it was rebuilt from.
                           derivativeMetricMetadata.setTargetList(metricMetadata.getTargetList());

                           // The lookup uses the code as copied from the stored derived metric,
                           // before any suffix. If a compound metric was already inserted under
                           // that code, that row is deleted and the code stays as it is. Otherwise
                           // the target name is appended, as for the original.
                           if (compoundMetricMap.get(derivativeMetricMetadata.getMetricCode()) != null) {
                               //复合指标插入前删除老的复合指标
                               metadataService.deleteMetricMetadata(110L, 2L, compoundMetricMap.get(derivativeMetricMetadata.getMetricCode()), true);
                           }else {
                               //添加code后缀标识
                               derivativeMetricMetadata.setMetricCode(derivativeMetric.getMetricCode() + "_" + targetEntry.getKey());
                           }
                           //插入衍生指标
                           MetricMetadata newDerivativeMetricMetadata = metadataService.insertMetricMedata(metadata.getAccountId(), metadata.getCreationUserId(), derivativeMetricMetadata);
                           // Like the original, the new derived metric belongs to the original
                           // metric's account and creator.
                           log.info("插入新衍生指标：{}",newDerivativeMetricMetadata);
                           //衍生指标是复合指标，放入map中,若重复覆盖
                           if (MetricTypeEnum.getMetricTypeEnumByValue(metricType).equals(MetricTypeEnum.COMPOUND_METRIC)) {
                               // Only compound metrics are recorded; a later insert under the same
                               // code overwrites the stored id.
                               compoundMetricMap.put(newDerivativeMetricMetadata.getMetricCode(), newDerivativeMetricMetadata.getId());
                           }
                           //10.1新插入衍生指标的指标监控规则
                           List<MonitorRuleEntity> derivativeMonitorRuleEntityList = derivativeMonitorRuleEntityMap.get(derivativeMetric.getId());
                           //过滤掉目标监控策略，只留场景监控策略
                           List<MonitorRuleEntity> removeDerivativeMonitorRuleEntityList = new ArrayList<>();
                           // The same filter used for the original's rules is applied to the rules
                           // saved for this derived metric, and their strategy ids are also
                           // collected for deletion.
                           for (MonitorRuleEntity monitorRuleEntity : derivativeMonitorRuleEntityList) {
                               MonitorStrategy monitorStrategyInfoById = monitorStrategyMapper.getMonitorStrategyInfoById(monitorRuleEntity.getMonitorStrategyId());
                               monitorStrategySet.add(monitorRuleEntity.getMonitorStrategyId());
                               Integer strategyScope = monitorStrategyInfoById.getStrategyScope();
                               //目标的监控策略家入过滤
                               if(strategyScope == ScopeEnum.TARGET.getValue()){
                                   Example strategyTargetExample = new Example(MonitorStrategyTargetEntity.class);
                                   Example.Criteria strategyTargetCriteria = strategyTargetExample.createCriteria();
                                   strategyTargetCriteria.andEqualTo("strategyId",monitorStrategyInfoById.getId());
                                   List<MonitorStrategyTargetEntity> monitorStrategyTargetList = monitorStrategyTargetMapper.selectByExample(strategyTargetExample);
                                   //含该目标监控策略累加过滤列表
                                   if(!monitorStrategyTargetList.stream().map(MonitorStrategyTargetEntity::getId).collect(Collectors.toList()).contains(monitorRuleEntity.getMonitorStrategyId())){
                                       removeDerivativeMonitorRuleEntityList.add(monitorRuleEntity);
                                   }
                               }
                           }
                           // Filtered rules are removed from the list stored in the map, so later
                           // targets reuse the filtered list.
                           derivativeMonitorRuleEntityList.removeAll(removeDerivativeMonitorRuleEntityList);

                           // As for the original, only the first remaining rule is copied for this
                           // target.
                           if (CollectionUtils.isNotEmpty(derivativeMonitorRuleEntityList)) {
                               //重新插入衍生指标指标监控规则，规则ID设置为空
                               MonitorRuleEntity monitorRuleEntity = derivativeMonitorRuleEntityList.get(0);
                               // This lookup uses the code after any suffix and after the put
                               // above. When it hits, the strategy of the copied rule is deleted
                               // before the new rule is inserted.
                               if (compoundMetricMap.get(derivativeMetricMetadata.getMetricCode()) != null) {
                                   //删除老复合指标的通用策略
                                   monitorStrategyService.deleteMonitorStrategy(110L, 2L, monitorRuleEntity.getMonitorStrategyId());
                               }
                               // The new rule points at the newly inserted derived metric, this
                               // target and the original metric's model.
                               MonitorSceneRule monitorSceneRule = new MonitorSceneRule();
                               BeanUtils.copyProperties(monitorRuleEntity, monitorSceneRule);
                               monitorSceneRule.setMetricId(newDerivativeMetricMetadata.getId());
                               monitorSceneRule.setTargetId(targetEntry.getValue());
                               monitorSceneRule.setTargetName(targetEntry.getKey());
                               monitorSceneRule.setModelId(metadata.getMetricModel());
                               monitorSceneRule.setId(null);
                               monitorRuleService.insertSceneMonitorRule(monitorRuleEntity.getAccountId(), monitorRuleEntity.getCreationUserId(), monitorSceneRule);
                               log.info("插入新衍生指标监控规则：{}",monitorSceneRule);
                           }
                       }
                   }
               }
            }
            //10.删除老的告警策略
            if(CollectionUtils.isNotEmpty(new ArrayList<>(monitorStrategySet))) {
                // Old strategies are deleted only after all new metrics and rules exist; a set is
                // used so a strategy shared by several rules is deleted once.
                monitorStrategyService.deleteMonitorStrategyList(110L, 2L, new ArrayList<>(monitorStrategySet));
            }
            // The collected strategy ids are logged even when the set was empty and nothing was
            // deleted.
            log.info("删除历史监控策略：{}",monitorStrategySet);
            // Returns true also when no metric matched the history model.
            return true;
        } catch (Exception e) {
            // Any failure in the steps above is rethrown as a BaseException without a code, and
            // the transaction rolls back all deletions and inserts.
            log.error("同步业务场景历史指标失败");
            throw new BaseException();
        }

    }
}
