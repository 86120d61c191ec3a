// Stand-in for the CMDB RPC API (com.ixnodor.cmdb), which no registry serves: only the members the services call.
package com.ixnodor.cmdb.rpc.pojo.vo;

import lombok.Data;

import java.io.Serializable;
import java.util.List;

@Data
public class TopologyReqVo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String accountId;
    private String userId;
    private List<String> centerCiId;
    private int inBoundLevel;
    private int outBoundLevel;
    private int type;
    private Integer templateId;
}
