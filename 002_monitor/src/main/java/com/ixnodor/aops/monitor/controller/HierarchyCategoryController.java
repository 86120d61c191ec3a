/*
 * Exposes create, read, update, delete and sync endpoints for the monitor's hierarchy-topology
 * categories under /api/{version}/monitor/hierarchy, scoped by the accountId header. The read
 * endpoints call HierarchyCategoryService directly. The add, update, delete and sync endpoints
 * share one pattern: the service call runs inside try/catch/finally, and a failure is recorded and
 * rethrown. In every case the finally block writes an operation log through LogInfoUtils with the
 * request, the operation type, a success flag, the exception message and a detail text naming the
 * category. As a result the log records both successful and failed changes before the response or
 * the exception leaves the method.
 */
package com.ixnodor.aops.monitor.controller;

import com.ixnodor.aops.monitor.annotation.ApiVersion;
import com.ixnodor.aops.monitor.annotation.ResponseResult;
import com.ixnodor.aops.monitor.common.BaseException;
import com.ixnodor.aops.monitor.model.LogInfoHelp;
import com.ixnodor.aops.monitor.model.hierarchy.HierarchyCategory;
import com.ixnodor.aops.monitor.service.HierarchyCategoryService;
import com.ixnodor.aops.monitor.util.LogInfoUtils;
import com.ixnodor.cmdb.rpc.pojo.vo.FrameworkTemplateVo;
import com.ixnodor.cwop.log.enums.LogTypeEnum;
import com.ixnodor.cwop.log.enums.OperateEnum;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.ObjectUtils;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * @Description: HierarchyCategoryController
 */

@Api(tags = "监控中心层级拓扑分类接口")
@ApiVersion(1)
@RestController
@ResponseResult
@RequestMapping(value = "/api/{version}/monitor/hierarchy")
public class HierarchyCategoryController {

    private static final Logger log = LoggerFactory.getLogger(HierarchyCategoryController.class);
    /**
     * Module name written into every operation log as modelName; OPERATE_MESSAGE is the suffix
     * that ends each detail text.
     */
    public static final String SYSTEM_CONFIG = "监控中心/设置/层级拓扑";
    public static final String OPERATE_MESSAGE = "的层级拓扑";
    @Autowired
    private HierarchyCategoryService hierarchyCategoryService;

    @ApiOperation(value = "根据租户ID获取层级拓扑分类列表", notes="层级拓扑分类")
    @GetMapping(value="/category" )
    public List<HierarchyCategory> getHierarchyCategory(@RequestHeader(value = "accountId") long accountId){
        return hierarchyCategoryService.getHierarchyCategoryByAccountId(accountId);
    }

    /**
     * Creates a category for the calling account and returns the service's int result. The
     * accountId from the header overwrites whatever value the body carried.
     */
    @ApiOperation(value = "根据租户ID新增层级拓扑分类", notes="层级拓扑分类")
    @PostMapping(value="/category")
    public int addHierarchyCategory(@RequestHeader(value = "accountId") long accountId,
                                    @RequestHeader(value = "userId") long userId,
                                     @RequestBody HierarchyCategory hierarchyCategory,
                                    HttpServletRequest request){
        hierarchyCategory.setAccountId(accountId);
        // Single-element arrays let the catch block change the success flag and the message. The
        // log lambda below may only capture effectively final variables, yet it still reads the
        // updated values through these arrays.
        final boolean[] result = {true};
        final String[] exception = {""};
        String operateDetail;
        int flag;
        try{
            flag = hierarchyCategoryService.addHierarchyCategory(hierarchyCategory, userId);
        }catch(Exception e){
            result[0] = false;
            exception[0] = e.getMessage();
            // Rethrown unchanged, so the caller sees the original failure; the finally block still
            // logs it first. flag is only read after the try has succeeded.
            throw e;
        } finally {
            hierarchyCategory = ObjectUtils.isEmpty(hierarchyCategory) ? new HierarchyCategory() : hierarchyCategory;
            // For creation the detail text names the category by its name, whereas update, delete
            // and sync name it by id.
            operateDetail = "】新增【设置-层级拓扑配置模块】名称为" +
                    hierarchyCategory.getName() + OPERATE_MESSAGE;
            // Runs on success and on failure alike. result[0] and exception[0] keep their starting
            // values of true and an empty string unless the catch changed them.
            LogInfoUtils.recordOperateLog(LogInfoHelp.build(obj -> {
                obj.setRequest(request);
                obj.setOperateType(OperateEnum.COMMON_CREATE.name());
                obj.setLogType(LogTypeEnum.OPERATELOG.getType());
                obj.setResult(result[0]);
                obj.setException(exception[0]);
                obj.setOperateDetail(operateDetail);
                obj.setModelName(SYSTEM_CONFIG);
            }));
        }
        return flag;
    }


    /**
     * Updates a category in the calling account; as with creation, the header accountId replaces
     * the body's value before the service call.
     */
    @ApiOperation(value = "根据分类ID修改层级拓扑分类", notes="层级拓扑分类")
    @PutMapping(value="/category")
    public int updateHierarchyCategory(@RequestHeader(value = "accountId") long accountId,
                                       @RequestHeader(value = "userId") long userId,
                                    @RequestBody HierarchyCategory hierarchyCategory,
                                       HttpServletRequest request){
        hierarchyCategory.setAccountId(accountId);
        final boolean[] result = {true};
        final String[] exception = {""};
        String operateDetail;
        int flag;
        try{
            flag = hierarchyCategoryService.updateHierarchyCategory(hierarchyCategory, userId);
        }catch(Exception e){
            result[0] = false;
            exception[0] = e.getMessage();
            throw e;
        } finally {
            hierarchyCategory = ObjectUtils.isEmpty(hierarchyCategory) ? new HierarchyCategory() : hierarchyCategory;
            operateDetail = "】编辑【设置-层级拓扑配置模块】ID为" +
                    hierarchyCategory.getId() + OPERATE_MESSAGE;
            LogInfoUtils.recordOperateLog(LogInfoHelp.build(obj -> {
                obj.setRequest(request);
                obj.setOperateType(OperateEnum.COMMON_UPDATE.name());
                obj.setLogType(LogTypeEnum.OPERATELOG.getType());
                obj.setResult(result[0]);
                obj.setException(exception[0]);
                obj.setOperateDetail(operateDetail);
                obj.setModelName(SYSTEM_CONFIG);
            }));
        }
        return flag;
    }

    /**
     * Deletes the category given in the JSON body, taking the account from the raw accountId
     * header rather than from a bound header parameter.
     */
    @ApiOperation(value = "根据分类ID删除层级拓扑分类", notes="层级拓扑分类")
    @DeleteMapping(value="/category")
    public int delHierarchyCategory(@RequestBody HierarchyCategory hierarchyCategory,
                                    HttpServletRequest request){
        // This parse runs before the try, so a missing or non-numeric accountId header ends the
        // request with an exception and no operation log is written.
        hierarchyCategory.setAccountId(Long.parseLong(request.getHeader("accountId")));
        final boolean[] result = {true};
        final String[] exception = {""};
        String operateDetail;
        int flag;
        try{
            flag = hierarchyCategoryService.delHierarchyCategory(hierarchyCategory);
        }catch(Exception e){
            result[0] = false;
            exception[0] = e.getMessage();
            throw e;
        } finally {
            operateDetail = "】删除【设置-层级拓扑配置模块】ID为" +
                    hierarchyCategory.getId() + OPERATE_MESSAGE;
            LogInfoUtils.recordOperateLog(LogInfoHelp.build(obj -> {
                obj.setRequest(request);
                obj.setOperateType(OperateEnum.COMMON_DELETE.name());
                obj.setLogType(LogTypeEnum.OPERATELOG.getType());
                obj.setResult(result[0]);
                obj.setException(exception[0]);
                obj.setOperateDetail(operateDetail);
                obj.setModelName(SYSTEM_CONFIG);
            }));
        }
        return flag;
    }

    @ApiOperation(value = "根据分类ID获取层级拓扑分类详情", notes="层级拓扑分类")
    @GetMapping(value="/categoryDetail")
    public HierarchyCategory getHierarchyCategoryDetail(@RequestHeader(value = "accountId") long accountId,
                                                        @RequestParam(value="hierarchyId") long hierarchyId){
        return hierarchyCategoryService.getHierarchyCategoryDetail(accountId, hierarchyId);
    }

    /**
     * Syncs the category's hierarchy through syncCmdbHierarchy, with an optional templateId that
     * reaches the service as null when omitted. The category is passed as a fresh object holding
     * only its id and account.
     */
    @ApiOperation(value = "根据分类ID同步cmdb层级配置", notes="层级拓扑分类")
    @GetMapping(value="/syncCmdbHierarchy")
    public HierarchyCategory syncCmdbHierarchy(@RequestHeader(value = "accountId") long accountId,
                                               @RequestHeader(value = "userId") long userId,
                                                       @RequestParam(value="hierarchyId") long hierarchyId,
                                               @RequestParam(value="templateId",required = false) Integer templateId,
                                                       HttpServletRequest request){
        final boolean[] result = {true};
        final String[] exception = {""};
        String operateDetail;
        HierarchyCategory res = null;
        try{
            HierarchyCategory hierarchyCategory = new HierarchyCategory();
            hierarchyCategory.setId(hierarchyId);
            hierarchyCategory.setAccountId(accountId);
            res = hierarchyCategoryService.syncCmdbHierarchy(userId, hierarchyCategory, templateId);
        }catch(Exception e){
            result[0] = false;
            exception[0] = e.getMessage();
            // Unlike the other write endpoints, this one wraps the failure in BaseException rather
            // than rethrowing it as it is.
            throw new BaseException(e);
        } finally {
            // If the service returned null on success, the caller gets an empty HierarchyCategory
            // instead. On failure this value is never returned, because the exception propagates.
            res = ObjectUtils.isEmpty(res) ? new HierarchyCategory() : res;
            // The detail uses the requested hierarchyId rather than res, so the text is complete
            // even when the sync fails.
            operateDetail = "】同步【设置-层级拓扑配置模块】ID为" +
                    hierarchyId + OPERATE_MESSAGE;
            LogInfoUtils.recordOperateLog(LogInfoHelp.build(obj -> {
                obj.setRequest(request);
                obj.setOperateType(OperateEnum.COMMON_IMPORT.name());
                obj.setLogType(LogTypeEnum.OPERATELOG.getType());
                obj.setResult(result[0]);
                obj.setException(exception[0]);
                obj.setOperateDetail(operateDetail);
                obj.setModelName(SYSTEM_CONFIG);
            }));
        }
        return res;
    }

    /**
     * Lists the framework templates available to the account and user, as FrameworkTemplateVo
     * objects from the cmdb RPC model.
     */
    @ApiOperation(value = "获取层级模板", notes="拓扑")
    @GetMapping(value = "/template")
    public List<FrameworkTemplateVo> getFrameworkTemplateVo(@RequestHeader(value = "accountId") long accountId,
                                                            @RequestHeader(value = "userId") long userId){
        return hierarchyCategoryService.getFrameworkTemplateVo(accountId, userId);
    }
}
