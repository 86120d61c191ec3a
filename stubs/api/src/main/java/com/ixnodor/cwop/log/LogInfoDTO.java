// Stand-in for the operation-log / security library (com.ixnodor.cwop), which no registry serves: only the members the services call.
package com.ixnodor.cwop.log;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

import java.io.Serializable;

/**
 * 操作日志记录
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class LogInfoDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String userId;
    private String userName;
    private String name;
    private String osName;
    private String accountId;
    private String userIp;
    private String serverHostName;
    private String serverIp;
    private String URI;
    /** 功能模块 */
    private String module;
    /** 操作类型, OperateEnum 的名称 */
    private String operateType;
    private String description;
    private String paramaters;
    private boolean result;
    private String exceptions;
    /** LogTypeEnum 的 type */
    private int logType;
    private long timestamp;

    public LogInfoDTO(String userId, String userName, String accountId, String userIp, String serverHostName,
                      String serverIp, String module, String operateType, String URI, String description,
                      long timestamp, String paramaters, boolean result, String exceptions) {
        this.userId = userId;
        this.userName = userName;
        this.accountId = accountId;
        this.userIp = userIp;
        this.serverHostName = serverHostName;
        this.serverIp = serverIp;
        this.module = module;
        this.operateType = operateType;
        this.URI = URI;
        this.description = description;
        this.timestamp = timestamp;
        this.paramaters = paramaters;
        this.result = result;
        this.exceptions = exceptions;
    }
}
