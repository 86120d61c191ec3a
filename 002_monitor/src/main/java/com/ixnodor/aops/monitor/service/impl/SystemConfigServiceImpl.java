/*
 * Reads and writes system configuration rows that are keyed by a config key, and builds the
 * hierarchy config from the CMDB level list. getSystemConfigByKey copies the one matching row into
 * a SystemConfig. updateSystemConfigByKey validates the input against its key enum, then
 * overwrites that row's value string and modification stamp. syncCmdbHierarchy turns each CMDB
 * level from TopologyService into a one-to-one hierarchy mapping and saves it through
 * updateSystemConfigByKey under the hierarchy key. Each database or processing failure is logged
 * and rethrown as a BaseException with a code that is specific to the method.
 */
package com.ixnodor.aops.monitor.service.impl;

import com.ixnodor.aops.monitor.common.BaseException;
import com.ixnodor.aops.monitor.entity.SystemConfigEntity;
import com.ixnodor.aops.monitor.enums.systemconfig.SystemConfigKeyEnum;
import com.ixnodor.aops.monitor.mapper.mysql.SystemConfigMapper;
import com.ixnodor.aops.monitor.model.cmdb.CmdbLevel;
import com.ixnodor.aops.monitor.model.config.HierarchyConfig;
import com.ixnodor.aops.monitor.model.config.HierarchyMap;
import com.ixnodor.aops.monitor.model.config.SystemConfig;
import com.ixnodor.aops.monitor.service.SystemConfigService;
import com.ixnodor.aops.monitor.service.TopologyService;
import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import tk.mybatis.mapper.entity.Example;

@Service
public class SystemConfigServiceImpl implements SystemConfigService {
    private static final Logger log = LoggerFactory.getLogger(SystemConfigServiceImpl.class);

    @Autowired
    private SystemConfigMapper systemConfigMapper;

    @Autowired
    private TopologyService topologyService;

    /**
     * The lookup must match exactly one row. A missing row leaves a null entity, which Spring's
     * BeanUtils.copyProperties rejects. That error, or any query error, is turned into
     * BaseException 2010000.
     */
    @Override
    public SystemConfig getSystemConfigByKey(String configKey) {
        SystemConfig systemConfig = new SystemConfig();
        try {
            Example example = new Example(SystemConfigEntity.class);
            Example.Criteria criteria = example.createCriteria();
            criteria.andEqualTo("configKey", configKey);
            SystemConfigEntity systemConfigEntity = systemConfigMapper.selectOneByExample(example);
            BeanUtils.copyProperties(systemConfigEntity, systemConfig);
        } catch (Exception e) {
            log.error("SystemConfigService getSystemConfigByKey fail, error is {}", e);
            throw new BaseException(2010000L);
        }

        return systemConfig;
    }

    /**
     * The input is checked before the write. The method returns the caller's own object as given,
     * and the affected-row count is not read.
     */
    @Override
    public SystemConfig updateSystemConfigByKey(long userId, SystemConfig systemConfig) {
        if (null == systemConfig) {
            throw new BaseException(2010002L);
        }

        // The enum lookup and checkParam run outside the try block, so their exceptions reach the
        // caller as they are and are not wrapped as 2010001.
        SystemConfigKeyEnum.getSystemConfigKeyEnum(systemConfig.getConfigKey()).checkParam(systemConfig);

        try {
            Example example = new Example(SystemConfigEntity.class);
            Example.Criteria criteria = example.createCriteria();
            criteria.andEqualTo("configKey", systemConfig.getConfigKey());
            SystemConfigEntity systemConfigEntity = new SystemConfigEntity();
            systemConfigEntity.setConfigKey(systemConfig.getConfigKey());
            systemConfigEntity.setConfigValueStr(systemConfig.getConfigValueStr());
            systemConfigEntity.setModifiedUserId(userId);
            systemConfigEntity.setModifiedTime(new Date());
            // The selective update writes only the non-null entity fields (key, value string,
            // user, time) to the rows whose configKey matches.
            systemConfigMapper.updateByExampleSelective(systemConfigEntity, example);
        } catch (Exception e) {
            log.error("SystemConfigService updateSystemConfigByKey fail, error is {}", e);
            throw new BaseException(2010001L);
        }

        return systemConfig;
    }

    /**
     * Every exception here, including a BaseException thrown by updateSystemConfigByKey, is logged
     * and replaced by BaseException 2010004. An empty CMDB level list still saves an empty mapping
     * list.
     */
    @Override
    public SystemConfig syncCmdbHierarchy(long accountId, long userId, Integer templateId) {
        try {
            SystemConfig systemConfig = new SystemConfig();
            systemConfig.setConfigKey(SystemConfigKeyEnum.SYSTEM_CONFIG_HIERARCHY.getKey());

            List<CmdbLevel> cmdbHierarchy = topologyService.getCmdbLevel(accountId, userId, templateId);
            HierarchyConfig hierarchyConfig = new HierarchyConfig();
            List<HierarchyMap> hierarchyMaps = Lists.newArrayList();
            if (CollectionUtils.isNotEmpty(cmdbHierarchy)) {
                cmdbHierarchy.stream().forEach(c -> {
                    // Each level is mapped to itself under its own name. For example, levels A
                    // (index 0) and B (index 1) become the maps A→[A] and B→[B]. Only the id, name
                    // and index are copied.
                    hierarchyMaps.add(new HierarchyMap(c.getLevelName(), Lists.newArrayList(new CmdbLevel(c.getId(), c.getLevelName(), c.getIndex()))));
                });
            }
            hierarchyConfig.setHierarchyMap(hierarchyMaps);
            systemConfig.setConfigValue(hierarchyConfig);
            SystemConfig systemConfigResult = updateSystemConfigByKey(userId, systemConfig);
            return systemConfigResult;
        } catch (Exception e) {
            log.error("SystemConfigService syncCmdbHierarchy fail, error is {}", e);
        }
        throw new BaseException(2010004L);
    }

}
