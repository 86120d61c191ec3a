/*
 * Declares MyBatis data access for XxlJobInfo rows on top of the shared BaseMapper. Each @Param
 * name is the placeholder its mapped SQL refers to, so renaming one means renaming the placeholder
 * as well.
 */
package com.ixnodor.aops.metric.mapper.xxljob;

import com.ixnodor.aops.metric.mapper.base.BaseMapper;
import com.ixnodor.aops.metric.model.xxljob.XxlJobInfo;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface XxlJobInfoMapper extends BaseMapper<XxlJobInfo> {

    List<XxlJobInfo> listByAppName(@Param("appName") String appName);

    List<XxlJobInfo> getQueryRuleJob(@Param("appName") String appName, @Param("executorHandler") String executorHandler);

    /**
     * Write methods return the affected-row count MyBatis reports for the statement.
     */
    long update(XxlJobInfo xxlJobInfo);

    long save(XxlJobInfo xxlJobInfo);

    /**
     * 根据appName获取xxl-job执行器组的id
     */
    Integer getJobGroupByAppName(@Param("appName") String appName);

    long addXxlJobInfoList(List<XxlJobInfo> xxlJobInfoList);

    long delete(@Param("id") long id);
}
