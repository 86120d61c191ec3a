/*
 * Serves scene details and a key-value store of saved data under /api/{version}, sending scene
 * reads to SceneService and saved-data reads and writes to CommonService. The read of saved data
 * wraps the stored value with its key in a new SaveData. The write records an operation log entry
 * on both success and failure, using a LogInfoDTO that the request must already carry as an
 * attribute.
 */
package com.ixnodor.aops.monitor.controller;

import com.ixnodor.aops.monitor.annotation.ApiVersion;
import com.ixnodor.aops.monitor.annotation.ResponseResult;
import com.ixnodor.aops.monitor.enums.ResultEnum;
import com.ixnodor.aops.monitor.model.SaveData;
import com.ixnodor.aops.monitor.model.scene.Scene;
import com.ixnodor.aops.monitor.service.CommonService;
import com.ixnodor.aops.monitor.service.SceneService;
import com.ixnodor.cwop.log.LogCollectUtil;
import com.ixnodor.cwop.log.LogInfoDTO;
import com.ixnodor.cwop.log.enums.LogTypeEnum;
import com.ixnodor.cwop.log.enums.OperateEnum;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 业务场景接口
 *
 */
@Api(tags = "业务场景接口")
@ApiVersion(1)
@RestController
@ResponseResult
@RequestMapping("/api/{version}")
public class SceneController {

    private static final Logger log = LoggerFactory.getLogger(SceneController.class);

    @Autowired
    private SceneService sceneService;

    @Autowired
    private CommonService commonService;

    /**
     * currentTime is optional and arrives as null when absent, while sceneId is required, so a
     * request without it fails with a 400.
     */
    @ApiOperation(value = "获取单个场景详情", notes = "业务场景")
    @GetMapping(value = "/sceneDetail")
    public Scene getScene(@RequestHeader("accountId") long accountId,
                          @RequestHeader("userId") long userId,
                          @PathVariable(required = false) String version,
                          @RequestParam String sceneId,
                          @RequestParam(name = "currentTime", required = false) Long currentTime
    ) {

        return sceneService.getScene(accountId, userId, sceneId, currentTime);
    }

    @ApiOperation("获取存储数据")
    @GetMapping("/saveData")
    public SaveData getData(@RequestHeader("accountId") long accountId,
                       @RequestHeader("userId") long userId,
                       @RequestParam String key,
                       @PathVariable(required = false) String version) {
        // The response pairs the requested key with the value the service returns, so a client can
        // match each reply to its key.
        SaveData saveData = new SaveData();
        saveData.setKey(key);
        saveData.setValue(commonService.getSaveData(key));
        return saveData;
    }


    @ApiOperation("设置存储数据")
    @PostMapping("/saveData")
    public void setData(@RequestHeader("accountId") long accountId,
                       @RequestHeader("userId") long userId,
                       @RequestBody SaveData saveData,
                       @PathVariable(required = false) String version,
                        HttpServletRequest request) {
        // Both values start as success and only the catch block changes them, so the finally block
        // reports success whenever setSaveData returns normally.
        boolean result = true;
        String exception = "";
        try {
            commonService.setSaveData(saveData);
        } catch (Exception e) {
            result = false;
            exception = e.getMessage();
            // Rethrowing after recording the failure keeps the error visible to the caller while
            // still letting finally write the log. e.getMessage() may be null, and in that case
            // null is what gets logged.
            throw e;
        }finally {
            // The DTO is read from the request attribute named LogInfoDTO and filled in place with
            // module, operation type, description, outcome, exception text and timestamp; the
            // setters chain, so each call returns the same DTO.
            LogInfoDTO logInfoDTO = (LogInfoDTO) request.getAttribute("LogInfoDTO");
            logInfoDTO.setModule("监控中心/所有菜单")
                    .setOperateType(OperateEnum.COMMON_UPDATE.name())
                    .setDescription("【" + logInfoDTO.getUserName() + "】保存【所有菜单-展示墙模块】的刷新频率"
                            + ResultEnum.getStrByBoo(result))
                    .setResult(result)
                    .setExceptions(exception)
                    .setLogType(LogTypeEnum.OPERATELOG.getType())
                    .setTimestamp(System.currentTimeMillis());
            // This runs for both outcomes, once the DTO is complete, so every save attempt leaves
            // exactly one log entry.
            LogCollectUtil.printLog(logInfoDTO);
        }
    }

}
