// Stand-in for the event/incident system RPC API (com.ixnodor.doem.artemis), which no registry serves: only the members the services call.
package com.ixnodor.doem.artemis.server.dubbo.vo;

import lombok.Data;

import java.io.Serializable;
import java.util.Date;

@Data
public class IncidentVo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String title;
    private String ciId;
    private String level;
    private Date updatedTime;
}
