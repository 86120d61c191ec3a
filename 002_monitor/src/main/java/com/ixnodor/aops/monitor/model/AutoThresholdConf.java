/*
 * Holds the settings of one dynamic-threshold rule on top of ThresholdConfObject: which algorithm
 * and scene to run, its version, ids, JSON parameters and the compare rule. Lombok writes the
 * accessors and constructors, except the English-name setter, which also fills in the algorithm
 * enum.
 */
package com.ixnodor.aops.monitor.model;

import com.ixnodor.aops.monitor.enums.AlgorithmEnum;
import com.ixnodor.aops.monitor.enums.monitorrule.CompareRuleEnum;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;

/**
 * @Desc: 动态阈值 各种阈值设置 对象model
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class AutoThresholdConf extends ThresholdConfObject implements Serializable {

    private static final long serialVersionUID = 1L;

    /**算法*/
    private AlgorithmEnum algorithm;
    /**算法服务器的算法名称*/
    private String algorithmScene;
    /**算法服务器的算法名称id*/
    private String algorithmSceneId;
    /**大写字母代表的算法含义*/
    private String algorithmStr;
    /**数据点接口类型*/
    private Integer interfaceType;
    /**算法版本*/
    private String algorithmVersion;
    /**算法主键id*/
    private String algorithmPrimaryId;
    /**算法英文名称*/
    private String algorithmEnglishName;
    /**参数配置(json)*/
    private String parametersJson;
    /**推荐算法*/
    private String recommendAlgorithm;
    /**比较规则*/
    private CompareRuleEnum compareRule;

    /**设置英文名称，非空时同时根据英文名称设置算法*/
    public void setAlgorithmEnglishName(String algorithmEnglishName){
        this.algorithmEnglishName = algorithmEnglishName;
        // A null or empty name only stores the name, and algorithm keeps its previous value.
        if (StringUtils.isNotEmpty(algorithmEnglishName)) {
            // Lombok's all-args constructor assigns fields directly, so it bypasses this lookup.
            this.algorithm = AlgorithmEnum.getAlgorithmEnumByAlgorithmEnglishName(algorithmEnglishName);
        }
    }
}
