/*
 * Names of request headers; the logging filter reads the user ID, user name, account ID and host
 * from them.
 */
package com.ixnodor.aops.monitor.common;

public class BaseHeader {

    public static final String CURRENT_ACCOUNDID = "accountId";

    public static final String CURRENT_APPID = "appId";

    public static final String CURRENT_USERID = "userId";

    public static final String CURRENT_USERNAME = "userName";

    public static final String CURRENT_USER_IP = "userIp";

    public static final String CURRENT_HOST = "host";

}
