/*
 * Plain holder for an id, a name and two timestamps.
 */
package com.ixnodor.aops.metric.model;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.util.Date;

public class DemoVo {
    private Long id;
    private String name;
    /**
     * Jackson writes this date and the next as second-precision text in GMT+8.
     */
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private Date gmtCreate;
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private Date gmtModified;
}
