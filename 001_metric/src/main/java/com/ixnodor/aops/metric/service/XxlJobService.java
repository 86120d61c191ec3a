package com.ixnodor.aops.metric.service;

import com.ixnodor.aops.metric.model.xxljob.XxlJobInfo;

import java.util.List;

/**
 * xxl 定时任务相关服务
 */
public interface XxlJobService {
    /**
     * 根据任务描述获取任务列表
     * @param desc 任务名称
     * @return 任务列表
     */
    List<XxlJobInfo> listByAppName(String desc);

    /**
     * 添加一个任务
     *
     * @param xxlJobInfo xxl定时任务
     */
    void add(XxlJobInfo xxlJobInfo);

    /**
     * 添加xxl任务列表
     * @param xxlJobInfos xxl定时任务列表
     */
    void addXxlJobInfoList(List<XxlJobInfo> xxlJobInfos);

    /**
     * 修改一个定时任务
     * @param xxlJobInfo xxl定时任务
     */
    void update(XxlJobInfo xxlJobInfo);

    /**
     * Looks up the job group id for the given executor app name.
     */
    Integer getJobGroupId(String appName);

    /**
     * 启用定时任务
     */
    void start(String taskDesc, String executeHandler);

    /**
     * 停用定时任务
     */
    void stop(String taskDesc, String executeHandler);

    /**
     * Finds the query job of one monitor rule info id under the given app name.
     */
    XxlJobInfo getQueryRuleJob(String appName, String monitorRuleInfoId);
}
