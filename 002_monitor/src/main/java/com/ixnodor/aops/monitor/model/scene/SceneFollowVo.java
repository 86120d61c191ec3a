/*
 * Request body carrying the ids of followed scenes, exposed to Swagger through @ApiModel.
 */
package com.ixnodor.aops.monitor.model.scene;

import io.swagger.annotations.ApiModel;

import java.util.List;

import lombok.Data;

@Data
@ApiModel
public class SceneFollowVo {

    /**
     * 关注的场景集合id
     */
    private List<Long> sceneIdList;

}
