/*
 * Serializable Lombok bean holding three string id/name pairs, for a level, a model and a relation
 * target, with accessors and both constructors.
 */
package com.ixnodor.aops.metric.model;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class RelationTarget implements Serializable {

    private String levelId;
    private String levelName;
    private String modelId;
    private String modelName;
    private String relationTargetId;
    private String relationTargetName;


}
