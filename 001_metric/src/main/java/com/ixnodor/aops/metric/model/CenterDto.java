/*
 * Groups an application's subsystems and their URIs under the application name.
 */
package com.ixnodor.aops.metric.model;

import lombok.Data;

import java.util.List;

@Data
public class CenterDto {
    /**
     * 应用名
     */
    private String applicationName;
    /**
     * 应用下的子系统及其uri
     */
    private List<CenterGroupDto> subSystemAndUris;
}
