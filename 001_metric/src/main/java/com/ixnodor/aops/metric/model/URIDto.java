/*
 * Holds one called URI with its application, center group, and the called host's id, name and
 * group name.
 */
package com.ixnodor.aops.metric.model;

import lombok.Data;

@Data
public class URIDto {
    /**
     * 应用名
     */
    private String appName;

    /**
     * 中心组
     */
    private String centerGroup;
    /**
     * uri
     */
    private String uri;

    /**
     * 被调用的主机id
     */
    private String ci_id;

    private String ci_name;

    /**
     * 被调用的主机组名称
     */
    private String cname;
}
