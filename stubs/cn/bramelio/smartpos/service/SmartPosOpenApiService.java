/*
 * Stand-in for the cash-register app's open-API service, which these machines lack. It answers
 * every what-1 request to its replyTo with a what-2 reply that carries the request's directive and
 * hands the request's own data back.
 */
package cn.bramelio.smartpos.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

public class SmartPosOpenApiService extends Service {

    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what != 1 || msg.replyTo == null) {
                return;
            }
            Bundle request = msg.getData();
            Bundle answer = new Bundle();
            answer.putString("directive", request.getString("directive"));
            answer.putString("data", request.getString("data"));
            Message reply = Message.obtain(null, 2);
            reply.setData(answer);
            try {
                msg.replyTo.send(reply);
            } catch (RemoteException e) {
                Log.e("SmartPosOpenApiService", "reply failed", e);
            }
        }
    });

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }
}
