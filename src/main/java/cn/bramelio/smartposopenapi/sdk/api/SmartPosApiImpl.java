/*
 * Client side of a Messenger link to the cash-register app's bound service. Requests have their
 * directive read, are wrapped in a Bundle and sent as message what=1 with a reply Messenger.
 * Replies arrive as what=2 on IncomingHandler, and ordinary ones reach the ISmartPosEventHandler
 * as a JSONObject. With no link yet, sendMsgToOpenApi binds the service, shows a loading dialog
 * and holds the request in TimeoutHandler for 5000 ms. It is then sent if onServiceConnected has
 * marked the link up, and otherwise a timeout is reported. onDestroy nulls the context, so it must
 * be the last call.
 */
package cn.bramelio.smartposopenapi.sdk.api;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

import cn.bramelio.smartposopenapi.sdk.dialog.DialogManager;

public class SmartPosApiImpl implements IPOSAPI {

	/**
	 * 应用上下文
	 */
	private Context context;

	/**
	 * 与服务的连接状态
	 */
	private boolean connected = false;

	/**
	 * 超时响应
	 */
	private TimeoutHandler timeoutHandler;

	/**
	 * 收银台服务端的Messenger
	 */
	private Messenger serviceMessenger = null;

	/**
	 * 接收返回响应的回调
	 */
	private ISmartPosEventHandler mEventHandler = null;

	/**
	 * 客户端的Messenger，用来接收收银台服务端返回的消息
	 */
	private Messenger replyMessenger = new Messenger(new IncomingHandler());

	/**
	 * The context serves binding, PackageManager lookups, toasts and the loading dialog.
	 */
	public SmartPosApiImpl(Context context) {
		this.context = context;
	}

	@Override
	public void registerApp() {
		Intent intent = new Intent();
		intent.setAction("bramelio.intent.action.smartPosPay");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setComponent(new ComponentName("cn.bramelio.smartpos", "cn.bramelio.smartpos.service.SmartPosOpenApiService"));
		try {
			// BIND_AUTO_CREATE starts the service if needed, but onServiceConnected runs later, so
			// serviceMessenger is still null when this returns.
			context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		} catch (Exception e) {
			Toast.makeText(context, "open service error:" + e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public boolean isIPaySmartPosInstalled() {
		PackageManager pManager = context.getPackageManager();
		PackageInfo info;
		try {
			// Only whether a PackageInfo comes back matters; NameNotFoundException means the app
			// is not installed.
			info = pManager.getPackageInfo("cn.bramelio.smartpos", PackageManager.GET_SIGNATURES);
		} catch (PackageManager.NameNotFoundException e) {
			info = null;
		}
		return info != null;
	}

	@Override
	public boolean isIPaySmartPosSupportAPI() {
		int api = getIPaySmartPosAPI();
		// A result of 0 covers both "not installed" and "no meta-data", so either case counts as
		// unsupported.
		return api >= 1;
	}

	@Override
	public int getIPaySmartPosAPI() {
		if(!isIPaySmartPosInstalled()){
			Log.e("SmartPosAPI", "打开现在收银台失败");
			return 0;
		}
		int api = 0;
		try {
			ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo("cn.bramelio.smartpos", PackageManager.GET_META_DATA);
			if (applicationInfo != null) {
				Bundle metaData = applicationInfo.metaData;
				if (metaData != null) {
					// If the key is missing or not an int, the default of 0 is kept.
					api = metaData.getInt("cn.bramelio.smartpos.BuildInfo.OPEN_SDK_VERSION", 0);
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("SmartPosAPI", "获取元数据失败:" + e.getLocalizedMessage());
		}
		return api;
	}

	@Override
	public String getPluginVersion() {
		return "0.0.5";
	}

	@Override
	public void sendReq(String json) {
		String directive = null;
		try {
			// Only "directive" is read here; the untouched json goes along as "data". Bad JSON or
			// a missing key calls onException and sends nothing.
			directive = new JSONObject(json).getString("directive");
		} catch (JSONException e) {
			e.printStackTrace();
			if (mEventHandler != null) {
				mEventHandler.onException(e);
			}
			return;
		}
		sendPayReq(directive, json);
	}

	@Override
	public void setCallBack(ISmartPosEventHandler handler) {
		this.mEventHandler = handler;
	}

	/**
	 * 发送支付请求
	 *
	 * @param directive 请求的命令
	 * @param json 请求的内容
	 * @return 成功失败标示
	 */
	private boolean sendPayReq(String directive, String json) {
		Bundle bundle = new Bundle();
		bundle.putString("directive", directive);
		bundle.putString("packageName", context.getPackageName());

		bundle.putString("data", json);
		sendMsgToOpenApi(bundle);
		return true;
	}



	@Override
	public void onDestroy() {
		try {
			context.unbindService(serviceConnection);
		} catch (IllegalArgumentException e) {
			// Not bound: registerApp was never called.
		}
		context = null;
	}

	/**
	 * 客户端接收收银台服务端的消息
	 */
	private class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// Only what=2 replies are handled. Those with directive "connect" or starting with
			// "sdk" are only logged; all others go to handleReq.
			super.handleMessage(msg);
			switch (msg.what) {
				case 2:
					Bundle bundle = msg.getData();
					if (bundle != null) {
						String json = bundle.getString("data");
						String directive = bundle.getString("directive");
						if ("connect".equals(directive)) {
							handleConnectReq(json);
						} else if (directive.startsWith("sdk")) {
							handleConnectReq(json);
						} else {
							handleReq(json);
						}
					}
					break;
			}
		}

	}

	/**
	 * 处理连接请求
	 */
	private void handleConnectReq(String json) {
		// Recorded only; these replies do not reach the merchant callback.
		Log.i("SmartPosAPI", "连接响应:" + json);
	}

	/**
	 * 处理普通请求
	 */
	private void handleReq(String json) {
		// A null json is dropped without any callback.
		if (mEventHandler == null) {
			Toast.makeText(context, "商户监听器为空", Toast.LENGTH_SHORT).show();
			return;
		}
		if (json != null) {
			JSONObject baseResp = null;
			try {
				baseResp = new JSONObject(json);
			} catch (JSONException e) {
				if (mEventHandler != null) {
					mEventHandler.onException(e);
				}
				return;
			}
			mEventHandler.onResp(baseResp);
		}
	}


	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Once bound, the "connect" handshake is sent with replyTo, so the service has a
			// Messenger to answer through.
			serviceMessenger = new Messenger(service);

			connected = true;

			Message msg = Message.obtain();
			msg.what = 1;
			Bundle bundle = new Bundle();
			bundle.putString("directive", "connect");
			bundle.putString("packageName", context.getPackageName());
			bundle.putString("data", "link_success");
			msg.setData(bundle);
			msg.replyTo = replyMessenger;
			try {
				serviceMessenger.send(msg);
			} catch (RemoteException e) {
				if (mEventHandler != null) {
					mEventHandler.onException(e);
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// After a disconnect, the next request takes the bind-and-wait path again.
			serviceMessenger = null;
			connected = false;
		}
	};

	/**
	 * 发送消息到收银台服务端，未连接时先绑定服务并等待超时检查
	 */
	private void sendMsgToOpenApi(Bundle bundle) {
		// When already linked, the request is sent at once and any dialog still showing is closed.
		if (serviceMessenger != null && connected) {
			if (mEventHandler != null) {
				mEventHandler.onLinkServiceSuccess();
			}
			DialogManager.dismissDialog();
			sendMsg(bundle);
		} else {
			if (timeoutHandler == null) {
				timeoutHandler = new TimeoutHandler();
			}
			// The handler is created once and reused, and each waiting request gets its own
			// delayed message.
			timeoutHandler.attach(this);

			Message msg = Message.obtain();
			msg.setData(bundle);
			// Example: a request at t=0 before any link starts the bind. At t=5000, TimeoutHandler
			// sends it if onServiceConnected has run; otherwise it calls onLinkServiceTimeOut and
			// the request is dropped.
			timeoutHandler.sendMessageDelayed(msg, 5000);
			DialogManager.showDialog(context);
			registerApp();
		}
	}

	/**
	 * 发送消息到收银台服务端
	 */
	private void sendMsg(Bundle bundle) {
		Message msg = Message.obtain();
		msg.what = 1;
		msg.setData(bundle);
		msg.replyTo = replyMessenger;
		try {
			serviceMessenger.send(msg);
		} catch (RemoteException e) {
			if (mEventHandler != null) {
				mEventHandler.onException(e);
			}
		}
	}

	/**
	 * 连接超时处理，内部使用
	 */
	private static class TimeoutHandler extends Handler {
		/**
		 * The weak reference keeps a pending 5-second message from holding the API object alive.
		 */
		private WeakReference<SmartPosApiImpl> owner;

		public void attach(SmartPosApiImpl api) {
			owner = new WeakReference<SmartPosApiImpl>(api);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The dialog is closed whichever way the wait ends.
			DialogManager.dismissDialog();
			SmartPosApiImpl api = owner.get();
			// Collected while waiting: nobody is left to answer.
			if (api == null) {
				return;
			}
			if (api.serviceMessenger != null && api.connected) {
				if (api.mEventHandler != null) {
					api.mEventHandler.onLinkServiceSuccess();
				}
				api.sendMsg(msg.getData());

			} else {
				if (api.mEventHandler != null) {
					api.mEventHandler.onLinkServiceTimeOut();
				}
			}
		}
	}

}
