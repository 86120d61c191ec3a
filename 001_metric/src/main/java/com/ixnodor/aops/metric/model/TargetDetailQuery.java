/*
 * Query bean of modelId and ciId; with no final fields, @RequiredArgsConstructor yields a
 * no-argument constructor.
 */
package com.ixnodor.aops.metric.model;

import lombok.Data;
import lombok.RequiredArgsConstructor;

@Data
@RequiredArgsConstructor
public class TargetDetailQuery {

    private String modelId;

    private String ciId;
}
