package cn.bramelio.smartposopenapi.example;

import android.app.Activity;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import cn.bramelio.smartposopenapi.sdk.api.CashRegisterHost;
import cn.bramelio.smartposopenapi.sdk.api.IPOSAPI;
import cn.bramelio.smartposopenapi.sdk.api.IPSmartPosAPIFactory;
import cn.bramelio.smartposopenapi.sdk.api.PrintingHandler;

/**
 * A merchant app using the library, on Robolectric against the stand-in cash register:
 * mvn -B test -Dtest=MerchantAppExample
 */
@RunWith(RobolectricTestRunner.class)
public class MerchantAppExample {

    @Test
    public void run() {
        // The package must be installed before the API is built so the install and API-level
        // checks below find it.
        CashRegisterHost.install(1);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        IPOSAPI api = IPSmartPosAPIFactory.createSmartPosAPI(activity);
        api.setCallBack(new PrintingHandler());
        System.out.println("installed: " + api.isIPaySmartPosInstalled() + ", API level: "
                + api.getIPaySmartPosAPI() + ", plugin version: " + api.getPluginVersion());

        System.out.println("sending a payment before the link");
        // registerApp was never called, so, as SmartPosApiTest shows, this request waits behind a
        // LoadingDialog.
        api.sendReq("{\"directive\":\"pay\",\"orderNo\":\"A001\",\"amount\":1200}");
        System.out.println("loading dialog showing: " + ShadowDialog.getLatestDialog().isShowing());
        // Running five seconds of looper time ends the wait. PrintingHandler then prints
        // onLinkServiceSuccess and the payment reply.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);

        System.out.println("sending a query while linked");
        api.sendReq("{\"directive\":\"query\",\"orderNo\":\"A001\"}");
        // Now that the link exists, one idle pass is enough to deliver the reply.
        ShadowLooper.idleMainLooper();
        api.onDestroy();
    }
}
