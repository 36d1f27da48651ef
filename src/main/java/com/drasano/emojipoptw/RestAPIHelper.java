/*
 * Each public method names one event and passes its values to send, which builds one GET request
 * to event.php on the configured host through a shared async client. Nothing is read from the
 * reply, so callers cannot learn whether a report arrived.
 */
package com.drasano.emojipoptw;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

/**
 * Fire-and-forget event reports to the game server's event.php. Each carries the event name,
 * androidId, fbid (left out when null), appid and the event's own values.
 */
public class RestAPIHelper {
    /**
     * One client serves all reports; requests run asynchronously, and the calls return at once.
     */
    private static final AsyncHttpClient client = new AsyncHttpClient();

    public static void access(String androidId, String fbid) {
        send("access", androidId, fbid);
    }

    public static void completedQuestion(String androidId, int solved, String fbid) {
        // Numbers are sent as decimal strings.
        send("completedQuestion", androidId, fbid, "solved", Integer.toString(solved));
    }

    public static void tutorialComplete(String androidId, String fbid) {
        send("tutorialComplete", androidId, fbid);
    }

    public static void consume(String androidId, int solved, String item, String fbid) {
        send("consume", androidId, fbid, "solved", Integer.toString(solved), "item", item);
    }

    public static void visitShop(String androidId, String fbid) {
        send("visitShop", androidId, fbid);
    }

    public static void fbButtonClick(String androidId, String pos, String fbid) {
        send("fbButtonClick", androidId, fbid, "pos", pos);
    }

    public static void fbConnect(String androidId, String fbid) {
        send("fbConnect", androidId, fbid);
    }

    public static void purchase(String androidId, String sku, String price, String currency, String fbid) {
        send("purchase", androidId, fbid, "sku", sku, "price", price, "currency", currency);
    }

    /** Sends one event; extra holds name, value pairs. RequestParams drops null values. */
    private static void send(String event, String androidId, String fbid, String... extra) {
        RequestParams params = new RequestParams();
        params.put("event", event);
        params.put("androidId", androidId);
        params.put("fbid", fbid);
        params.put("appid", Config.SWAVES_APPID);
        // extra must have even length, or reading the last value throws
        // ArrayIndexOutOfBoundsException. Example: consume passes "solved", "12", "item", "skip",
        // which become solved=12 and item=skip.
        for (int i = 0; i < extra.length; i += 2) {
            params.put(extra[i], extra[i + 1]);
        }
        // Reads PROTOCOL and ENDPOINT at call time, so each report goes to the current host.
        client.get(Config.PROTOCOL + "://" + Config.ENDPOINT + "/" + Config.EVENT_EP, params,
                new AsyncHttpResponseHandler());
    }
}
