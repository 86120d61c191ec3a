/*
 * Defines multi-dimension metric analysis for a tenant and user: graph and graph-detail queries,
 * key/value results aggregated over time series, and an algorithm path. On that path,
 * submitMultiDimensionAlgoritmTask returns a submit result that its javadoc calls the task id.
 * queryMultiDimensionAlgoritmTask then reads results back through its own query object.
 * multiDimensionAlgorithmGenericList lists generic algorithm entries.
 */
package com.ixnodor.aops.monitor.service;

import com.ixnodor.aops.monitor.model.multiDimension.MultiDimensionAlgorithmGenericResp;
import com.ixnodor.aops.monitor.model.multiDimension.MultiDimensionAlgorithmResultQueryResp;
import com.ixnodor.aops.monitor.model.multiDimension.MultiDimensionAlgorithmResultQueryVo;
import com.ixnodor.aops.monitor.model.multiDimension.MultiDimensionAlgorithmSubmitResult;
import com.ixnodor.aops.monitor.model.multiDimension.MultiDimensionAlgorithmTaskSubmitVo;
import com.ixnodor.aops.monitor.model.multiDimension.MultiDimensionDetailQueryVo;
import com.ixnodor.aops.monitor.model.multiDimension.MultiDimensionGraphDetailResult;
import com.ixnodor.aops.monitor.model.multiDimension.MultiDimensionGraphResult;
import com.ixnodor.aops.monitor.model.multiDimension.MultiDimensionKeyAndValueResult;
import com.ixnodor.aops.monitor.model.multiDimension.MultiDimensionKeyAndValueVo;
import com.ixnodor.aops.monitor.model.multiDimension.MultiDimensionQueryVo;

import java.util.List;

/**
 * Every method takes the tenant id first and the user id second, ahead of any query object.
 */
public interface MultiDimensionService {

    /**
     * 多维图标查询
     *
     * @param accountId 租户id
     * @param userId    用户id
     * @param queryVo   查询条件
     * @return {@link MultiDimensionGraphResult}
     */
    MultiDimensionGraphResult getMultiDimensionGraph(long accountId, long userId, MultiDimensionQueryVo queryVo);

    /**
     * 多维度指标结果列表【时序聚合】
     *
     * @param accountId 租户ID
     * @param userId    用户ID
     * @param queryVo   查询条件
     * @return
     */
    MultiDimensionKeyAndValueResult getMultiDimensionKeyAndValues(long accountId, long userId, MultiDimensionKeyAndValueVo queryVo);


    /**
     * 多维度算法分析任务提交
     *
     * @param accountId
     * @param userId
     * @param taskVo
     * @return task id
     */
    MultiDimensionAlgorithmSubmitResult submitMultiDimensionAlgoritmTask(long accountId, long userId, MultiDimensionAlgorithmTaskSubmitVo taskVo);

    /**
     * 多维度算法结果查询
     *
     * @param accountId
     * @param userId
     * @param queryVo
     * @return
     */
    MultiDimensionAlgorithmResultQueryResp queryMultiDimensionAlgoritmTask(long accountId, long userId, MultiDimensionAlgorithmResultQueryVo queryVo);

    /**
     * Detail counterpart of getMultiDimensionGraph, driven by MultiDimensionDetailQueryVo rather
     * than MultiDimensionQueryVo.
     */
    MultiDimensionGraphDetailResult getMultiDimensionGraphDetai(long accountId, long userId, MultiDimensionDetailQueryVo queryVo);

    /**
     * Its only inputs are tenant and user, so the returned list of generic algorithm entries is
     * scoped by nothing else.
     */
    List<MultiDimensionAlgorithmGenericResp> multiDimensionAlgorithmGenericList(long accountId, long userId);
}
