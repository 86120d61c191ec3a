package com.ixnodor.aops.monitor.service;

import com.ixnodor.aops.monitor.model.GraphQueryVo;
import com.ixnodor.aops.monitor.model.GraphResultInfo;
import com.ixnodor.aops.monitor.model.MetricCorrelationQueryVo;
import com.ixnodor.aops.monitor.model.MetricCorrelationVo;
import com.ixnodor.aops.monitor.model.MetricMetadata;
import com.ixnodor.aops.monitor.model.MetricMetadataInfo;
import com.ixnodor.aops.monitor.model.Target;
import com.github.pagehelper.PageInfo;

import java.util.List;
import java.util.Map;

/**
 * getDimensionMetricGraph and getDimensionMetricGraphForRpc have identical parameter lists, so the
 * compiler will not catch a call to the wrong one. getMetricMetadataInfoById and
 * getMetricMetadataById also share a signature and return type. getNoDataTimeList puts metricIds
 * before accountId, unlike every other method here. getTargets names its model argument modelName,
 * while ResourceService uses modelId.
 */
public interface MetadataService {
    /**
     * 获取图表数据
     *
     * @param accountId
     * @param userId
     * @param apiInfoVo
     * @return
     */
    GraphResultInfo getGraphByType(long accountId, long userId, GraphQueryVo apiInfoVo);

    /**
     * 单个指标详情查询
     *
     * @param accountId
     * @param metricId
     * @return
     */
    MetricMetadata getMetricMetadataInfoById(long accountId, Long metricId);

    /**
     * 指标查询
     *
     * @param accountId
     * @param userId
     * @param apiInfoVo
     * @return
     */
    List<MetricMetadataInfo> getMetricMetadataInfoList(long accountId, long userId, GraphQueryVo apiInfoVo);

    /**
     * 维度查询
     *
     * @param accountId
     * @param apiInfoVo
     * @return
     */
    GraphResultInfo getDimensionMetricGraph(long accountId, GraphQueryVo apiInfoVo);

    /**
     * RPC调用
     *
     * @param accountId
     * @param apiInfoVo
     * @return
     */
    GraphResultInfo getDimensionMetricGraphForRpc(long accountId, GraphQueryVo apiInfoVo);

    /**
     * 获取是否无数据
     *
     * @param metricIds
     * @param startTime
     * @param endTime
     * @return
     */
    Map<Long, Boolean> getNoDataTimeList(List<Long> metricIds, long accountId, long startTime, long endTime);

    /**
     * 获取指标元数据
     *
     * @param accountId
     * @param metricId
     * @return
     */
    MetricMetadata getMetricMetadataById(long accountId, Long metricId);

    /**
     * 获取对象
     *
     * @param accountId
     * @param userId
     * @param pageNumber 当前页码
     * @param pageSize   每页显示数据条数
     * @return
     */
    PageInfo<Target> getTargets(long accountId, long userId, String modelName, Integer pageNumber, Integer pageSize, Map<String, Map<String, Object>> queryParams);

    /**
     * 查询事件
     *
     * @param accountId
     * @return
     */
    Map<String, String> getIncidentList(long accountId, String startTime, List<String> ci);

    /**
     * 获取指标相关性
     *
     * @param accountId
     * @param userId
     * @param apiInfoVo
     * @return
     */
    List<MetricCorrelationVo> getMetricCorrelation(long accountId, long userId, MetricCorrelationQueryVo apiInfoVo);
}
