/*
 * Named item with an id and a Boolean check flag that stays null unless set.
 */
package com.ixnodor.aops.monitor.model.cmdb;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ModelAttrItem {


    private String itemName;

    private String itemId;

    private Boolean check;
}
