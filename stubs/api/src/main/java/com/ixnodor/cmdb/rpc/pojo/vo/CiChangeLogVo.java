// Stand-in for the CMDB RPC API (com.ixnodor.cmdb), which no registry serves: only the members the services call.
package com.ixnodor.cmdb.rpc.pojo.vo;

import lombok.Data;

import java.io.Serializable;

@Data
public class CiChangeLogVo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String ciId;
    private String modelId;
    /** 变更内容 */
    private String content;
    private String operator;
    private Long createTime;
}
