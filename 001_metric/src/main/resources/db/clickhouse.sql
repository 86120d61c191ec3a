-- ClickHouse tables of the monitoring back end (real ClickHouse DDL). Rows arrive from outside the services
-- (DODB pipelines, DOIA, the Kafka topics the services write); the services read them.
-- Names match application.yml: spring.datasource.hikari.clickhouse.monitor.database / algorithm.database = cw and
-- the *-table keys below. Times are epoch milliseconds (Int64) unless the column is a DateTime.

CREATE DATABASE IF NOT EXISTS cw;

-- monitor.metric-table: original and derived metric points
CREATE TABLE IF NOT EXISTS cw.monitor_original_metric_data
(
    `uuid`           String,
    `target_model`   String,
    `target_name`    String,
    `metric_key`     String,
    `metric_name`    String,
    `metric_type`    String,
    `metric_time`    Int64,
    `metric_value`   Float64,
    `metric_tags`    String,
    `raw_metric`     String,
    `cw_insert_time` DateTime DEFAULT now()
)
ENGINE = MergeTree
PARTITION BY toYYYYMMDD(toDateTime(intDiv(metric_time, 1000)))
ORDER BY (target_model, metric_key, target_name, metric_time)
TTL cw_insert_time + INTERVAL 30 DAY;

-- monitor.scene-source-table: metric points of scene sources (handed to DODB pipelines)
CREATE TABLE IF NOT EXISTS cw.monitor_scene_source_metric_data
(
    `uuid`           String,
    `target_model`   String,
    `target_name`    String,
    `metric_key`     String,
    `metric_name`    String,
    `metric_time`    Int64,
    `metric_value`   Float64,
    `metric_tags`    String,
    `cw_insert_time` DateTime DEFAULT now()
)
ENGINE = MergeTree
PARTITION BY toYYYYMMDD(toDateTime(intDiv(metric_time, 1000)))
ORDER BY (target_model, metric_key, target_name, metric_time);

-- monitor.health-message-table (001) and monitor.health-table (002): health scores (HealthComputeResultColumnEnum)
CREATE TABLE IF NOT EXISTS cw.monitor_health_message
(
    `health_model`       String,
    `target_name`        String,
    `ci_id`              String,
    `health_time`        Int64,
    `health_value`       Float64,
    `health_composition` String,
    `cw_insert_time`     DateTime DEFAULT now()
)
ENGINE = MergeTree
PARTITION BY toYYYYMMDD(toDateTime(intDiv(health_time, 1000)))
ORDER BY (health_model, target_name, health_time);

-- monitor.metric-health-table: health of single metrics (MetricHealthColumnEnum)
CREATE TABLE IF NOT EXISTS cw.monitor_metric_health
(
    `metric_model`        String,
    `metric_key`          String,
    `target_name`         String,
    `metric_time`         Int64,
    `metric_health_value` Float64,
    `metric_tags`         String,
    `cw_insert_time`      DateTime DEFAULT now()
)
ENGINE = MergeTree
PARTITION BY toYYYYMMDD(toDateTime(intDiv(metric_time, 1000)))
ORDER BY (metric_model, target_name, metric_key, metric_time);

-- algorithm.algorithm-table: DOIA batch algorithm results (thresholds, baselines, forecasts; AlgorithmResult)
CREATE TABLE IF NOT EXISTS cw.doia_algorithm_result
(
    `model_id`              String,
    `task_id`               String,
    `data_time`             Int64,
    `data_json`             String,
    `data_version`          Int64,
    `algorithm_result_time` Int64,
    `status`                Int32,
    `algorithm_result_type` String,
    `forecast_code`         String,
    `scene`                 String
)
ENGINE = ReplacingMergeTree(data_version)
PARTITION BY toYYYYMMDD(toDateTime(intDiv(data_time, 1000)))
ORDER BY (task_id, scene, algorithm_result_type, data_time);

-- algorithm.algorithm-stream-table: DOIA streaming algorithm results (AlgorithmJudgeResult)
CREATE TABLE IF NOT EXISTS cw.doia_stream_result
(
    `unique_id`    String,
    `task_id`      String,
    `metric_key`   String,
    `target_model` String,
    `target_name`  String,
    `metric_tags`  String,
    `timestamp`    Int64,
    `data_json`    String
)
ENGINE = MergeTree
PARTITION BY toYYYYMMDD(toDateTime(intDiv(timestamp, 1000)))
ORDER BY (task_id, timestamp);

-- monitor.call-chain-aggregation-metric-table: metrics of call-chain nodes, aggregated per interval
CREATE TABLE IF NOT EXISTS cw.call_chain_aggregation_metric_data
(
    `call_chain_id`  String,
    `head_node_id`   String,
    `head_node_name` String,
    `node_id`        String,
    `node_name`      String,
    `parent_node_id` String,
    `type`           String,
    `relate_object`  String,
    `metric_key`     String,
    `metric_time`    Int64,
    `metric_value`   Float64,
    `metric_tags`    String
)
ENGINE = MergeTree
PARTITION BY toYYYYMMDD(toDateTime(intDiv(metric_time, 1000)))
ORDER BY (call_chain_id, node_id, metric_key, metric_time);

-- callchain.call-chain-metric-data-table (default name): per-trace metrics of call-chain nodes
CREATE TABLE IF NOT EXISTS cw.call_chain_metric_data
(
    `call_chain_id`    String,
    `head_node_id`     String,
    `node_id`          String,
    `ci_id`            String,
    `target_name`      String,
    `target_model`     String,
    `trace_id`         String,
    `span_id`          String,
    `parent_span_id`   String,
    `start_time`       Int64,
    `end_time`         Int64,
    `trace_start_time` Int64,
    `trace_duration`   Int64,
    `duration`         Int64,
    `metric_key`       String,
    `metric_time`      Int64,
    `metric_value`     Float64,
    `metric_tags`      String
)
ENGINE = MergeTree
PARTITION BY toYYYYMMDD(toDateTime(intDiv(metric_time, 1000)))
ORDER BY (call_chain_id, node_id, metric_key, metric_time);

-- callchain.call-chain-resource-data-table (default name): spans with their resource data (CallChainResourceData)
CREATE TABLE IF NOT EXISTS cw.call_chain_resource_data
(
    `root_biz_id`      String,
    `tags`             String,
    `resource_type`    String,
    `metadata`         String,
    `trace_id`         String,
    `span_id`          String,
    `parent_span_id`   String,
    `start_time`       Int64,
    `end_time`         Int64,
    `trace_start_time` Int64,
    `trace_duration`   Int64,
    `invoke_code`      Int32,
    `duration`         Int64,
    `metric_key`       String,
    `metric_value`     String
)
ENGINE = MergeTree
PARTITION BY toYYYYMMDD(toDateTime(intDiv(start_time, 1000)))
ORDER BY (trace_id, start_time);

-- spans as collected (CallChainOriginalSourceData)
CREATE TABLE IF NOT EXISTS cw.call_chain_source_data
(
    `trace_id`              String,
    `service_id`            String,
    `service_caller_id`     String,
    `span_id`               String,
    `parent_span_id`        String,
    `span_start_time`       Int64,
    `span_end_time`         Int64,
    `collect_resources_type` String,
    `is_error`              Int32,
    `metadata`              String
)
ENGINE = MergeTree
PARTITION BY toYYYYMMDD(toDateTime(intDiv(span_start_time, 1000)))
ORDER BY (trace_id, span_start_time);

-- callchain.call-chain-topology-basic-table (default name): call-chain topology edges (CallChainTopologyBasic)
CREATE TABLE IF NOT EXISTS cw.call_chain_topology_basic
(
    `root_group_id`        String,
    `root_group_name`      String,
    `root_ci_id`           String,
    `root_target_name`     String,
    `ci_id`                String,
    `target_name`          String,
    `previous_ci_id`       String,
    `previous_target_name` String,
    `target_model`         String,
    `metric_tags`          String,
    `creation_time`        Int64,
    `update_time`          Int64
)
ENGINE = ReplacingMergeTree(update_time)
ORDER BY (root_group_id, ci_id, previous_ci_id);
