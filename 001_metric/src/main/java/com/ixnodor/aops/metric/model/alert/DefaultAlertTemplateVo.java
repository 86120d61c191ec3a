/*
 * Carries a pair of default alert and recovery template strings, with Lombok accessors and both
 * constructors.
 */
package com.ixnodor.aops.metric.model.alert;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class DefaultAlertTemplateVo {

    private String defaultAlertTemplate;

    private String defaultRecoveryTemplate;

}
