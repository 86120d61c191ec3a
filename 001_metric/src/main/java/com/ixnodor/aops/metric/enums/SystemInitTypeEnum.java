package com.ixnodor.aops.metric.enums;

/**
 * 系统初始化数据类型, matched by name against SystemInit.type. Rows are created in the order
 * TAG, DATASTORE, DATASOURCE, PIPELINE.
 */
public enum SystemInitTypeEnum {

    TAG,
    DATASTORE,
    DATASOURCE,
    PIPELINE

}
