/*
 * MyBatis mapper for monitor rules that returns MonitorRuleInfo views scoped by account id, target
 * name and a deleted flag. These are combined with a model id to give a list, or with a metric id
 * or metric key to give a single rule.
 */
package com.ixnodor.aops.monitor.mapper.mysql;

import com.ixnodor.aops.monitor.entity.MonitorRuleEntity;
import com.ixnodor.aops.monitor.mapper.base.BaseMapper;
import com.ixnodor.aops.monitor.model.monitorrule.MonitorRuleInfo;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface MonitorRuleMapper extends BaseMapper<MonitorRuleEntity> {

    /**
     * Takes the whole MonitorRuleEntity as its parameter, and the statement reads the properties
     * it needs from it.
     */
    Long getMetricIdById(MonitorRuleEntity monitorRule);

  /**
   * List<MonitorRuleInfo> by 账号id、目标名称、模型Id
   */
  List<MonitorRuleInfo> getMonitorRuleByTargetNameAndModelId(
      @Param("accountId") Long accountId, @Param("modelId") String modelId,
      @Param("targetName") String targetName, @Param("isDeleted") Integer isDeleted
  );

  /**
   * MonitorRuleInfo by 账号id、目标名称、指标Id
   */
  MonitorRuleInfo getMonitorRuleByTargetNameAndMetricId(
      @Param("accountId") Long accountId, @Param("metricId") Long metricId,
      @Param("targetName") String targetName, @Param("isDeleted") Integer isDeleted
  );

  /**
   * Mirrors the metric-id lookup but keys on a metric key string. Because it returns a single
   * object, MyBatis throws TooManyResultsException if the statement yields more than one row.
   */
  MonitorRuleInfo getMonitorRuleByTargetNameAndMetricKey(
          @Param("accountId") Long accountId, @Param("metricKey") String metricKey,
          @Param("targetName") String targetName, @Param("isDeleted") Integer isDeleted
  );
}
