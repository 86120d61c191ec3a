/*
 * Empty @Table class with no table name, fields or methods.
 */
package com.ixnodor.aops.monitor.entity;

import javax.persistence.Table;

@Table
public class CallChainMetricData {
}
