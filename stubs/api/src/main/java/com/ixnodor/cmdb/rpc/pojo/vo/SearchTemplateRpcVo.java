// Stand-in for the CMDB RPC API (com.ixnodor.cmdb), which no registry serves: only the members the services call.
package com.ixnodor.cmdb.rpc.pojo.vo;

import lombok.Data;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

@Data
public class SearchTemplateRpcVo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer id;
    private String name;
    /** 模板路径，每层一个 map */
    private List<Map<String, String>> path;
}
