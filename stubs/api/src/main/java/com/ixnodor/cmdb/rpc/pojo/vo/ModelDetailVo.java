// Stand-in for the CMDB RPC API (com.ixnodor.cmdb), which no registry serves: only the members the services call.
package com.ixnodor.cmdb.rpc.pojo.vo;

import lombok.Data;

import java.io.Serializable;
import java.util.Map;

@Data
public class ModelDetailVo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String modelId;
    private String modelName;
    /** 模型定义(属性等) */
    private Map<String, Object> content;
}
