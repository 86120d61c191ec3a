/*
 * Fetches original metric metadata for a model and set of targets over a time window that ends
 * now. The window starts offSet seconds from now, and the query runs only when an offset is given.
 */
package com.ixnodor.aops.metric.service.impl;

import com.ixnodor.aops.metric.common.BaseException;
import com.ixnodor.aops.metric.entity.OriginalMetricMetadata;
import com.ixnodor.aops.metric.entity.OriginalMetricMetadataQuery;
import com.ixnodor.aops.metric.mapper.clickhouse.OriginalMetadataMapper;
import com.ixnodor.aops.metric.service.OriginalMetadataService;
import com.google.common.collect.Lists;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 原始指标元数据的相关服务
 *
 */
@Service
public class OriginalMetadataServiceImpl implements OriginalMetadataService {
    private static final Logger log = LoggerFactory
            .getLogger(OriginalMetadataServiceImpl.class);

    @Autowired
    OriginalMetadataMapper originalMetadataMapper;

    /**
     * A null offSet returns an empty list without querying.
     */
    @Override
    public List<OriginalMetricMetadata> getOriginalMetricNoAggr(String modelId, List<String> targetNames, Integer offSet) {
        List<OriginalMetricMetadata> originalMetricMetadataList = Lists.newArrayList();
        OriginalMetricMetadataQuery query = new OriginalMetricMetadataQuery();
        if (offSet != null) {
            long endTime = System.currentTimeMillis();
            // The start is end plus offSet seconds, so a negative offset looks back. For example,
            // -300 gives the last five minutes. offSet * 1000 is computed as an int before
            // widening, so offsets beyond about 2,147,483 seconds wrap around.
            long startTime = endTime + offSet * 1000;
            query.setEndTime(endTime);
            query.setStartTime(startTime);
            query.setModelId(modelId);
            query.setTargetNames(targetNames);
            // Any mapper failure is logged and rethrown wrapped in BaseException.
            try {
                originalMetricMetadataList = originalMetadataMapper.getOriginalMetricMetadata(query);
            } catch (Exception e) {
                log.error("TagsService insertTag fail, error is [{}]", e);
                throw new BaseException(e);
            }
        }
        return originalMetricMetadataList;

    }


}
