/*
 * Groups an item's ciId, ciName and modelId with free-form content and its linked call chains,
 * held both as ids and as CallChainTypology records.
 */
package com.ixnodor.aops.metric.model.scene;

import com.ixnodor.aops.metric.model.callchain.CallChainVo;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class Scene {
    private static final long serialVersionUID = 1L;
    private String ciId;
    private String ciName;
    private String modelId;
    /**
     * Values are untyped Objects, so readers must cast them to the expected types.
     */
    private Map<String, Object> content;
    private List<String> callChainIds;
    private CallChainVo callChainVo;
    private List<CallChainTypology> callChainTypologies;
}
