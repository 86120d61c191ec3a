/*
 * Describes one business call chain topology of a scene model, with its ids, names, head business
 * node, status and timestamps. The raw relation JSON string is parsed, when it is assigned, into a
 * CallChainNode through one static mapper shared by all instances, so callers can read the parsed
 * form rather than the text.
 */
package com.ixnodor.aops.metric.model.scene;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;
import org.apache.commons.lang3.StringUtils;

@Data
public class CallChainTypology implements Serializable {

    private static final long serialVersionUID = 1L;
    @JsonIgnore
    private static final ObjectMapper objectMapper;


    static {
        objectMapper = new ObjectMapper();
        // Unknown JSON properties are skipped, so relation text carrying extra fields still parses
        // into CallChainNode.
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    private Long id;

    //场景模型Id
    private String sceneId;

    //业务拓扑uuid
    private String callChainId;

    //拓扑默认名字
    private String callChainDefaultName;

    //拓扑名字
    private String callChainName;

    //业务拓扑起始业务节点uuid
    private String headBizId;

    //业务拓扑起始业务节点名字
    private String headBizName;

    //调用链拓扑关系
    @JsonIgnore
    private String typoRelations;

    //状态
    private int status;

    //创建时间
    private Date creationTime;

    //最后修改时间
    private Date modifiedTime;

    private CallChainNode callChainNode;

    /**
     * Stores the raw string before parsing, so malformed JSON throws JsonProcessingException with
     * typoRelations already changed; a null or empty value leaves any earlier callChainNode in
     * place.
     */
    public void setTypoRelations(String typoRelations) throws JsonProcessingException {
        this.typoRelations = typoRelations;
        if (StringUtils.isNotEmpty(typoRelations)) {
            callChainNode = objectMapper.readValue(typoRelations, CallChainNode.class);
        }
    }

}
