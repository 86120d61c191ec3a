package com.ixnodor.aops.metric.model;

import com.ixnodor.aops.metric.enums.HealthSortFieldEnum;
import com.ixnodor.aops.metric.enums.SortTypeEnum;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;
import java.util.Map;

import javax.validation.constraints.NotBlank;

import lombok.Data;

@Data
public class TargetQuery {
    @NotBlank(message = "模型ID不能为空")
    @ApiModelProperty(value = "模型ID")
    private String modelId;

    @ApiModelProperty(value = "模型ID")
    private Long metricId;

    @ApiModelProperty(value = "页码")
    private Long strategyId;

    /**
     * Boxed, so an absent page number or size stays null rather than zero.
     */
    @ApiModelProperty(value = "页码")
    private Integer pageNum;

    @ApiModelProperty(value = "条/页")
    private Integer pageSize;

    @ApiModelProperty(value = "条/页")
    private List<String> ciIds;

    /**
     * Keys are field names; each value holds groupType, hasInputField and a value list, as in the
     * sample below.
     */
    @ApiModelProperty(value = "查询条件")
    /*
    * 样例:
    * {
            "instancename": {
                "groupType": "IN",
                "hasInputField": false,
                "value": [
                    "instance-01"
                ]
            },
            "hosts_name": {
                "groupType": "MAX",
                "hasInputField": false,
                "value": [
                    "host-01",
                    "host-02"
                ]
            },
            "host_model_info_osinfo": {
                "groupType": "MAX",
                "hasInputField": false,
                "value": [
                    "aarch64 Huawei Cloud Service Huawei Cloud EulerOS 2.0",
                    "aarch64 Huawei Cloud Service Huawei Cloud EulerOS 2.0"
                ]
            },
            "host_model_info_cpuinfo": {
                "groupType": "MIN",
                "hasInputField": false,
                "value": [
                    "Kunpeng-920 4cores"
                ]
            }
        }
    *
    * */
    private Map<String, Map<String, Object>> conditions;

    @ApiModelProperty(value = "排序字段")
    /*
        样例:
        {"healthscore": 1}
    * */
    private Map<HealthSortFieldEnum, SortTypeEnum> sortMap;

}
