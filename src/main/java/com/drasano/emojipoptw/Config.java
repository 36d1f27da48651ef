/*
 * Holds the ids sent with server requests, the server address, the paths requests are built from,
 * and the outside links. Request URLs are built as PROTOCOL + "://" + ENDPOINT + "/" + a path, so
 * setting the mutable fields at run time redirects later requests, as Play does.
 */
package com.drasano.emojipoptw;

/**
 * App ids, the game server's address and paths, and the outside links. Hosts and links are
 * placeholders; PROTOCOL, ENDPOINT, PAYMENT_ENDPOINT and IS_DEBUG_ADS are not final so that a run
 * can point them elsewhere.
 */
public class Config {
    /**
     * Sent as appid with every event report.
     */
    public static final String SWAVES_APPID = "emojipoptw";
    public static final String FB_APPID = "000000000000000";
    public static final String CLIENT = "android";
    public static final String LANG = "tw";

    public static String PROTOCOL = "https";
    public static String ENDPOINT = "api.emojipop.example";
    /** Host of the receipt check, gp_verify.php. */
    public static String PAYMENT_ENDPOINT = "payments.example";

    /**
     * Paths are joined to a host after a slash, so they carry no leading slash of their own.
     */
    public static final String QUIZ_UPDATE_EP = "quiz_update.php";
    public static final String QUIZ_UPDATE_TEST_EP = "quiz_update_test.php";
    public static final String XSELL_EP = "xsell_prompt.php";
    public static final String XSELL_FINISH_EP = "xsell_finish.php";
    public static final String XSELL_BUTTON_EP = "xsell_button.php";
    public static final String FB_FEED_EP = "fb_feed.php";
    /** Event reports of RestAPIHelper. */
    public static final String EVENT_EP = "event.php";
    /** Device registration of NotifRegister. */
    public static final String REGISTER_EP = "register.php";
    /** Link shortener of Tools.shortenURL. */
    public static final String SHORTEN_EP = "shorten.php";

    public static final String LINK_HELP_CENTER = "https://help.emojipop.example/faq";
    public static final String LINK_FACEBOOK = "https://facebook.example/emojipop";
    public static final String LINK_TWITTER = "https://twitter.example/emojipop";
    public static final String FINISHED_ENDPOINT = "https://www.emojipop.example/finished";

    public static boolean IS_DEBUG_ADS = false;
}
