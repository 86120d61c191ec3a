/*
 * Pairs one dimension name with a single value, both plain strings.
 */
package com.ixnodor.aops.metric.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 维度及其一个取值
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class DimensionInfo {

    private String dimension;

    private String value;
}
