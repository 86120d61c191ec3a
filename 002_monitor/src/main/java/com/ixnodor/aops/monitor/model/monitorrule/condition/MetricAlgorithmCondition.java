/*
 * Describes an algorithm-based metric condition: the algorithm with its version, ids, scene and
 * parameters as JSON. Both algorithm setters are empty, so the enum is filled from the English
 * name by its setter, or directly through the all-args constructor.
 */
package com.ixnodor.aops.monitor.model.monitorrule.condition;

import com.ixnodor.aops.monitor.enums.AlgorithmEnum;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;
import org.apache.commons.lang3.StringUtils;

/**
 * 算法条件
 */
@EqualsAndHashCode(callSuper = false)
@Data
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class MetricAlgorithmCondition extends MetricCondition implements Serializable {

    /**
     * 算法
     */
    private AlgorithmEnum algorithm;

    /**
     * 算法Str
     */
    private String algorithmStr;

    /**
     * 接口类型
     */
    private Integer interfaceType;

    /**
     * 算法版本
     */
    private String algorithmVersion;

    /**
     * 算法主键ID
     */
    private String algorithmPrimaryId;

    /***
     * 算法英文名
     */
    private String algorithmEnglishName;

    /**
     * 算法参数json字符串
     */
    private String parametersJson;

    /**
     * 算法场景ID
     */
    private String algorithmSceneId;

    /**
     * 算法场景Str
     */
    private String algorithmScene;

    // 算法只由算法英文名推导，直接设置时忽略
    public void setAlgorithm(AlgorithmEnum algorithm) {
    }

    /**
     * The string form is ignored as well: a value passed here is dropped, and algorithmStr is not
     * touched.
     */
    public void setAlgorithm(String algorithm) {
    }

    /**
     * 设置算法英文名，非空时同时推导出对应算法
     */
    public void setAlgorithmEnglishName(String algorithmEnglishName) {
        this.algorithmEnglishName = algorithmEnglishName;
        // A null or empty name keeps the previous algorithm; otherwise the enum is looked up from
        // the name on every call and replaces any earlier value.
        if(StringUtils.isNotEmpty(algorithmEnglishName)){
            this.algorithm = AlgorithmEnum.getAlgorithmEnumByAlgorithmEnglishName(algorithmEnglishName);
        }
    }
}
