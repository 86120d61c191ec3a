/*
 * Provides ad hoc endpoints outside the versioned API prefix. /test pushes metric metadata through
 * Redis and reads it back, /demo emits two sample log records, and /monitorMenuInfo forwards a
 * model id to the Dubbo RPC service. A static main prints timestamps. Because of @RefreshScope,
 * Spring Cloud recreates this bean when configuration is refreshed.
 */
package com.ixnodor.aops.monitor.controller;

import com.ixnodor.aops.monitor.entity.OriginalMetricMetadata;
import com.ixnodor.aops.monitor.mapper.clickhouse.OriginalMetadataMapper;
import com.ixnodor.aops.monitor.model.MonitorMenuInfo;
import com.ixnodor.aops.monitor.service.IncidentService;
import com.ixnodor.aops.monitor.service.MonitorDubboRpcService;
import com.ixnodor.aops.monitor.util.RedisUtil;
import com.ixnodor.cwop.log.LogCollectUtil;
import com.ixnodor.cwop.log.LogInfoDTO;
import com.ixnodor.cwop.log.enums.LogTypeEnum;
import com.ixnodor.cwop.log.enums.OperateEnum;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RefreshScope
public class TestController {

    @Autowired
    private RedisUtil redisUtil;

    @Autowired
    private IncidentService incidentService;

    @Autowired
    private OriginalMetadataMapper originalMetadataMapper;

    @Autowired
    private MonitorDubboRpcService monitorDubboRpcService;

    @GetMapping("/test")
    public String test() {
       // The metadata list is stored as its toString text under key "cache-test", then read back.
       // The response therefore shows what Redis returned, not the list object itself.
       List<OriginalMetricMetadata> originalMetric = originalMetadataMapper.getOriginalMetric();
       redisUtil.set("cache-test", originalMetric.toString());
        return redisUtil.get("cache-test").toString();
    }

    public static void main(String[] args) {

        System.out.println(System.currentTimeMillis());
        // Prints the current epoch milliseconds and the value 604800000 milliseconds earlier.
        System.out.println(System.currentTimeMillis()-604800000L);
    }

    @GetMapping("/demo")
    public void demo() {
        // The first record is built with the all-arguments constructor and typed COMMON_CREATE. It
        // is printed before the second is built.
        LogInfoDTO logInfoDTO = new LogInfoDTO("userId", "userName", "110", "127.0.0.1", "10010", "10.0.2.166", "metric-service", OperateEnum.COMMON_CREATE.name(), "/metric/log/test", "【Admin】新增【测试-测试模块】的测试模型的 测试原始指标成功", System.currentTimeMillis(), "test", true, null);
        //生产日志
        LogCollectUtil.printLog(logInfoDTO);
        
        // The second record is built through setters as a login log. Fields not set here keep
        // whatever defaults the no-argument constructor gives.
        LogInfoDTO logInfoDTOIn = new LogInfoDTO();
        logInfoDTOIn.setUserIp("10.0.0.1");
        logInfoDTOIn.setUserName("userName");
        logInfoDTOIn.setUserId("8");
        logInfoDTOIn.setResult(true);
        logInfoDTOIn.setDescription("测试成功");
        logInfoDTOIn.setTimestamp(System.currentTimeMillis());
        logInfoDTOIn.setLogType(LogTypeEnum.LOGINLOG.getType());
        //生产日志
        LogCollectUtil.printLog(logInfoDTOIn);
    }

    @GetMapping("/monitorMenuInfo")
    public MonitorMenuInfo getMonitorMenuInfo(@RequestParam("modelId") String modelId){
        // Returns the RPC service's result for the model id directly.
        return monitorDubboRpcService.getMonitorMenuInfo(modelId);
    }
}
