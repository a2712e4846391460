/*
 * Returns a new SmartPosApiImpl bound to the given Activity on each call.
 */
package cn.bramelio.smartposopenapi.sdk.api;

import android.app.Activity;

public class IPSmartPosAPIFactory {
    /**
     * 通过此方法获取IPOSAPI
     *
     * @return IPOSAPI
     */
    public static IPOSAPI createSmartPosAPI(Activity activity) {
        return new SmartPosApiImpl(activity);
    }
}
