/*
 * Names of custom metrics, gauges for health computation time and queue size and counters for
 * alert records, plus label keys and a few default values.
 */
package com.ixnodor.aops.metric.common;

public interface CustomMetricConstant {

    String HEALTHCOMPUTE_TIME = "domm_health_compute_time_gauge";

    String HEALTHCOMPUTE_QUEUE_SIZE = "domm_health_compute_queue_size_gauge";

    String ALERT_PROCESS_RECORD = "domm_alert_process_record_count";

    String ALERT_MESSAGE_RECORD = "domm_alert_message_record_count";

    String ACCOUNT_ID = "account_id";

    String MODEL_ID = "model_id";

    String INSTANCE = "instance";

    String RULE_ID = "ruleid";

    String THRESHOLD = "threshold";

    int MIDDIAN = 1;

    double DEFAULT = 0;

    String INIT = "init";

}
