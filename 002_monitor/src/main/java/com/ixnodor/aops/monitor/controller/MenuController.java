/*
 * Handles menu-and-model settings over HTTP: listing, adding, editing, deleting and same-level
 * reordering, each delegated to MenuService. Every write handler has the same shape: result and
 * exception start as success and empty, and a catch flips them and rethrows so the caller still
 * sees the failure. A finally block then fills the LogInfoDTO stored in the request attribute
 * "LogInfoDTO" and prints it with LogCollectUtil, so the log is written on both success and
 * failure. The handlers that log expect that attribute to be present, and ResultEnum.getStrByBoo
 * turns the outcome flag into the closing text of each description.
 */
package com.ixnodor.aops.monitor.controller;

import com.alibaba.fastjson.JSON;
import com.ixnodor.aops.monitor.annotation.ApiVersion;
import com.ixnodor.aops.monitor.annotation.ResponseResult;
import com.ixnodor.aops.monitor.enums.ResultEnum;
import com.ixnodor.aops.monitor.model.MenuAddVo;
import com.ixnodor.aops.monitor.model.MenuEditVo;
import com.ixnodor.aops.monitor.model.MenuRespVo;
import com.ixnodor.aops.monitor.model.MenuSortVo;
import com.ixnodor.aops.monitor.service.MenuService;
import com.ixnodor.cwop.log.LogCollectUtil;
import com.ixnodor.cwop.log.LogInfoDTO;
import com.ixnodor.cwop.log.enums.LogTypeEnum;
import com.ixnodor.cwop.log.enums.OperateEnum;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.CollectionUtils;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * <p>
 * 菜单 Controller
 * </p>
 *
 */
@Api(tags = "菜单接口")
@ApiVersion(1)
@RestController
@ResponseResult
@RequestMapping("/api/{version}/monitor/")
@Validated
public class MenuController {

    private static final Logger log = LoggerFactory.getLogger(MenuController.class);

    @Autowired
    private MenuService menuService;


    /**
     * This is a read path and writes no audit log; the account and user headers are both required
     * and are the only values passed to the service.
     */
    @ApiOperation(value = "获取菜单和模型列表", notes = "菜单和模型")
    @GetMapping("/menu")
    public List<MenuRespVo> getMenuAndModels(@RequestHeader("accountId") long accountId,
                                             @RequestHeader("userId") long userId,
                                             @PathVariable(required = false) String version) {

        return menuService.getMenuAndModels(accountId, userId);
    }

    /**
     * Adds a batch of menus or models. The returned Long is whatever the service yields; if the
     * call throws, the exception propagates instead and the return is never reached.
     */
    @ApiOperation(value = "新增菜单和模型列表", notes = "菜单和模型")
    @PostMapping("/menu")
    public Long addMenuAndModel(@RequestHeader("accountId") long accountId,
                                @RequestHeader("userId") long userId,
                                @RequestBody(required = true) List<MenuAddVo> menuAddVos,
                                @PathVariable(required = false) String version, HttpServletRequest request) {

        // result starts as true and exception as empty, so the finally block reports success
        // unless the catch below has run.
        boolean result = true;
        String exception = "";
        Long res = null;
        try {
            res = menuService.addMenuAndModel(accountId, userId, menuAddVos);
        } catch (Exception e) {
            result = false;
            exception = e.getMessage();
            throw e;
        } finally {
            //操作日志
            for (MenuAddVo menuAddVo : menuAddVos) {
                if (menuAddVo.getType() == 0) {
                    LogInfoDTO logInfoDTO = (LogInfoDTO) request.getAttribute("LogInfoDTO");
                    logInfoDTO.setModule("监控中心/设置")
                            .setOperateType(OperateEnum.COMMON_CREATE.name())
                            .setParamaters(JSON.toJSONString(menuAddVos))
                            .setResult(result)
                            .setExceptions(exception)
                            .setLogType(LogTypeEnum.OPERATELOG.getType())
                            .setTimestamp(System.currentTimeMillis());
                    // A parentMenuId of 0 marks a first-level (一级) menu, and any other value a
                    // second-level (二级) one. For example, two type-0 items with parents 0 and 5
                    // print two entries: first a new first-level menu, then a new second-level
                    // menu.
                    if (menuAddVo.getParentMenuId() == 0) {
                        logInfoDTO.setDescription("【" + logInfoDTO.getUserName() +
                                "】新增【设置-菜单栏设置模块】一级菜单" + menuAddVo.getName() +
                                ResultEnum.getStrByBoo(result));

                    } else {
                        logInfoDTO.setDescription("【" + logInfoDTO.getUserName() +
                                "】新增【设置-菜单栏设置模块】二级菜单" + menuAddVo.getName() +
                                ResultEnum.getStrByBoo(result));
                    }
                    LogCollectUtil.printLog(logInfoDTO);
                }
            }
        }

        return res;
    }

    /**
     * Edits one menu or model. As with adding, a service exception propagates to the caller
     * instead of a returned id.
     */
    @ApiOperation(value = "编辑菜单和模型列表", notes = "菜单和模型")
    @PutMapping("/menu")
    public Long editMenuAndModel(@RequestHeader("accountId") long accountId,
                                 @RequestHeader("userId") long userId,
                                 @RequestBody(required = true)
                                 MenuEditVo menuEditVo,
                                 @PathVariable(required = false) String version, HttpServletRequest request) {
        boolean result = true;
        String exception = "";
        Long res = null;
        try {
            res = menuService.editMenuAndModel(accountId, userId, menuEditVo);
        } catch (Exception e) {
            result = false;
            exception = e.getMessage();
            throw e;
        } finally {
            LogInfoDTO logInfoDTO = (LogInfoDTO) request.getAttribute("LogInfoDTO");
            logInfoDTO.setModule("监控中心/设置")
                    .setOperateType(OperateEnum.COMMON_UPDATE.name())
                    .setParamaters(JSON.toJSONString(menuEditVo))
                    .setResult(result)
                    .setExceptions(exception)
                    .setLogType(LogTypeEnum.OPERATELOG.getType())
                    .setTimestamp(System.currentTimeMillis());
            // The branches are tested in order. The menu named 业务监控 is logged as enabled (开启) when
            // its status is 1 and as hidden (隐藏) when its status is 0. Any other edit is described
            // by level: first-level when parentMenuId equals the Long 0L, otherwise second-level.
            // So 业务监控 with status 2 and parent 0 falls through to a first-level edit, and a null
            // status or parent never satisfies its equals test.
            if ("业务监控".equals(menuEditVo.getName()) && Objects.equals(menuEditVo.getStatus(), 1)) {
                logInfoDTO.setDescription("【" + logInfoDTO.getUserName() +
                        "】开启【设置-菜单栏设置模块】" +
                        menuEditVo.getName() + "业务监控" +
                        ResultEnum.getStrByBoo(result));
            } else if ("业务监控".equals(menuEditVo.getName()) && Objects.equals(menuEditVo.getStatus(), 0)) {
                logInfoDTO.setDescription("【" + logInfoDTO.getUserName() +
                        "】隐藏【设置-菜单栏设置模块】" +
                        menuEditVo.getName() + "业务监控" +
                        ResultEnum.getStrByBoo(result));
            } else if (Objects.equals(menuEditVo.getParentMenuId(), 0L)) {
                logInfoDTO.setDescription("【" + logInfoDTO.getUserName() +
                        "】编辑【设置-菜单栏设置模块】一级菜单" + menuEditVo.getName() +
                        ResultEnum.getStrByBoo(result));
            } else {
                logInfoDTO.setDescription("【" + logInfoDTO.getUserName() +
                        "】编辑【设置-菜单栏设置模块】二级菜单" + menuEditVo.getName() +
                        ResultEnum.getStrByBoo(result));
            }
            LogCollectUtil.printLog(logInfoDTO);
        }

        return res;
    }


    /**
     * Deletes menus by the ids in the body. Nothing is returned, so success is signalled only by
     * the absence of an exception.
     */
    @ApiOperation(value = "删除菜单和模型列表", notes = "菜单和模型")
    @PostMapping("/menuDelete")
    public void editMenuAndModel(@RequestHeader("accountId") long accountId,
                                 @RequestHeader("userId") long userId,
                                 @RequestBody List<Long> ids,
                                 @PathVariable(required = false) String version, HttpServletRequest request) {
        boolean result = true;
        String exception = "";
        try {
            menuService.deleteMenuAndModel(ids);
        } catch (Exception e) {
            result = false;
            exception = e.getMessage();
            throw e;
        } finally {
            // A null or empty id list skips logging entirely, even when the service call failed.
            // Otherwise the list's toString, e.g. [3, 7], is used both as the parameters and
            // inside the description of the deleted ids.
            if (!CollectionUtils.isEmpty(ids)) {
                LogInfoDTO logInfoDTO = (LogInfoDTO) request.getAttribute("LogInfoDTO");
                logInfoDTO.setModule("监控中心/设置")
                        .setOperateType(OperateEnum.COMMON_DELETE.name())
                        .setParamaters(ids.toString())
                        .setDescription("【" + logInfoDTO.getUserName() +
                                "】删除【设置-菜单栏设置模块】ID为" + ids.toString() + "的菜单" +
                                ResultEnum.getStrByBoo(result))
                        .setResult(result)
                        .setExceptions(exception)
                        .setLogType(LogTypeEnum.OPERATELOG.getType())
                        .setTimestamp(System.currentTimeMillis());
                LogCollectUtil.printLog(logInfoDTO);
            }
        }
    }

    /**
     * Reorders menus within one level. Unlike delete, this handler logs whatever the list holds,
     * using the list's toString for both the parameters and the description.
     */
    @ApiOperation(value = "同级排序", notes = "菜单和模型")
    @PostMapping("/menuSort")
    public void monitorMenuSort(@RequestHeader("accountId") long accountId,
                                @RequestHeader("userId") long userId,
                                @RequestBody List<MenuSortVo> menuSortVos,
                                @PathVariable(required = false) String version, HttpServletRequest request) {

        boolean result = true;
        String exception = "";
        try {
            menuService.menuSort(menuSortVos);
        } catch (Exception e) {
            result = false;
            exception = e.getMessage();
            throw e;
        } finally {
            LogInfoDTO logInfoDTO = (LogInfoDTO) request.getAttribute("LogInfoDTO");
            logInfoDTO.setModule("监控中心/设置")
                    .setOperateType(OperateEnum.COMMON_UPDATE.name())
                    .setParamaters(menuSortVos.toString())
                    .setDescription("【" + logInfoDTO.getUserName() +
                            "】编辑【设置-菜单栏设置模块】" + menuSortVos.toString() +
                            "；排序" + ResultEnum.getStrByBoo(result))
                    .setResult(result)
                    .setExceptions(exception)
                    .setLogType(LogTypeEnum.OPERATELOG.getType())
                    .setTimestamp(System.currentTimeMillis());
            LogCollectUtil.printLog(logInfoDTO);
        }
    }
}
