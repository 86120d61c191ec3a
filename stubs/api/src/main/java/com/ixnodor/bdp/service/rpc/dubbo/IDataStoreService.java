// Stand-in for the BDP (DODB) big-data platform's Dubbo API (com.ixnodor.bdp), which no registry serves: only the members the services call.
package com.ixnodor.bdp.service.rpc.dubbo;

import com.ixnodor.bdp.model.DataPage;
import com.ixnodor.bdp.model.QueryTagNamesList;
import com.ixnodor.bdp.model.data.DataStore;

/**
 * The services search by database and table name only (names and types of the conditions they leave null are this stand-in's).
 */
public interface IDataStoreService {
    DataStore saveDataSchema(Long accountId, Long appId, Long userId, DataStore dataStore);

    DataPage<DataStore> searchDataStoresPage(Long accountId, Long appId, QueryTagNamesList tagNames, String name, String type,
            Integer status, String storeType, String databaseName, String tableName, String keyword, Integer pageNum, Integer pageSize);
}
