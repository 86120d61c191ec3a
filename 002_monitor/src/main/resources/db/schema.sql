-- MySQL tables only the monitoring centre (002_monitor) uses, in database cw. The tables 001_metric also uses
-- (metadata, rules, strategies, menus, targets, call chains, health status...) are in
-- 001_metric/src/main/resources/db/schema.sql, which loads first.

-- 多维分析算法任务 (AlgorithmDimensionTask)
CREATE TABLE IF NOT EXISTS tbl_monitor_algorithm_dimension_task (
    id                     BIGINT       NOT NULL AUTO_INCREMENT,
    algorithm_generic_name VARCHAR(255) NULL,
    algorithm_analysis_id  VARCHAR(128) NULL,
    start_time             VARCHAR(32)  NULL,
    end_time               VARCHAR(32)  NULL,
    abnormal_time          VARCHAR(32)  NULL,
    metric_key             VARCHAR(255) NULL,
    alert_id               VARCHAR(128) NULL,
    dimension_config       TEXT         NULL,
    analysis_dimension     TEXT         NULL,
    dimension_table        VARCHAR(255) NULL,
    algorithm_parameter    TEXT         NULL,
    creation_time          DATETIME     NULL,
    modified_time          DATETIME     NULL,
    status                 INT          NULL,
    PRIMARY KEY (id),
    KEY idx_algorithm_analysis_id (algorithm_analysis_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- 层级分类 (HierarchyCategoryEntity); value is a JSON list
CREATE TABLE IF NOT EXISTS tbl_monitor_hierarchy_category (
    id               BIGINT       NOT NULL AUTO_INCREMENT,
    account_id       BIGINT       NULL,
    name             VARCHAR(255) NULL,
    seq              INT          NULL,
    value            TEXT         NULL,
    create_user_id   BIGINT       NULL,
    create_time      DATETIME     NULL,
    modified_user_id BIGINT       NULL,
    modified_time    DATETIME     NULL,
    PRIMARY KEY (id),
    KEY idx_account_id (account_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- 系统配置 (SystemConfigEntity): one row per key of SystemConfigKeyEnum, value is a JSON object
CREATE TABLE IF NOT EXISTS tbl_monitor_system_config (
    id                 BIGINT       NOT NULL AUTO_INCREMENT,
    config_key         VARCHAR(64)  NOT NULL,
    config_value       TEXT         NULL,
    config_description VARCHAR(255) NULL,
    modified_user_id   BIGINT       NOT NULL DEFAULT 0,
    modified_time      DATETIME     NULL,
    PRIMARY KEY (id),
    UNIQUE KEY uk_config_key (config_key)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

INSERT IGNORE INTO tbl_monitor_system_config (config_key, config_value, config_description, modified_user_id, modified_time) VALUES
    ('hierarchy', '{"templateId":null,"hierarchyMap":[]}', '层级拓扑配置', 0, NOW()),
    ('levelBound', '{}', '层级边界配置', 0, NOW()),
    ('thresholdConfig', '{}', '请求阈值设置', 0, NOW()),
    ('defaultConfig', '{}', '默认配置', 0, NOW());

-- 指标展示配置 (MetricDisplayConfigEntity): per account, user and model; value is a JSON list of {metricId}
CREATE TABLE IF NOT EXISTS tbl_monitor_metric_display_config (
    id               BIGINT       NOT NULL AUTO_INCREMENT,
    account_id       BIGINT       NULL,
    user_id          BIGINT       NULL,
    model_id         VARCHAR(128) NULL,
    value            TEXT         NULL,
    create_user_id   BIGINT       NULL,
    create_time      DATETIME     NULL,
    modified_user_id BIGINT       NULL,
    modified_time    DATETIME     NULL,
    PRIMARY KEY (id),
    KEY idx_account_user_model (account_id, user_id, model_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;
