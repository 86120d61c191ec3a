/*
 * Generic key/value pair; T fixes the value type for each query.
 */
package com.ixnodor.aops.metric.model.common;

import lombok.Data;

/**
 * 一行 key/value 查询结果
 */
@Data
public class MapModel<T> {

    private String key;

    private T value;
}
