package com.ixnodor.aops.monitor.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 查询CI请求对象
 *
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class QueryCiList {

    /**
     * 模型ID
     */
    private String modelId;

    /**
     * ciId 列表
     */
    private List<String> ciIdList;

}
