/*
 * Carries a batch size (3000 by default) together with an algorithm threshold mapper and an
 * algorithm task service, so they travel as one argument.
 */
package com.ixnodor.aops.metric.model.monitorrule;

import com.ixnodor.aops.metric.mapper.clickhouse.AlgorithmThresholdMapper;
import com.ixnodor.aops.metric.service.AlgorithmTaskService;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class TransferParam {
    int batchSize = 3000;
    private AlgorithmThresholdMapper algorithmThresholdMapper;
    private AlgorithmTaskService algorithmTaskService;
}
