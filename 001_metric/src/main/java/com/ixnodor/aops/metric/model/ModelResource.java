/*
 * Serializable holder of a model's level id, model id and model name.
 */
package com.ixnodor.aops.metric.model;

import java.io.Serializable;

import lombok.Data;

@Data
public class ModelResource implements Serializable {
    private static final long serialVersionUID = 1L;
    private String levelId;
    private String modelId;
    private String modelName;
}
