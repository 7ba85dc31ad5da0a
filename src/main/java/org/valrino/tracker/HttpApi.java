/*
 * Holds one request's method code, parameters and URL, built from baseUrl + "/" + api + ".php/".
 * For example, base "host" with api "login" gives "host/login.php/".
 */
package org.valrino.tracker;

import java.util.HashMap;

public class HttpApi {
    static final int GET = 1;
    static final int POST = 2;
    private String url;
    private int method;
    private HashMap<String,String> parameters;

    HttpApi(int requestType, String baseUrl, String api, HashMap<String, String> requestParameters) {
        method = requestType;
        url = baseUrl + "/" + api + ".php/";
        parameters = requestParameters;
    }

    String getUrl() {
        return url;
    }
    int getMethod() {
        return method;
    }
    HashMap<String, String> getParameters() {
        return parameters;
    }

}
