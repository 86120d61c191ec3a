/*
 * Serializable data holder for an algorithm's generic configuration, with Lombok supplying
 * getters, setters, equals, hashCode and toString.
 */
package com.ixnodor.aops.metric.model;

import com.ixnodor.doia.platform.model.algorithmgeneric.AlgorithmGenericParameter;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;
import java.util.List;

/**
 * The all-arguments constructor takes the twelve fields in declaration order, so reordering the
 * fields changes its parameter order.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class AlgorithmGenericPoInfo implements Serializable {
    private String id;
    private int interfaceType;
    private String name;
    private String parametersJson;
    private String algorithmId;
    private String algorithmName;
    private String algorithmVersion;
    private long sceneId;
    private String algorithmScene;
    private String algorithmEnglishName;
    private int isDefault;
    private List<AlgorithmGenericParameter> parameters;
}
