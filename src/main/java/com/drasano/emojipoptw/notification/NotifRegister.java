package com.drasano.emojipoptw.notification;

import android.content.Context;
import android.provider.Settings;

import com.drasano.emojipoptw.Config;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

/**
 * Registers this device with the game server (register.php); the reply is ignored.
 */
public class NotifRegister {
    private static NotifRegister instance;
    private final AsyncHttpClient client = new AsyncHttpClient();

    public static synchronized NotifRegister sharedAPI() {
        if (instance == null) {
            instance = new NotifRegister();
        }
        return instance;
    }

    /** Posts deviceId (ANDROID_ID), appid and client to Config.REGISTER_EP. */
    public void register(Context context, String appid) {
        RequestParams params = new RequestParams();
        params.put("deviceId", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        params.put("appid", appid);
        params.put("client", Config.CLIENT);
        client.post(Config.PROTOCOL + "://" + Config.ENDPOINT + "/" + Config.REGISTER_EP, params,
                new AsyncHttpResponseHandler());
    }
}
