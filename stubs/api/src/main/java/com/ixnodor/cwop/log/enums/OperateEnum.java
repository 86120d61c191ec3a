// Stand-in for the operation-log / security library (com.ixnodor.cwop), which no registry serves: only the members the services call.
package com.ixnodor.cwop.log.enums;

/**
 * 操作类型, 记录时使用名称
 */
public enum OperateEnum {
    COMMON_CREATE,
    COMMON_UPDATE,
    COMMON_DELETE,
    COMMON_SAVE,
    COMMON_SET,
    COMMON_START,
    COMMON_STOP,
    COMMON_IMPORT
}
