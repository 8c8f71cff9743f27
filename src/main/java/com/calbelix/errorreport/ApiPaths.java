/*
 * Path appended to the server base URL when posting error reports.
 */
package com.calbelix.errorreport;

public class ApiPaths {

    public static final String REPORT_ERROR_INFO_PATH = "/reportErrorInfo";

}
