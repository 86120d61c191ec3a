/*
 * Extends metric metadata with a monitor rule type and a monitor strategy; both fields are
 * package-private, with Lombok accessors.
 */
package com.ixnodor.aops.metric.model.metadata;

import com.ixnodor.aops.metric.enums.monitorrule.MonitorRuleTypeEnum;
import com.ixnodor.aops.metric.model.MetricMetadata;
import com.ixnodor.aops.metric.model.monitorstrategy.MonitorStrategy;
import lombok.Data;

@Data
public class MetadataStrategyVo extends MetricMetadata {

    MonitorRuleTypeEnum ruleTypes;

    MonitorStrategy strategy;

}
