// Stand-in for the CMDB RPC API (com.ixnodor.cmdb), which no registry serves: only the members the services call.
package com.ixnodor.cmdb.rpc.pojo.vo;

import lombok.Data;

import java.io.Serializable;

@Data
public class CiHistoryReqVo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String accountId;
    private String userId;
    private Integer pageNum;
    private Integer pageSize;
    private Long startTime;
    private Long endTime;
    private String modelId;
    private String ciId;
}
