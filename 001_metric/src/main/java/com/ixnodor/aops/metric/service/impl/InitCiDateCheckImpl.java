/*
 * Keeps a Redis cache of CMDB configuration items (CIs) in line with the CMDB, model by model. At
 * startup each node tries to claim a lock row in the system dictionary table, and only the node
 * whose address ends up in that row runs the full load. Later loads are driven by a status row
 * (redisCiCheck) or by an explicit account (syncCmdbAllTarget), and change events arrive in
 * batches through syncIncrTarget. Each model has a hash "m_model_<modelId>" that maps a CI's key
 * attribute to a small JSON with its id and name, plus per-CI entries keyed
 * "m_<modelId>&<keyAttribute>". Two more dictionary rows hold the reload status and the time of
 * the last applied sync, so later runs know where to resume.
 */
package com.ixnodor.aops.metric.service.impl;

import static com.ixnodor.aops.metric.enums.CmdbSchemaEnum.CIID;
import static com.ixnodor.aops.metric.enums.CmdbSchemaEnum.CINAME;
import static com.ixnodor.aops.metric.enums.CmdbSchemaEnum.CONTENT;
import static com.ixnodor.aops.metric.enums.CmdbSchemaEnum.EVENTTIME;
import static com.ixnodor.aops.metric.enums.CmdbSchemaEnum.EVENTTYPE;
import static com.ixnodor.aops.metric.enums.CmdbSchemaEnum.MODELID;
import static com.ixnodor.aops.metric.enums.CmdbSchemaEnum.MODELNAME;
import static com.ixnodor.aops.metric.enums.CmdbSchemaEnum.SUBEVENTTYPE;
import static com.ixnodor.aops.metric.enums.CmdbSchemaEnum.UPDATETIME;

import com.ixnodor.aops.metric.common.BaseException;
import com.ixnodor.aops.metric.entity.MonitorMenuEntity;
import com.ixnodor.aops.metric.entity.MonitorStrategyTargetEntity;
import com.ixnodor.aops.metric.entity.SystemDictEntity;
import com.ixnodor.aops.metric.entity.TargetMetric;
import com.ixnodor.aops.metric.enums.CMDBEventTypeEnum;
import com.ixnodor.aops.metric.enums.CMDBSubEventTypeEnum;
import com.ixnodor.aops.metric.enums.CmdbSchemaEnum;
import com.ixnodor.aops.metric.mapper.mysql.MonitorMenuMapper;
import com.ixnodor.aops.metric.mapper.mysql.MonitorStrategyTargetMapper;
import com.ixnodor.aops.metric.mapper.mysql.SystemDictMapper;
import com.ixnodor.aops.metric.mapper.mysql.TargetMetricMapper;
import com.ixnodor.aops.metric.model.DataSource;
import com.ixnodor.aops.metric.service.DataSourceService;
import com.ixnodor.aops.metric.service.InitCiDateCheck;
import com.ixnodor.aops.metric.service.ResourceService;
import com.ixnodor.aops.metric.service.SceneService;
import com.ixnodor.aops.metric.util.JsonMapperUtils;
import com.ixnodor.aops.metric.util.RedisUtil;
import com.ixnodor.cmdb.rpc.api.CiRpcService;
import com.ixnodor.cmdb.rpc.api.ModelDataRpcService;
import com.ixnodor.cmdb.rpc.pojo.vo.ModelGroupListVo;
import com.ixnodor.cmdb.rpc.pojo.vo.PageResponseVo;
import com.ixnodor.cmdb.rpc.pojo.vo.ResponseMessage;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.pagehelper.PageInfo;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.xxl.job.core.util.IpUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.dubbo.config.annotation.DubboReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

import tk.mybatis.mapper.entity.Example;

/**
 * 检测cmdb资源列表是否已加载到redis
 */
@Service
public class InitCiDateCheckImpl implements InitCiDateCheck {
    private static final Logger log = LoggerFactory.getLogger(InitCiDateCheckImpl.class);


    @Autowired
    private RedisUtil redisUtil;

    @Autowired
    private SystemDictMapper systemDictMapper;

    @Autowired
    private ResourceService resourceService;

    @Autowired
    private DataSourceService dataSourceService;

    @Autowired
    private MonitorMenuMapper monitorMenuMapper;

    @Autowired
    private TargetMetricMapper targetMetricMapper;

    @Autowired
    private MonitorStrategyTargetMapper monitorStrategyTargetMapper;

    @Autowired
    private SceneService sceneService;

    /**
     * Both CMDB RPC clients read the same address, version and group properties; the address
     * defaults to empty and the version defaults to 1.0.0.
     */
    @DubboReference(url = "${dubbo.rpc.subscribe.cmdb.address:}", version = "${dubbo.rpc.subscribe.cmdb.version:1.0.0}", group = "${dubbo.rpc.subscribe.cmdb.groupName}")
    private ModelDataRpcService modelDataRpcService;

    @DubboReference(url = "${dubbo.rpc.subscribe.cmdb.address:}", version = "${dubbo.rpc.subscribe.cmdb.version:1.0.0}", group = "${dubbo.rpc.subscribe.cmdb.groupName}")
    private CiRpcService ciRpcService;

    /**
     * How long a lock row stays valid after its modifiedTime; the value is also stored as the
     * row's diffTime when this node takes the lock.
     */
    @Value("${redis.init.lock.timeout.seconds:300}")
    private long timeoutSeconds;

    /**
     * Identifies this node in the lock row; when the property is empty, initRedisCi fills it with
     * the local host address before the lock is read.
     */
    @Value("${server.host:}")
    private String curIp;

    /**
     * Model id whose deleted CIs also get their scene metrics removed in delRedisCIlist.
     */
    @Value("${cmdb.metricScene:METRIC_SCENE}")
    private String metricScene;

    /**
     * Runs once after injection. It reads the lock row, takes it over if it is absent or expired,
     * and then continues only if the stored owner equals curIp.
     */
    @PostConstruct
    private void initRedisCi() {
        if (StringUtils.isEmpty(curIp)) {
            curIp = IpUtil.getLocalAddress().getHostAddress();
        }
        SystemDictEntity initLockSystemDictEntity = new SystemDictEntity();
        initLockSystemDictEntity.setName("all_sync_redis_lock");
        initLockSystemDictEntity.setAccountId(110L);

        try {
            // The row is looked up by name and the fixed account id 110; when no row matches, the
            // result is null.
            SystemDictEntity systemDictEntity = systemDictMapper.selectOne(initLockSystemDictEntity);
            long maxLockTime = 0L;
            if (systemDictEntity != null) {
                // The lock expires timeoutSeconds after its last write: with the default of 300
                // and a modifiedTime of T ms, maxLockTime is T + 300000.
                maxLockTime = systemDictEntity.getModifiedTime().getTime() + timeoutSeconds * 1000L;
            }
            // A missing row or an expired one lets this node write its own address. A live row
            // held by another node is left untouched, and this node then returns below.
            if (systemDictEntity == null || System.currentTimeMillis() > maxLockTime) {
                initLockSystemDictEntity.setDiffTime(timeoutSeconds);
                initLockSystemDictEntity.setValue(curIp);
                initLockSystemDictEntity.setModifiedTime(new Date());
                updateAndInsertLockIp(initLockSystemDictEntity);
                SystemDictEntity initLockSystemCondition = new SystemDictEntity();
                initLockSystemCondition.setName("all_sync_redis_lock");
                initLockSystemCondition.setAccountId(110L);
                // The row is read again after the upsert, so the owner check below uses whatever
                // value is stored, not the entity this node just built.
                systemDictEntity = systemDictMapper.selectOne(initLockSystemCondition);
            }
            String curLockIp = systemDictEntity.getValue();
            // Only the node named in the lock row performs the full load; every other node logs
            // and stops here.
            if (!curIp.equals(curLockIp)) {
                log.info("非master->消息丢弃 masterNode:{}, currentNode:{}", curLockIp, curIp);
                return;
            }
            int resCount = updateTargetList();
            if (resCount > 0) {
                log.info("initRedisCi 初始化redis成功，更新：{}条", resCount);
            }
        } catch (Exception e) {
            log.error("RedisSub judge master init error{}", e);
        }
    }

    /**
     * A missing or "0" status row triggers a full reload. Afterwards the row is set to "1" when at
     * least one model write succeeded and to "0" otherwise, so a failed load is retried on the
     * next call.
     */
    @Override
    public void redisCiCheck() {
        try {
            String status = (String) getRedisStatus();
            // A status value that is not numeric makes parseInt throw, which surfaces as
            // BaseException 1080001 below.
            if (status == null || Integer.parseInt(status) == 0) {
                int resInit = updateTargetList();
                int res = resInit > 0 ? 1 : 0;
                updateRedisStatus(String.valueOf(res));
            }
        } catch (Exception e) {
            log.error("InitCiDateCheckImpl redisCiCheck init error{}", e);
            throw new BaseException(1080001L);
        }
    }

    private SystemDictEntity getRedisStatusSystemDict() {
        SystemDictEntity redisStatusSystemDictEntity = new SystemDictEntity();
        redisStatusSystemDictEntity.setName("all_sync_redis_status");
        redisStatusSystemDictEntity.setAccountId(110L);
        return redisStatusSystemDictEntity;
    }

    /**
     * Full resync for one account: every model id in its model tree is fetched and written with
     * isAll true, which also prunes cached keys and fields the CMDB no longer has.
     */
    @Override
    public void syncCmdbAllTarget(long accountId) {
        List<ModelGroupListVo> modelGroupListVos = null;
        try {
            modelGroupListVos = modelDataRpcService.getModelList(String.valueOf(accountId));
        } catch (Exception e) {
            // An RPC failure is only logged and leaves the list null, so the method then does
            // nothing.
            log.error("syncCmdbAllTarget getModelList error{}", e);
        }
        if (CollectionUtils.isNotEmpty(modelGroupListVos)) {
            Set<String> modelIds = Sets.newHashSet();
            getAllModelIds(modelGroupListVos, modelIds);
            modelIds.forEach(modelId -> {
                PageResponseVo pageResponseVo = new PageResponseVo();
                try {
                    pageResponseVo = resourceService.getPageResponseVo(String.valueOf(accountId), modelId, null, null, null);
                    log.debug(new ObjectMapper().writeValueAsString(pageResponseVo));
                } catch (Exception e) {
                    log.error("InitCiDateCheckImpl syncCmdbAllTarget ModelDataRpcService getCiList error is", e);
                    // Throwing inside forEach stops the loop, so models later in the HashSet's
                    // iteration order are not synced after one failure.
                    throw new BaseException(1070002L);
                }
                if (pageResponseVo != null && CollectionUtils.isNotEmpty(pageResponseVo.getList())) {
                    List<Map<String, Object>> ciMap = pageResponseVo.getList();
                    setRedisCIlist(modelId, ciMap, true);
                }
            });
        }
    }

    /**
     * Applies a batch of CMDB change events. They are grouped by model id, and each event must
     * carry a model id or toString throws a NullPointerException. CI additions and removals are
     * collected per model and written at the end of each group.
     */
    @Override
    public void syncIncrTarget(List<Map<String, Object>> cmdbCiChangeList) {
        Map<String, List<Map<String, Object>>> cmdbCiMap = cmdbCiChangeList.stream().collect(Collectors.groupingBy(item -> item.get(MODELID.getCmdbColumn()).toString()));
        // Last applied event time in milliseconds, or null when no row exists or the read failed.
        Object finalLastUpdateTime = getLastTime();
        AtomicBoolean res = new AtomicBoolean(false);
        // Starts from the last sync time, so the stored time only moves forward even if every
        // event in the batch is older.
        AtomicLong maxEventTime = new AtomicLong(finalLastUpdateTime == null ? 0L : (Long) finalLastUpdateTime);
        cmdbCiMap.forEach((k, v) -> {
            List<Map<String, Object>> modelAddList = Lists.newArrayList();
            List<Map<String, Object>> modelRemoveList = Lists.newArrayList();
            v.forEach(item -> {
                // Model-level events update the menu entry and data sources for that model, and a
                // PUT also reloads all of its CIs.
                if (CMDBEventTypeEnum.getByType((Integer) item.get(EVENTTYPE.getCmdbColumn())) == CMDBEventTypeEnum.MODEL) {
                    String modelId = item.get(MODELID.getCmdbColumn()).toString();
                    // The data source list is fetched before the switch because both the PUT and
                    // the DEL branch use it.
                    PageInfo<DataSource> dataSourcePageInfo = dataSourceService.listDataSources(110L, 2L, modelId, null, null, true);
                    MonitorMenuEntity monitorMenuEntity = new MonitorMenuEntity();
                    switch (CMDBSubEventTypeEnum.getByType((Integer) item.get(SUBEVENTTYPE.getCmdbColumn()))) {
                        case PUT:
                            Map<String, Object> ciMap = (Map<String, Object>) item.get(CONTENT.getCmdbColumn());
                            String modelName = ciMap.get(MODELNAME.getCmdbColumn()).toString();
                            if (StringUtils.isNotEmpty(modelName)) {
                                monitorMenuEntity.setName(modelName);
                                monitorMenuEntity.setModelId(modelId);
                                monitorMenuEntity.setModifiedTime(new Date());
                                Example example = new Example(MonitorMenuEntity.class);
                                Example.Criteria criteria = example.createCriteria();
                                criteria.andEqualTo("modelId", modelId);
                                // updateByExampleSelective writes only the fields that are set
                                // (name, modelId, modifiedTime) to every menu row with this
                                // modelId.
                                monitorMenuMapper.updateByExampleSelective(monitorMenuEntity, example);
                            }
                            if (dataSourcePageInfo != null && CollectionUtils.isNotEmpty(dataSourcePageInfo.getList())) {
                                List<DataSource> dataSources = dataSourcePageInfo.getList();
                                dataSources.forEach(dataSource ->
                                        dataSourceService.getDataSource(110L, 2L, dataSource.getId(), true));
                            }
                            PageResponseVo pageResponseVo = new PageResponseVo();
                            try {
                                // Same full reload as syncCmdbAllTarget, but always for account
                                // 110. An RPC failure throws out of the whole batch, so later
                                // events are not applied and the last time is not stored.
                                pageResponseVo = resourceService.getPageResponseVo(String.valueOf(110L), modelId, null, null, null);
                                log.debug(new ObjectMapper().writeValueAsString(pageResponseVo));
                            } catch (Exception e) {
                                log.error("InitCiDateCheckImpl syncCmdbAllTarget ModelDataRpcService getCiList error is", e);
                                throw new BaseException(1070002L);
                            }
                            if (pageResponseVo != null && CollectionUtils.isNotEmpty(pageResponseVo.getList())) {
                                List<Map<String, Object>> ciListMap = pageResponseVo.getList();
                                setRedisCIlist(modelId, ciListMap, true);
                            }
                            break;
                        case DEL:
                            monitorMenuEntity.setModelId(modelId);
                            // tk.mybatis delete uses the entity's non-null fields as the
                            // condition, so every menu row with this modelId is removed.
                            monitorMenuMapper.delete(monitorMenuEntity);
                            if (dataSourcePageInfo != null && CollectionUtils.isNotEmpty(dataSourcePageInfo.getList())) {
                                List<DataSource> dataSources = dataSourcePageInfo.getList();
                                dataSources.forEach(dataSource ->
                                        dataSourceService.disableDataSource(110L, 2L, dataSource.getId()));
                            }
                            break;
                        default:
                            break;
                    }
                }
                // CI events are stamped before caching: the event time becomes the metric
                // update-time column, and the CI id and model id are copied from the event
                // envelope into the content map.
                if (CMDBEventTypeEnum.getByType((Integer) item.get(EVENTTYPE.getCmdbColumn())) == CMDBEventTypeEnum.CI) {
                    Map<String, Object> ciMap = (Map<String, Object>) item.get(CONTENT.getCmdbColumn());
                    ciMap.put(UPDATETIME.getMetricColumn(), item.get(EVENTTIME.getCmdbColumn()));
                    ciMap.put(CIID.getCmdbColumn(), item.get(CIID.getMetricColumn()));
                    ciMap.put(MODELID.getCmdbColumn(), item.get(MODELID.getCmdbColumn()));
                    // 判断当前数据时间是否小于最新同步时间，小于则不更新
                    if (finalLastUpdateTime == null || (Long) item.get(EVENTTIME.getCmdbColumn()) > (Long) finalLastUpdateTime) {
                        // Tracks the newest event time that was actually applied, for storage
                        // after all models are processed.
                        maxEventTime.accumulateAndGet((Long) item.get(EVENTTIME.getCmdbColumn()), Math::max);
                        switch (CMDBSubEventTypeEnum.getByType((Integer) item.get(SUBEVENTTYPE.getCmdbColumn()))) {
                            case PUT: //修改
                                // Cached model-hash entries with the same ci_id are dropped before
                                // the updated CI is added, so a changed key attribute leaves no
                                // stale field or CI entry behind.
                                delInvalidCi(item.get(MODELID.getCmdbColumn()).toString(), ciMap);
                                modelAddList.add(ciMap);
                                break;
                            case DEL: //删除
                                modelRemoveList.add(ciMap);
                                break;
                            case ADD: //新增
                                modelAddList.add(ciMap);
                                break;
                            default:
                                break;
                        }
                    }
                }

            });
            // Within a model, additions are written before removals. Each set replaces the flag,
            // so the final value reflects the last write attempted across all models.
            if (CollectionUtils.isNotEmpty(modelAddList)) {
               res.set(setRedisCIlist(k, modelAddList, false));
            }
            if (CollectionUtils.isNotEmpty(modelRemoveList)) {
                res.set(delRedisCIlist(k, modelRemoveList));
            }
        });
        // When that last write failed, nothing is recorded and the same time window is eligible
        // again in the next batch.
        if (res.get()) {
            // The newest applied event time is stored, capped at the wall-clock time.
            updateAndInsertLastTime(Math.min(maxEventTime.get(), System.currentTimeMillis()));
        }
    }

    /**
     * Stores the given time as the modifiedTime of the last-sync row, through the mapper's upsert
     * method. Errors are logged and swallowed, so the caller never sees a failure.
     */
    @Transactional(propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public void updateAndInsertLastTime(long lastUpdateTime) {
        try {
            SystemDictEntity systemDictEntity = getSystemDictEntity();
            systemDictEntity.setModifiedTime(new Date(lastUpdateTime));
            systemDictMapper.updateAndInsertLastTime(systemDictEntity);
        } catch (Exception e) {
            log.error("updateAndInsertLastTime error {}", e);
        }
    }

    /**
     * Reuses the same upsert mapper method for the status row, putting "1" or "0" in its value and
     * the current time in modifiedTime; errors are swallowed.
     */
    @Transactional(propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public void updateRedisStatus(String status) {
        try {
            SystemDictEntity systemDictEntity = getRedisStatusSystemDict();
            systemDictEntity.setValue(status);
            systemDictEntity.setModifiedTime(new Date());
            systemDictMapper.updateAndInsertLastTime(systemDictEntity);
        } catch (Exception e) {
            log.error("updateRedisStatus error {}", e);
        }
    }

    /**
     * Returns the last-sync time as a boxed Long in milliseconds, taken from the row's
     * modifiedTime, or null when the row is missing or the query fails.
     */
    private Object getLastTime() {
        Object lastUpdateTime = null;
        try {
            SystemDictEntity systemDictEntity = systemDictMapper.selectOne(getSystemDictEntity());
            if (systemDictEntity != null) {
                lastUpdateTime = systemDictEntity.getModifiedTime().getTime();
            }
        } catch (Exception e) {
            log.error("getLastTime error {}", e);
        }
        return lastUpdateTime;
    }

    /**
     * Returns the status row's value string, or null when the row is missing or the query fails.
     * Callers treat null the same as "0".
     */
    private Object getRedisStatus() {
        Object status = null;
        try {
            SystemDictEntity systemDictEntity = systemDictMapper.selectOne(getRedisStatusSystemDict());
            if (systemDictEntity != null) {
                status = systemDictEntity.getValue();
            }
        } catch (Exception e) {
            log.error("getLastTime error {}", e);
        }
        return status;
    }

    /**
     * Identifies the last-sync row by account, name and value; the time itself lives in
     * modifiedTime, not in value.
     */
    private SystemDictEntity getSystemDictEntity() {
        SystemDictEntity systemDictEntity = new SystemDictEntity();
        systemDictEntity.setAccountId(110L);
        systemDictEntity.setName("同步cmdb最后更新时间");
        systemDictEntity.setValue("redis_ci_last_update_time");
        return systemDictEntity;
    }

    /**
     * Walks the model group tree. An entry with a non-empty modelId is a model, and any other
     * entry is treated as a group whose children are walked recursively. Every id goes into the
     * one set passed in, so duplicates collapse.
     */
    private Set<String> getAllModelIds(List<ModelGroupListVo> modelGroupListVos, Set<String> modelIds) {
        modelGroupListVos.forEach(item -> {
            if (StringUtils.isNotEmpty(item.getModelId())) {
                modelIds.add(item.getModelId());
            } else {
                modelIds.addAll(getAllModelIds(item.getChildren(), modelIds));
            }
        });
        return modelIds;
    }


    /**
     * Full reload for account 110 that returns the number of successful model writes, up to two
     * per model. For each model, CIs changed before the last sync time are written with pruning
     * (isAll true), and CIs changed between that time and now are then appended. For example,
     * three models with both writes succeeding give 6.
     */
    public int updateTargetList() {
            AtomicInteger res = new AtomicInteger();
        try {
            List<ModelGroupListVo> modelGroupListVos = resourceService.getModelList(110L);
            if (CollectionUtils.isNotEmpty(modelGroupListVos)) {
                Set<String> modelIds = Sets.newHashSet();
                getAllModelIds(modelGroupListVos, modelIds);
                Object preUpdateTime = getLastTime();
                // With no stored time, or one that is zero or negative, the split point is now.
                // The history window then covers everything and the append window is nearly empty.
                if (preUpdateTime == null || Long.parseLong(preUpdateTime.toString()) <= 0) {
                    preUpdateTime = System.currentTimeMillis();
                }
                Long lastUpdateTime = null;
                for (String modelId : modelIds) {
                    // History window [0, preUpdateTime): this write prunes Redis, so it has to run
                    // before the append for the same model.
                    ResponseMessage<List<Map<String, Object>>> historyTarget = ciRpcService.getCiListByTime(String.valueOf(110L), null, modelId, 0L, Long.parseLong(preUpdateTime.toString()), null);
                    if (historyTarget != null && CollectionUtils.isNotEmpty(historyTarget.getData())) {
                        boolean isOk = setRedisCIlist(modelId, historyTarget.getData(), true);
                        if (isOk) {
                            res.getAndIncrement();
                        }
                    }
                    // The upper bound is fixed once, at the first model, so every model shares the
                    // same window end and the stored time matches it.
                    if (lastUpdateTime == null) {
                        lastUpdateTime = System.currentTimeMillis();
                    }
                    // Append window [preUpdateTime, lastUpdateTime): CIs that changed since the
                    // previous sync are added without pruning.
                    ResponseMessage<List<Map<String, Object>>> newTargetList = ciRpcService.getCiListByTime(String.valueOf(110L), null, modelId, Long.parseLong(preUpdateTime.toString()), lastUpdateTime, null);
                    if (newTargetList != null && CollectionUtils.isNotEmpty(newTargetList.getData())) {
                        boolean isNewOk = setRedisCIlist(modelId, newTargetList.getData(), false);
                        if (isNewOk) {
                            res.getAndIncrement();
                        }
                    }
                }
                // The time is stored only when at least one model was iterated; an empty model set
                // leaves the old value in place.
                if (null != lastUpdateTime) {
                    updateAndInsertLastTime(lastUpdateTime);
                }
            }
        } catch (Exception e) {
            // Any failure makes the whole run count as zero, so redisCiCheck writes status "0" and
            // a later check reloads again.
            res.set(0);
            new BaseException(1080002L);
            log.error("InitCiDateCheckImpl redisCiCheck init error{}", e);
        } finally {
            return res.get();
        }
    }

    /**
     * 同步targetList到Redis
     *
     * @param modelId    模型名
     * @param targetList 同步的targetList列表
     * @param isAll      true为全量同步（清理Redis中多余的数据），false为追加
     * @return 是否写入成功
     */
    private boolean setRedisCIlist(String modelId, List<Map<String, Object>> targetList, boolean isAll) {
        // processAlert turns the CMDB rows into cache entries keyed by their Redis key. The model
        // hash is written first, then all CI entries in one pipeline, and with isAll three pruning
        // passes follow.
        boolean res = false;
        try {
            if (CollectionUtils.isNotEmpty(targetList)) {
                Map<Object, Map<String, Object>> ciDataMap = resourceService.processAlert(110L, modelId, targetList);
                if (MapUtils.isNotEmpty(ciDataMap)) {
                    // 加载ciList
                    setRedisModelList(modelId, ciDataMap);
                    res = redisUtil.hmsetPipelined(ciDataMap);
                    if (isAll) {
                        // 判断Redis缓存ciList-Key与cmdbCI关键Key一致性（Redis中Key-List多了或者少了都需要处理）
                        Set<Object> hkey = redisUtil.hkey("m_model_" + modelId);
                        Set<Object> cmdbKey = ciDataMap.keySet();
                        Set<Object> keys = new HashSet<>();
                        //处理cmdb中key与redis中key格式不一致情况
                        hkey.forEach(key -> keys.add("m_" + modelId + "&" + key));
                        keys.removeAll(cmdbKey);
                        if (CollectionUtils.isNotEmpty(keys)) {
                            redisUtil.hdelPipelined(keys);
                            log.info("初始化时Redis缓存ciList-Key与cmdbCI关键Key不一致，已删除keys:{}", hkey.toString());
                        }
                        // 判断Redis缓存ciKey-List与cmdbCI关键Key一致性（Redis中Key-List多了或者少了都需要处理）
                        Set<Object> cmdbModelKey = new HashSet<>();
                        // Any model-hash field whose key attribute is absent from the fresh data
                        // is removed from "m_model_<modelId>".
                        ciDataMap.forEach((k, v) -> cmdbModelKey.add(v.get(CmdbSchemaEnum.CRUXATTR.getMetricColumn())));
                        hkey.removeAll(cmdbModelKey);
                        if (CollectionUtils.isNotEmpty(hkey)) {
                            redisUtil.hdel("m_model_" + modelId, hkey.toArray());
                            log.info("初始化时Redis缓存ciKey-List与cmdbCI关键Key不一致，已删除h_keys:{}", hkey.toString());
                        }
                        // 判断Redis缓存CI中Value与cmdbCI值一致性
                        Map<Object, Set<String>> ciDataSet = new HashMap<>();
                        // For each cached CI, fields missing from the fresh CMDB data are
                        // collected for deletion. If the cache holds ci_id, ip and owner but the
                        // CMDB now sends ci_id and ip, then owner is removed.
                        List<Map<String, Object>> redisCiList = resourceService.getModelCIList(modelId);
                        for (Map<String, Object> redisCiDetail : redisCiList) {
                            Set<String> invalidItem = new HashSet<>();
                            Map<String, Object> cmdbCiDetail = ciDataMap.get("m_" + modelId + "&" + redisCiDetail.get(CmdbSchemaEnum.CRUXATTR.getMetricColumn()));
                            Set<String> cmdbCiDetailKey = cmdbCiDetail.keySet();
                            redisCiDetail.keySet().forEach(m -> {
                                if (!cmdbCiDetailKey.contains(m)) {
                                    invalidItem.add(m);
                                }
                            });
                            ciDataSet.put("m_" + modelId + "&" + redisCiDetail.get(CmdbSchemaEnum.CRUXATTR.getMetricColumn()), invalidItem);
                        }
                        // With isAll, the returned flag is replaced by the result of this field
                        // cleanup, not the earlier write.
                        res = redisUtil.hdelPipelinedHashKey(ciDataSet);
                    }
                }
            }
        } catch (Exception e) {
            // Errors are logged and the flag is returned as it stood when the error occurred.
            log.error("InitCiDateCheckImpl setRedisCIlist targetList:{} error{}", targetList.toString(), e);
        }
        return res;
    }

    /**
     * 同步ModelList
     *
     * @param modelId
     * @param targetList
     */
    private void setRedisModelList(String modelId, Map<Object, Map<String, Object>> targetList) {
        // Builds one field per CI, keyed by its key attribute as a string, whose value is JSON
        // holding ci id and name; a missing value becomes the text "null". Errors are only logged,
        // so the caller still writes the CI entries.
        try {
            Map<String, Object> targetModelMap = new HashMap<>();
            targetList.forEach((k, v) -> {
                Map<Object, Object> ciMap = Maps.newHashMap();
                ciMap.put(CIID.getCmdbColumn(), String.valueOf(v.get(CIID.getCmdbColumn())));
                ciMap.put(CINAME.getCmdbColumn(), String.valueOf(v.get(CINAME.getCmdbColumn())));
                targetModelMap.put(String.valueOf(v.get(CmdbSchemaEnum.CRUXATTR.getMetricColumn())), JsonMapperUtils.toJSONString(ciMap));
            });
            redisUtil.hmset("m_model_" + modelId, targetModelMap);
        } catch (Exception e) {
            log.error("InitCiDateCheckImpl setRedisModelList targetList:{} error{}", targetList.toString(), e);
        }

    }


    /**
     * 删除targetList在Redis中的缓存及关联的指标、策略数据
     *
     * @param modelId
     * @param targetList
     * @return 是否删除成功
     */
    private boolean delRedisCIlist(String modelId, List<Map<String, Object>> targetList) {
        // Uses processAlert to derive the Redis keys and key attributes of the removed CIs. It
        // deletes their model-hash fields and CI entries, then scene metrics for the metricScene
        // model, then their target-metric and strategy-target rows.
        boolean res = false;
        try {
            if (CollectionUtils.isNotEmpty(targetList)) {
                Map<Object, Map<String, Object>> ciDataMap = resourceService.processAlert(110L, modelId, targetList);
                if (MapUtils.isNotEmpty(ciDataMap)) {
                    // 删除ModelList
                    delRedisModelList(modelId, ciDataMap);
                    // 删除CIList
                    Set<Object> targetNameSet = ciDataMap.keySet();
                    // The returned flag comes only from this Redis deletion; the database deletes
                    // after it do not change it.
                    res = redisUtil.hdelPipelined(targetNameSet);
                    log.info("  CMDB已删除keys:{}", targetNameSet.toString());
                    // Scene metric ids are read from the raw event maps under "ci_id", while the
                    // database deletes below use "ci_id" from the processed map.
                    if (modelId.equals(metricScene)) {
                        for (Map<String, Object> map : targetList) {
                            sceneService.deleteSceneMetric(110L, 2L, String.valueOf(map.get("ci_id")));
                        }
                    }
                    Example targetMetricExample = new Example(TargetMetric.class);
                    Example.Criteria targetMetricCriteria = targetMetricExample.createCriteria();
                    List<Object> ciIdList = new ArrayList<>();
                    ciDataMap.forEach((k, v) -> ciIdList.add(v.get("ci_id")));
                    // orIn adds a single IN condition on ciId covering every removed CI, so one
                    // delete statement is issued per table.
                    targetMetricCriteria.orIn("ciId", ciIdList);
                    targetMetricMapper.deleteByExample(targetMetricExample);

                    Example targetStrategyExample = new Example(MonitorStrategyTargetEntity.class);
                    Example.Criteria targetStrategyCriteria = targetStrategyExample.createCriteria();
                    targetStrategyCriteria.orIn("ciId", ciIdList);
                    monitorStrategyTargetMapper.deleteByExample(targetStrategyExample);
                }
            }
        } catch (Exception e) {
            log.error("InitCiDateCheckImpl delRedisCIlist targetList:{} error{}", targetList.toString(), e);
        }
        return res;
    }

    /**
     * Removes the removed CIs' fields, named by their key attribute in string form, from the model
     * hash; errors are logged and swallowed.
     */
    private void delRedisModelList(String modelId, Map<Object, Map<String, Object>> targetList) {
        try {
            List<Object> targets = new ArrayList<>();
            targetList.forEach((k, v) -> targets.add(String.valueOf(v.get(CmdbSchemaEnum.CRUXATTR.getMetricColumn()))));
            log.info("CMDB删除targetNames:{}", targets.toString());
            redisUtil.hdel("m_model_" + modelId, targets.toArray());

        } catch (Exception e) {
            log.error("InitCiDateCheckImpl delRedisModelList targetList:{} error{}", targetList.toString(), e);
        }

    }

    /**
     * Unlike the other upserts, this one rethrows as BaseException, so initRedisCi's catch logs it
     * and this node does not run the load.
     */
    @Transactional(propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public int updateAndInsertLockIp(SystemDictEntity initLockSystemDictEntity) {
        int res = 0;
        try {
            res = systemDictMapper.updateAndInsertIp(initLockSystemDictEntity);
        } catch (Exception e) {
            log.error("DataSourceService listModelAttr accountId {} modelAttrQuery {} exception [{}]",
                    110L, e);
            throw new BaseException(e);
        }
        return res;
    }


    /**
     * 删除模型缓存中与当前CI的ci_id相同的旧条目及其CI缓存
     *
     * @param modelId 模型id
     * @param ciMap   变更后的CI数据
     */
    private void delInvalidCi(String modelId, Map<String, Object> ciMap) {
        // Scans the whole model hash and parses each value as JSON. Every field whose ci_id equals
        // the changed CI's ci_id is removed, along with its per-CI entry "m_<modelId>&<field>".
        HashSet<String> removeSet = new HashSet<>();
        Map<Object, Object> modelDetail = redisUtil.hmget("m_model_" + modelId);
        log.info("remove invalid ci:key:{},num:{}m_model_" + modelId, modelDetail.size());
        modelDetail.forEach((k, v) -> {
            JsonNode valueJson = JsonMapperUtils.getJsonNodeFromJson(v.toString());
            JsonNode currCiId = valueJson.get("ci_id");
            // ci_id values are compared as text, so a numeric id 42 in the JSON matches a Long 42
            // in the event.
            if (ciMap.get("ci_id").toString().equals(currCiId.asText())) {
                removeSet.add(k.toString());
                redisUtil.del("m_" + modelId + "&" + k);
            }
        });
        // Fields are removed in one call after the scan, not while iterating over the map read
        // from Redis.
        redisUtil.hdel("m_model_" + modelId, removeSet.toArray());
        log.info("remove invalid ci: key:{},num:{}m_model_" + modelId, removeSet.size());
    }
}
