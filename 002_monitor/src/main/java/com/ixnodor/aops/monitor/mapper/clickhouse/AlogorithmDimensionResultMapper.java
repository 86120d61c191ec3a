/*
 * Reads multi-dimension algorithm results for one analysis id. The interface also inherits the
 * generic single-table operations BaseMapper brings for the same row type, so both paths return
 * that row class.
 */
package com.ixnodor.aops.monitor.mapper.clickhouse;

import com.ixnodor.aops.monitor.mapper.base.BaseMapper;
import com.ixnodor.aops.monitor.model.multiDimension.MultiDimensionDbAlgorithmResult;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface AlogorithmDimensionResultMapper extends BaseMapper<MultiDimensionDbAlgorithmResult> {

    /**
     * get multiDimensionDbAlgorithmResult list
     * @param algorithmAnalysisId Algorithm analysis id
     * @return multiDimensionDbAlgorithmResult
     */
    List<MultiDimensionDbAlgorithmResult> getMultiDimensionDbAlgorithmResult(@Param("algorithmAnalysisId") String algorithmAnalysisId);
}
