package com.ixnodor.aops.monitor.service;

import com.ixnodor.aops.monitor.model.SaveData;

/**
 * The getter returns the stored data as a String, not as a SaveData object.
 */
public interface CommonService {
    /**
     * 存储最后一次进入监控平台的 菜单ID 模型ID
     *
     * @param saveData
     */
    void setSaveData(SaveData saveData);

    /**
     * 获取最后一次进入监控平台的 菜单ID 模型ID
     *
     * @return SaveData 或者 ""
     */
    String getSaveData(String accountId);
}
