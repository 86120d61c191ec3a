/*
 * Provides two helpers for algorithm tasks: a stable task id built by joining model, metric,
 * target, dimension condition and algorithm id with underscores and hashing the result with MD5,
 * and a 0–100 health score for an observed value against a predicted value and band. The score
 * first asks the comparison rule whether the value breaks the band, then turns a scaled deviation
 * into health with a logistic curve. Both coefficients come from refreshable configuration.
 */
package com.ixnodor.aops.monitor.service.impl;

import com.ixnodor.aops.monitor.enums.AlgorithmEnum;
import com.ixnodor.aops.monitor.enums.monitorrule.CompareRuleEnum;
import com.ixnodor.aops.monitor.mapper.mysql.MetadataMapper;
import com.ixnodor.aops.monitor.service.AlgorithmTaskService;
import com.ixnodor.aops.monitor.util.RedisUtil;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.stereotype.Service;

/**
 * @Description 算法相关的一些工具方法
 */
@Service
@RefreshScope
public class AlgorithmTaskServiceImpl implements AlgorithmTaskService {

    private static final Logger log = LoggerFactory.getLogger(AlgorithmTaskServiceImpl.class);

    private static final String splitStr = "_";

    @Value(value = "${doia.origin:metric}")
    private String origin;

    @Value(value = "${doia.algorithm-param.taskId.redisExpireSecond:86400}")
    private int redisTaskIdExpireSecond;

    /**
     * Multiplies deviation relative to the full band width for the baseline-style algorithms;
     * defaults to 6.
     */
    @Value(value = "${doia.coefficient.baseline:6}")
    private double baseLineCoefficient;

    /**
     * Multiplies deviation relative to the gap between prediction and the crossed boundary for
     * VALVE; defaults to 3.
     */
    @Value(value = "${doia.coefficient.valve:3}")
    private double valueCoefficient;

    @Autowired
    private MetadataMapper metadataMapper;

    @Autowired
    private RedisUtil redisUtil;

    private static ObjectMapper objectMapper = new ObjectMapper();

    /**
     * 获取算法任务的唯一性key
     * <p>
     * 算法任务的唯一性key 由 model_metric_target_dimCondition_algorithmPrimaryId 的MD5组成
     */
    @Override
    public String getAlgorithmTaskId(String modelId, String metricKey, String targetName, String algorithmPrimaryId, String dimensionConditionJson) {
        // A null or blank condition becomes "{}", so tasks without dimensions still get a
        // dimension segment in the key.
        dimensionConditionJson = StringUtils.defaultIfBlank(dimensionConditionJson, "{}");

        // Example: model "m1", metric "cpu", target "t", blank dimensions and algorithm "7" give
        // "m1_cpu_t_{}_7", which is then hashed.
        StringBuilder taskIdSB = new StringBuilder(modelId).append(splitStr)
                .append(metricKey).append(splitStr)
                .append(targetName);

        if (StringUtils.isNotEmpty(dimensionConditionJson)) {
            taskIdSB
                    .append(splitStr)
                    .append(dimensionConditionJson);
        }

        taskIdSB.append(splitStr)
                .append(algorithmPrimaryId);

        // md5Hex yields 32 lowercase hex characters, so equal inputs always map to the same id.
        String md5 = DigestUtils.md5Hex(taskIdSB.toString());
        log.debug("AlgorithmTaskService getAlgorithmTaskId taskId is [{}]", md5);
        return md5;
    }

    @Override
    public Double computeAiHealth(double value, double valueYhat, double valueYhatUpper, double valueYhatLower, String algorithmEnglishName, CompareRuleEnum compareRuleEnum) {
        // Stays null if anything below throws, so callers receive null rather than an exception.
        Double health = null;
        try {
            Double a = 0D;
            if (compareRuleEnum.compareAlgorithmValue(value, valueYhatUpper, valueYhatLower)) {
                //超出上下边界,为异常
                switch (AlgorithmEnum.getAlgorithmEnumByAlgorithmEnglishName(algorithmEnglishName)) {
                    case BASELINE:
                    case TIMA_DETECT:
                    case DW_TIMA_DETECT:
                        if (value != valueYhat) {
                            // Example: value 14, prediction 10, upper 12, lower 8 gives a = 6 × 4
                            // / 4 = 6.
                            a = Math.abs(baseLineCoefficient * (value - valueYhat) / (valueYhatUpper - valueYhatLower));
                        } else {
                            health = 100D;
                            return health;
                        }
                        break;
                    case VALVE:
                        Double valueYhatBoutary;
                        if (value > valueYhat) {
                            valueYhatBoutary = valueYhatUpper;
                        } else if (value < valueYhat) {
                            valueYhatBoutary = valueYhatLower;
                        } else {
                            health = 100D;
                            return health;
                        }
                        // Example: value 14, prediction 10, upper 12 gives a = 3 × 4 / 2 = 6.
                        a = Math.abs(valueCoefficient * (value - valueYhat) / (valueYhatBoutary - valueYhat));
                        break;
                    // Other algorithms keep a at 0, which the curve below turns into about 99.94.
                    default:
                        break;
                }
                // Logistic curve centred at a = 3.7, where health is 50; a = 6 gives about 1.0.
                health = (1 / (1 + Math.exp(2 * (a - 3.7)))) * 100;
                log.debug("computeAiHealth of [value is {},valueYhat is {},Math.abs(valueCoefficient * (value - valueYhat) / (valueYhatBoutary - valueYhat)) is {}, health is {} ", value, valueYhat, a, health);
            } else {
                // The comparison rule found the value acceptable, so health is full.
                health = 100D;
            }
        } catch (Exception e) {
            log.error("HealthComputeTask of computeAiHealth is error[{}]", e);
        }

        return health;
    }
}
