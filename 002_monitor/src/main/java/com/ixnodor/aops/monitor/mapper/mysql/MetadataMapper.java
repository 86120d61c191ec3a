/*
 * MyBatis mapper for metric Metadata. It looks up metrics by account, model and target, by
 * strategy ids, or by lists of models and targets, lists display configs, and finds primary keys
 * by metric name. getPrimaryKeysByMetric declares no @Param names, so its three arguments reach
 * the statement under MyBatis default positional names.
 */
package com.ixnodor.aops.monitor.mapper.mysql;

import com.ixnodor.aops.monitor.entity.Metadata;
import com.ixnodor.aops.monitor.mapper.base.BaseMapper;
import com.ixnodor.aops.monitor.model.ModelMetricDto;
import com.ixnodor.aops.monitor.model.displayconfig.DisplayConfig;
import com.ixnodor.aops.monitor.model.displayconfig.MetricDisplayConfig;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface MetadataMapper extends BaseMapper<Metadata> {

    /**
     * The whole Metadata object is the parameter, so the statement reads its properties rather
     * than a single scalar id.
     */
    Metadata getMetricMetadataInfoById(Metadata metadata);

    /**
     * 给定模型和目标，获取指标 by 账号id、模型id、目标名
     */
    List<Metadata> getMetricByTarget(@Param("accountId") long accountId,
        @Param("modelId") String modelId, @Param("targetName") String targetName, @Param("isDeleted") int isDeleted);

    /**
     * A MetricDisplayConfig is the sole unannotated parameter, so the statement reads its
     * properties directly despite the name modelId.
     */
    List<DisplayConfig> listMetadataOfMetricModel(MetricDisplayConfig modelId);

    /**
     * The boolean flag is bound as isSence, so the mapped statement must use that spelling, not
     * the Java parameter name.
     */
    List<Metadata> getMetadataNameAndLevelListByModelAndTarget(
        @Param("accountId") long accountId, @Param("modelId") String modelId, @Param("targetName") String targetName,
        @Param("isSence") boolean isScene);

    /**
     * The Java parameter model is bound as modelId, and strategyIds passes a whole list into the
     * statement.
     */
    List<Metadata> getMetadataByModelTargetStrategy(@Param("accountId") long accountId,
        @Param("modelId") String model, @Param("targetName") String targetName,
        @Param("strategyIds") List<Long> strategyIds);

  /**
   * Same name-and-level query as above, but without the target and scene filters.
   */
  List<Metadata> getMetadataNameAndLevelListByModel(@Param("accountId") long accountId,
      @Param("modelId") String modelId);

  /**
   * Takes lists of models and targets and returns ModelMetricDto rows rather than Metadata.
   */
  List<ModelMetricDto> getMetricByModel(@Param("accountId") long accountId,
      @Param("models") List<String> models, @Param("targets") List<String> targets);

  /**
   * 根据指标名和模型获取主键
   */
  String getPrimaryKeysByMetric(long accountId,String model,String metric);
}
