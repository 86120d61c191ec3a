package com.ixnodor.aops.monitor.mapper.clickhouse;

import com.ixnodor.aops.monitor.model.multiDimension.MultiDimensionDbQuery;
import com.ixnodor.aops.monitor.model.multiDimension.MultiDimensionDbResult;
import com.ixnodor.aops.monitor.model.multiDimension.MultiDimensionKeyAndValueVo;

import java.util.List;

/**
 * Each method takes one query object, so the SQL reads its properties by name. Both dimension
 * lookups accept the same MultiDimensionKeyAndValueVo type.
 */
public interface DetailMetadataMapper {

    /**
     * get dimension list
     * @param queryDetail queryMultiDimensionDetailVoVo
     * @return java.util.List<java.lang.String>
     */
    List<String> getDimensionList(MultiDimensionKeyAndValueVo queryDetail);

    /**
     * get dimension value list
     * @param multiDetail queryDetail
     * @return java.util.List<java.lang.String>
     */
    List<String> getDimensionValueList(MultiDimensionKeyAndValueVo multiDetail);

    /**
     * select multiDimensionDbResult
     * @param multiDimensionDbQuery queryVo
     * @return java.util.List<com.ixnodor.aops.monitor.model.multiDimension.MultiDimensionDbResult>
     */
    List<MultiDimensionDbResult> selectMultiDimensionMetricData(MultiDimensionDbQuery multiDimensionDbQuery);
}
