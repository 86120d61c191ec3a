/*
 * Lombok bean holding a health score with its model, target and timestamp.
 */
package com.ixnodor.aops.metric.entity;

import lombok.Data;

@Data
public class HealthMessage {
	private String healthModel;
	private String healthTarget;
	private double healthScore;
	private long timesTamp;
}
