// Stand-in for the user centre RPC API (com.ixnodor.douc), which no registry serves: only the members the services call.
package com.ixnodor.douc.dto;

import lombok.Data;

import java.io.Serializable;
import java.util.List;

@Data
public class DubboIdsReq implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long accountId;
    private Long userId;
    /** 要查询的用户 id */
    private List<Long> ids;
}
