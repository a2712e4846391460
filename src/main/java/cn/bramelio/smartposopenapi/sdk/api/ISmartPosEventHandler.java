/*
 * Callback for parsed service replies, request errors, and the outcome of waiting for the service
 * link.
 */
package cn.bramelio.smartposopenapi.sdk.api;

import org.json.JSONObject;

public interface ISmartPosEventHandler {
    void onResp(JSONObject baseResp);

    void onException(Exception e);

    void onLinkServiceSuccess();

    void onLinkServiceTimeOut();
}
