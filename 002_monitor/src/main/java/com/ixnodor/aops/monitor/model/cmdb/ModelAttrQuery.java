/*
 * Query of model ids plus a primitive mainAttr flag, which defaults to false.
 */
package com.ixnodor.aops.monitor.model.cmdb;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

import java.util.List;

@Data
@AllArgsConstructor
@NoArgsConstructor
@ToString
public class ModelAttrQuery {

    private List<String> modelIds;

    private boolean mainAttr;
}
