/*
 * Declares lookups for alert template parameters by user, model, metric and status, and for an
 * account's default template.
 */
package com.ixnodor.aops.metric.service;

import com.ixnodor.aops.metric.model.AlertTemplateVo;
import com.ixnodor.aops.metric.model.alert.DefaultAlertTemplateVo;

public interface AlertTemplateService {

  AlertTemplateVo selectAlertTemplateParams(long userId, int type, String modelId, String metricId, int status);

  DefaultAlertTemplateVo getDefaultTemplate(long accountId, int templateType);


}
