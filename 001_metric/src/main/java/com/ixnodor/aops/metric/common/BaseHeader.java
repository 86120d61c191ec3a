/*
 * Header names for caller identity; LogInfoDTOFilter reads the user id, user name, account id and
 * host headers through them.
 */
package com.ixnodor.aops.metric.common;

public class BaseHeader {
    public static final String CURRENT_USER_IP = "userIp";

    public static final String CURRENT_USERID = "userId";

    public static final String CURRENT_USERNAME = "userName";

    public static final String CURRENT_ACCOUNDID = "accountId";

    public static final String CURRENT_APPID = "appId";

    public static final String CURRENT_HOST = "host";

}
