/*
 * Plain pair of key and value strings with Lombok accessors.
 */
package com.ixnodor.aops.monitor.model;

import lombok.Data;

/**
 * 前端存取的键值数据，保存在 Redis
 */
@Data
public class SaveData {

    private String key;

    private String value;
}
