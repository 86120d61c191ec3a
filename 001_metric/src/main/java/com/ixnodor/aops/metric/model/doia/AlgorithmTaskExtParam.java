/*
 * Groups a task's extra parameters, a metric algorithm condition plus aggregation, time and
 * extension configuration, with Lombok generating the accessors.
 */
package com.ixnodor.aops.metric.model.doia;

import com.ixnodor.aops.metric.model.monitorrule.condition.MetricAlgorithmCondition;
import com.ixnodor.doia.platform.model.batchtask.AggConfig;
import com.ixnodor.doia.platform.model.batchtask.ExtendConfig;
import com.ixnodor.doia.platform.model.batchtask.TimeConfig;
import lombok.Data;

@Data
public class AlgorithmTaskExtParam {
    MetricAlgorithmCondition metricAlgorithmCondition;
    AggConfig aggConfig;
    TimeConfig timeConfig;
    ExtendConfig extendConfig;
}
