package com.ixnodor.aops.monitor.model.scene;

import io.swagger.annotations.ApiModel;

import java.io.Serializable;

import lombok.Data;

/**
 * 修改保存调用链展示值对象
 */
@Data
@ApiModel
public class CallChainVo implements Serializable {

    /**
     * 场景id
     */
    private String sceneId;

    /**
     * 调用链表id
     */
    private Long id;


    /**
     * 调用链id
     */
    private String callChainId;


    /**
     * 调用链别名
     */
    private String callChainName;


    /**
     * 调用链展示规则
     */
    private String callChainShowRule;


}
