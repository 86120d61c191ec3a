// Stand-in for the DOIA algorithm platform's Dubbo API (com.ixnodor.doia.platform), which no registry serves: only the members the services call.
package com.ixnodor.doia.platform.model.algorithmgeneric;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.io.Serializable;
import java.util.List;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One parameter of an algorithm generic (an algorithm instance), e.g. training_days = "7d".
 */
@Data
@NoArgsConstructor
public class AlgorithmGenericParameter implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private String value;

    private static final ObjectMapper MAPPER = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /** Reads a parameter list from its JSON form (null for a null or empty text). */
    public static List<AlgorithmGenericParameter> parse(String json) {
        if (json == null || json.isEmpty()) {
            return null;
        }
        try {
            return MAPPER.readValue(json, new TypeReference<List<AlgorithmGenericParameter>>() {
            });
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("invalid parameters json: " + json, e);
        }
    }
}
