/*
 * Response bean for one algorithm analysis tied to an alert, carrying its status, error text and
 * detail entries.
 */
package com.ixnodor.aops.monitor.model.multiDimension;

import lombok.Data;

import java.util.List;

@Data
public class MultiDimensionAlgorithmResultQueryResp {


    private String alertId;


    private String algorithmAnalysisId;


    /**
     * 算法名称
     */
    private String algorithmGenericsName;


    /**
     * 算法参数
     */
    private String algorithmParameterStr;


    /**
     * 算法状态
     */
    private Integer status;


    /**
     * 算法报错信息
     */
    private String errorMsg;


    /**
     * Null until set, since no default list is created.
     */
    private List<MultiDimensionAlgorithmDetail> multiDimensionAlgorithmDetails;

}
