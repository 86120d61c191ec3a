/*
 * Mirrors one row of the xxl-job scheduler's job table so jobs can be read and written through the
 * mapper. The handler name matches an XxlJobHandlerEnum entry and the cron can come from
 * GranularityUnitEnum. Primitive fields default to 0 when unset.
 */
package com.ixnodor.aops.metric.model.xxljob;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

/**
 * xxl-job 调度中心的任务（xxl_job_info 表的一行），列名为属性名的下划线形式
 */
@Data
@Table(name = "xxl_job_info")
public class XxlJobInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    @Id
    private Integer id;

    /**
     * 执行器主键ID（xxl_job_group.id）
     */
    private int jobGroup;

    /**
     * Seven-field cron with a year field, e.g. "10 0/1 * * * ? *" for a one-minute granularity
     * with offset 10.
     */
    private String jobCron;

    private String jobDesc;

    private Date addTime;

    private Date updateTime;

    private String author;

    private String alarmEmail;

    /**
     * 执行器路由策略，如 FIRST、ROUND、SHARDING_BROADCAST
     */
    private String executorRouteStrategy;

    /**
     * 执行器任务 handler
     */
    private String executorHandler;

    /**
     * Text handed to the handler on each run.
     */
    private String executorParam;

    /**
     * 阻塞处理策略，如 SERIAL_EXECUTION、DISCARD_LATER
     */
    private String executorBlockStrategy;

    /**
     * 任务执行超时时间，单位秒
     */
    private int executorTimeout;

    /**
     * Number of retries after a failed run; 0 when not set.
     */
    private int executorFailRetryCount;

    /**
     * GLUE 类型，BEAN 模式为 BEAN
     */
    private String glueType;

    private String glueSource;

    private String glueRemark;

    private Date glueUpdatetime;

    /**
     * 调度状态：0 停止，1 运行
     */
    private int triggerStatus;

    /**
     * 上次调度时间（毫秒）
     */
    private long triggerLastTime;

    /**
     * 下次调度时间（毫秒）
     */
    private long triggerNextTime;
}
