package com.drasano.emojipoptw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingStandIn;
import com.drasano.emojipoptw.db.QuizDataHandler;
import com.facebook.ads.AdView;
import com.facebook.share.widget.ShareDialog;

import gameserver.GameServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** One test per feature of the game screen, driven the way the start drives it. */
@RunWith(RobolectricTestRunner.class)
public class GameScreenTest {
    private final Play host = new Play();
    private GameActivity game;

    @After
    public void tearDown() {
        host.server.stop();
        Config.IS_DEBUG_ADS = false;
        InAppBillingStandIn.setPaying(false);
    }

    static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private void launch(long solved) throws Exception {
        prefs("UserState").edit().putLong("solved", solved).commit();
        game = host.start();
    }

    /** Starts the game for a player with the given solved count and closes the dialogs over it. */
    private void startAt(long solved) throws Exception {
        launch(solved);
        while (host.topDialog() != null) {
            host.move("back");
        }
    }

    private void serverWithoutCrossSell() throws Exception {
        host.server = GameServer.start();
        host.server.setCrossSell(false);
    }

    static List<Button> buttons(Activity game, int... lines) {
        List<Button> out = new ArrayList<>();
        for (int id : lines) {
            ViewGroup line = game.findViewById(id);
            for (int i = 0; i < line.getChildCount(); i++) {
                if (line.getChildAt(i) instanceof Button) {
                    out.add((Button) line.getChildAt(i));
                }
            }
        }
        return out;
    }

    private List<Button> boxes() {
        return buttons(game, R.id.answer_space_line1, R.id.answer_space_line2, R.id.answer_space_line3);
    }

    private List<String> pool() {
        List<String> shown = new ArrayList<>();
        for (Button b : buttons(game, R.id.available_answers1, R.id.available_answers2, R.id.available_answers3)) {
            if (b.getVisibility() == View.VISIBLE) {
                shown.add(b.getText().toString());
            }
        }
        return shown;
    }

    private String answer() {
        return new QuizDataHandler(game).findOrderedNewQuiz().get((int) user().getSolved()).getAnswer();
    }

    private void tapLetters(String letters) throws Exception {
        for (char c : letters.toCharArray()) {
            host.move("tap " + c);
        }
    }

    static User user() {
        return UserState.sharedState().getUser();
    }

    private String text(int id) {
        return ((TextView) game.findViewById(id)).getText().toString();
    }

    private Dialog dialogWith(String what) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && host.find(d.getWindow().getDecorView(), what) != null) {
                return d;
            }
        }
        return null;
    }

    /** The shown dialog holding that text or id, waiting a bounded while for it. */
    private Dialog await(String what) throws Exception {
        for (int i = 0; i < 100 && dialogWith(what) == null; i++) {
            host.settle();
        }
        return dialogWith(what);
    }

    private boolean left(String uriPart) {
        for (Intent i : host.outside) {
            if (i.toUri(0).contains(uriPart)) {
                return true;
            }
        }
        return false;
    }

    private static String read(String file) throws Exception {
        try (BufferedReader r = new BufferedReader(new InputStreamReader(RuntimeEnvironment.getApplication().openFileInput(file)))) {
            return r.readLine();
        }
    }

    @Test
    public void startLoadsQuizzesMergesTheUpdateAndDrawsTheFirstQuiz() throws Exception {
        startAt(0);
        assertEquals(14, new QuizDataHandler(game).getGlobalQuizCount());
        assertEquals("九牛一毛", new QuizDataHandler(game).findQuizByQid("tw012").getWord());
        assertEquals("5", read("dbContentVersion"));
        assertEquals("3", read("quizContentVersion"));
        assertEquals(2, ((ViewGroup) game.findViewById(R.id.question_area)).getChildCount());
        assertEquals(4, boxes().size());
        assertTrue(pool().containsAll(List.of("一", "石", "二", "鳥")));
        assertEquals(21, pool().size());
        assertEquals("0", text(R.id.solved_text_view));
        assertEquals("Level 1", text(R.id.lv_text_view));
        assertEquals("3", text(R.id.skip_question));
        assertEquals("3", text(R.id.reveal_character));
        assertEquals("3", text(R.id.remove_character));
    }

    @Test
    public void aWrongAnswerIsMarkedAndARightOneWins() throws Exception {
        startAt(0);
        tapLetters("一石鳥二");
        assertEquals(0xFFD32F2F, boxes().get(2).getCurrentTextColor());
        boxes().get(3).performClick();
        boxes().get(2).performClick();
        assertEquals("", boxes().get(3).getText().toString());
        assertTrue(pool().contains("鳥"));
        tapLetters("二鳥");
        assertEquals(1, prefs("UserState").getLong("solved", 0));
        assertEquals(1, new QuizDataHandler(game).findQuizByQid("tw001").getDone());
        assertTrue(host.server.getRecorded().toString().contains("event=completedQuestion"));
        View win = host.topWindow();
        assertNotNull(host.find(win, "鳥"));
        assertTrue(((TextView) win.findViewById(R.id.finish_time_text)).getText().toString().startsWith("Solved in"));
        assertFalse(win.findViewById(R.id.next_button).isShown());
        host.move("wait 3");
        host.move("tap Next");
        assertNull(host.topDialog());
        assertEquals("1", text(R.id.solved_text_view));
        assertTrue(pool().containsAll(List.of("對", "牛", "彈", "琴")));
    }

    @Test
    public void revealPlacesALockedRightLetterAndWithoutStarsOpensTheShop() throws Exception {
        startAt(0);
        String answer = answer();
        host.move("tap #reveal_character");
        assertEquals(2, prefs("UserState").getLong("starCount", 0));
        int placed = -1;
        for (int i = 0; i < boxes().size(); i++) {
            if (boxes().get(i).getText().length() > 0) {
                placed = i;
            }
        }
        assertEquals(String.valueOf(answer.charAt(placed)), boxes().get(placed).getText().toString());
        boxes().get(placed).performClick();
        assertEquals(String.valueOf(answer.charAt(placed)), boxes().get(placed).getText().toString());
        user().setStarCount(0);
        host.move("tap #reveal_character");
        assertEquals("reveal", host.current().getIntent().getStringExtra("type"));
        assertNotNull(dialogWith("Out of stars!"));
    }

    @Test
    public void removeHidesADistractorAndWithoutRemovesOpensTheShop() throws Exception {
        startAt(0);
        host.move("tap #remove_character");
        assertEquals(20, pool().size());
        assertTrue(pool().containsAll(List.of("一", "石", "二", "鳥")));
        assertEquals(2, prefs("UserState").getLong("deleteCount", 0));
        user().setDeleteCount(0);
        host.move("tap #remove_character");
        assertEquals("remove", host.current().getIntent().getStringExtra("type"));
        assertNotNull(dialogWith("Out of Removes!"));
    }

    @Test
    public void skipWinsTheQuizAndWithoutSkipsOpensTheShop() throws Exception {
        startAt(0);
        host.move("tap #skip_question");
        assertEquals(1, prefs("UserState").getLong("solved", 0));
        assertEquals(2, prefs("UserState").getLong("skipCount", 0));
        assertNotNull(host.find(host.topWindow(), "Challenge"));
        host.move("wait 3");
        host.move("tap Next");
        user().setSkipCount(0);
        host.move("tap #skip_question");
        assertEquals("skip", host.current().getIntent().getStringExtra("type"));
        assertEquals(1, user().getSolved());
    }

    @Test
    public void adsFollowTheSolvedCount() throws Exception {
        startAt(11);
        View layout = game.findViewById(R.id.activity_layout);
        game.findViewById(R.id.skip_question).performClick();
        assertEquals(View.GONE, layout.getVisibility());
        host.settle();
        assertEquals(View.VISIBLE, layout.getVisibility());
        assertNotNull(host.find(host.topWindow(), "Challenge"));
        host.move("wait 3");
        host.move("tap Next");
        user().setSolved(14);
        game.findViewById(R.id.skip_question).performClick();
        assertFalse(game.ads.isMediationReady());
        assertNotNull(host.find(host.topWindow(), "Challenge"));
        host.settle();
        assertTrue(game.ads.isMediationReady());
        assertFalse(game.findViewById(R.id.btnShowFacebookAds).isShown());
    }

    @Test
    public void theBannerShowsAfterTenIdleSeconds() throws Exception {
        startAt(0);
        host.move("wait 10.5");
        ViewGroup layout = game.findViewById(R.id.activity_layout);
        View last = layout.getChildAt(layout.getChildCount() - 1);
        assertTrue(last instanceof AdView && last.isShown());
    }

    @Test
    public void debugAdButtonsShowAnAd() throws Exception {
        Config.IS_DEBUG_ADS = true;
        startAt(0);
        assertTrue(game.findViewById(R.id.btnShowAdmobAds).isShown());
        host.move("tap #btnShowFacebookAds");
        host.move("tap #btnShowUnityAds");
        host.move("tap #btnShowAdmobAds");
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void everyQuizSolvedShowsTheFinishedScreen() throws Exception {
        launch(14);
        Dialog finished = await("#xsell_name");
        assertNotNull(finished);
        host.find(finished.getWindow().getDecorView(), "Go").performClick();
        host.settle();
        assertTrue(left("store.example"));
        host.stack.get(0).pause().resume();
        Dialog again = finished;
        for (int i = 0; i < 100 && (again == finished || again.findViewById(R.id.xsell_name) == null); i++) {
            host.settle();
            again = ShadowDialog.getLatestDialog();
        }
        assertTrue(again != finished && again.findViewById(R.id.xsell_name) != null);
        again.onBackPressed();
        host.settle();
        assertTrue(game.isFinishing());
    }

    @Test
    public void withoutCrossSellTheFinishedScreenOpensTheFinishedPage() throws Exception {
        serverWithoutCrossSell();
        launch(14);
        host.find(await("More").getWindow().getDecorView(), "More").performClick();
        host.settle();
        assertTrue(left(Config.FINISHED_ENDPOINT));
    }

    @Test
    public void sideMenuLinksAndSound() throws Exception {
        startAt(0);
        host.move("tap Menu");
        host.move("tap Help Center");
        host.move("tap Facebook");
        host.move("tap Twitter");
        assertTrue(left("mailto:"));
        assertTrue(left(Config.LINK_FACEBOOK));
        assertTrue(left(Config.LINK_TWITTER));
        host.move("tap Sound");
        assertEquals(0, prefs("UserState").getLong("sound", 1));
        Field f = GameActivity.class.getDeclaredField("soundPool");
        f.setAccessible(true);
        host.move("tap Menu");
        assertFalse(host.find(host.topWindow(), "Sound") != null);
        host.move("tap #remove_character");
        assertFalse(shadowOf((SoundPool) f.get(game)).wasResourcePlayed(R.raw.remove_letter));
    }

    @Test
    public void crossSellPromptAndButtonsAreSavedAndRestoredOffline() throws Exception {
        game = host.start();
        assertNotNull(host.find(host.topWindow(), "Try our other word game!"));
        host.move("tap OK");
        assertTrue(left("com.example.wordgame"));
        while (host.topDialog() != null) {
            host.move("back");
        }
        host.move("tap #xbutton1");
        assertTrue(left("store.example/apps/wordgame"));
        assertEquals("https://store.example/apps/wordgame", prefs("GameActivity").getString("xButtonUrl1", null));
        host.outside.clear();
        host.stack.clear();
        shadowOf((ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        startAt(0);
        host.move("tap #xbutton2");
        assertTrue(left("store.example/apps/picturegame"));
    }

    @Test
    public void connectingFacebookGivesThreeStarsOnce() throws Exception {
        game = host.start();
        host.move("back");
        host.move("tap Connect");
        assertEquals(6, prefs("UserState").getLong("starCount", 0));
        assertEquals(1, prefs("UserState").getLong("fbAward", 0));
        assertNull(host.topDialog());
        String recorded = host.server.getRecorded().toString();
        assertTrue(recorded.contains("event=fbButtonClick") && recorded.contains("pos=connect_screen"));
        assertTrue(recorded.contains("event=fbConnect"));
        host.stack.clear();
        game = host.start();
        assertNull(dialogWith("Connect"));
    }

    @Test
    public void challengeAFriendSharesOnFacebook() throws Exception {
        startAt(0);
        host.move("tap #skip_question");
        ShareDialog.nextShareCancels();
        host.move("tap Challenge");
        assertEquals("Sharing cancelled.", ShadowToast.getTextOfLatestToast());
        host.move("tap Challenge");
        assertEquals("You challenged your friends!", ShadowToast.getTextOfLatestToast());
        assertNull(host.topDialog());
        assertEquals("1", text(R.id.solved_text_view));
    }

    @Test
    public void theFacebookButtonSharesAPhotoOrThroughMessenger() throws Exception {
        serverWithoutCrossSell();
        startAt(0);
        host.move("tap #xbutton2");
        assertEquals("You asked your friends for help!", ShadowToast.getTextOfLatestToast());
        assertTrue(host.server.getRecorded().toString().contains("pos=main_screen"));
        PackageInfo messenger = new PackageInfo();
        messenger.packageName = "com.facebook.orca";
        shadowOf(game.getPackageManager()).installPackage(messenger);
        host.move("tap #xbutton2");
        assertTrue(left("component=com.facebook.orca") || left("package=com.facebook.orca"));
    }

    @Test
    public void twitterAskHelpTweetsAShortLink() throws Exception {
        serverWithoutCrossSell();
        startAt(0);
        host.move("tap #xbutton1");
        assertTrue(left("https://twitter.com/intent/tweet?text="));
        assertTrue(left("%2Fs%2F1"));
        ComponentName twitter = new ComponentName("com.twitter.android", "com.twitter.android.Compose");
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addCategory(Intent.CATEGORY_DEFAULT);
        send.addDataType("text/plain");
        shadowOf(game.getPackageManager()).addActivityIfNotPresent(twitter);
        shadowOf(game.getPackageManager()).addIntentFilterForActivity(twitter, send);
        host.move("tap #xbutton1");
        Intent tweet = host.outside.get(host.outside.size() - 1);
        assertEquals("com.twitter.android", tweet.getPackage());
        assertTrue(tweet.getStringExtra(Intent.EXTRA_TEXT).contains("/s/2"));
    }

    @Test
    public void theNotificationShowsTheQuizAndTheDeviceIsRegistered() throws Exception {
        startAt(0);
        NotificationManager nm = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(nm).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("{4}", shadowOf(shown.get(0)).getContentText().toString());
        Intent open = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertEquals(GameActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(host.server.getRecorded().toString().contains("register.php?"));
        assertTrue(host.server.getRecorded().toString().contains("appid=emojipoptw"));
    }

    @Test
    public void theServerHearsOfAccessWinsTutorialItemsAndShopVisits() throws Exception {
        startAt(0);
        user().setSolved(19);
        host.move("tap #skip_question");
        user().setSkipCount(0);
        game.findViewById(R.id.skip_question).performClick();
        host.settle();
        String recorded = host.server.getRecorded().toString();
        for (String event : new String[] {"access", "completedQuestion", "tutorialComplete", "consume", "visitShop"}) {
            assertTrue(event, recorded.contains("event=" + event));
        }
        assertTrue(recorded.contains("item=skip"));
    }

    private String shown(String id) {
        View v = host.find(host.topWindow(), "#" + id);
        return v instanceof TextView ? ((TextView) v).getText().toString() : null;
    }

    private String message() {
        return shown("message");
    }

    @Test
    public void theShopListsPacksAndAnUnpaidBuyEndsInAnError() throws Exception {
        prefs("UserState").edit().putLong("skipCount", 0).commit();
        startAt(0);
        host.move("tap #skip_question");
        assertEquals("Skip", shown("purchase_title"));
        assertEquals("+5", shown("row_item_1_item"));
        assertEquals("NT$30", shown("row_item_1_price"));
        assertEquals("NT$670", shown("row_item_5_price"));
        host.move("tap #row_item_1");
        assertTrue(message().contains("Error purchasing"));
        host.move("tap OK");
        host.move("tap Cancel");
        assertEquals(game, host.current());
        assertEquals(0, prefs("UserState").getLong("skipCount", -1));
    }

    @Test
    public void aPaidPurchaseIsConsumedButTheRefusedReceiptCreditsNothing() throws Exception {
        InAppBillingStandIn.setPaying(true);
        prefs("UserState").edit().putLong("starCount", 0).commit();
        startAt(0);
        host.move("tap #reveal_character");
        host.move("tap #row_item_2");
        assertEquals("Error: Error while verifying purchase", message());
        Bundle owned = host.billing.getPurchases(3, game.getPackageName(), "inapp", null);
        assertTrue(owned.getStringArrayList("INAPP_PURCHASE_ITEM_LIST").isEmpty());
        assertEquals(0, prefs("UserState").getLong("starCount", -1));
        assertEquals(0, user().getPaidUser());
    }

    @Test
    public void iapHelperClaimsOnlyItsOwnRequestAndRejectsABadResult() throws Exception {
        prefs("UserState").edit().putLong("skipCount", 0).commit();
        startAt(0);
        host.move("tap #skip_question");
        Activity shop = host.current();
        shop.findViewById(R.id.row_item_1).performClick();
        shadowOf(shop).callOnActivityResult(7, Activity.RESULT_OK, null);
        assertEquals("Loading...", message());
        shadowOf(shop).callOnActivityResult(1010, Activity.RESULT_OK, null);
        assertTrue(message().contains("Error purchasing"));
    }

    @Test
    public void withoutTheBillingServiceTheShopReportsASetupProblem() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(Play.BILLING_ACTION);
        prefs("UserState").edit().putLong("skipCount", 0).commit();
        startAt(0);
        host.move("tap #skip_question");
        assertTrue(message().startsWith("Error: Problem setting up in-app billing"));
    }

    @Test
    public void forRemovesAnUnpaidPlayerGetsAFreeRow() throws Exception {
        prefs("UserState").edit().putLong("deleteCount", 0).commit();
        startAt(0);
        host.move("tap #remove_character");
        assertEquals("NT$330", shown("row_item_4_price"));
        host.move("tap FREE");
        assertNotNull(host.find(host.topWindow(), "Watch"));
    }

    @Test
    public void theFreeItemButtonPlaysARewardedVideoForOneRemove() throws Exception {
        startAt(10);
        host.move("wait 2");
        host.move("tap #free_item_button");
        host.move("tap Watch");
        assertEquals(4, prefs("UserState").getLong("deleteCount", 0));
        assertEquals("You got 1 free Remove!", ShadowToast.getTextOfLatestToast());
        assertFalse(game.findViewById(R.id.free_item_button).isShown());
        game.ads.showIncentiveVideo();
        host.settle();
        assertEquals(5, prefs("UserState").getLong("deleteCount", 0));
    }
}
