/*
 * Query parameters for algorithm results, with all-argument and no-argument constructors from
 * Lombok.
 */
package com.ixnodor.aops.monitor.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 同一算法的阈值查询条件：按算法合并任务ID后一次查询
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class AlgorithmResultQuery {

    /**
     * 算法任务ID
     */
    private List<String> taskIds;

    /**
     * 算法结果类型
     */
    private String algorithmResultType;

    /**
     * 算法场景
     */
    private String scene;

    /**
     * Boxed, so either time bound may be left null, unlike a primitive long.
     */
    private Long startTime;

    private Long endTime;
}
