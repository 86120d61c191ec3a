package com.ixnodor.aops.monitor.mapper.clickhouse;

import com.ixnodor.aops.monitor.model.HealthScoreDto;
import com.ixnodor.aops.monitor.model.TimeAxisHealthQuery;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * The bound names differ from the Java ones. model is bound as healthModel, target as healthTarget
 * and targets as targetNames, and the SQL uses only the bound names. The times are primitive long,
 * so null cannot be passed. getHealthScore and getHealthScoreList share one signature. The two
 * TimeAxisHealthQuery methods read the query's properties directly.
 */
public interface HealthMessageMapper {
    /**
     *  get health score from startTime to endTime
     * @param model health model
     * @param target health ci
     * @param startTime startTime
     * @param endTime endTime
     * @return health score
     */
    List<HealthScoreDto> getHealthScore(@Param("healthModel") String model,@Param("healthTarget") String target,
                                        @Param("startTime") long startTime,@Param("endTime") long endTime);

    /**
     * get many health score from startTime to endTime
     * @param model model
     * @param targets targets
     * @param startTime startTime
     * @param endTime endTime
     * @return healthScore
     */
    List<HealthScoreDto> getHealthManyTarget(@Param("healthModel") String model, @Param("targetNames") List<String> targets,
                                         @Param("startTime") long startTime, @Param("endTime") long endTime);

    /**
     *  get health score from startTime to endTime
     * @param model health model
     * @param target health ci
     * @param startTime startTime
     * @param endTime endTime
     * @return health score
     */
    List<HealthScoreDto> getHealthScoreList(@Param("healthModel") String model,@Param("healthTarget") String target,
                                        @Param("startTime") long startTime,@Param("endTime") long endTime);


    /**
     * 查询健康分不做聚合
     *
     * @param query the query
     * @return the health score list no aggregation
     */
    List<HealthScoreDto> getHealthScoreListNoAggregation(TimeAxisHealthQuery query);


    /**
     * 查询健康分按照时间粒度做聚合的方法,用avg,min,max,p99或者p95
     *
     * @param query the query
     * @return health score list aggregation
     */
    List<HealthScoreDto> getHealthScoreListAggregation(TimeAxisHealthQuery query);
}
