/*
 * Exposes a single GET at /api/{version}/params that runs the service's caching of CMDB relations
 * and returns no body, despite what the method name suggests.
 */
package com.ixnodor.aops.metric.controller;

import com.ixnodor.aops.metric.annotation.ApiVersion;
import com.ixnodor.aops.metric.annotation.ResponseResult;
import com.ixnodor.aops.metric.service.ResourceService;

import io.swagger.annotations.Api;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "test接口")
@ApiVersion(1)
@RestController
@ResponseResult
@RequestMapping("/api/{version}")
public class TestController {

    private static final Logger log = LoggerFactory.getLogger(TestController.class);

    @Autowired
    private ResourceService resourceService;


    /***
     * 缓存 CMDB 关联关系
     */
    @GetMapping("/params")
    public void getAlertTemplateParam() {
        // Reads no input, so every call repeats the same caching work.
        this.resourceService.cacheCmdbRelation();
    }

}
