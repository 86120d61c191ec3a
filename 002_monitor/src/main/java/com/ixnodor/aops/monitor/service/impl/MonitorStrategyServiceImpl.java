/*
 * Reads monitor strategies and the target rows that bind them to CI instances. TARGET scope
 * strategies apply to the CIs named in target rows, and MODEL scope strategies apply to every
 * instance of a model. getMonitorStrategyByTargetId merges both kinds into a per-CI map through
 * the two lookup methods below it. getMonitorStrategyByTarget goes the other way and attaches
 * target rows to a model's strategies. Strategy queries skip soft-deleted rows and filter by
 * account, while target-row queries filter by neither.
 */
package com.ixnodor.aops.monitor.service.impl;

import com.ixnodor.aops.monitor.constant.DeletedEnum;
import com.ixnodor.aops.monitor.entity.MonitorStrategyEntity;
import com.ixnodor.aops.monitor.entity.MonitorStrategyTargetEntity;
import com.ixnodor.aops.monitor.enums.monitorrule.StrategyScopeEnum;
import com.ixnodor.aops.monitor.mapper.mysql.MonitorStrategyMapper;
import com.ixnodor.aops.monitor.mapper.mysql.MonitorStrategyTargetMapper;
import com.ixnodor.aops.monitor.service.MonitorStrategyService;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import tk.mybatis.mapper.entity.Example;

@Service
public class MonitorStrategyServiceImpl implements MonitorStrategyService {

  @Autowired
  private MonitorStrategyMapper monitorStrategyMapper;

  @Autowired
  private MonitorStrategyTargetMapper monitorStrategyTargetMapper;

  /**
   * Returns ciId to strategies. Each ci gets the strategies its target rows name, plus the
   * model-scope strategies of the model.
   */
  @Override
  public Map<String, List<MonitorStrategyEntity>> getMonitorStrategyByTargetId(long accountId,
      String sceneModelId, List<String> sceneIdStrs) {
    //target model
    Example targetExample = new Example(MonitorStrategyTargetEntity.class);
    Example.Criteria targetCriteria = targetExample.createCriteria();
    // Target rows are matched on ciId only; account filtering happens later, when their strategies
    // are loaded.
    targetCriteria.orIn("ciId", sceneIdStrs);
    List<MonitorStrategyTargetEntity> monitorStrategyTargetEntityList = monitorStrategyTargetMapper.selectByExample(targetExample);
    // Groups target rows by ciId, so only CIs with at least one target row appear in this map.
    Map<String, List<MonitorStrategyTargetEntity>> collect = monitorStrategyTargetEntityList.stream().collect(Collectors.groupingBy(MonitorStrategyTargetEntity::getCiId));
    Map<String, List<MonitorStrategyEntity>> resultMap = Maps.newHashMap();
    List<MonitorStrategyEntity> monitorStrategyEntityList = new ArrayList<>();
    //添加策略
    if (CollectionUtils.isNotEmpty(monitorStrategyTargetEntityList)) {
      // A strategy id repeats when several CIs share it; the IN condition tolerates the
      // duplicates.
      List<Long> ids = monitorStrategyTargetEntityList.stream()
          .map(MonitorStrategyTargetEntity::getStrategyId).collect(
              Collectors.toList());
      // Only TARGET scope, non-deleted strategies of this account come back, so target rows that
      // point anywhere else drop out here.
      monitorStrategyEntityList.addAll(getStrategyByStrategyIds(accountId, ids));
    }
    //添加模型下所有实例的策略
    List<MonitorStrategyEntity> modelScopeStrategies =
        getModelScopeStrategyTargetByModel(accountId, sceneModelId);
    monitorStrategyEntityList.addAll(modelScopeStrategies);
    // Removes duplicates by the entity's equals, then indexes the strategies by id for the per-CI
    // lookup.
    monitorStrategyEntityList=monitorStrategyEntityList.stream().distinct().collect(Collectors.toList());
    Map<Long,List<MonitorStrategyEntity>> map=monitorStrategyEntityList.stream().collect(Collectors.groupingBy(MonitorStrategyEntity::getId));
    // Example: rows a→1, a→2, b→2 and c→7, where 7 is not returned, plus model strategy 9 and
    // sceneIdStrs [a, b, c, d]. This loop gives a=[1,2], b=[2] and c=[], where c keeps its key
    // with an empty list; d is absent until the model-scope step.
    for (Map.Entry<String, List<MonitorStrategyTargetEntity>> entry : collect.entrySet()) {
      List<MonitorStrategyEntity> monitorStrategyEntities = Lists.newArrayList();
      entry.getValue().forEach(s -> {
        // A strategy id with no loaded strategy is skipped rather than causing a failure.
        if(map.get(s.getStrategyId())!=null) {
          monitorStrategyEntities.addAll(map.get(s.getStrategyId()));
        }
      });
      resultMap.put(entry.getKey(), monitorStrategyEntities);
    }
    // Continuing the example, every requested CI gets 9 appended: a=[1,2,9], b=[2,9], c=[9],
    // d=[9]. Without model-scope strategies, d stays absent from the result.
    if (CollectionUtils.isNotEmpty(modelScopeStrategies)) {
      for (String ciId : sceneIdStrs) {
        resultMap.computeIfAbsent(ciId, k -> Lists.newArrayList()).addAll(modelScopeStrategies);
      }
    }
    return resultMap;
  }

  @Override
  public List<MonitorStrategyEntity> getModelScopeStrategyTargetByModel(long accountId,
      String sceneModelId) {
    // Selects this account's MODEL scope strategies for the given model that are not soft-deleted.
    Example strategyExample = new Example(MonitorStrategyEntity.class);
    Example.Criteria strategyCriteria = strategyExample.createCriteria();
    strategyCriteria.andEqualTo("accountId", accountId);
    strategyCriteria.andEqualTo("strategyScope", StrategyScopeEnum.MODEL.getValue());
    strategyCriteria.andEqualTo("modelId", sceneModelId);
    strategyCriteria.andEqualTo("isDeleted", DeletedEnum.not_delelted.getValue());

    List<MonitorStrategyEntity> list = monitorStrategyMapper
        .selectByExample(strategyExample);
    return list;
  }

  @Override
  public List<MonitorStrategyEntity> getStrategyByStrategyIds(long accountId, List<Long> monitorStrategyIds) {
    // Loads TARGET scope strategies by id; listed ids that belong to MODEL scope or deleted
    // strategies are not returned.
    Example strategyExample = new Example(MonitorStrategyEntity.class);
    Example.Criteria strategyCriteria = strategyExample.createCriteria();
    strategyCriteria.andEqualTo("accountId", accountId);
    strategyCriteria.andEqualTo("strategyScope", StrategyScopeEnum.TARGET.getValue());
    strategyCriteria.andEqualTo("isDeleted", DeletedEnum.not_delelted.getValue());
    strategyCriteria.andIn("id", monitorStrategyIds);
    List<MonitorStrategyEntity> list = monitorStrategyMapper
            .selectByExample(strategyExample);
    return list;
  }

  @Override
  public List<MonitorStrategyTargetEntity> getStrategyTargetById(String targetName) {
    //target model
    Example targetExample = new Example(MonitorStrategyTargetEntity.class);
    Example.Criteria targetCriteria = targetExample.createCriteria();
    // Target rows are selected by targetName, with no account or deletion filter.
    targetCriteria.andEqualTo("targetName", targetName);
    List<MonitorStrategyTargetEntity> monitorStrategyTargetEntityList = monitorStrategyTargetMapper
        .selectByExample(targetExample);
    return monitorStrategyTargetEntityList;
  }

  @Override
  public List<MonitorStrategyEntity> getMonitorStrategyByTarget(Long accountId, String modelId) {
    // Takes every non-deleted strategy of the model in this account, of either scope.
    Example strategyExample = new Example(MonitorStrategyEntity.class);
    Example.Criteria strategyCriteria = strategyExample.createCriteria();
    strategyCriteria.andEqualTo("accountId", accountId);
    strategyCriteria.andEqualTo("isDeleted",
        DeletedEnum.not_delelted.getValue());
    strategyCriteria.andEqualTo("modelId", modelId);
    List<MonitorStrategyEntity> list = monitorStrategyMapper
        .selectByExample(strategyExample);
    // Returns null, not an empty list, when the model has no strategies.
    if (CollectionUtils.isEmpty(list)) {
      return null;
    }
    List<Long> strategyIds = list.stream().map(MonitorStrategyEntity::getId)
        .collect(Collectors.toList());
    Example targetExample = new Example(MonitorStrategyTargetEntity.class);
    Example.Criteria targetCriteria = targetExample.createCriteria();
    targetCriteria.andIn("strategyId", strategyIds);
    List<MonitorStrategyTargetEntity> monitorStrategyTargetEntityList = monitorStrategyTargetMapper
        .selectByExample(targetExample);
    // With no target rows at all, the strategies are returned without any targetList being set.
    if (CollectionUtils.isEmpty(monitorStrategyTargetEntityList)){
      return list;
    }

    Map<Long,List<MonitorStrategyTargetEntity>> map= monitorStrategyTargetEntityList.stream().collect(Collectors.groupingBy(MonitorStrategyTargetEntity::getStrategyId));
    // A strategy that has no target rows gets a null targetList here, because map.get finds no
    // entry for its id.
    list.forEach(strategy -> strategy.setTargetList(map.get(strategy.getId())));
    return list;
  }

}
