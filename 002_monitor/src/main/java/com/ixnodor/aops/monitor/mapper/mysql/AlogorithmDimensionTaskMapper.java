/*
 * MyBatis mapper for AlgorithmDimensionTask records that adds, beside the inherited BaseMapper
 * calls, a status update keyed by algorithm analysis id, with both arguments bound by their @Param
 * names.
 */
package com.ixnodor.aops.monitor.mapper.mysql;

import com.ixnodor.aops.monitor.mapper.base.BaseMapper;
import com.ixnodor.aops.monitor.model.multiDimension.AlgorithmDimensionTask;

import org.apache.ibatis.annotations.Param;

public interface AlogorithmDimensionTaskMapper extends BaseMapper<AlgorithmDimensionTask> {

  /**
   * 更新状态 by 算法分析id
   */
  void updateByAlgorithmAnalysisId(@Param("algorithmAnalysisId") String algorithmAnalysisId,
      @Param("status") Integer status);
}
