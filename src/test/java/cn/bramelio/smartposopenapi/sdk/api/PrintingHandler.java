/*
 * Records ISmartPosEventHandler callbacks as short strings, printing each one and keeping them in
 * arrival order for tests to compare.
 */
package cn.bramelio.smartposopenapi.sdk.api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Prints each callback it gets and keeps them in order.
 */
public class PrintingHandler implements ISmartPosEventHandler {
    /**
     * Left package-private so tests in this package can assert the exact sequence of callbacks.
     */
    final List<String> events = new ArrayList<>();

    private void record(String event) {
        System.out.println(event);
        events.add(event);
    }

    @Override
    public void onResp(JSONObject baseResp) {
        record("onResp " + baseResp);
    }

    @Override
    public void onException(Exception e) {
        // Only the exception's simple class name is kept, so assertions do not depend on its
        // message.
        record("onException " + e.getClass().getSimpleName());
    }

    @Override
    public void onLinkServiceSuccess() {
        record("onLinkServiceSuccess");
    }

    @Override
    public void onLinkServiceTimeOut() {
        record("onLinkServiceTimeOut");
    }
}
