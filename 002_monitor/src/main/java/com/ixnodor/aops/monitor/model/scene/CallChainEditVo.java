/*
 * Holds a call chain's id, name and integer status; Lombok generates its accessors.
 */
package com.ixnodor.aops.monitor.model.scene;

import io.swagger.annotations.ApiModel;
import lombok.Data;

/**
 * 调用链编辑结果对象
 */
@ApiModel
@Data
public class CallChainEditVo {

    private String callChainId;

    private String callChainName;

    private Integer status;
}
