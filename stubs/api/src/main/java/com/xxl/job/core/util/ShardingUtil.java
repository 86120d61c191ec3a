// Stand-in for the customised xxl-job executor API (com.xxl.job.core) the handlers are written against; no published
// xxl-job-core has execute(TriggerParam) or TriggerParam.triggerLastTime. Only the members the services use.
package com.xxl.job.core.util;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 当前线程上的分片参数。
 */
public final class ShardingUtil {

    private static final ThreadLocal<ShardingVO> CONTEXT = new ThreadLocal<>();

    private ShardingUtil() {
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class ShardingVO {
        private int index;
        private int total;
    }

    public static void setShardingVo(ShardingVO shardingVo) {
        CONTEXT.set(shardingVo);
    }

    public static ShardingVO getShardingVo() {
        return CONTEXT.get();
    }

    public static void clear() {
        CONTEXT.remove();
    }
}
