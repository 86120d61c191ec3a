package com.ixnodor.aops.metric.model.health;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.ArrayList;
import java.util.List;

/**
 * 模型下健康度的状态：模型作用域时 targetNames 为 null，目标作用域时为这些目标的名称
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class HealthStatus {

    private String modelId;

    private Integer scope;

    /**
     * Starts as an empty list so callers can add names to a new object.
     */
    private List<String> targetNames = new ArrayList<>();

    private Integer status;
}
