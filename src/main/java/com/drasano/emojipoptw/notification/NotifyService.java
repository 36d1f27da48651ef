package com.drasano.emojipoptw.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.drasano.emojipoptw.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bound service that keeps one notification showing the current quiz. The bound activity tells it
 * which component a tap opens and sends each quiz as JSON; an empty quiz removes the notification.
 */
public class NotifyService extends Service {
    static final int NOTIFICATION_ID = 1;
    static final String CHANNEL_ID = "quiz";

    private String resultPackage;
    private String resultClass;

    private final IRemoteService.Stub binder = new IRemoteService.Stub() {
        @Override
        public void setResultComponent(String packageName, String className) {
            resultPackage = packageName;
            resultClass = className;
        }

        @Override
        public void setQuiz(String quizJson) {
            showQuiz(quizJson);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /** Posts (or replaces) the notification with the quiz's display text, or cancels it for "". */
    void showQuiz(String quizJson) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (quizJson == null || quizJson.isEmpty()) {
            manager.cancel(NOTIFICATION_ID);
            return;
        }
        String display;
        try {
            display = new JSONObject(quizJson).getString("display");
        } catch (JSONException e) {
            return;
        }
        Intent intent = new Intent().setClassName(resultPackage, resultClass);
        PendingIntent pending = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        builder.setSmallIcon(R.drawable.notification_logo)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(display)
                .setContentIntent(pending);
        manager.notify(NOTIFICATION_ID, builder.build());
    }
}
