// Stand-in for the operation-log / security library (com.ixnodor.cwop), which no registry serves: only the members the services call.
package com.ixnodor.cwop.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 操作日志采集: 这里只把记录写到 slf4j 日志 (logger "operate-log")。
 */
public final class LogCollectUtil {

    private static final Logger log = LoggerFactory.getLogger("operate-log");

    private LogCollectUtil() {
    }

    public static void printLog(LogInfoDTO logInfoDTO) {
        log.info("{}", logInfoDTO);
    }
}
