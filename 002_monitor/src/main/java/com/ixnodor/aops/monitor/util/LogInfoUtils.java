/*
 * Completes the operation-log record stored on the current request and sends it to the log
 * collector.
 */
package com.ixnodor.aops.monitor.util;

import com.ixnodor.aops.monitor.enums.ResultEnum;
import com.ixnodor.aops.monitor.model.LogInfoHelp;
import com.ixnodor.cwop.log.LogCollectUtil;
import com.ixnodor.cwop.log.LogInfoDTO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogInfoUtils {

    private static final Logger log = LoggerFactory.getLogger(LogInfoUtils.class);

    public static final String LOG_INFO_DTO = "LogInfoDTO";

    public static final String LEFT_BRACKET = "【";

    public static void recordOperateLog(LogInfoHelp logInfoHelp){
        // Precondition: an earlier step must have stored the LogInfoDTO on the request under the
        // "LogInfoDTO" attribute; this method only fills it in.
        LogInfoDTO logInfoDTO = (LogInfoDTO) logInfoHelp.getRequest().getAttribute(LogInfoUtils.LOG_INFO_DTO);
        // The setters chain, so they all update the same request-held object before it is printed.
        logInfoDTO
                .setModule(logInfoHelp.getModelName())
                .setOperateType(logInfoHelp.getOperateType())
                .setDescription(LEFT_BRACKET+logInfoDTO.getUserName()+logInfoHelp.getOperateDetail()+ResultEnum.getStrByBoo(logInfoHelp.isResult()))
                .setResult(logInfoHelp.isResult())
                .setExceptions(logInfoHelp.getException())
                .setLogType(logInfoHelp.getLogType())
                .setTimestamp(System.currentTimeMillis());
        LogCollectUtil.printLog(logInfoDTO);
    }
}
