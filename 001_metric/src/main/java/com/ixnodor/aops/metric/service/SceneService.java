package com.ixnodor.aops.metric.service;

import com.ixnodor.aops.metric.model.scene.Scene;

/**
 * 场景Service
 */
public interface SceneService {

    /**
     * 新增一个场景
     * @param scene
     */
    String addScene(long accountId, long userId, Scene scene);


    /**
     * 修改一个场景
     * @param scene
     */
    String updateScene(long accountId, long userId, Scene scene);


    /**
     * Deletes a scene by id; the boolean reports the outcome, as for deleteSceneMetric.
     */
    boolean deleteScene(long accountId, long userId, String id);

    /**
     * 删除一个场景指标
     * @param userId
     * @param id
     */
    boolean deleteSceneMetric(long accountId, long userId, String id);

    /**
     * 同步场景中已删除规则
     */
    public boolean syncScene();

    /**
     * 同步场景指标中已删除规则、或指标
     */
    public boolean syncSceneMetric();
}
