package com.ixnodor.aops.metric.service;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Redis操作Service类
 */
public interface RedisService {
    /**
     * 获取redis数据
     */
    Map<String, Map<String, String>> batchQueryByKeys(List<String> metricKeys, Boolean compare);

    /**
     * 往redis里塞入数据
     */
    List<Object> batchPutInPipelined(final Map<String, Object> map, final long expireTime);

    /**
     * 设置过期时间
     */
    public Boolean expire(final String key, final long timeout, final TimeUnit unit);
}
