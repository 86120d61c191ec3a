/*
 * Holds one algorithm task's identifiers, algorithm settings and input as a Lombok data bean;
 * input set as a typed object is mirrored into the algorithmData JSON string by a shared mapper.
 */
package com.ixnodor.aops.metric.model.doia;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import lombok.Data;

@Data
public class AlgorithmTask {


    @JsonIgnore
    private final static ObjectMapper objectMapper = new ObjectMapper();;

    private String sceneId;
    private String taskGroup;
    private String taskId;
    private Long accountId;
    private String origin;

    private String userData="";
    private String algorithmName;
    private String algorithmVersion;
    private String algorithmParam;
    private String algorithmData;
    private String title;

    /**
     * Kept out of JSON so that only the string form in algorithmData is serialized.
     */
    @JsonIgnore
    private AlgorithmData algorithmDataObject;

    static{
        objectMapper.configure(
                DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    // Also stores the object serialized as JSON in algorithmData
    public void setAlgorithmDataObject(AlgorithmData algorithmDataObject) {
        this.algorithmDataObject = algorithmDataObject;
        // A null object leaves the previous algorithmData string untouched.
        if(null != algorithmDataObject) {
            try {
                this.algorithmData = objectMapper.writeValueAsString(algorithmDataObject);
            } catch (JsonProcessingException e) {
                // On failure the object is still stored while algorithmData keeps its old value.
                e.printStackTrace();
            }
        }
    }
}
