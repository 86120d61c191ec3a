// Stand-in for the BDP (DODB) big-data platform's Dubbo API (com.ixnodor.bdp), which no registry serves: only the members the services call.
package com.ixnodor.bdp.model.data;

import com.ixnodor.bdp.model.datasource.config.KafkaConfig;
import com.ixnodor.bdp.model.po.BaseEntity;
import java.util.List;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * A data source (a Kafka topic) of the platform.
 */
@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
public class DataSource extends BaseEntity {
    private static final long serialVersionUID = 1L;

    private String name;
    private Long accountId;
    private Integer status;
    private Integer isDeleted;
    private KafkaConfig kafkaConf;
    private Long dataStoreId;
    private List<Tag> tags;
}
