-- MySQL tables of the metric service (database cw); the monitor service shares most of them. Loaded by ./run.sh servers.

-- 指标元数据 (entity Metadata, both services)
CREATE TABLE IF NOT EXISTS tbl_monitor_metric_metadata (
    id                 BIGINT       NOT NULL AUTO_INCREMENT,
    metric_code        VARCHAR(255),
    datasource_id      BIGINT,
    datasource_table   VARCHAR(255),
    metric_key         VARCHAR(255),
    metric_name        VARCHAR(255),
    metric_type        INT,
    metric_scope       INT,
    metric_level       INT,
    metric_model       VARCHAR(255),
    target_match_rule  TEXT,
    metric_interval    VARCHAR(64)  DEFAULT '1m',
    dimension_config   TEXT,
    analysis_dimension TEXT,
    is_deleted         INT          NOT NULL DEFAULT 0,
    account_id         BIGINT,
    creation_user_id   BIGINT,
    modified_user_id   BIGINT,
    creation_time      DATETIME,
    modified_time      DATETIME,
    aggregation_conf   TEXT,
    metric_attribute   TEXT,
    template_id        BIGINT,
    metric_group_id    BIGINT,
    PRIMARY KEY (id),
    KEY idx_metadata_model (account_id, metric_model)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- 衍生指标最近一次计算的结束时间 (MetadataMapper get/update/insertLastExecuteTime; the code names no table)
CREATE TABLE IF NOT EXISTS tbl_monitor_derived_metric_execute (
    metric_id         BIGINT NOT NULL,
    last_execute_time BIGINT,
    PRIMARY KEY (metric_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- 指标作用的对象 (entity TargetMetric, both services)
CREATE TABLE IF NOT EXISTS tbl_monitor_target_metric (
    id          BIGINT NOT NULL AUTO_INCREMENT,
    target_name VARCHAR(255),
    metric_id   BIGINT,
    ci_id       VARCHAR(255),
    PRIMARY KEY (id),
    KEY idx_target_metric_metric (metric_id),
    KEY idx_target_metric_target (target_name)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- 指标标签 (entity Tag)
CREATE TABLE IF NOT EXISTS tbl_monitor_tags (
    id               BIGINT NOT NULL AUTO_INCREMENT,
    tag_name         VARCHAR(255),
    account_id       BIGINT,
    creation_user_id BIGINT,
    modified_user_id BIGINT,
    creation_time    DATETIME,
    modified_time    DATETIME,
    PRIMARY KEY (id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- 指标与标签的关联 (entity MetricTags)
CREATE TABLE IF NOT EXISTS tbl_monitor_metric_tags (
    id        BIGINT NOT NULL AUTO_INCREMENT,
    metric_id BIGINT,
    tag_id    BIGINT,
    PRIMARY KEY (id),
    KEY idx_metric_tags_metric (metric_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- 衍生指标与原始指标的关联 (entity MetricRelation)
CREATE TABLE IF NOT EXISTS tbl_monitor_metric_relation (
    id                   BIGINT NOT NULL AUTO_INCREMENT,
    derivative_metric_id BIGINT,
    original_metric_id   BIGINT,
    PRIMARY KEY (id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- 指标与flink聚合任务的关联 (entity MetricJobRelation)
CREATE TABLE IF NOT EXISTS tbl_monitor_metric_job_relation (
    id        BIGINT NOT NULL AUTO_INCREMENT,
    metric_id BIGINT,
    job_id    BIGINT,
    PRIMARY KEY (id),
    KEY idx_metric_job_metric (metric_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- flink聚合配置 (entity FlinkAggregationConfig)
CREATE TABLE IF NOT EXISTS tbl_monitor_flink_aggregation_config (
    id                  BIGINT NOT NULL AUTO_INCREMENT,
    target_model        VARCHAR(255),
    target_name         TEXT,
    metric_key          VARCHAR(255),
    name                VARCHAR(255),
    metric_code         VARCHAR(255),
    metric_name         VARCHAR(255),
    metric_value        VARCHAR(255),
    aggregation_type    VARCHAR(64),
    aggregation_inteval BIGINT,
    creation_time       DATETIME,
    metric_scope        INT,
    lateness_second     BIGINT,
    task_type           INT,
    task_id             VARCHAR(255),
    PRIMARY KEY (id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- flink计算配置 (entity FlinkCalculationConfig)
CREATE TABLE IF NOT EXISTS tbl_monitor_flink_calculation_config (
    id                  BIGINT NOT NULL AUTO_INCREMENT,
    metric_code         VARCHAR(255),
    metric_name         VARCHAR(255),
    t1                  VARCHAR(255) DEFAULT '',
    t2                  VARCHAR(255) DEFAULT '',
    t3                  VARCHAR(255) DEFAULT '',
    t4                  VARCHAR(255) DEFAULT '',
    t5                  VARCHAR(255) DEFAULT '',
    calculation_num     INT,
    calculation_formula TEXT,
    aggregation_inteval INT,
    creation_time       DATETIME,
    lateness_second     BIGINT,
    task_id             VARCHAR(255),
    PRIMARY KEY (id),
    KEY idx_flink_calculation_task (task_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- 指标数据源接入 (model DataSource)
CREATE TABLE IF NOT EXISTS tbl_monitor_datasource (
    id               BIGINT NOT NULL AUTO_INCREMENT,
    datasource_id    BIGINT,
    model_id         VARCHAR(255),
    model_key_name   VARCHAR(255),
    pipeline_id      BIGINT,
    primary_keys     TEXT,
    tags_fields      TEXT,
    status           INT,
    is_deleted       INT NOT NULL DEFAULT 0,
    account_id       BIGINT,
    creation_user_id BIGINT,
    modified_user_id BIGINT,
    creation_time    DATETIME,
    modified_time    DATETIME,
    PRIMARY KEY (id),
    KEY idx_datasource_source (datasource_id, model_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- 系统初始化记录 (entity SystemInit; read by InitMetricDataSourceMapper)
CREATE TABLE IF NOT EXISTS tbl_monitor_system_init (
    id            BIGINT NOT NULL AUTO_INCREMENT,
    type          VARCHAR(64),
    belong        VARCHAR(64),
    template      TEXT,
    parameter     TEXT,
    status        INT,
    result        TEXT,
    modified_time DATETIME,
    PRIMARY KEY (id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;
-- GET /systemInitData 在 DODB 中依次创建（已有则沿用）：标签、指标原始数据表、指标 Kafka 数据源、数据源到数据表的 pipeline。
-- parameter 的值是配置项名称，模板按其取值渲染；pipeline 模板取本次得到的 dataSourceId、dataStoreId。
INSERT IGNORE INTO tbl_monitor_system_init (id, type, belong, template, parameter, status) VALUES
(1, 'TAG', 'METRIC', NULL, NULL, 0),
(2, 'DATASTORE', 'METRIC',
 '{"databaseName":"${databaseName}","tableName":"${tableName}","schemaConf":{"fieldDescs":[{"name":"target_model"},{"name":"target_name"},{"name":"metric_key"},{"name":"metric_tags"},{"name":"metric_time"},{"name":"metric_value"}]},"storeConf":{}}',
 '{"databaseName":"spring.datasource.hikari.clickhouse.monitor.database","tableName":"spring.datasource.hikari.clickhouse.monitor.metric-table"}', 0),
(3, 'DATASOURCE', 'METRIC',
 '{"name":"指标原始数据","kafkaConf":{"kafkaBootstrapServers":"${kafkaBootstrapServer}","kafkaTopic":"${kafkaTopic}"}}',
 '{"kafkaBootstrapServer":"metric.pipeline.kafkaSinkProcessor.kafkaBrokers","kafkaTopic":"metric.pipeline.kafkaSinkProcessor.topic"}', 0),
(4, 'PIPELINE', 'METRIC',
 '{"name":"指标原始数据入库","builtInType":"non","nodes":[{"id":"kafka_source","type":"KafkaSource","config":{"dataSourceId":${dataSourceId}}},{"id":"clickhouse_sink","type":"ClickhouseSink","config":{"dataStoreId":${dataStoreId}}}]}',
 NULL, 0);

-- 系统字典: locks and sync times, one row per (account_id, name) (entity SystemDictEntity)
CREATE TABLE IF NOT EXISTS tbl_monitor_system_dict (
    id            BIGINT NOT NULL AUTO_INCREMENT,
    account_id    BIGINT,
    name          VARCHAR(255),
    value         VARCHAR(255),
    modified_time DATETIME,
    PRIMARY KEY (id),
    UNIQUE KEY uk_system_dict_name (account_id, name)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- 单指标健康度状态 (entity MonitorTargetHealthStatus, both services)
CREATE TABLE IF NOT EXISTS tbl_monitor_target_health_status (
    id          BIGINT NOT NULL AUTO_INCREMENT,
    model_id    VARCHAR(255),
    target_name VARCHAR(255),
    ci_id       VARCHAR(255),
    scope       INT,
    status      INT,
    PRIMARY KEY (id),
    KEY idx_health_status_model (model_id, target_name)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- 算法任务记录 (entity AlgorithmTaskRecord; column names as the entity spells them)
CREATE TABLE IF NOT EXISTS tbl_monitor_algorithm_task_record (
    id                  BIGINT NOT NULL AUTO_INCREMENT,
    account_id          BIGINT,
    task_id             VARCHAR(255),
    modifiedUserId      BIGINT,
    algorithm_unique_id VARCHAR(255),
    algorithm_scene_Id  VARCHAR(255),
    model_id            VARCHAR(255),
    metric_key          VARCHAR(255),
    scope               INT,
    target_names        TEXT,
    compare_rule        TEXT,
    dimension_config    TEXT,
    ext_param           TEXT,
    algorithmGeneric_id VARCHAR(255),
    interval_second     BIGINT,
    creation_time       DATETIME,
    modified_time       DATETIME,
    run_status          INT,
    invoke_status       INT,
    is_deleted          INT NOT NULL DEFAULT 0,
    is_stream           INT,
    invoke_type         INT,
    PRIMARY KEY (id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- 调用链拓扑 (entity CallChainTypologyEntity, both services)
CREATE TABLE IF NOT EXISTS tbl_monitor_call_chain_typology (
    id                      BIGINT NOT NULL AUTO_INCREMENT,
    call_chain_id           VARCHAR(255),
    call_chain_default_name VARCHAR(255),
    call_chain_name         VARCHAR(255),
    head_biz_id             VARCHAR(255),
    head_biz_name           VARCHAR(255),
    typo_relations          TEXT,
    status                  INT,
    creation_time           DATETIME,
    modified_time           DATETIME,
    PRIMARY KEY (id),
    KEY idx_call_chain_typology_chain (call_chain_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- 场景关联的调用链 (entity CallChainEntity)
CREATE TABLE IF NOT EXISTS tbl_monitor_call_chain (
    id                   BIGINT NOT NULL AUTO_INCREMENT,
    call_chain_id        VARCHAR(255),
    call_chain_name      VARCHAR(255),
    call_chain_show_rule TEXT,
    creation_time        DATETIME,
    modified_time        DATETIME,
    PRIMARY KEY (id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- 场景与调用链的关联: scene_id is the scene's ci_id, call_chain_id is tbl_monitor_call_chain.id (entity SceneCallChain)
CREATE TABLE IF NOT EXISTS tbl_monitor_scene_callchain (
    id            BIGINT NOT NULL AUTO_INCREMENT,
    scene_id      VARCHAR(255),
    call_chain_id BIGINT,
    PRIMARY KEY (id),
    KEY idx_scene_callchain_scene (scene_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- 监控规则 (entity MonitorRuleEntity; joined by MetadataMapper.getMetadataByModelTargetStrategy)
CREATE TABLE IF NOT EXISTS tbl_monitor_rule (
    id                       BIGINT NOT NULL AUTO_INCREMENT,
    account_id               BIGINT,
    monitor_strategy_id      BIGINT,
    metric_id                BIGINT,
    description              TEXT,
    alert_template_content   TEXT,
    recover_template_content TEXT,
    template_type            INT,
    rule_type                INT,
    `condition`              TEXT,
    alert_interval           VARCHAR(64),
    config                   TEXT,
    dimension_config         TEXT,
    run_status               INT,
    health_run_status        INT,
    joint_config_status      INT,
    message_send             INT,
    notify_id                BIGINT,
    notify_status            INT,
    is_deleted               INT NOT NULL DEFAULT 0,
    creation_user_id         BIGINT,
    modified_user_id         BIGINT,
    creation_time            DATETIME,
    modified_time            DATETIME,
    PRIMARY KEY (id),
    KEY idx_rule_strategy (monitor_strategy_id),
    KEY idx_rule_metric (metric_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- 监控策略作用的对象 (entity MonitorStrategyTargetEntity, whose @Table name carries a leading space)
CREATE TABLE IF NOT EXISTS tbl_monitor_target_strategy (
    id          BIGINT NOT NULL AUTO_INCREMENT,
    target_name VARCHAR(255),
    strategy_id BIGINT,
    ci_id       VARCHAR(255),
    PRIMARY KEY (id),
    KEY idx_target_strategy_strategy (strategy_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- 监控模板 (entity MonitorTemplate)
CREATE TABLE IF NOT EXISTS tbl_monitor_template (
    id          BIGINT NOT NULL AUTO_INCREMENT,
    name        VARCHAR(255),
    icon        VARCHAR(255),
    description TEXT,
    account_id  BIGINT,
    PRIMARY KEY (id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- 监控模板的指标分组 (no entity; util/MetricTemplateDataSqlUtil writes its rows)
CREATE TABLE IF NOT EXISTS tbl_monitor_template_metric_group (
    id          BIGINT NOT NULL AUTO_INCREMENT,
    name        VARCHAR(255),
    template_id BIGINT,
    description TEXT,
    PRIMARY KEY (id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- 监控模板的指标 (entity MonitorTemplateMetric)
CREATE TABLE IF NOT EXISTS tbl_monitor_template_metric (
    id               BIGINT NOT NULL AUTO_INCREMENT,
    template_id      BIGINT,
    group_id         BIGINT,
    metric_key       VARCHAR(255),
    metric_code      VARCHAR(255),
    metric_name      VARCHAR(255),
    metric_rule      TEXT,
    health_conf      TEXT,
    metric_interval  VARCHAR(64),
    metric_level     INT,
    metric_type      INT,
    metric_attribute TEXT,
    description      TEXT,
    creation_time    DATETIME,
    modified_time    DATETIME,
    PRIMARY KEY (id),
    KEY idx_template_metric_template (template_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- 随表提供的最简模板（租户 110：一个模板、一个分组、两个静态阈值指标）；指标行由 util/MetricTemplateDataSqlUtil 按其 CSV 生成，
-- 固定 id 使重复加载不再插入
INSERT IGNORE INTO tbl_monitor_template (id, name, icon, description, account_id) VALUES (1, 'linux主机', 'linux', 'Linux 主机基础监控', 110);
INSERT IGNORE INTO tbl_monitor_template_metric_group (id, name, template_id, description) VALUES (1, '基础指标', 1, '');
INSERT IGNORE INTO tbl_monitor_template_metric (id, template_id, group_id, metric_key, metric_code, metric_name, metric_rule, health_conf, metric_interval, metric_level, metric_type, metric_attribute, description, creation_time, modified_time) VALUES
(1, 1,1,'cpu.usage','linux_cpu_usage','CPU使用率','{"condition":"{\\\\"compareRule\\\\":\\\\"GTE\\\\",\\\\"totalCount\\\\":3,\\\\"monitorAlertLevelList\\\\":[{\\\\"level\\\\":\\\\"灾难\\\\",\\\\"value\\\\":95.0,\\\\"betweenValues\\\\":null,\\\\"ruleValue\\\\":null},{\\\\"level\\\\":\\\\"严重\\\\",\\\\"value\\\\":90.0,\\\\"betweenValues\\\\":null,\\\\"ruleValue\\\\":null},{\\\\"level\\\\":\\\\"中等\\\\",\\\\"value\\\\":85.0,\\\\"betweenValues\\\\":null,\\\\"ruleValue\\\\":null},{\\\\"level\\\\":\\\\"警告\\\\",\\\\"value\\\\":80.0,\\\\"betweenValues\\\\":null,\\\\"ruleValue\\\\":null}],\\\\"abnormalCount\\\\":2}","ruleType":1,"config":"{\\\\"dayOfWeeks\\\\":[\\\\"MONDAY\\\\",\\\\"TUESDAY\\\\",\\\\"WEDNESDAY\\\\",\\\\"THURSDAY\\\\",\\\\"FRIDAY\\\\",\\\\"SATURDAY\\\\",\\\\"SUNDAY\\\\"],\\\\"delay\\\\":0,\\\\"monitorFlag\\\\":false,\\\\"isNoData\\\\":0}"}','','1m',1,1,'','CPU使用率(%)','2021-07-24 00:00:00','2021-07-24 00:00:00'),
(2, 1,1,'mem.usage','linux_mem_usage','内存使用率','{"condition":"{\\\\"compareRule\\\\":\\\\"GTE\\\\",\\\\"totalCount\\\\":1,\\\\"monitorAlertLevelList\\\\":[{\\\\"level\\\\":\\\\"灾难\\\\",\\\\"value\\\\":95.0,\\\\"betweenValues\\\\":null,\\\\"ruleValue\\\\":null},{\\\\"level\\\\":\\\\"严重\\\\",\\\\"value\\\\":90.0,\\\\"betweenValues\\\\":null,\\\\"ruleValue\\\\":null},{\\\\"level\\\\":\\\\"中等\\\\",\\\\"value\\\\":85.0,\\\\"betweenValues\\\\":null,\\\\"ruleValue\\\\":null},{\\\\"level\\\\":\\\\"警告\\\\",\\\\"value\\\\":80.0,\\\\"betweenValues\\\\":null,\\\\"ruleValue\\\\":null}],\\\\"abnormalCount\\\\":0}","ruleType":1,"config":"{\\\\"dayOfWeeks\\\\":[\\\\"MONDAY\\\\",\\\\"TUESDAY\\\\",\\\\"WEDNESDAY\\\\",\\\\"THURSDAY\\\\",\\\\"FRIDAY\\\\",\\\\"SATURDAY\\\\",\\\\"SUNDAY\\\\"],\\\\"delay\\\\":0,\\\\"monitorFlag\\\\":false,\\\\"isNoData\\\\":0}"}','','5m',2,1,'','内存使用率(%)','2021-07-24 00:00:00','2021-07-24 00:00:00');

-- 监控策略 (entity MonitorStrategyEntity, both services)
CREATE TABLE IF NOT EXISTS tbl_monitor_strategy (
    id                BIGINT NOT NULL AUTO_INCREMENT,
    account_id        BIGINT,
    name              VARCHAR(255),
    description       TEXT,
    model_id          VARCHAR(255),
    strategy_scope    INT,
    priority          INT,
    status            INT,
    health_run_status INT,
    relation_config   TEXT,
    is_deleted        INT NOT NULL DEFAULT 0,
    creation_user_id  BIGINT,
    modified_user_id  BIGINT,
    creation_time     DATETIME,
    modified_time     DATETIME,
    PRIMARY KEY (id),
    KEY idx_strategy_model (account_id, model_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- 监控菜单 (entity MonitorMenuEntity; 002's twin adds the tree and order columns)
CREATE TABLE IF NOT EXISTS tbl_monitor_menu (
    id             BIGINT NOT NULL AUTO_INCREMENT,
    name           VARCHAR(255),
    parent_menu_id BIGINT NOT NULL DEFAULT 0,
    type           INT,
    icon_id        VARCHAR(255),
    model_id       VARCHAR(255),
    status         INT,
    seq            INT,
    account_id     BIGINT,
    creation_time  DATETIME,
    modified_time  DATETIME,
    PRIMARY KEY (id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- 用户关注的对象 (entity TargetUserFollowEntity, both services)
CREATE TABLE IF NOT EXISTS tbl_monitor_target_user_follow (
    id         BIGINT NOT NULL AUTO_INCREMENT,
    model_id   VARCHAR(255),
    ci_id      VARCHAR(255),
    user_id    BIGINT,
    account_id BIGINT,
    PRIMARY KEY (id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- 场景 (entity SceneEntity, logic-deleted through is_deleted)
CREATE TABLE IF NOT EXISTS tbl_monitor_scenes (
    id               BIGINT NOT NULL AUTO_INCREMENT,
    scene_name       VARCHAR(255),
    model_id         VARCHAR(255),
    ci_id            VARCHAR(255),
    is_deleted       INT NOT NULL DEFAULT 0,
    account_id       BIGINT,
    creation_user_id BIGINT,
    modified_user_id BIGINT,
    creation_time    DATETIME,
    modified_time    DATETIME,
    PRIMARY KEY (id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- 场景与用户的关联 (entity SceneUserRefEntity)
CREATE TABLE IF NOT EXISTS tbl_monitor_scene_user_ref (
    id       BIGINT NOT NULL AUTO_INCREMENT,
    scene_id VARCHAR(255),
    user_id  BIGINT,
    PRIMARY KEY (id),
    KEY idx_scene_user_ref_scene (scene_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

