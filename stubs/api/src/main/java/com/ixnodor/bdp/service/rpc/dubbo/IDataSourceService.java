// Stand-in for the BDP (DODB) big-data platform's Dubbo API (com.ixnodor.bdp), which no registry serves: only the members the services call.
package com.ixnodor.bdp.service.rpc.dubbo;

import com.ixnodor.bdp.model.DataPage;
import com.ixnodor.bdp.model.QueryTagNamesList;
import com.ixnodor.bdp.model.data.DataSource;
import com.ixnodor.bdp.model.data.DataStore;

/**
 * The getters return null when the object does not exist. In the searches the services pass null for every
 * condition but the tags (names and types of the conditions they leave null are this stand-in's).
 */
public interface IDataSourceService {
    DataSource addDataSource(Long accountId, Long appId, Long userId, DataSource dataSource);

    void enableDataSource(Long accountId, Long appId, Long userId, Long dataSourceId);

    DataSource getDataSource(Long accountId, Long appId, Long dataSourceId, Boolean includePrimaryKeysChanged);

    DataStore getDataStore(Long accountId, Long appId, Long dataStoreId, Boolean includeDetail);

    DataPage<DataSource> searchDataSourcesPage(Long accountId, Long appId, QueryTagNamesList tagNames, String name,
            String type, Integer status, Integer pageNum, Integer pageSize);
}
