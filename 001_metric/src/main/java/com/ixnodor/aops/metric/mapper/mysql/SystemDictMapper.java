/*
 * MyBatis mapper for system dictionary entries that adds two upserts, one for a last-time value
 * and one for an IP value.
 */
package com.ixnodor.aops.metric.mapper.mysql;

import com.ixnodor.aops.metric.entity.SystemDictEntity;
import com.ixnodor.aops.metric.mapper.base.BaseMapper;

/**
 * 系统字典的表
 */
public interface SystemDictMapper extends BaseMapper<SystemDictEntity> {
    /**
     *更新或添加‘lastTime’字段内容
     * @param dictEntity mapper实体类
     * @return 是否成功
     */
    int updateAndInsertLastTime(SystemDictEntity dictEntity);

    /**
     * Same entity-as-parameter upsert as the last-time variant; the int result is the affected-row
     * count.
     */
    int updateAndInsertIp(SystemDictEntity dictEntity);
}
