// Stand-in for the CMDB RPC API (com.ixnodor.cmdb), which no registry serves: only the members the services call.
package com.ixnodor.cmdb.rpc.pojo.vo;

import lombok.Data;

import java.io.Serializable;
import java.util.Map;

@Data
public class CiDetailVo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String ciId;
    private String ciName;
    private String modelId;
    /** 属性值 */
    private Map<String, Object> content;
}
