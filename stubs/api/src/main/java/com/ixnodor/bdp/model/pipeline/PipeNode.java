// Stand-in for the BDP (DODB) big-data platform's Dubbo API (com.ixnodor.bdp), which no registry serves: only the members the services call.
package com.ixnodor.bdp.model.pipeline;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One node of a pipeline. The services only pass nodes through (read from the rendered node template),
 * so a node keeps whatever JSON properties it was read with.
 */
public class PipeNode implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Map<String, Object> properties = new LinkedHashMap<>();

    @JsonAnyGetter
    public Map<String, Object> getProperties() {
        return properties;
    }

    @JsonAnySetter
    public void setProperty(String name, Object value) {
        properties.put(name, value);
    }

    @Override
    public String toString() {
        return "PipeNode" + properties;
    }
}
