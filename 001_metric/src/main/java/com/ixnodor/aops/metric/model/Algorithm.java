package com.ixnodor.aops.metric.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 算法：取值与名称（来自 AlgorithmEnum）
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class Algorithm {

    /**
     * 算法取值
     */
    private String value;

    /**
     * 算法名称
     */
    private String algorithmName;
}
