/*
 * Handles business scenes under /api/{version}, sending create, update, delete and the two sync
 * operations to SceneService. Create, update and delete each set a success flag and an exception
 * message and rethrow any failure. In a finally block they fill in the LogInfoDTO stored on the
 * request attribute "LogInfoDTO" and pass it to LogCollectUtil.printLog, so an operation log entry
 * is written whether the call succeeds or fails. This depends on that attribute being set earlier
 * in the request. The sync endpoints do no logging.
 */
package com.ixnodor.aops.metric.controller;

import com.alibaba.fastjson.JSON;
import com.ixnodor.aops.metric.annotation.ApiVersion;
import com.ixnodor.aops.metric.annotation.LikeCondition;
import com.ixnodor.aops.metric.annotation.ResponseResult;
import com.ixnodor.aops.metric.enums.ResultEnum;
import com.ixnodor.aops.metric.model.scene.Scene;
import com.ixnodor.aops.metric.service.SceneService;
import com.ixnodor.cwop.log.LogCollectUtil;
import com.ixnodor.cwop.log.LogInfoDTO;
import com.ixnodor.cwop.log.enums.OperateEnum;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "业务场景接口")
@ApiVersion(1)
@RestController
@ResponseResult
@RequestMapping("/api/{version}")
public class SceneController {

    private static final Logger log = LoggerFactory.getLogger(SceneController.class);

    /**
     * Single collaborator; every scene operation and both sync jobs go through it.
     */
    @Autowired
    private SceneService sceneService;

    /**
     * 添加业务场景
     * */
    @ApiOperation(value = "添加业务场景", notes = "业务场景")
    @PostMapping("/scene")
    @LikeCondition
    public Scene addScene(@RequestBody Scene scene, @RequestHeader(value = "accountId", required = true) long accountId, @RequestHeader(value = "userId") long userId,
                          @PathVariable(required = false) String version, HttpServletRequest request){
        // result starts true and only the catch turns it false; the finally block reads it through
        // ResultEnum.getStrByBoo to choose the success or failure wording.
        boolean result = true;
        String exception = "";
        String res = null;
        try {
            res = sceneService.addScene(accountId, userId, scene);
            // The id returned by the service is written onto the request body object, and that
            // same object is returned, so the caller gets its own input back with ciId filled in.
            scene.setCiId(res);
            return scene;
        } catch (Exception e) {
            result = false;
            exception = e.getMessage();
            // The exception still reaches the caller, but the finally block runs first and records
            // the failure with its message.
            throw e;
        } finally {
            //日志记录
            LogInfoDTO logInfoDTO = (LogInfoDTO) request.getAttribute("LogInfoDTO");
            // Each setter returns the DTO, which allows the chain; only the scene name is
            // serialized as the logged parameters, not the whole body.
            logInfoDTO.setModule("指标体系/业务场景管理")
                    .setOperateType(OperateEnum.COMMON_CREATE.name())
                    .setDescription("【" + logInfoDTO.getUserName() + "】新增【业务场景-对象列表模块】的" + scene.getCiName() + "业务场景" + ResultEnum.getStrByBoo(result))
                    .setParamaters(JSON.toJSONString(scene.getCiName()))
                    .setResult(result)
                    .setExceptions(exception)
                    .setLogType(1)
                    .setTimestamp(System.currentTimeMillis());
            LogCollectUtil.printLog(logInfoDTO);
        }
    }

    /**
     * 修改业务场景
     * */
    @ApiOperation(value = "修改业务场景", notes = "业务场景")
    @PutMapping("/scene")
    @LikeCondition
    public Scene updateScene(@RequestBody Scene scene, @RequestHeader(value = "accountId", required = true) long accountId, @RequestHeader(value = "userId") long userId,
                          @PathVariable(required = false) String version, HttpServletRequest request){
        boolean result = true;
        String exception = "";
        try {
            // Works like addScene: the id from the service overwrites the body's ciId, and the
            // same object is returned.
            String res = sceneService.updateScene(accountId, userId, scene);
            scene.setCiId(res);
            return scene;
        } catch (Exception e) {
            result = false;
            exception = e.getMessage();
            throw e;
        }finally {
                //日志记录
                LogInfoDTO logInfoDTO = (LogInfoDTO) request.getAttribute("LogInfoDTO");
                // Builds the same log shape as creation but uses COMMON_UPDATE and an update
                // description; the parameters again hold only the JSON-encoded scene name.
                logInfoDTO.setModule("指标体系/业务场景管理")
                        .setOperateType(OperateEnum.COMMON_UPDATE.name())
                        .setDescription("【" + logInfoDTO.getUserName() + "】修改【业务场景-对象列表-业务场景模块】" + scene.getCiName() + "业务场景" + ResultEnum.getStrByBoo(result))
                        .setParamaters(JSON.toJSONString(scene.getCiName()))
                        .setResult(result)
                        .setExceptions(exception)
                        .setLogType(1)
                        .setTimestamp(System.currentTimeMillis());
                LogCollectUtil.printLog(logInfoDTO);
        }
    }


    /**
     * 删除业务场景
     * @param id 业务场景ID
     */
    @ApiOperation(value = "删除业务场景", notes = "业务场景")
    @DeleteMapping("/scene/{id}")
    public boolean deleteScene(@PathVariable String id, @RequestHeader(value = "accountId", required = true) long accountId, @RequestHeader(value = "userId") long userId,
                               @PathVariable(required = false) String version, HttpServletRequest request) {
        boolean result = true;
        String exception = "";
        // The default of true is never returned on failure, because the rethrow leaves the method
        // before the return statement runs.
        boolean res = true;
        try {
            res = sceneService.deleteScene(accountId, userId, id);
        } catch (Exception e) {
            result = false;
            exception = e.getMessage();
            throw e;
        } finally {
            //日志记录
            LogInfoDTO logInfoDTO = (LogInfoDTO) request.getAttribute("LogInfoDTO");
            // Delete has no scene object, so the raw path id goes into both the description and
            // the parameters.
            logInfoDTO.setModule("指标体系/业务场景管理")
                    .setOperateType(OperateEnum.COMMON_DELETE.name())
                    .setDescription("【" + logInfoDTO.getUserName() + "】删除【业务场景对象列表-业务场景模块】ID为" + id + "业务场景" + ResultEnum.getStrByBoo(result))
                    .setParamaters(id + "")
                    .setResult(result)
                    .setExceptions(exception)
                    .setLogType(1)
                    .setTimestamp(System.currentTimeMillis());
            LogCollectUtil.printLog(logInfoDTO);
        }
        return res;
    }

    /**
     * 同步历史业务场景
     * */
    @ApiOperation(value = "同步历史场景", notes = "业务场景")
    @GetMapping("/scene/sync")
    public boolean sync(@RequestHeader(value = "accountId", required = true) long accountId, @RequestHeader(value = "userId") long userId,
                          @PathVariable(required = false) String version,  HttpServletRequest request){
        // The account and user headers are required for the request to map, but syncScene is
        // called with no arguments, so no account or user is passed to it.
        return sceneService.syncScene();
    }

    @ApiOperation(value = "同步历史指标、监控规则", notes = "业务场景")
    @GetMapping("/sceneMetric/sync")
    public boolean sceneMetric(@RequestHeader(value = "accountId", required = true) long accountId, @RequestHeader(value = "userId") long userId,
                        @PathVariable(required = false) String version, HttpServletRequest request) {
        // Like the scene sync, this takes nothing from the request and returns the service's
        // boolean.
        return sceneService.syncSceneMetric();
    }

}
