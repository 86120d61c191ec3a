/*
 * Serializable alert-threshold setting that pairs a comparison rule with a list of alert levels
 * and extends ThresholdConfObject; Lombok supplies the accessors and a no-argument constructor
 * beside the two-argument one.
 */
package com.ixnodor.aops.monitor.model;

import com.ixnodor.aops.monitor.enums.monitorrule.CompareRuleEnum;
import com.ixnodor.aops.monitor.model.monitorrule.MonitorAlertLevel;

import java.io.Serializable;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 告警标准.
 */
@Data
@NoArgsConstructor
public class ManualThresholdConf extends ThresholdConfObject implements Serializable {
    private static final long serialVersionUID = 1L;
    private CompareRuleEnum compareRule;
    List<MonitorAlertLevel> thresholdLevelList;

    /**
     * constructor.
     *
     * @param compareRule        CompareRuleEnum
     * @param thresholdLevelList List<MonitorAlertLevel>
     */
    public ManualThresholdConf(CompareRuleEnum compareRule, List<MonitorAlertLevel> thresholdLevelList) {
        this.compareRule = compareRule;
        // Keeps the caller's list reference, so later changes to that list show through here.
        this.thresholdLevelList = thresholdLevelList;
    }
}
