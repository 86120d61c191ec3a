/*
 * Exposes one GET endpoint that lists alarm incidents for an account, passing the account header
 * and the optional filters to IncidentService and returning its list as the response body.
 */
package com.ixnodor.aops.monitor.controller;

import com.ixnodor.aops.monitor.annotation.ApiVersion;
import com.ixnodor.aops.monitor.annotation.ResponseResult;
import com.ixnodor.aops.monitor.service.IncidentService;
import com.ixnodor.doem.artemis.server.dubbo.vo.IncidentVo;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "告警事件接口")
@ApiVersion(1)
@ResponseResult
@RestController
@RequestMapping("/api/{version}/monitor/")
public class IncidentController {

    private static final Logger log = LoggerFactory.getLogger(IncidentController.class);

    @Autowired
    private IncidentService incidentService;

    /**
     * The accountId header is required, so Spring rejects a request that lacks it, or has a
     * non-numeric value for the primitive long, before this method runs. ciId, modelId and
     * targetName may each be omitted; an omitted one arrives as null, and the service decides what
     * that means for filtering.
     */
    @ApiOperation(value = "获取事件详情", notes = "告警事件")
    @GetMapping("/incident")
    public List<IncidentVo> getIncidentList(@RequestHeader(value = "accountId", required = true) long accountId,
                                            @RequestParam(value = "ciId", required = false) String ciId,
                                            @RequestParam(value = "modelId", required = false) String modelId,
                                            @RequestParam(value = "targetName", required = false) String targetName) {

        return incidentService.getIncidentList(accountId, ciId, modelId, targetName);
    }
}
