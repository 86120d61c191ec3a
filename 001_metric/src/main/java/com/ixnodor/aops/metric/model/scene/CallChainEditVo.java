/*
 * Carries a call chain's ID, default name and integer status for editing.
 */
package com.ixnodor.aops.metric.model.scene;

import io.swagger.annotations.ApiModel;

import lombok.Data;

@Data
@ApiModel
public class CallChainEditVo {
    private String callChainId;
    private String callChainDefaultName;
    private Integer status;
}
