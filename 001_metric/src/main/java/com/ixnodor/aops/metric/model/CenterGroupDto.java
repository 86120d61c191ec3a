/*
 * Groups URIDto entries under a subsystem and an application-and-subsystem label, with Lombok
 * accessors.
 */
package com.ixnodor.aops.metric.model;

import lombok.Data;

import java.util.List;

@Data
public class CenterGroupDto {
    /**
     * 子系统
     */
    private String subSystem;
    /**
     * 应用和子系统
     */
    private String appAndSubSystem;
    /**
     * 字系统下的uri集合
     */
    private List<URIDto> uris;
}
