/*
 * Shared constants: DOIA endpoint paths with their success code, success status and call timeout,
 * Redis key prefixes, CMDB field names with fixed JSON texts for front-end fields, call chain
 * names, metric keys and separators. The JSON texts are linked by their keys. The entries keyed
 * 11111 and 22222 in COORDINATE_VALUE match the group key and the field key in BASIC_VALUE, and
 * 22222 with attrID ci_name appears again in CRUX_ATTRIBUTES_VALUE, so a changed key must be
 * changed in all three. The constant named CALL_CHAIN_AGGREGATION_METRIC holds "CALL_CHAIN_MODEL",
 * while CALL_CHAIN_AGGREGATION_METRIC_MODEL_ID holds "CALL_CHAIN_AGGREGATION_METRIC", so refer to
 * them by constant, not by text.
 */
package com.ixnodor.aops.monitor.common;

/**
 * ADD_ALGORITHM_TASK_TASK_HTTP_TIMEOUT_MILLISECONDS is 30000 ms, that is 30 seconds. DOEM_SPLIT is
 * a regular expression with the pipe escaped, for use with String.split: "a|b".split(DOEM_SPLIT)
 * gives [a, b], while an unescaped "|" would match the empty string and split between every
 * character. SPLITSTR is a plain "&" that needs no escaping. REDIS_MODEL_PRE and
 * MODEL_TARGET_CI_PREFIX share the text m_model_, which itself starts with REDIS_CI_KEY_ITEM_PRE,
 * m_, so a startsWith test on m_ also matches model keys.
 */
public class ConstantConfiguration {


    /**
     * 新增算法
     */
    public static final String DOIA_ADD_ALGORITHM_TASK_URL = "/api/v1/doia/model/remoteCall";


    /**
     * 删除算法
     */
    public static final String DOIA_DELETE_ALGORITHM_TASK_URL = "/api/v1/doia/model/deleteTask";

    /**
     * 模型预览 ,接口Rpc调用
     */
    public static final String DOIA_SYNC_REMOTE_CALL_TASK_URL = "/api/v1/doia/model/syncRemoteCall";

    /**
     * 模型预览 ,接口Rpc调用 doIa 状态码成功
     */
    public static final int DOIA_RESULT_CODE = 100000;

    /**
     * 模型预览 ,接口Rpc调用 doIa 状态码状态成功
     */
    public static final String DOIA_RESULT_STATUS = "success";

    /**
     * 新增算法 超时时间
     */
    public static final int ADD_ALGORITHM_TASK_TASK_HTTP_TIMEOUT_MILLISECONDS = 30000;

    /**
     * 切分字符串
     */
    public static final String SPLITSTR = "&";

    /**
     * 指标redis的key前缀
     */
    public static final String REDIS_CI_KEY_ITEM_PRE = "m_";

    /**
     * 模型redis的key前缀
     */
    public static final String REDIS_MODEL_PRE = "m_model_";

    /**
     * doem类的切分字符传
     */
    public static final String DOEM_SPLIT = "\\|";

    /**
     * Alert多维类别的分析字符号
     */
    public static final String ALERT = "alert";

    /**
     * Monitor多维类别的分析字符号
     */
    public static final String MONITOR = "monitor";

    /**
     * 预览
     */
    public static final String PREVIEW = "preview";

    /**
     * redis前缀
     */
    public static final String REDIS_CILIST_KEY_ITEM = "Monitor_getCiList";

    /**
     * redis前缀
     */
    public static final String REDIS_MODELDETAIL_KEY_ITEM = "getModelDetail";


    /**
     * 调用链汇聚指标
     */
    public static final String CALL_CHAIN_AGGREGATION_METRIC = "CALL_CHAIN_MODEL";
    /**
     * cmdb查询前端字段
     */
    public static final String CRUX_ATTRIBUTES_KEY = "cruxAttributes";
    /**
     * cmdb查询前端字段值
     */
    public static final String CRUX_ATTRIBUTES_VALUE = "[{\"keyWords\":[{\"attrID\":\"ci_name\",\"attrName\":\"配置项名称\",\"key\":\"22222\"}],\"mainAttr\":true}]";
    /**
     * cmdb查询前端字段
     */
    public static final String BASIC_KEY = "basic";
    /**
     * cmdb查询前端字段
     */
    public static final String BASIC_VALUE = "[{\"groupName\":\"默认属性\",\"data\":[{\"explain\":\"\",\"default\":\"\",\"attrID\":\"ci_name\",\"min\":\"1\",\"max\":\"60\",\"mustFill\":true,\"autoCollect\":false,\"cruxAttribute\":true,\"type\":\"INPUT\",\"attrName\":\"配置项名称\",\"key\":\"22222\",\"inspection\":\"\"}],\"groupId\":\"1\",\"groupExplain\":\"3456yu\",\"type\":\"GROUP\",\"key\":\"11111\"}]";

    /**
     * cmdb查询前端字段
     */
    public static final String COORDINATE_KEY = "coordinate";
    /**
     * cmdb查询前端字段
     */
    public static final String COORDINATE_VALUE = "[{\"static\":true,\"w\":2,\"x\":0,\"h\":1,\"y\":0,\"i\":\"11111\",\"key\":\"11111\"},{\"static\":true,\"w\":1,\"x\":0,\"h\":1,\"y\":1,\"i\":\"22222\",\"key\":\"22222\"},{\"w\":1,\"h\":1,\"x\":1,\"y\":1,\"key\":\"1599048911000742572\"},{\"w\":1,\"h\":1,\"x\":0,\"y\":2,\"key\":\"1599049063000805429\"}],\"cruxAttributes\":[{\"keyWords\":[{\"attrID\":\"ci_name\",\"attrName\":\"配置项名称\",\"key\":\"22222\"}],\"mainAttr\":true}]";
    /**
     * 调用链汇集多维id
     */
    public static final String CALL_CHAIN_AGGREGATION_METRIC_MODEL_ID = "CALL_CHAIN_AGGREGATION_METRIC";

    /**
     * 默认账户id
     */
    public static final long DEFAULT_ACCOUNT_ID = 110L;

    /**
     * 默认模型属性
     */
    public static final String CMDB_DEFAULT_MODEL_ATTRIBUTE = "ci_name";
    /**
     * cmbd响应状态
     */
    public static final String CMDB_RPC_RESPONSE_STATUS = "success";

    /**
     * 配置项别名
     */
    public static final String ROOT_TARGET_NAME = "rootTargetName";
    /**
     * 配置项别名
     */
    public static final String PRE_TARGET_NAME = "preTargetName";
    /**
     * 配置项别名
     */
    public static final String TARGET_NAME = "targetName";
    /**
     * 配置项别名
     */
    public static final String NEXT_TARGET_NAME = "nextTargetName";

    /**
     * 调用链查询使用
     */
    public static final String ROOT_GROUP_ID = "root_group_id";


    /**
     * Holds the two-character text {}, which is also how an empty JSON object is written.
     */
    public static final String NO_DIMENSION_SYMBOL = "{}";

    /**
     * cmdb code 实体字段
     */
    public static final String CI_ID = "ci_id";

    /**
     * cmdb OBJECT_NAME 实体字段
     */
    public static final String CI_NAME = "ci_name";
    /**
     * cmdb 实体模型字段
     */
    public static final String CI_MODEL = "ci_model";

    /**
     * 服务名
     */
    public static final String SERVICE_NAME = "监控中心";

    /**
     * 路径结尾符
     */
    public static final String SLASH = "/";

    /**
     * 模型配置实例前缀
     */
    public static final String MODEL_TARGET_CI_PREFIX = "m_model_";

    /**
     * Keys for the success count, failure count and call time of call chain metrics, grouped in a
     * nested class so they are written as CallChainMetricKey.CALL_CHAIN_SUCCESS and so on.
     */
    public static class CallChainMetricKey {

        /**
         * 成功调用数
         */
        public static final String CALL_CHAIN_SUCCESS = "callChainSuccess";

        /**
         * 失败调用数
         */
        public static final String CALL_CHAIN_FAIL = "callChainFail";

        /**
         * 接口时间
         */
        public static final String CALL_CHAIN_TIME = "callChainTime";

    }
}
