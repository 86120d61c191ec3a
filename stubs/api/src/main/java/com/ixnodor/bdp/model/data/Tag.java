// Stand-in for the BDP (DODB) big-data platform's Dubbo API (com.ixnodor.bdp), which no registry serves: only the members the services call.
package com.ixnodor.bdp.model.data;

import com.ixnodor.bdp.model.po.BaseEntity;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
public class Tag extends BaseEntity {
    private static final long serialVersionUID = 1L;

    private String name;
    private Long accountId;
    private Long appId;
}
