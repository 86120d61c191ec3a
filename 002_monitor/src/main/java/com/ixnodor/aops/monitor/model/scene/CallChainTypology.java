/*
 * Holds one scene's call-chain record together with its relation JSON and the CallChainNode parsed
 * from it. Lombok generates the other accessors and constructors, but the explicit typoRelations
 * setter stands in for the generated one, so setting the JSON also parses it. Parsing uses one
 * static ObjectMapper shared by all instances, which ignores unknown properties.
 */
package com.ixnodor.aops.monitor.model.scene;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.Serializable;
import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.apache.commons.lang3.StringUtils;

/**
 * The all-args constructor assigns fields directly and never calls the setter, so callChainNode is
 * only what the caller passes in.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class CallChainTypology implements Serializable {

    /**
     * 序列号
     */
    private static final long serialVersionUID = 1L;
    /**
     * json转对象
     */
    @JsonIgnore
    private static final ObjectMapper objectMapper = new ObjectMapper();

    static {
        //关闭未知属性转对象失败的特性，不识别的属性将会被忽略
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    /**
     * 场景关联调用链主键
     */
    private Long id;

    /**
     * 场景id关联
     */
    private String sceneId;

    /**
     * 应用调用链type
     */
    private String callChainId;

    /**
     * 链路默认名（系统格式化）
     */
    private String callChainDefaultName;

    /**
     * 链路别名（根据规则格式化）
     */
    private String callChainName;

    /**
     * 默认链路头结点id
     */
    private String headBizId;

    /**
     * 默认链路头结点名字
     */
    private String headBizName;

    /**
     * 应用调用链各实例关系
     */
    private String typoRelations;

    /**
     * 状态 0删除1正常
     */
    private int status;

    /**
     * 创建时间
     */
    private Date creationTime;

    /**
     * 修改时间
     */
    private Date modifiedTime;

    /**
     * 解析出来的节点关系转化为对象
     */
    private CallChainNode callChainNode;

    /**
     * json转对象
     *
     * @param typoRelations 调用链关系json，非空时解析为节点对象
     * @throws JsonProcessingException json解析失败
     */
    public void setTypoRelations(String typoRelations) throws JsonProcessingException {
        // The raw string is stored before parsing, so if parsing throws, typoRelations holds the
        // new value while callChainNode keeps its old one.
        this.typoRelations = typoRelations;
        // On null or empty input the previous callChainNode is left as it was, not cleared.
        if (StringUtils.isNotEmpty(typoRelations)) {
            this.callChainNode = objectMapper.readValue(typoRelations, CallChainNode.class);
        }
    }
}
