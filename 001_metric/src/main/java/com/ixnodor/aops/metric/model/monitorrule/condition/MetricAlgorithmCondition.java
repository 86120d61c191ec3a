/*
 * Algorithm-based (smart threshold) condition that adds algorithm identity, version, scene and
 * front-end parameter JSON to the shared alert-condition fields. The algorithm enum is kept in
 * step with algorithmEnglishName: Lombok generates no setAlgorithm(AlgorithmEnum) because a
 * one-argument setAlgorithm already exists. So a bean-style binder can set the enum only through
 * the English name, while the all-args constructor sets it directly.
 */
package com.ixnodor.aops.metric.model.monitorrule.condition;

import com.ixnodor.aops.metric.enums.AlgorithmEnum;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

/**
 * 描述: 智能阈值规则(算法规则)条件
 */
@Data
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class MetricAlgorithmCondition extends MetricCondition {

    private AlgorithmEnum algorithm;
    private Integer isDefault;
    private String algorithmName;
    private String name;
    private String algorithmVersion;
    private String algorithmStr;
    private String algorithmScene;
    private Integer interfaceType;
    private String algorithmPrimaryId;                      // 算法的 primaryId
    private String algorithmEnglishName;
    private String parametersJson;                          // 前端配置参数
    private String algorithmSceneId;
    /**
     * 忽略按字符串赋值的算法类型，算法由 algorithmEnglishName 推导
     */
    public void setAlgorithm(String algorithm) {
    }

    public void setAlgorithmEnglishName(String algorithmEnglishName) {
        this.algorithmEnglishName = algorithmEnglishName;
        if (StringUtils.isNotEmpty(algorithmEnglishName)) {
            // A null or empty name leaves the previous enum value in place instead of clearing it.
            this.algorithm = AlgorithmEnum.getAlgorithmEnumByAlgorithmEnglishName(algorithmEnglishName);
        }
    }
}
