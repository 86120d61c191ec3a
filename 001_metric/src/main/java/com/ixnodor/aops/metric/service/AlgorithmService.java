package com.ixnodor.aops.metric.service;

import com.ixnodor.aops.metric.model.AlgorithmGenericPoInfo;
import com.ixnodor.aops.metric.model.doia.AlgorithmLabTaskRequest;
import com.ixnodor.aops.metric.model.doia.AlgorithmLabTaskResultVo;

import java.util.List;

/**
 * 算法层指标接口
 */
public interface AlgorithmService {

    /**
     * 获取 aiHealth算法层 包含 名称、Id 信息
     */
    List<AlgorithmGenericPoInfo> selectAlgorithm(long accountId, String algorithmType);


    /**
     * 提交算法实验室 任务 返回实验室任务ID
     */
    AlgorithmLabTaskResultVo addAlgorithmLabTask(long accountId, long userId, AlgorithmLabTaskRequest dto);

    /**
     * 获取实验室关联数据源ID
     */
    String getDoiaDataSourceId(String modelId,String targetName);


}
