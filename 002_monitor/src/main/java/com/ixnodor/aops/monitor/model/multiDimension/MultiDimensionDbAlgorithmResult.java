/*
 * Multi-dimension algorithm result holding an analysis ID with its dimension text, score, run
 * status code, error info and description.
 */
package com.ixnodor.aops.monitor.model.multiDimension;

import lombok.Data;

/**
 * 多维度算法结果
 */
@Data
public class MultiDimensionDbAlgorithmResult {


    /**
     * Ties this result to its analysis.
     */
    private String algorithmAnalysisId;


    /**
     * 多维度分析
     */
    private String dimensions;

    /**
     * 分数
     */
    private Double score;


    /**
     * 算法运行状态
     */
    private Integer algorithmStatus;


    /**
     * 算法运行报错
     */
    private String algorithmErrorInfo;


    /**
     * 描述
     */
    private String desc;



}
