// Stand-in for the user centre RPC API (com.ixnodor.douc), which no registry serves: only the members the services call.
package com.ixnodor.douc.dto;

import lombok.Data;

import java.io.Serializable;

@Data
public class DubboUser implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long userId;
    private String name;
}
