/*
 * Shared constants for the metric service: separators, Redis key names and prefixes, lock names,
 * tag and template names, numeric defaults, and JSON snippets describing a default
 * configuration-item model and its layout.
 */
package com.ixnodor.aops.metric.common;

/**
 *  常量配置类
 */
public class ConstantConfiguration {
	/**
	 * Single "&" joins parts of composite values; CALL_CHAIN_SPLIT_STR uses the doubled "&&", so
	 * text split on "&&" keeps single "&" characters intact.
	 */
	public static final String SPLITSTR = "&";
    /**
     * The pipe is a regex metacharacter, so String.split with this value needs Pattern.quote or
     * escaping.
     */
    public static final String ALERTTYPESPLITSTR = "|";
    public static final String REDIS_STATUS = "all_sync_redis_status";
    public static final String REDIS_INIT_LOCK = "all_sync_redis_lock";
    public static final String REDIS_SUB_LOCK = "redis_sub_lock";
    public static final String REDIS_CI_LAST_UPDATE_TIME = "redis_ci_last_update_time";
    public static final String INIT_DODB_DATA_LOCK = "init_dodb_data_lock";
    public static final String CALL_CHAIN_SPLIT_STR = "&&";
    public static final String ALERT = "alert";
    public static final String MONITOR = "monitor";
    public static final String PREVIEW = "preview";
    public static final String REDIS_CI_KEY_ITEM_PRE = "m_";
    /**
     * Begins with the same "m_" text as REDIS_CI_KEY_ITEM_PRE and REDIS_KEY_SERVER_PREFIX, so a
     * match on "m_" alone also covers model keys.
     */
    public static final String REDIS_MODEL_PRE = "m_model_";
    public static final String METRIC_DODB_TAG_NAME = "指标体系";
    public static final String CRUX_ATTRIBUTES_KEY = "cruxAttributes";
    /**
     * JSON array marking the ci_name attribute, entry key "22222", as the main key attribute; the
     * same key appears in BASIC_VALUE and COORDINATE_VALUE.
     */
    public static final String CRUX_ATTRIBUTES_VALUE = "[{\"keyWords\":[{\"attrID\":\"ci_name\",\"attrName\":\"配置项名称\",\"key\":\"22222\"}],\"mainAttr\":true}]";
    public static final String BASIC_KEY = "basic";
    /**
     * JSON for one default attribute group, key "11111", holding a required INPUT field ci_name
     * with min 1 and max 60.
     */
    public static final String BASIC_VALUE= "[{\"groupName\":\"默认属性\",\"data\":[{\"explain\":\"\",\"default\":\"\",\"attrID\":\"ci_name\",\"min\":\"1\",\"max\":\"60\",\"mustFill\":true,\"autoCollect\":false,\"cruxAttribute\":true,\"type\":\"INPUT\",\"attrName\":\"配置项名称\",\"key\":\"22222\",\"inspection\":\"\"}],\"groupId\":\"1\",\"groupExplain\":\"3456yu\",\"type\":\"GROUP\",\"key\":\"11111\"}]";
    public static final String COORDINATE_KEY = "coordinate";
    /**
     * Grid layout entries giving width, height and x, y position per key, followed by a
     * cruxAttributes member matching CRUX_ATTRIBUTES_VALUE.
     */
    public static final String COORDINATE_VALUE = "[{\"static\":true,\"w\":2,\"x\":0,\"h\":1,\"y\":0,\"i\":\"11111\",\"key\":\"11111\"},{\"static\":true,\"w\":1,\"x\":0,\"h\":1,\"y\":1,\"i\":\"22222\",\"key\":\"22222\"},{\"w\":1,\"h\":1,\"x\":1,\"y\":1,\"key\":\"1599048911000742572\"},{\"w\":1,\"h\":1,\"x\":0,\"y\":2,\"key\":\"1599049063000805429\"}],\"cruxAttributes\":[{\"keyWords\":[{\"attrID\":\"ci_name\",\"attrName\":\"配置项名称\",\"key\":\"22222\"}],\"mainAttr\":true}]";
    public static final String CALL_CHAIN_AGGREGATION_METRIC_MODEL_ID = "callChainModel";
    public static final long DEFAULT_ACCOUNT_ID = 110L;
    public static final long DEFAULT_USER_ID = 2L;
    public static final long METRIC_APP_ID = 1L;
    public static final String METRIC_DIMENSIONS = "metric_dimensions";
    public static final String DODB_PIPELINE_SYSTEM_BUILD_TYPE = "non";
    public static final String DOIA_TASK_GROUP = "task_group";
    public static final String CMDB_CI_ID_KEY = "ci_id";
    public static final String REDIS_KEY_SERVER_PREFIX = "m_";
    public static final String LATS_ALERT_POINT = "LAP";
    public static final String LATS_DATA_ALERT_POINT = "LAP_DATA";
    public static final String REDIS_STREAM_ALERT_RULER_DATA_KEY = "rule";
    public static final String ALERT_ALGORITHM_RESULT_UNIQUE_ID_PREFIX = "METRIC_RULE-";
    public static final String REDIS_ALERT_HISTORY_DATA_SUB_KEY = "AL";
    public static final String RUN_NODEL_BOTH = "both";
    /**
     * Text "{}", an empty JSON object, used as the symbol for no dimensions.
     */
    public static final String NO_DIMENSION_SYMBOL = "{}";
    public static final String CI_NAME = "ci_name";
    public static final String UNDERSCORE = "_";
    public static final String METRIC_TEMPLATE_MONITOR_STRATEGY_SUFFIX = "模版监控策略";

    public static final String BELONG = "METRIC";
    public static final String TYPE = "DATASTORE";

    public static final String DOMM_DOIA_DAtaSOURCEID = "domm_doia_dataSourceId";
    // 指标体系
    public static final String SERVICE_NAME = "指标体系";

    public static final String SLASH = "/";

    public static final String REDIS_RULE_WEIGHTS_KEY = "RULE_WEIGHTS";
    public static final String REDIS_MODEL_WEIGHTS_KEY = "MODEL_WEIGHTS";
    /**
     * Sub-key prefixes "SR_" and "MR_" separate single-rule entries from multi-rule entries.
     */
    public static final String SINGLE_RULE_SUB_KEY = "SR_";
    public static final String MORE_RULE_SUB_KEY = "MR_";

}
