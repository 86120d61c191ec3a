/*
 * Pairs a Scene with a followType code: 1 for the user's own follow, 2 for another user's.
 */
package com.ixnodor.aops.monitor.model.scene;

import java.io.Serializable;

import lombok.Data;

@Data
public class SceneWithFollow implements Serializable {

    /**
     * 场景
     */
    private Scene scene;


    /**
     * 关注类型，1：自己关注的场景。2：他人关注的场景
     */
    private Integer followType;

}
