package org.valrino.tracker;

/** A callback that will be notified when an HTTP request has completed **/
public interface OnHttpResponseReceived {
    /**
     * Implementations switch on httpRequestType, the tag given to SendHttpRequestTask.
     */
    void onHttpResponseReceived(String httpRequestType, String httpResponse);
}
