// Stand-in for the BDP (DODB) big-data platform's Dubbo API (com.ixnodor.bdp), which no registry serves: only the members the services call.
package com.ixnodor.bdp.model.pipeline;

import com.ixnodor.bdp.model.data.Tag;
import com.ixnodor.bdp.model.po.BaseEntity;
import java.util.List;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * A data-processing pipeline (data source to data store).
 */
@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
public class Pipeline extends BaseEntity {
    private static final long serialVersionUID = 1L;

    private String name;
    private String builtInType;
    private Integer status;
    private List<Tag> tags;
    private List<PipeNode> nodes;
    private String displayTopology;
}
