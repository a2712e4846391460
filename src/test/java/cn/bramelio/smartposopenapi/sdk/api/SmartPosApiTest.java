package cn.bramelio.smartposopenapi.sdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import cn.bramelio.smartposopenapi.sdk.mndialoglibrary.LoadingDialog;

@RunWith(RobolectricTestRunner.class)
public class SmartPosApiTest {

    private static final String REQUEST = "{\"directive\":\"pay\",\"amount\":12}";

    private final PrintingHandler handler = new PrintingHandler();
    /**
     * Used to make binding fail, to make bindService throw, or to swap in a custom service binder.
     */
    private final ShadowApplication host = shadowOf(RuntimeEnvironment.getApplication());

    private IPOSAPI api() {
        // Each call builds a fresh activity and API with no link, sharing the test's single
        // handler.
        IPOSAPI api = IPSmartPosAPIFactory.createSmartPosAPI(Robolectric.buildActivity(Activity.class).setup().get());
        api.setCallBack(handler);
        return api;
    }

    private IPOSAPI linked() {
        CashRegisterHost.install(1);
        IPOSAPI api = api();
        api.registerApp();
        // Idling delivers the bind and the handshake reply, so the returned API is linked.
        ShadowLooper.idleMainLooper();
        return api;
    }

    @Test
    public void reportsInstallAndApiLevel() {
        // With nothing installed the API level reads 0.
        assertFalse(api().isIPaySmartPosInstalled());
        assertEquals(0, api().getIPaySmartPosAPI());
        // Installed without meta-data: present, yet no API support.
        CashRegisterHost.install(null);
        assertTrue(api().isIPaySmartPosInstalled());
        assertFalse(api().isIPaySmartPosSupportAPI());
        CashRegisterHost.install(3);
        assertEquals(3, api().getIPaySmartPosAPI());
        assertTrue(api().isIPaySmartPosSupportAPI());
        assertEquals("0.0.5", api().getPluginVersion());
        // Level 1 also counts as supported, so the support threshold is at most 1.
        CashRegisterHost.install(1);
        assertTrue(api().isIPaySmartPosSupportAPI());
    }

    @Test
    public void connectReplyIsLoggedAndNotPassedOn() {
        linked();
        // The handshake reply is only logged under SmartPosAPI. The handler gets nothing, not even
        // onLinkServiceSuccess.
        assertTrue(ShadowLog.getLogsForTag("SmartPosAPI").get(0).msg.endsWith("link_success"));
        assertTrue(handler.events.isEmpty());
    }

    @Test
    public void requestWhileLinkedIsAnsweredAndEndsAnyWait() {
        IPOSAPI api = linked();
        // An unlinked API sends first, then the linked one sends. Afterwards the handler sees one
        // success and one reply, and the latest dialog is closed.
        api().sendReq(REQUEST);
        api.sendReq(REQUEST);
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("onLinkServiceSuccess", "onResp " + REQUEST), handler.events);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void requestBeforeItsOwnLinkWaitsBehindLoadingDialog() {
        linked();
        api().sendReq(REQUEST);
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof LoadingDialog && dialog.isShowing());
        assertTrue(handler.events.isEmpty());
        // After five seconds of looper time the waiting request is linked and answered, and its
        // dialog is dismissed.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(Arrays.asList("onLinkServiceSuccess", "onResp " + REQUEST), handler.events);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void unbindableServiceTimesOut() {
        // Binding now fails, so the request's wait runs its full five seconds and ends in only a
        // timeout callback.
        host.declareComponentUnbindable(CashRegisterHost.SERVICE);
        api().sendReq(REQUEST);
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(Arrays.asList("onLinkServiceTimeOut"), handler.events);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Kept in its own method so the strong local reference to the API ends on return, leaving only
     * the weak one.
     */
    private WeakReference<IPOSAPI> sendAndDestroy() {
        IPOSAPI api = api();
        api.sendReq(REQUEST);
        api.onDestroy();
        return new WeakReference<>(api);
    }

    @Test
    public void waitOutlivingItsDestroyedApiEndsWithoutCallback() {
        host.declareComponentUnbindable(CashRegisterHost.SERVICE);
        WeakReference<IPOSAPI> destroyed = sendAndDestroy();
        // Robolectric holds an unbound connection in a posted callback and a list; Android lets it go.
        ShadowLooper.idleMainLooper();
        host.getUnboundServiceConnections().clear();
        // System.gc is only a request, so up to 50 tries are made before asserting collection.
        for (int i = 0; i < 50 && destroyed.get() != null; i++) {
            System.gc();
        }
        assertNull(destroyed.get());
        // Once the API is collected, running out the wait must raise no callback and must still
        // close the dialog.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertTrue(handler.events.isEmpty());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void bindThatThrowsShowsToast() {
        host.setThrowInBindService(new SecurityException("denied"));
        api().registerApp();
        // The toast text is the fixed prefix followed by the thrown exception's message.
        assertEquals("open service error:denied", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void requestWithoutJsonOrDirectiveIsNotSent() {
        IPOSAPI api = linked();
        api.sendReq("not json");
        api.sendReq("{\"amount\":12}");
        ShadowLooper.idleMainLooper();
        // Text that is not JSON and JSON without a directive each give one onException with a
        // JSONException.
        assertEquals(Arrays.asList("onException JSONException", "onException JSONException"), handler.events);
    }

    /** Links the API to a service that answers every request, the handshake too, with this reply. */
    private void answer(IPOSAPI api, String directive, String data) {
        Bundle reply = new Bundle();
        reply.putString("directive", directive);
        reply.putString("data", data);
        host.setComponentNameAndServiceForBindService(CashRegisterHost.SERVICE, new Messenger(new Handler(Looper.getMainLooper(), msg -> {
            // Every incoming message gets a what-2 reply with the same Bundle, including the
            // registerApp handshake.
            Message answer = Message.obtain(null, 2);
            answer.setData(reply);
            try {
                msg.replyTo.send(answer);
            } catch (RemoteException e) {
                // A failed send becomes an AssertionError so the test fails rather than losing the
                // reply.
                throw new AssertionError(e);
            }
            return true;
        })).getBinder());
        api.registerApp();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void repliesFollowTheirRules() {
        answer(api(), "sdkInit", "{}");
        // An sdkInit reply is only logged: one log line and no callback.
        assertEquals(1, ShadowLog.getLogsForTag("SmartPosAPI").size());
        answer(api(), "pay", "not json");
        // Data that is not JSON gives one JSONException, while null data records nothing, hence
        // the single-entry list below.
        answer(api(), "pay", null);
        assertEquals(Arrays.asList("onException JSONException"), handler.events);
        IPOSAPI withoutHandler = api();
        withoutHandler.setCallBack(null);
        answer(withoutHandler, "pay", "{}");
        // With no handler set, a pay reply is shown as this toast instead.
        assertEquals("商户监听器为空", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void onDestroyDropsTheContext() {
        IPOSAPI api = api();
        api.onDestroy();
        // After onDestroy any call that needs the context throws a NullPointerException, so
        // onDestroy must come last.
        assertThrows(NullPointerException.class, api::isIPaySmartPosInstalled);
    }
}
