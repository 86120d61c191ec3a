package com.ixnodor.aops.monitor.mapper.clickhouse;

import com.ixnodor.aops.monitor.model.HealthData;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.ibatis.annotations.Param;
import org.springframework.cache.annotation.Cacheable;

/**
 * Mapper for table {@link com.ixnodor.aops.monitor.model.HealthData}
 */
public interface HealthDataMapper {

    /**
     * GetHealthData .
     *
     * @param startTime  startTime
     * @param endTime    endTime
     * @param modelId    rule_id
     * @param targetName targetName
     * @return a List of HealthData
     */
    List<HealthData> getHealthData(@Param("startTime") long startTime, @Param("endTime") long endTime,
        @Param("modelId") String modelId, @Param("targetName") String targetName);

    /**
     * GetMaxTimeHealthData .
     *
     * @param startTime  startTime
     * @param endTime    endTime
     * @param modelId    rule_id
     * @param targetName targetName
     * @return a list of maxTimeHealthData
     */
    HealthData getMaxTimeHealthData(@Param("startTime") long startTime, @Param("endTime") long endTime,
        @Param("modelId") String modelId, @Param("targetName") String targetName);

    /**
     * GetMaxTimeHealthData 根据model_id和 targetName信息从ck获取各个指标蕾西最新数据.
     *
     * @param startTime   startTime
     * @param endTime     endTime
     * @param modelIds    modelIds
     * @param targetNames targetNames
     * @return a list of maxTimeHealthData
     */
    List<HealthData> getMaxTimeHealthDataList(@Param("startTime") long startTime, @Param("endTime") long endTime,
                                              @Param("modelIds") Set<String> modelIds, @Param("targetNames") Set<String> targetNames);

    /**
     * g获取各个蕾西各个指标最新值.
     *
     * @param startTime  startTime
     * @param endTime    endTime
     * @param modelIds   modelIds
     * @param syntheticCiIds syntheticCiIds
     * @return A list of maxTimeHealthData
     */
    @Cacheable(value = "maxTimeHealthDataList",key = "methodName + #p0 /60000 + #p1 / 60000 + #p2.hashCode() + #p3.hashCode()")
    List<HealthData> getMaxTimeHealthDataListByCiIds(@Param("startTime") long startTime,
                                                     @Param("endTime") long endTime,
                                                     @Param("modelIds") Set<String> modelIds,
                                                     @Param("ciIds") Collection<String> syntheticCiIds);

}
