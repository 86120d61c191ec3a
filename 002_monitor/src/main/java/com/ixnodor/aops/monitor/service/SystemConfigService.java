/*
 * Gets system configuration by key, updates it for an account, and syncs the CMDB hierarchy into a
 * configuration for a hierarchy type.
 */
package com.ixnodor.aops.monitor.service;

import com.ixnodor.aops.monitor.model.config.SystemConfig;

public interface SystemConfigService {

    SystemConfig getSystemConfigByKey(String key);

    SystemConfig updateSystemConfigByKey(long accountId, SystemConfig systemConfig);

    SystemConfig syncCmdbHierarchy(long accountId, long userId, Integer hierarchyType);
}
