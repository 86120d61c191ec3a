/*
 * Serves health views of monitored models and targets: a current status and score, a weighted
 * formula string, and score series split into time buckets. Status rows come from the MySQL health
 * mapper, scores from the ClickHouse health message mapper, and formula weights from metadata
 * linked to the model's monitor strategies. getHealth and the formula helpers feed both
 * getHealthScore and getHealthSummary. The two series methods floor times to whole minutes and
 * emit one result per bucket, leaving the score unset where no row falls in it.
 */
package com.ixnodor.aops.monitor.service.impl;

import com.ixnodor.aops.monitor.constant.StatusEnum;
import com.ixnodor.aops.monitor.entity.Metadata;
import com.ixnodor.aops.monitor.entity.MonitorStrategyEntity;
import com.ixnodor.aops.monitor.enums.AggregationInterval;
import com.ixnodor.aops.monitor.enums.CmdbSchemaEnum;
import com.ixnodor.aops.monitor.enums.MetricLevelEnum;
import com.ixnodor.aops.monitor.enums.ScopeEnum;
import com.ixnodor.aops.monitor.mapper.clickhouse.HealthMessageMapper;
import com.ixnodor.aops.monitor.mapper.mysql.HealthMapper;
import com.ixnodor.aops.monitor.mapper.mysql.MetadataMapper;
import com.ixnodor.aops.monitor.mapper.mysql.MonitorStrategyMapper;
import com.ixnodor.aops.monitor.mapper.mysql.MonitorStrategyTargetMapper;
import com.ixnodor.aops.monitor.model.HealthResp;
import com.ixnodor.aops.monitor.model.HealthResult;
import com.ixnodor.aops.monitor.model.HealthScoreDto;
import com.ixnodor.aops.monitor.model.HealthSummary;
import com.ixnodor.aops.monitor.model.HealthVo;
import com.ixnodor.aops.monitor.model.MonitorTargetHealthStatus;
import com.ixnodor.aops.monitor.model.TimeAxisHealthQuery;
import com.ixnodor.aops.monitor.service.HealthService;
import com.ixnodor.aops.monitor.service.MonitorStrategyService;
import com.ixnodor.aops.monitor.service.ResourceService;
import com.ixnodor.cmdb.rpc.pojo.vo.PageResponseVo;
import com.google.common.base.Function;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

import tk.mybatis.mapper.entity.Example;

@Service
public class HealthServiceImpl implements HealthService {
    private static final Logger log = LoggerFactory.getLogger(HealthServiceImpl.class);

    @Autowired
    private HealthMapper healthMapper;

    @Autowired
    private MetadataMapper metadataMapper;

    @Autowired
    private HealthMessageMapper healthMessageMapper;

    @Autowired
    private MonitorStrategyMapper strategyMapper;

    @Autowired
    private MonitorStrategyTargetMapper strategyTargetMapper;

    @Autowired
    private MonitorStrategyService monitorStrategyService;

    /**
     * Number of one-minute intervals looked back from the end time when reading the latest score;
     * with the default 2 the window is 120000 ms.
     */
    @Value("${health.compute.interval.size:2}")
    private int intervalSize;

    @Value("${cmdb.metricScene:METRIC_SCENE}")
    private String metricScene;

    /**
     * One minute in milliseconds; it is the grid that series times are floored to and the
     * narrowest bucket width.
     */
    private final static long oneInterval = 60000L;

    @Autowired
    private ResourceService resourceService;


    private static final Long ONE_HOUR = 3600 * 1000L;
    private static final Long ONE_DAY = 86400 * 1000L;

    /**
     * Copies status fields from getHealth, then reads scores from endTime - intervalSize * 60000
     * up to endTime, where endTime is currentTime or now; for example, endTime 1000000 gives
     * startTime 880000. Any exception is logged, and the partly filled HealthVo is returned
     * instead of being thrown.
     */
    @Override
    public HealthVo getHealthScore(long accountId, String healthModel, String healthTarget, Long currentTime) {
        HealthVo healthVo = new HealthVo();
        try {
            HealthVo health = getHealth(healthModel, healthTarget);
            BeanUtils.copyProperties(health, healthVo);
            long endTime = System.currentTimeMillis();
            if (currentTime != null) {
                endTime = currentTime;
            }
            long startTime = endTime - intervalSize * oneInterval;
            List<HealthScoreDto> healthScoreDtos = healthMessageMapper.getHealthScore(healthModel, healthTarget, startTime, endTime);
            if (CollectionUtils.isNotEmpty(healthScoreDtos)) {
                Double score = healthScoreDtos.get(0).getHealthScore();
                // Uses the first row the mapper returns; passing through String.valueOf keeps the
                // decimal text of the double, so 87.455 rounds HALF_UP to 87.46.
                healthVo.setScore(new BigDecimal(String.valueOf(score)).setScale(2, RoundingMode.HALF_UP).doubleValue());
            }
            healthVo.setHealthComputeFormula(getFormula(getFormulaMetadata(healthTarget, healthModel, accountId)));
        } catch (Exception e) {
            log.error("HealthService getHealthScore fail", e);
        }
        return healthVo;
    }


    /**
     * Copies only id, status, model, target name and scope; the callers fill in score and formula.
     */
    private HealthVo transHealth(MonitorTargetHealthStatus health) {
        HealthVo healthVo = new HealthVo();
        healthVo.setId(health.getId());
        healthVo.setStatus(health.getStatus());
        healthVo.setModel(health.getModelId());
        healthVo.setTarget(health.getTargetName());
        healthVo.setScope(health.getScope());
        return healthVo;
    }

    /**
     * Takes the strategies bound to this target plus the model-scoped ones stored under the
     * "model" key, and loads metadata for those strategy ids. It returns an empty list when the
     * model has no strategies and null when neither group has any; getFormula treats both as
     * empty.
     */
    private List<Metadata> getFormulaMetadata(String healthTarget, String healthModel, long accountId) {
        List<Metadata> metadataList = new ArrayList<>();
        //通过modelId找到对应的所有策略
        Map<String, List<MonitorStrategyEntity>> target2StrategyMap = getStringMonitorStrategyMap(accountId, healthModel);
        if (MapUtils.isEmpty(target2StrategyMap)) {
            return metadataList;
        }

        List<MonitorStrategyEntity> itemStrategyList = new ArrayList<>();
        List<MonitorStrategyEntity> monitorStrategies = target2StrategyMap.get(healthTarget);
        if (CollectionUtils.isNotEmpty(monitorStrategies)) {
            itemStrategyList.addAll(monitorStrategies);
        }
        if (target2StrategyMap.containsKey("model")) {
            itemStrategyList.addAll(target2StrategyMap.get("model"));
        }
        if (CollectionUtils.isEmpty(itemStrategyList)) {
            return null;
        }
        List<Long> monitorStrategyIds = itemStrategyList.stream().map(MonitorStrategyEntity::getId).collect(Collectors.toList());
        metadataList = metadataMapper.getMetadataByModelTargetStrategy(accountId, healthModel, healthTarget, monitorStrategyIds);
        return metadataList;
    }

    /**
     * Groups the model's strategies by target. Model-scoped ones go under the literal key "model",
     * and the rest go under each name in their target list, so a strategy with targets a and b
     * appears in both lists. A strategy that is not model-scoped and has no targets is left out.
     */
    public Map<String, List<MonitorStrategyEntity>> getStringMonitorStrategyMap(Long accountId, String modelId) {
        List<MonitorStrategyEntity> monitorStrategyList = monitorStrategyService.getMonitorStrategyByTarget(accountId, modelId);
        Map<String, List<MonitorStrategyEntity>> target2StrategyMap = new HashMap<>();
        if (CollectionUtils.isNotEmpty(monitorStrategyList)) {
            for (MonitorStrategyEntity monitorStrategy : monitorStrategyList) {
                if (ScopeEnum.MODEL.getValue() == monitorStrategy.getStrategyScope()) {
                    if (!target2StrategyMap.containsKey("model")) {
                        target2StrategyMap.put("model", Lists.newArrayList(monitorStrategy));
                    } else {
                        target2StrategyMap.get("model").add(monitorStrategy);
                    }
                } else {
                    if (CollectionUtils.isNotEmpty(monitorStrategy.getTargetList())) {
                        monitorStrategy.getTargetList().forEach(target -> {
                            if (!target2StrategyMap.containsKey(target.getTargetName())) {
                                target2StrategyMap.put(target.getTargetName(), Lists.newArrayList(monitorStrategy));
                            } else {
                                target2StrategyMap.get(target.getTargetName()).add(monitorStrategy);
                            }
                        });
                    }
                }
            }
        }
        return target2StrategyMap;
    }


    /**
     * Builds a weighted-average expression over metric levels and skips metrics at the NORMAL
     * level. For cpu at level 3 and mem at level 1 it yields ((cpu)*3+(mem)*1)/(3+1). It returns
     * an empty string when there is no metadata and null when every metric is NORMAL.
     */
    private String getFormula(List<Metadata> metadataList) {
        if (CollectionUtils.isEmpty(metadataList)) {
            return "";
        }
        List<String> arg = new ArrayList<>();
        List<String> den = new ArrayList<>();
        for (Metadata metadata : metadataList) {
            if (MetricLevelEnum.NORMAL.getValue().equals(metadata.getMetricLevel())) {
                continue;
            }
            arg.add("(" + metadata.getMetricName() + ")*" + metadata.getMetricLevel());
            den.add(String.valueOf(metadata.getMetricLevel()));
        }

        if (arg.size() == 0) {
            return null;
        }
        Function<String, String> appendBracket = p -> "(" + p + ")";
        String argStr = appendBracket.apply(String.join("+", arg));
        String denStr = appendBracket.apply(String.join("+", den));
        return argStr + "/" + denStr;
    }

    /**
     * Status is active when no status row exists and inactive when rows exist but none matches;
     * otherwise the first matching row is converted. A row matches when it is model-scoped, or
     * when its target name equals a non-empty healthTarget.
     */
    private HealthVo getHealth(String healthModel, String healthTarget) {
        HealthVo healthVo = new HealthVo();
        List<MonitorTargetHealthStatus> healthList = getTargetHealthStatus(healthModel, healthTarget);
        if (CollectionUtils.isEmpty(healthList)) {
            healthVo.setStatus(StatusEnum.active.getValue());
            return healthVo;
        }
        for (MonitorTargetHealthStatus health : healthList) {
            if (health.getScope().equals(ScopeEnum.MODEL.getValue())
                ||
                (!Strings.isNullOrEmpty(healthTarget) && health.getTargetName().equals(healthTarget))) {
                return transHealth(health);
            }
        }
        healthVo.setStatus(StatusEnum.inactive.getValue());
        return healthVo;
    }

    /**
     * A blank target name selects model-scoped rows; otherwise it selects target-scoped rows with
     * that name. An empty modelId adds no model filter, so rows of any model can match.
     */
    private List<MonitorTargetHealthStatus> getTargetHealthStatus(String modelId, String targtName) {
        Example example = new Example(MonitorTargetHealthStatus.class);
        Example.Criteria criteria = example.createCriteria();
        if (!Strings.isNullOrEmpty(modelId)) {
            criteria.andEqualTo("modelId", modelId);
        }
        if (StringUtils.isNotBlank(targtName)) {
            criteria.andEqualTo("targetName", targtName);
            criteria.andEqualTo("scope", ScopeEnum.TARGET.getValue());
        } else {
            criteria.andEqualTo("scope", ScopeEnum.MODEL.getValue());
        }
        return healthMapper.selectByExample(example);
    }

    /**
     * Floors both times to the minute and emits one result per minute bucket (start, end], timed
     * at the bucket end. For example, 125000 to 305000 becomes 120000 to 300000 and yields times
     * 180000, 240000 and 300000. Each bucket takes the score of the first row, in mapper order,
     * whose timestamp falls in it; a bucket with no row gets no score. A span under one minute
     * gives an empty list.
     */
    @Override
    public HealthResp getSingleTargetHealthList(long accountId, String modelId, String targetName, long startTime, long endTime) {
        startTime = startTime / oneInterval * oneInterval;
        endTime = endTime / oneInterval * oneInterval;
        long processStartTime = startTime;
        List<HealthScoreDto> healthScoreDtos = healthMessageMapper.getHealthScoreList(modelId, targetName, startTime, endTime);
        List<HealthResult> healthResults = Lists.newArrayList();

        for (long processEndTime = startTime + oneInterval; processEndTime <= endTime; processEndTime += oneInterval) {
            HealthResult healthResult = new HealthResult();
            boolean flag = false;
            for (HealthScoreDto healthScoreDto : healthScoreDtos) {
                if (healthScoreDto.getTimestamp() > processStartTime && healthScoreDto.getTimestamp() <= processEndTime) {
                    healthResult.setTime(processEndTime);
                    healthResult.setHealthScore(healthScoreDto.getHealthScore());
                    healthResults.add(healthResult);
                    flag = true;
                    break;
                }
            }
            if (!flag) {
                healthResult.setTime(processEndTime);
                healthResults.add(healthResult);
            }
            processStartTime += oneInterval;
        }
        HealthResp healthResp = new HealthResp();
        healthResp.setHealthResultList(healthResults);
        return healthResp;
    }

    /**
     * Changes the query passed in: it floors start to the minute and moves it one minute earlier,
     * floors end, may fill targets, and may set the interval. For example, start 125000 becomes
     * 60000, so with one-minute buckets the first bucket ends at 120000, the floored start.
     */
    @Override
    public HealthResp getTimeAxisHealth(long accountId, TimeAxisHealthQuery timeAxisHealthQuery) {
        HealthResp healthResp = new HealthResp();
        timeAxisHealthQuery.setStartTime(timeAxisHealthQuery.getStartTime() / oneInterval * oneInterval - oneInterval);
        timeAxisHealthQuery.setEndTime(timeAxisHealthQuery.getEndTime() / oneInterval * oneInterval);
        // With no targets given, every CI of the model is listed and its key attribute value is
        // used as a target name; if that list comes back empty, targets keep their previous value.
        if(CollectionUtils.isEmpty(timeAxisHealthQuery.getTargets())) {
            PageResponseVo pageResponseVo = resourceService.getCiList(String.valueOf(accountId), null, timeAxisHealthQuery.getModelId(), null, null, null, true);
            List<Map<String, Object>> targetMapList = pageResponseVo.getList();
            if (CollectionUtils.isNotEmpty(targetMapList)) {
                timeAxisHealthQuery.setTargets(targetMapList.stream().map(map -> map.get(CmdbSchemaEnum.CRUXATTR.getMetricColumn()).toString()).collect(Collectors.toList()));
            }
        }
        // AggregationInterval picks the bucket width from the span. When the width equals one
        // minute, the raw per-minute query runs; otherwise the mapper aggregates by the width
        // stored on the query.
        long aggregationIntervalMs = AggregationInterval.getAggregationIntervalMs(timeAxisHealthQuery.getEndTime() - timeAxisHealthQuery.getStartTime(), oneInterval, AggregationInterval.ITEM_2, 120L);
        List<HealthScoreDto> healthScoreDtos = Lists.newArrayList();
        // A non-null but empty target or CI id list means there is nothing to query, so
        // healthScoreDtos stays empty and every bucket below is emitted without a score.
        if ((null != timeAxisHealthQuery.getTargets() && timeAxisHealthQuery.getTargets().isEmpty()) ||
                (null != timeAxisHealthQuery.getCiIds() && timeAxisHealthQuery.getCiIds().isEmpty())) {
            /**
             * 1、前端未指定的查询某一个实例
             * 2、改模型下没有实例
             */
        } else {
            if (aggregationIntervalMs == oneInterval) {
                //不做聚合
                healthScoreDtos = healthMessageMapper.getHealthScoreListNoAggregation(timeAxisHealthQuery);
            } else {
                //做聚合
                timeAxisHealthQuery.setInterval(aggregationIntervalMs);
                healthScoreDtos = healthMessageMapper.getHealthScoreListAggregation(timeAxisHealthQuery);
            }
        }

        // Fills buckets as getSingleTargetHealthList does but steps by the aggregation width; each
        // bucket takes the first row, in mapper order, with a timestamp in (start, end].
        long processStartTime = timeAxisHealthQuery.getStartTime();
        long processEndTime = timeAxisHealthQuery.getStartTime() + aggregationIntervalMs;
        List<HealthResult> healthResults = Lists.newArrayList();
        while (processEndTime <= timeAxisHealthQuery.getEndTime()) {
            HealthResult healthResult = new HealthResult();
            boolean flag = false;
            for (HealthScoreDto healthScoreDto : healthScoreDtos) {
                if (healthScoreDto.getTimestamp() > processStartTime && healthScoreDto.getTimestamp() <= processEndTime) {
                    healthResult.setTime(processEndTime);
                    healthResult.setHealthScore(healthScoreDto.getHealthScore());
                    healthResults.add(healthResult);
                    flag = true;
                    break;
                }
            }
            if (!flag) {
                healthResult.setTime(processEndTime);
                healthResults.add(healthResult);
            }
            processStartTime += aggregationIntervalMs;
            processEndTime += aggregationIntervalMs;
        }
        healthResp.setHealthResultList(healthResults);
        return healthResp;
    }

    /**
     * Resolves the target name for ciId through ResourceService, then fills status, formula and
     * latest score as getHealthScore does. Unlike getHealthScore, it does not round the score and
     * does not catch exceptions, so failures reach the caller.
     */
    @Override
    public HealthSummary getHealthSummary(long accountId, long userId, String modelId, String ciId, Long currentTime) {
        HealthSummary healthSummary = new HealthSummary();
        String targetName = resourceService.getTargetName(accountId, userId, modelId, ciId);

        Example example = new Example(MonitorTargetHealthStatus.class);
        Example.Criteria criteria = example.createCriteria();
        if (!Strings.isNullOrEmpty(modelId)) {
            criteria.andEqualTo("modelId", modelId);
        }

        HealthVo health = getHealth(modelId, targetName);
        BeanUtils.copyProperties(health, healthSummary);
        healthSummary.setHealthComputeFormula(getFormula(getFormulaMetadata(targetName, modelId, accountId)));
        long endTime = System.currentTimeMillis();
        if (currentTime != null) {
            endTime = currentTime;
        }
        long startTime = endTime - intervalSize * oneInterval;
        // The window reaches intervalSize minutes back from currentTime or now; only the first
        // returned row is used.
        List<HealthScoreDto> healthScore = healthMessageMapper.getHealthScore(modelId, targetName, startTime, endTime);
        if (CollectionUtils.isNotEmpty(healthScore)) {
            healthSummary.setHealthScore(healthScore.get(0).getHealthScore());
        }
        return healthSummary;
    }
}
