/*
 * Wraps two Dubbo calls to the incident service for a CI or a list of CIs. Each failure is logged
 * with the account and CI ids and rethrown as BaseException 2030001, so callers see one error
 * type.
 */
package com.ixnodor.aops.monitor.service.impl;

import com.ixnodor.aops.monitor.common.BaseException;
import com.ixnodor.aops.monitor.service.IncidentService;
import com.ixnodor.doem.artemis.server.dubbo.service.IncidentDubboService;
import com.ixnodor.doem.artemis.server.dubbo.vo.IncidentVo;

import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.dubbo.config.annotation.DubboReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class IncidentServiceImpl implements IncidentService {

    private static final Logger log = LoggerFactory.getLogger(IncidentServiceImpl.class);

    /**
     * Version and group are read from configuration, and the version falls back to 1.0.0.
     */
    @DubboReference(version = "${dubbo.rpc.subscribe.doem.version:1.0.0}", group = "${dubbo.rpc.subscribe.doem.groupName}")
    private IncidentDubboService incidentDubboService;

    @Override
    public List<IncidentVo> getIncidentList(long accountId, String ciId, String modelId, String targetName) {
        // doem接口，ciId
        try {
            // Only accountId and ciId reach the remote call, with the account id sent as a string.
            List<IncidentVo> incidentList = incidentDubboService.getIncidentDetailByCiId(String.valueOf(accountId), ciId);
            if (CollectionUtils.isNotEmpty(incidentList)){
                // Sorts the returned list in place with the newest updatedTime first; a null or
                // empty result skips the sort and is returned as received.
                incidentList.sort(Comparator.comparing(IncidentVo::getUpdatedTime, Comparator.reverseOrder()));
            }
            return incidentList;
        } catch (Exception e) {
            log.error("DOEM IncidentDubboService accountId{}, ciId is {}, getIncidentList error{}",accountId, ciId, e);
            throw new BaseException(2030001L);
        }
    }

    @Override
    public Map<String, String> getIncidentMap(long accountId, List<String> ciIds) {
        // doem接口，ciId
        Map<String,String> incidentMap = null;
        try {
            // The remote map is returned unchanged; it stays null if the call returns null.
            incidentMap = incidentDubboService.getIncidentList(String.valueOf(accountId), ciIds);
        } catch (Exception e) {
            log.error("DOEM IncidentDubboService accountId{}, ciId is {}, getIncidentList error{}",accountId, ciIds, e);
            throw new BaseException(2030001L);
        }
        return incidentMap;
    }
}
