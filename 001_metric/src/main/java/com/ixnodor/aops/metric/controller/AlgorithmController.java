/*
 * Exposes two algorithm endpoints under /api/{version}: a GET that lists algorithm generics for an
 * account in a requested language, and a POST that creates an algorithm lab task. Both read caller
 * identity from request headers. Both forward their inputs straight to the injected algorithm
 * service and return its result unchanged. The controller holds no state beyond that service
 * reference, so requests do not affect one another here.
 */
package com.ixnodor.aops.metric.controller;

import com.ixnodor.aops.metric.annotation.ApiVersion;
import com.ixnodor.aops.metric.annotation.ResponseResult;
import com.ixnodor.aops.metric.model.AlgorithmGenericPoInfo;
import com.ixnodor.aops.metric.model.doia.AlgorithmLabTaskRequest;
import com.ixnodor.aops.metric.model.doia.AlgorithmLabTaskResultVo;
import com.ixnodor.aops.metric.service.AlgorithmService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "算法管理")
@ApiVersion(1)
@RestController
@ResponseResult
@RequestMapping(value = "/api/{version}")
public class AlgorithmController {
    private static final Logger log = LoggerFactory.getLogger(AlgorithmController.class);

    @Resource
    private AlgorithmService algorithmService;

    /**
     * 查询全部算法范型
     *
     * @param accountId 账户id
     * @return 算法范型信息列表
     */
    @ApiOperation(value = "查询算法范型", notes = "查询算法范型")
    @GetMapping(value = "/algorithm")
    public List<AlgorithmGenericPoInfo> selectAlgorithm(
            @RequestHeader(value = "accountId", required = true) long accountId
            ,@RequestParam(value = "lang", required = true) String lang) {
        // Both the accountId header and the lang query parameter are required, so a request
        // lacking either fails before reaching the service.
        return algorithmService.selectAlgorithm(accountId,lang);
    }

    /**
     * The request body is converted from the request content into the task object by Spring's
     * configured message converter.
     */
    @ApiOperation(value = "新建算法实验室任务", notes = "新建算法实验室任务")
    @PostMapping(value = "/algorithmLabTask")
    public AlgorithmLabTaskResultVo addAlgorithmLabTask(
        @RequestHeader(value = "accountId", required = true) long accountId,
        @RequestHeader(value = "userId", required = true) long userId,
        @RequestBody AlgorithmLabTaskRequest algorithmLabTaskRequest) {
      // Both accountId and userId headers are mandatory, and the body is passed through without
      // checks at this layer.
      return algorithmService.addAlgorithmLabTask(accountId,userId,algorithmLabTaskRequest);
    }
}
