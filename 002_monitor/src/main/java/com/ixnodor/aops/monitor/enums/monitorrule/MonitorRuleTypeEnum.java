/*
 * Maps monitoring rule types to integer codes and display names, and turns a rule's JSON condition
 * text into a condition object via fastjson. getByType resolves a stored type code. The returned
 * constant's parseCondition then picks the concrete MetricCondition subclass, so the code and the
 * JSON shape must agree.
 */
package com.ixnodor.aops.monitor.enums.monitorrule;

import com.alibaba.fastjson.JSON;
import com.ixnodor.aops.monitor.model.monitorrule.condition.MetricAlgorithmCondition;
import com.ixnodor.aops.monitor.model.monitorrule.condition.MetricComparionCondition;
import com.ixnodor.aops.monitor.model.monitorrule.condition.MetricCondition;
import com.ixnodor.aops.monitor.model.monitorrule.condition.MetricFixedThresholdCondition;
import com.ixnodor.aops.monitor.model.monitorrule.condition.MetricJointRuleCondition;
import com.ixnodor.aops.monitor.model.monitorrule.condition.MetricRelevantCondition;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum MonitorRuleTypeEnum {
    THRESHOLD(1, "静态阈值") {
        public MetricCondition parseCondition(String conditionStr) {
            return JSON.parseObject(conditionStr, MetricFixedThresholdCondition.class);
        }
    },
    COMPARION(2, "同环比") {
        public MetricCondition parseCondition(String conditionStr) {
            return JSON.parseObject(conditionStr, MetricComparionCondition.class);
        }
    },

    ALGORITHM(3, "智能算法") {
        public MetricCondition parseCondition(String conditionStr) {
            return JSON.parseObject(conditionStr, MetricAlgorithmCondition.class);
        }
    },
    RELEVANT(4, "关联告警") {
        public MetricCondition parseCondition(String conditionStr) {
            return JSON.parseObject(conditionStr, MetricRelevantCondition.class);
        }
    },
    /**
     * The no-data type reuses the fixed threshold condition class, so its JSON has the same shape
     * as THRESHOLD's.
     */
    NODATA(5, "空告警") {
        public MetricCondition parseCondition(String conditionStr) {
            return JSON.parseObject(conditionStr, MetricFixedThresholdCondition.class);
        }
    },
    JOINT(6, "联合告警") {
        public MetricCondition parseCondition(String conditionStr) {
            return JSON.parseObject(conditionStr, MetricJointRuleCondition.class);
        }
    };

    private int type;
    private String name;

    MonitorRuleTypeEnum(int type, String name) {
        this.type = type;
        this.name = name;
    }

    /**
     * Returns the display name, not the constant name, so logs and concatenation show it.
     */
    public String toString() {
        return this.name;
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    /**
     * Each constant supplies its own target class, so adding a type means overriding this method.
     */
    public abstract MetricCondition parseCondition(String conditionStr);

    /**
     * Built at class initialization, after all constants exist. It is read-only, so lookups share
     * it without change.
     */
    private static final Map<Integer, MonitorRuleTypeEnum> valueMap = Collections.unmodifiableMap(initializeValueMap());

    private static Map<Integer, MonitorRuleTypeEnum> initializeValueMap() {
        Map<Integer, MonitorRuleTypeEnum> valueMap = new HashMap();
        for (MonitorRuleTypeEnum e : EnumSet.allOf(MonitorRuleTypeEnum.class)) {
            valueMap.put(e.getType(), e);
        }
        return valueMap;
    }

    /**
     * Unknown codes, such as 7, return null.
     */
    public static MonitorRuleTypeEnum getByType(int type) {
        return valueMap.get(type);
    }
}
