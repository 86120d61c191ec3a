// Stand-in for the CMDB RPC API (com.ixnodor.cmdb), which no registry serves: only the members the services call.
package com.ixnodor.cmdb.rpc.pojo.vo;

import lombok.Data;

import java.io.Serializable;
import java.util.List;

@Data
public class ModelGroupListVo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String modelId;
    private String modelName;
    private List<ModelGroupListVo> children;
}
