// Stand-in for the CMDB RPC API (com.ixnodor.cmdb), which no registry serves: only the members the services call.
package com.ixnodor.cmdb.rpc.pojo.vo;

import lombok.Data;

import java.io.Serializable;
import java.util.Map;

@Data
public class CiInfoReqVo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String accountId;
    private String userId;
    private String modelId;
    private String ciId;
    private String ciName;
    /** 属性值 */
    private Map<String, Object> content;
}
