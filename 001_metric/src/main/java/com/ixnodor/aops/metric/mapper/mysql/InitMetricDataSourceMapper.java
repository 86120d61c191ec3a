/*
 * MyBatis mapper whose base entity is DataSource but whose one extra query returns an
 * InitDataSourceInfo.
 */
package com.ixnodor.aops.metric.mapper.mysql;

import com.ixnodor.aops.metric.entity.InitDataSourceInfo;
import com.ixnodor.aops.metric.mapper.base.BaseMapper;
import com.ixnodor.aops.metric.model.DataSource;

import org.apache.ibatis.annotations.Param;

public interface InitMetricDataSourceMapper extends BaseMapper<DataSource> {

    /**
     * Returns a single object, so MyBatis throws if the statement yields more than one row and
     * returns null if it yields none.
     */
    InitDataSourceInfo getInitDataSourceInfo(@Param("accountId") long accountId, @Param("belong") String belong, @Param("type") String type);
}
