/*
 * Serializable tag reference holding only an id and a name.
 */
package com.ixnodor.aops.metric.model;

import java.io.Serializable;

import lombok.Data;

/**
 * 指标标签
 */
@Data
public class TagInfo implements Serializable {

    private Long id;

    private String tagName;
}
