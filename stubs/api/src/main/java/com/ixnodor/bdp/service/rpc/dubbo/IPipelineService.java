// Stand-in for the BDP (DODB) big-data platform's Dubbo API (com.ixnodor.bdp), which no registry serves: only the members the services call.
package com.ixnodor.bdp.service.rpc.dubbo;

import com.ixnodor.bdp.model.pipeline.Pipeline;

/**
 * getPipeline returns null when the pipeline does not exist.
 */
public interface IPipelineService {
    Pipeline addPipeline(Long accountId, Long appId, Long userId, Pipeline pipeline);

    Pipeline getPipeline(Long accountId, Long appId, Long pipelineId, Boolean includeDetail);

    void updatePipeline(Long accountId, Long appId, Long userId, Pipeline pipeline);

    void enablePipeline(Long accountId, Long appId, Long userId, Long pipelineId);

    void disablePipeline(Long accountId, Long appId, Long userId, Long pipelineId);

    void deletePipeline(Long accountId, Long appId, Long userId, Long pipelineId);
}
