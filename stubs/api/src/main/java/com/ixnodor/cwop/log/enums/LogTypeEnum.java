// Stand-in for the operation-log / security library (com.ixnodor.cwop), which no registry serves: only the members the services call.
package com.ixnodor.cwop.log.enums;

/**
 * 日志类型 (取值同 aops 的 LogTypeEnum: 1 操作, 3 登录)
 */
public enum LogTypeEnum {

    OPERATELOG(1),
    LOGINLOG(3);

    private final int type;

    LogTypeEnum(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
