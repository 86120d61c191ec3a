package com.ixnodor.aops.monitor.enums.systemconfig;

import com.ixnodor.aops.monitor.common.BaseException;
import com.ixnodor.aops.monitor.model.config.HierarchyConfig;
import com.ixnodor.aops.monitor.model.config.SystemConfig;
import com.ixnodor.aops.monitor.util.JsonMapperUtils;
import com.google.common.collect.Lists;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The enum System config key enum.
 */
public enum SystemConfigKeyEnum {

    /**
     * System config hierarchy system config key enum.
     */
    SYSTEM_CONFIG_HIERARCHY("hierarchy"){
        // Throws BaseException 2010003 on the first repeated monitor level name; otherwise it
        // returns without changing the config.
        @Override
        public void checkParam(SystemConfig systemConfig) {
            HierarchyConfig hierarchyConfig = JsonMapperUtils.parse(systemConfig.getConfigValueStr(),HierarchyConfig.class);

            // A null or empty hierarchy list passes with no checks.
            if(CollectionUtils.isNotEmpty(hierarchyConfig.getHierarchyMap())){
                List<String> monitorLevelNames = Lists.newArrayList();
                hierarchyConfig.getHierarchyMap().stream().forEach(h->{
                    // Names must be unique across the whole list, and a second null name counts as
                    // a repeat as well.
                    if(monitorLevelNames.contains(h.getMonitorLevelName())){
                        throw new BaseException(2010003L);
                    }
                    monitorLevelNames.add(h.getMonitorLevelName());
                });
            }
        }
    },
    /**
     * System config levelbound system config key enum.
     */
    SYSTEM_CONFIG_LEVEL_BOUND("levelBound"){
        @Override
        public void checkParam(SystemConfig systemConfig) {
            // This key has no validation; the check only logs.
            SystemConfigKeyEnum.log.debug("check thresholdConfig param");
        }
    },
    /**
     * System config threshold config system config key enum.
     */
    SYSTEM_CONFIG_THRESHOLD_CONFIG("thresholdConfig"){
        @Override
        public void checkParam(SystemConfig systemConfig) {
            SystemConfigKeyEnum.log.debug("check thresholdConfig param");
        }
    },
    /**
     * Default config system config key enum.
     */
    DEFAULT_CONFIG("defaultConfig"){
        @Override
        public void checkParam(SystemConfig systemConfig) {
            SystemConfigKeyEnum.log.debug("check defaultConfig param");
        }
    }
    ;

    private static final Logger log = LoggerFactory.getLogger(SystemConfigKeyEnum.class);

    private String key;

    SystemConfigKeyEnum(String key) {
        this.key = key;
    }

    /**
     * Get key string.
     *
     * @return the string
     */
    public String getKey() {
        return key;
    }

    /**
     * Check param.
     *
     * @param systemConfig the system config
     */
    public abstract void checkParam(SystemConfig systemConfig);

    /**
     * Get system config key enum system config key enum.
     *
     * @param key the key
     * @return the system config key enum
     */
    public static SystemConfigKeyEnum getSystemConfigKeyEnum(String key) {
        // Matching is exact and case-sensitive against the key strings, not the constant names.
        for (SystemConfigKeyEnum systemConfigKeyEnum : SystemConfigKeyEnum.values()) {
            if (systemConfigKeyEnum.getKey().equals(key)){
                return systemConfigKeyEnum;
            }
        }
        // An unknown or null key yields DEFAULT_CONFIG rather than null, so any key is accepted
        // and passes with only a log line.
        return DEFAULT_CONFIG;
    }
}
