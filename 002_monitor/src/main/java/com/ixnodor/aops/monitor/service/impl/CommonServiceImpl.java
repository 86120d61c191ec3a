/*
 * Stores a string value in Redis and reads it back under the same prefixed key,
 * "flushTimeKeyPrefix-" plus the caller's key. setSaveData passes -1 as the expiry argument.
 */
package com.ixnodor.aops.monitor.service.impl;

import com.ixnodor.aops.monitor.model.SaveData;
import com.ixnodor.aops.monitor.service.CommonService;
import com.ixnodor.aops.monitor.util.RedisUtil;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * common service 实现类
 */
@Component
public class CommonServiceImpl implements CommonService {

    private static final String FLUSH_TIME_KEY_PREFIX = "flushTimeKeyPrefix-";

    @Autowired
    private RedisUtil redisUtil;

    /**
     * @see CommonService#setSaveData(SaveData)
     */
    @Override
    public void setSaveData(SaveData saveData) {
        redisUtil.set(FLUSH_TIME_KEY_PREFIX + saveData.getKey(), saveData.getValue(), -1L);
    }

    /**
     * @see CommonService#getSaveData(String)
     */
    @Override
    public String getSaveData(String key) {
        // The cast requires the stored value to be a String; any other stored type throws
        // ClassCastException, and a missing key returns null.
        String obj = (String) redisUtil.get(FLUSH_TIME_KEY_PREFIX + key);
        return obj == null ? null : String.valueOf(obj);
    }
}
