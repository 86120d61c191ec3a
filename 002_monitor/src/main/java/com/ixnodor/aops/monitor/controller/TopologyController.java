/*
 * Exposes read-only topology queries under /api/{version}/monitor/topology. Each endpoint passes
 * the accountId and userId headers, together with its own query input, straight to TopologyService
 * and returns the result unchanged.
 */
package com.ixnodor.aops.monitor.controller;

import com.ixnodor.aops.monitor.annotation.ApiVersion;
import com.ixnodor.aops.monitor.annotation.ResponseResult;
import com.ixnodor.aops.monitor.model.cmdb.CmdbLevel;
import com.ixnodor.aops.monitor.model.topology.QueryTopologyInfo;
import com.ixnodor.aops.monitor.model.topology.TopologyInfo;
import com.ixnodor.aops.monitor.service.TopologyService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "监控中心拓扑接口")
@ApiVersion(1)
@RestController
@ResponseResult
@RequestMapping("/api/{version}/monitor/topology")
public class TopologyController {

    private static final Logger log = LoggerFactory.getLogger(TopologyController.class);

    @Autowired
    private TopologyService topologyService;

    @ApiOperation(value = "获取cmdb业务层级", notes = "拓扑")
    @GetMapping("/cmdbHierarchy")
    public List<CmdbLevel> getCmdbHierarchy(@RequestHeader("accountId") long accountId, @RequestHeader("userId") long userId,
            @RequestParam(value = "templateId", required = false) Integer templateId) {
        // templateId is optional, so it may be passed on as null. Choosing a default is left to
        // the service.
        return topologyService.getCmdbHierarchy(accountId, userId, templateId);
    }

    @ApiOperation(value = "根据条件获取节点层级拓扑", notes = "拓扑")
    @PostMapping("/info")
    public TopologyInfo getTopologyInfo(@RequestHeader("accountId") long accountId, @RequestHeader("userId") long userId,
            @RequestBody QueryTopologyInfo queryTopologyInfo) {
        // The QueryTopologyInfo body carries the filter conditions and is handed over as received,
        // with no validation at this layer.
        return topologyService.getTopologyInfo(accountId, userId, queryTopologyInfo);
    }
}
