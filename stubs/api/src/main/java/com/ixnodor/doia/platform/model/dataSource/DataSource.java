// Stand-in for the DOIA algorithm platform's Dubbo API (com.ixnodor.doia.platform), which no registry serves: only the members the services call.
package com.ixnodor.doia.platform.model.dataSource;

import com.ixnodor.doia.platform.model.dataSource.fieldConfigs.TimeSeriesMapping;
import com.ixnodor.doia.platform.model.dataSource.sourceConfigs.DODBMapping;
import java.io.Serializable;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class DataSource implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private String type;
    private String dataType;
    private TimeSeriesMapping fieldConfig;
    private String fieldConfigJson;
    private DODBMapping sourceConfig;
    private String sourceConfigJson;
}
