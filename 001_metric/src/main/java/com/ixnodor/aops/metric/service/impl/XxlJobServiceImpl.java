/*
 * Reads and writes scheduler job rows through XxlJobInfoMapper. The insert and update paths stamp
 * add, update and glue-update times before saving. start and stop act on every job that matches an
 * app name and executor handler: start sets trigger status 1 and computes the next fire time from
 * the job's cron, and stop sets status 0 and zeroes both trigger times.
 */
package com.ixnodor.aops.metric.service.impl;

import com.ixnodor.aops.metric.mapper.xxljob.XxlJobInfoMapper;
import com.ixnodor.aops.metric.model.xxljob.XxlJobInfo;
import com.ixnodor.aops.metric.service.XxlJobService;

import java.text.ParseException;
import java.util.Date;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.logging.log4j.core.util.CronExpression;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service 
public class XxlJobServiceImpl implements XxlJobService {
private static final Logger log = LoggerFactory.getLogger(XxlJobServiceImpl.class);
	
    private static Logger logger = LoggerFactory.getLogger(XxlJobServiceImpl.class);

    @Autowired
    private XxlJobInfoMapper xxlJobInfoMapper;

    
    @Override
    public List<XxlJobInfo> listByAppName(String appName) {

        List<XxlJobInfo> list = xxlJobInfoMapper.listByAppName(appName);

        return list;
    }

    @Override
    public void add(XxlJobInfo jobInfo) {
        // Each field gets its own new Date, so the three times can differ by a millisecond.
        jobInfo.setAddTime(new Date());
        jobInfo.setUpdateTime(new Date());
        jobInfo.setGlueUpdatetime(new Date());
        xxlJobInfoMapper.save(jobInfo);
    }

    @Override
    public void addXxlJobInfoList(List<XxlJobInfo> jobInfos) {
        // One Date is shared by every job in the batch, so they all carry the same timestamps.
        Date date = new Date();
        if (CollectionUtils.isNotEmpty(jobInfos)) {
            jobInfos.stream().forEach(j -> {
                j.setAddTime(date);
                j.setUpdateTime(date);
                j.setGlueUpdatetime(date);
            });
        }
        // The mapper is called even when the list is null or empty; only the stamping is skipped.
        xxlJobInfoMapper.addXxlJobInfoList(jobInfos);
    }

    @Override
    public void update(XxlJobInfo jobInfo) {
    	jobInfo.setUpdateTime(new Date());
        xxlJobInfoMapper.update(jobInfo);
    }

    @Override
    public void start(String appName, String executorHandler) {
        //根据appName和modelId/instance查询拉取规则对应的job
        List<XxlJobInfo> list = xxlJobInfoMapper.getQueryRuleJob(appName,executorHandler);
        //遍历list 改triggerStatus、设置下一次执行时间
        list.forEach(item -> {
            //默认为0
            long nextTriggerTime = 0;
            try {
                //以当前时间5秒之后为基准计算下一次触发时间
                Date nextValidTime = new CronExpression(item.getJobCron()).getNextValidTimeAfter(new Date(System.currentTimeMillis() + 5 * 1000));
                // A cron with no later fire time returns null and leaves the next trigger time at
                // 0; an unparsable cron does the same after its stack trace is printed.
                if (nextValidTime != null) {
                    nextTriggerTime = nextValidTime.getTime();
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
            item.setUpdateTime(new Date());
            item.setTriggerStatus(1);
            item.setTriggerLastTime(0);
            item.setTriggerNextTime(nextTriggerTime);
            xxlJobInfoMapper.update(item);
        });

    }

    @Override
    public void stop(String appName, String executorHandler) {
        //根据appName和modelId/instance查询拉取规则对应的job
        List<XxlJobInfo> list = xxlJobInfoMapper.getQueryRuleJob(appName,executorHandler);
        //遍历list 改triggerStatus、清空长短时间
        list.forEach(item -> {
            item.setUpdateTime(new Date());
            item.setTriggerStatus(0);
            item.setTriggerLastTime(0);
            item.setTriggerNextTime(0);
            item.setTriggerNextTime(0);
            xxlJobInfoMapper.update(item);
        });

    }

    @Override
    public Integer getJobGroupId(String appName) {
        return xxlJobInfoMapper.getJobGroupByAppName(appName);
    }

    @Override
    public XxlJobInfo getQueryRuleJob(String appName, String executorHandler) {
        List<XxlJobInfo> jobList = xxlJobInfoMapper.getQueryRuleJob(appName, executorHandler);
        if (CollectionUtils.isEmpty(jobList)) {
            return null;
        }
        // When several jobs match, only the first row in mapper order is returned; when none
        // match, null is returned.
        return jobList.get(0);
    }

}
