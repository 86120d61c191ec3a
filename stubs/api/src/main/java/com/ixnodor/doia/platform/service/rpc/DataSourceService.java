// Stand-in for the DOIA algorithm platform's Dubbo API (com.ixnodor.doia.platform), which no registry serves: only the members the services call.
package com.ixnodor.doia.platform.service.rpc;

import com.ixnodor.doia.platform.model.dataSource.DataSource;

/**
 * addDataSource returns the new data source's id; getDataSourceByName returns null when there is none.
 */
public interface DataSourceService {
    String addDataSource(String accountId, String userId, DataSource dataSource);

    DataSource getDataSourceByName(String accountId, String name);
}
