package com.ixnodor.aops.monitor.service;

import com.ixnodor.aops.monitor.model.scene.Scene;

/**
 * 场景服务
 */
public interface SceneService {

    /**
     * 通过对象获取场景
     *
     * @param accountId
     * @param userId
     * @param targetId
     * @return
     */
    Scene getScene(long accountId, long userId, String targetId, Long timestamp);
}
