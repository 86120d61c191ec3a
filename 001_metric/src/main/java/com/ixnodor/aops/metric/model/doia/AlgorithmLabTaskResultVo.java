/*
 * Returns the id of a created algorithm lab task.
 */
package com.ixnodor.aops.metric.model.doia;

import javax.validation.constraints.NotNull;

import lombok.Data;

@Data
public class AlgorithmLabTaskResultVo {
    @NotNull
    private String algorithmLabTaskId;

    /**
     * Declaring this constructor removes the default no-argument one, so every instance needs an
     * id.
     */
    public AlgorithmLabTaskResultVo(String algorithmLabTaskId) {
        this.algorithmLabTaskId = algorithmLabTaskId;
    }
}
