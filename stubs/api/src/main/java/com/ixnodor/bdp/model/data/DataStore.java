// Stand-in for the BDP (DODB) big-data platform's Dubbo API (com.ixnodor.bdp), which no registry serves: only the members the services call.
package com.ixnodor.bdp.model.data;

import com.ixnodor.bdp.model.datasource.config.ClickhouseStoreConfig;
import com.ixnodor.bdp.model.po.BaseEntity;
import java.util.List;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * A data store (a ClickHouse table) of the platform.
 */
@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
public class DataStore extends BaseEntity {
    private static final long serialVersionUID = 1L;

    private String databaseName;
    private String tableName;
    private SchemaConfig schemaConf;
    private ClickhouseStoreConfig storeConf;
    private List<Tag> tags;
}
