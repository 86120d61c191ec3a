/*
 * MyBatis mapper for metric data sources. The reads bind their arguments by @Param name, while the
 * update, delete and status methods pass several unannotated arguments, so their statements
 * address them by position. Each takes the not-deleted flag value as an argument rather than
 * fixing it.
 */
package com.ixnodor.aops.metric.mapper.mysql;

import com.ixnodor.aops.metric.mapper.base.BaseMapper;
import com.ixnodor.aops.metric.model.DataSource;

import java.util.Date;
import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface MetricDataSourceMapper extends BaseMapper<DataSource> {

    /**
     * Single result: null when nothing matches the account, id and flag; MyBatis throws if several
     * rows match.
     */
    DataSource getDataSource(@Param("accountId") long accountId,
                             @Param("dataSourceId") long dataSourceId,
                             @Param("noDeleted") int noDeleted);

    /**
     * Only the deletion flag filters this query; there is no account scope.
     */
    List<DataSource> getAllDaraSource(@Param("noDeleted") int noDeleted);

    int updateDataSource(long accountId,
                         long modifyUserId,
                         int noDeleted,
                         Date modifyTime,
                         DataSource dataSource);

    /**
     * Both the not-deleted and the deleted flag values come from the caller. modifyUserId is a
     * boxed Long here but primitive in the other update methods.
     */
    int deleteDataSource(long accountId,
                         Long modifyUserId,
                         long dataSourceId,
                         int notDeleted,
                         int deleted,
                         Date modifyTime);

    /**
     * Positional binding as above; the int return is the affected-row count.
     */
    int updateDataSourceStatus(long accountId,
                               long modifyUserId,
                               long dataSourceId,
                               int status,
                               int noDeleted,
                               Date modifyTime);

    /**
     * Same as updateDataSourceStatus but over a list of ids, still bound by position.
     */
    int updateDataSourceLiseStatus(long accountId,
                                   long modifyUserId,
                                   List<Long> dataSourceIds,
                                   int status,
                                   int noDeleted,
                                   Date modifyTime);

}
