package com.ixnodor.aops.monitor.model.process;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * gRPC 服务地址；equals/hashCode 按 host 和 port，作为 stub 缓存的 key
 */
@Data
@AllArgsConstructor
public class SDKNode {

    private String host;

    private int port;
}
