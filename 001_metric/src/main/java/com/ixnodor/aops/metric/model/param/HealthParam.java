/*
 * Holds a health model and a health target, and can be built empty or with both values.
 */
package com.ixnodor.aops.metric.model.param;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class HealthParam {

    private String healthModel;
    private String healthTarget;

}
