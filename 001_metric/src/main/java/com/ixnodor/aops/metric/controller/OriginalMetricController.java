/*
 * Returns original, non-aggregated metric metadata for a model at GET /api/{version}/original by
 * passing the query parameters to OriginalMetadataService.
 */
package com.ixnodor.aops.metric.controller;

import com.ixnodor.aops.metric.annotation.ApiVersion;
import com.ixnodor.aops.metric.annotation.ResponseResult;
import com.ixnodor.aops.metric.entity.OriginalMetricMetadata;
import com.ixnodor.aops.metric.service.OriginalMetadataService;

import io.swagger.annotations.Api;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "原始数据源接口")
@ApiVersion(1)
@RestController
@ResponseResult
@RequestMapping(value = "/api/{version}")
public class OriginalMetricController {

    private final static Logger log = LoggerFactory.getLogger(OriginalMetricController.class);

    @Autowired
    OriginalMetadataService originalMetadataService;

    /**
     * offSet, modelId and targetNames are all required; Spring builds targetNames from repeated
     * parameters or one comma-separated value, and the service receives them in the order modelId,
     * targetNames, offSet.
     */
    @GetMapping(value = "/original")
    public List<OriginalMetricMetadata> originalMetadata(@RequestParam("offSet") Integer offSet,
                                                      @RequestParam("modelId") String modelId,
                                                      @RequestParam("targetNames") List<String> targetNames) {

        return originalMetadataService.getOriginalMetricNoAggr(modelId, targetNames, offSet);
    }

}
