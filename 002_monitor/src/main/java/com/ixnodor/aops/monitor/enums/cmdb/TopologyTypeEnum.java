/*
 * Assigns integer codes to the topology views: all, business and model.
 */
package com.ixnodor.aops.monitor.enums.cmdb;

public enum TopologyTypeEnum {

    ALL(0),BIZ(1),MODEL(2);

    private int type;
    TopologyTypeEnum(int type){
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
