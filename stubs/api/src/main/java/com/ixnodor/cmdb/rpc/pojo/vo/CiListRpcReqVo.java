// Stand-in for the CMDB RPC API (com.ixnodor.cmdb), which no registry serves: only the members the services call.
package com.ixnodor.cmdb.rpc.pojo.vo;

import lombok.Data;

import java.io.Serializable;
import java.util.List;

@Data
public class CiListRpcReqVo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String accountId;
    private String userId;
    private String modelId;
    private String searchTemplateId;
    /** 路径上各层选中的实例 */
    private List<List<String>> pathCiIds;
    private Integer pageNum;
    private Integer pageSize;
}
