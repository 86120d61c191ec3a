-- ClickHouse tables only the monitor service reads (real ClickHouse DDL); the shared ones are in
-- 001_metric/src/main/resources/db/clickhouse.sql, which creates the database cw.

-- multi-dimension analysis: metric points with their dimensions in metric_tags (the detail table a query names,
-- e.g. what the metric service's MockDimensionDataJobHandler sends to dimension_detail_topic)
CREATE TABLE IF NOT EXISTS cw.monitor_dimension_detail_data
(
    `metric_key`     String,
    `metric_name`    String,
    `metric_type`    String,
    `metric_time`    Int64,
    `metric_value`   Float64,
    `metric_tags`    String,
    `cw_insert_time` DateTime DEFAULT now()
)
ENGINE = MergeTree
PARTITION BY toYYYYMMDD(toDateTime(intDiv(metric_time, 1000)))
ORDER BY (metric_key, metric_time);

-- multi-dimension analysis: results the algorithm service writes per analysis (MultiDimensionDbAlgorithmResult)
CREATE TABLE IF NOT EXISTS cw.multi_dimension_algorithm_result
(
    `algorithm_analysis_id` String,
    `dimensions`            String,
    `score`                 Float64,
    `algorithm_status`      Int32,
    `algorithm_error_info`  String,
    `desc`                  String,
    `cw_insert_time`        DateTime DEFAULT now()
)
ENGINE = MergeTree
ORDER BY (algorithm_analysis_id, score);
