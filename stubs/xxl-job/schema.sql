-- Stand-in for the xxl-job admin's database (xxl_job), which no admin creates here: the two tables 001_metric
-- reads and writes (XxlJobInfoMapper), with the columns it maps, and the executor group row of its app name
-- (monitor.xxljob.appName = monitor-rule) that XxlJobManager.init needs before it writes its job rows.
-- Loaded into the xxl_job database by ./run.sh servers; safe to load again.

CREATE TABLE IF NOT EXISTS xxl_job_group (
    id           INT          NOT NULL AUTO_INCREMENT,
    app_name     VARCHAR(64)  NOT NULL COMMENT '执行器AppName',
    title        VARCHAR(12)  NOT NULL COMMENT '执行器名称',
    address_type TINYINT      NOT NULL DEFAULT 0 COMMENT '执行器地址类型：0=自动注册、1=手动录入',
    address_list TEXT         NULL COMMENT '执行器地址列表，多地址逗号分隔',
    PRIMARY KEY (id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS xxl_job_info (
    id                        INT          NOT NULL AUTO_INCREMENT,
    job_group                 INT          NOT NULL COMMENT '执行器主键ID',
    job_cron                  VARCHAR(128) NOT NULL COMMENT '任务执行CRON',
    job_desc                  VARCHAR(255) NOT NULL,
    add_time                  DATETIME     NULL,
    update_time               DATETIME     NULL,
    author                    VARCHAR(64)  NULL,
    alarm_email               VARCHAR(255) NULL,
    executor_route_strategy   VARCHAR(50)  NULL COMMENT '执行器路由策略',
    executor_handler          VARCHAR(255) NULL COMMENT '执行器任务handler',
    executor_param            VARCHAR(512) NULL COMMENT '执行器任务参数',
    executor_block_strategy   VARCHAR(50)  NULL COMMENT '阻塞处理策略',
    executor_timeout          INT          NOT NULL DEFAULT 0 COMMENT '任务执行超时时间，单位秒',
    executor_fail_retry_count INT          NOT NULL DEFAULT 0 COMMENT '失败重试次数',
    glue_type                 VARCHAR(50)  NOT NULL COMMENT 'GLUE类型',
    glue_source               MEDIUMTEXT   NULL COMMENT 'GLUE源代码',
    glue_remark               VARCHAR(128) NULL COMMENT 'GLUE备注',
    glue_updatetime           DATETIME     NULL COMMENT 'GLUE更新时间',
    trigger_status            TINYINT      NOT NULL DEFAULT 0 COMMENT '调度状态：0-停止，1-运行',
    trigger_last_time         BIGINT       NOT NULL DEFAULT 0 COMMENT '上次调度时间',
    trigger_next_time         BIGINT       NOT NULL DEFAULT 0 COMMENT '下次调度时间',
    PRIMARY KEY (id),
    KEY idx_job_group_handler (job_group, executor_handler)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

INSERT INTO xxl_job_group (app_name, title, address_type, address_list)
SELECT 'monitor-rule', '监控规则执行器', 1, '127.0.0.1:9999' FROM DUAL
WHERE NOT EXISTS (SELECT 1 FROM xxl_job_group WHERE app_name = 'monitor-rule');
