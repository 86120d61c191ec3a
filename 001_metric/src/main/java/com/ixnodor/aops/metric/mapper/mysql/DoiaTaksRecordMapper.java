/*
 * MyBatis mapper for algorithm task records that adds a query over a time window and a delete by
 * id to BaseMapper.
 */
package com.ixnodor.aops.metric.mapper.mysql;

import com.ixnodor.aops.metric.entity.AlgorithmTaskRecord;
import com.ixnodor.aops.metric.mapper.base.BaseMapper;

import java.util.Date;
import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 *
 * 算法任务组 mapper
 * <br>
 */
public interface DoiaTaksRecordMapper extends BaseMapper<AlgorithmTaskRecord> {

    /**
     * Both window bounds are java.util.Date values bound by name.
     */
    List<AlgorithmTaskRecord> getAlgorithmTaskRecord(@Param("startTime") Date startTime, @Param("endTime") Date endTime);

    /**
     * No result is returned, so callers cannot tell whether any row matched.
     */
    void setDeleteById(@Param("id") Long id);
}
