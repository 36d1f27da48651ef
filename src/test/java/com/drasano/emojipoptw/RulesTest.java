/*
 * Exercises the game's rules under Robolectric by launching the real game activity and playing it.
 * Each test first stores a player's state in SharedPreferences with player(), and quizzes in the
 * database with seed() or quiz(), because the launch reads them. It then starts the game through
 * host and drives it by clicking views directly or by sending host.move commands. Finally it
 * checks the views, the user's counters, the files and the preferences. restart() tears down every
 * launched activity and builds a fresh host on the same game server, so only stored data carries
 * over from one launch to the next.
 */
package com.drasano.emojipoptw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static com.drasano.emojipoptw.GameScreenTest.prefs;
import static com.drasano.emojipoptw.GameScreenTest.user;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.drasano.emojipoptw.appirater.Appirater;
import com.drasano.emojipoptw.db.Quiz;
import com.drasano.emojipoptw.db.QuizDataHandler;
import com.drasano.emojipoptw.db.WordsMapHandler;
import com.sun.net.httpserver.HttpServer;

import gameserver.GameServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The game rules the features rest on, played through GameActivity as the start launches it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RulesTest {
    /**
     * One hour in milliseconds, as a long, so that 4 * HOUR and 25 * HOUR are computed without int
     * overflow.
     */
    private static final long HOUR = 3600 * 1000L;
    /**
     * Captured when JUnit builds the instance for each test, so tearDown can put back whatever
     * endpoints were in force before the test ran.
     */
    private final String[] config = {Config.PROTOCOL, Config.ENDPOINT, Config.PAYMENT_ENDPOINT};
    /**
     * Replaced by restart(), so code that kept an old reference would see a stale activity stack.
     */
    private Play host = new Play();
    private GameActivity game;
    private HttpServer bad;

    @After
    public void tearDown() {
        // Both servers are stopped here, so a failing test still releases its port before the next
        // test starts.
        if (host.server != null) {
            host.server.stop();
        }
        if (bad != null) {
            // A delay of 0 stops at once instead of waiting for open exchanges to finish.
            bad.stop(0);
        }
        Config.PROTOCOL = config[0];
        Config.ENDPOINT = config[1];
        Config.PAYMENT_ENDPOINT = config[2];
    }

    @Test
    public void levelBandsGrantTheirPrizesAndShowTheLevel() throws Exception {
        // Starting at 9 solved puts the first skip on the 10th solve, where the test expects the
        // step to level 2.
        player(9);
        seed(15, 110, 3, "");
        seed(111, 150, 6, "");
        seed(151, 190, 7, "");
        seed(191, 230, 8, "");
        start();
        assertEquals("Level 1", text(game.findViewById(R.id.lv_text_view)));
        long stars = user().getStarCount();
        long deletes = user().getDeleteCount();
        // The step to level 2 grants one delete and no star.
        assertEquals("2", skipWin());
        assertEquals(deletes + 1, user().getDeleteCount());
        assertEquals(stars, user().getStarCount());
        assertEquals("Level 2", text(game.findViewById(R.id.lv_text_view)));
        // At 10 solved the next skip brings no level-up, and solved becomes 11.
        assertNull(skipWin());
        assertEquals(11, user().getSolved());
        assertEquals(deletes + 1, user().getDeleteCount());
        // Jumping the count makes each next skip land on a band edge: 24→25 gives level 3, 44→45
        // level 4, 149→150 level 7, 189→190 level 8.
        user().setSolved(24);
        assertEquals("3", skipWin());
        assertEquals(stars + 1, user().getStarCount());
        assertEquals(deletes + 1, user().getDeleteCount());
        // The level-3 step also raises the rating prompt, as the rating test shows; dismissing it
        // keeps the next skip's taps on the game screen.
        host.move("tap #appirater_cancel_button");
        user().setSolved(44);
        assertEquals("4", skipWin());
        // Level 4 grants both a star and a delete, unlike levels 2 and 3.
        assertEquals(stars + 2, user().getStarCount());
        assertEquals(deletes + 2, user().getDeleteCount());
        assertEquals("Level 4", text(game.findViewById(R.id.lv_text_view)));
        user().setSolved(149);
        assertEquals("7", skipWin());
        assertEquals("Level 7", text(game.findViewById(R.id.lv_text_view)));
        user().setSolved(189);
        assertEquals("8", skipWin());
        assertEquals("Level 8", text(game.findViewById(R.id.lv_text_view)));
        assertEquals(8, user().getLv());
    }

    @Test
    public void drawQuestionGoesByOrderThenByKeyHashThenFinishes() throws Exception {
        player(4);
        seed(15, 160, 6, "Q");
        seed(161, 200, 8, "Q");
        start();
        // With 4 solved, the game shows the fifth quiz of the ordered new-quiz list; its display
        // reads as one word and two box runs.
        assertEquals("我 {1} {2}", shown());
        assertEquals(quizzes().get(4).getDisplay(), shown());
        // The count is written to storage, not to the live user object, because the relaunch in
        // restart() reads it from there.
        prefs("UserState").edit().putLong("solved", 130).commit();
        restart();
        // In the level-6 band, draws follow the keyHash shuffle; the expected index 20 matches 130
        // less 110, and later 7 matches 197 less 190.
        assertEquals(shuffled(6).get(20).getDisplay(), shown());
        prefs("UserState").edit().putLong("solved", 197).commit();
        restart();
        assertEquals(shuffled(8).get(7).getDisplay(), shown());
        // Once 200 are solved, no quiz is left; the finished screen appears instead and the answer
        // area holds no boxes.
        prefs("UserState").edit().putLong("solved", 200).commit();
        restart();
        assertTrue(await(() -> host.find(host.topWindow(), "#xsell_name") != null));
        assertEquals("Word Game", text(host.find(host.topWindow(), "#xsell_name")));
        assertNotNull(host.find(host.topWindow(), "#go_button"));
        assertEquals(0, boxes().size());
    }

    @Test
    public void quizContentMergesByQidAndVersion() throws Exception {
        player(0);
        // Starting and stopping a server leaves host.server set but not listening, so the first
        // launch finds no server.
        host.server = GameServer.start();
        host.server.stop();
        start();
        // With no server, the game still ends up with 12 quizzes and quiz content version 2 in its
        // files.
        assertEquals(12, quizzes().size());
        assertEquals("2", read("quizContentVersion"));
        QuizDataHandler qdh = new QuizDataHandler(game);
        Quiz q = qdh.findQuizByQid("tw012");
        // Marking tw012 done before the merge shows that the server's update keeps local progress.
        q.setDone(1);
        qdh.updateQuiz(q);
        host.server = GameServer.start();
        restart();
        // After the merge, tw012 takes the server's word, display and image ids but keeps done =
        // 1, and the new tw013 and tw014 start undone.
        q = qdh.findQuizByQid("tw012");
        assertEquals("九牛一毛", q.getWord());
        assertEquals("{4}", q.getDisplay());
        assertEquals("33,34", q.getImgids());
        assertEquals(1, q.getDone());
        assertEquals(0, qdh.findQuizByQid("tw013").getDone());
        assertEquals(0, qdh.findQuizByQid("tw014").getDone());
        assertEquals(14, quizzes().size());
        assertEquals("5", read("dbContentVersion"));
        assertEquals("3", read("quizContentVersion"));
        // A local edit survives the next launch, since version 3 is already stored and no merge
        // rewrites tw012.
        q.setDisplay("{2} {2}");
        qdh.updateQuiz(q);
        restart();
        assertEquals("{2} {2}", qdh.findQuizByQid("tw012").getDisplay());
        // Debug mode with version 1 forces a reload from quiz version 1, which puts tw012's
        // display back to "{4}".
        prefs("DebugState").edit().putBoolean("debug", true).putLong("version", 1).commit();
        restart();
        assertEquals("Debug mode, quiz version 1", ShadowToast.getTextOfLatestToast());
        assertEquals("{4}", qdh.findQuizByQid("tw012").getDisplay());
    }

    @Test
    public void poolHoldsAnswerLettersAndDistinctDistractors() throws Exception {
        player(14);
        Quiz q = quiz(15, 2, "{5}");
        // The answer differs from the quiz word, which shows that the pool is built from the
        // answer letters, repeats included.
        q.setAnswer("一十一二功");
        new QuizDataHandler(RuntimeEnvironment.getApplication()).createQuizes(Collections.singletonList(q));
        start();
        List<String> pool = new ArrayList<>();
        for (Button b : pool()) {
            pool.add(b.getText().toString());
        }
        // 21 buttons: the 5 answer letters, with 一 counted twice, plus 16 distractors.
        assertEquals(21, pool.size());
        Set<String> words = new HashSet<>();
        for (String letter : Arrays.asList("一", "十", "二", "功")) {
            // The limit -1 keeps trailing empty strings, so the part count less one equals the
            // letter's occurrences: "一" splits into "", "十", "二功", giving 2, and "功" gives 1 only
            // because the trailing "" is kept.
            int inAnswer = "一十一二功".split(letter, -1).length - 1;
            assertEquals(letter, inAnswer, Collections.frequency(pool, letter));
            // Removing all copies of each answer letter leaves only distractors, 21 − 5 = 16.
            pool.removeAll(Collections.singleton(letter));
            // Collects every word the mapping table lists for the answer letters, one per line, so
            // the distractors can be checked against that set.
            words.addAll(Arrays.asList(new WordsMapHandler(game).findByMapping(letter).getWords().split("\n")));
        }
        assertEquals(16, pool.size());
        assertEquals(16, new HashSet<>(pool).size());
        assertTrue(words.containsAll(pool));
    }

    @Test
    public void revealFixesAWrongBoxLocksItAndMovesPlacedLetters() throws Exception {
        player(0);
        start();
        List<Button> boxes = boxes();
        List<String> wrong = distractors();
        // The boxes now hold 一, 石 and two distractors, so only boxes 2 and 3 are wrong.
        tap("一");
        tap("石");
        tap(wrong.get(0));
        tap(wrong.get(1));
        host.move("tap #reveal_character");
        assertEquals(2, user().getStarCount());
        // The reveal may fix either wrong box: if box 2 became 二 then fixed = 2, otherwise box 3
        // became 鳥 and fixed = 3.
        int fixed = text(boxes.get(2)).equals("二") ? 2 : 3;
        assertEquals("二鳥".substring(fixed - 2, fixed - 1), text(boxes.get(fixed)));
        // The other wrong box keeps its distractor; for fixed = 2 that is box 3 with wrong[1],
        // while the displaced wrong[0] goes back to the pool.
        assertEquals(wrong.get(3 - fixed), text(boxes.get(5 - fixed)));
        assertTrue(poolShows(wrong.get(fixed - 2)));
        // Clicking the revealed box leaves it filled, because a revealed box is locked.
        boxes.get(fixed).performClick();
        assertEquals("二鳥".substring(fixed - 2, fixed - 1), text(boxes.get(fixed)));
        // Clears boxes 0, 1 and the remaining wrong box, so the second reveal starts with only the
        // locked box filled.
        for (int i : new int[]{0, 1, 5 - fixed}) {
            boxes.get(i).performClick();
        }
        host.settle();
        // Tapping 石 then 一 fills the first empty boxes in order, so box 0 holds 石 and box 1 holds
        // 一, both wrong, and the missing letter of 二鳥 completes the rest.
        tap("石");
        tap("一");
        tap("二鳥".substring(3 - fixed, 4 - fixed));
        host.move("tap #reveal_character");
        assertEquals(1, user().getStarCount());
        // If the reveal fixes box 0, the 一 placed in box 1 moves there and box 1 empties with 石
        // back in the pool; if it fixes box 1, the roles swap.
        int at = text(boxes.get(0)).equals("一") ? 0 : 1;
        assertEquals("一石".substring(at, at + 1), text(boxes.get(at)));
        assertEquals("", text(boxes.get(1 - at)));
        assertTrue(poolShows("一石".substring(1 - at, 2 - at)));
        // Filling the one empty box solves the quiz, so solved becomes 1.
        tap("一石".substring(1 - at, 2 - at));
        assertEquals(1, user().getSolved());
        // A reveal on the next quiz's screen here costs no star, so the count stays at 1.
        game.findViewById(R.id.reveal_character).performClick();
        assertEquals(1, user().getStarCount());
    }

    @Test
    public void removeTakesDistractorsOutOfBoxesUntilNoneIsLeft() throws Exception {
        player(0);
        // 30 deletes are enough for every remove click the test makes.
        prefs("UserState").edit().putLong("deleteCount", 30).commit();
        start();
        List<String> wrong = distractors();
        for (int i = 0; i < 4; i++) {
            tap(wrong.get(i));
        }
        // With four distractors in the boxes, this many clicks removes exactly the distractors
        // left in the pool, one delete each.
        click(R.id.remove_character, wrong.size() - 4);
        assertEquals(30 - wrong.size() + 4, user().getDeleteCount());
        // With the pool holding no distractors, a remove now takes one out of a box; that box
        // empties, and the letter does not come back into the pool.
        click(R.id.remove_character, 1);
        int filled = 0;
        for (Button b : boxes()) {
            filled += text(b).isEmpty() ? 0 : 1;
        }
        assertEquals(3, filled);
        assertEquals(29 - wrong.size() + 4, user().getDeleteCount());
        int shown = 0;
        for (Button b : pool()) {
            shown += b.isShown() ? 1 : 0;
        }
        // Only the four answer letters are still shown in the pool.
        assertEquals(4, shown);
        click(R.id.remove_character, 3);
        // The last three box distractors go first; the next click finds none, shows the toast and
        // charges nothing, so the total spent is wrong.size().
        click(R.id.remove_character, 1);
        assertEquals("No more letters to remove.", ShadowToast.getTextOfLatestToast());
        assertEquals(30 - wrong.size(), user().getDeleteCount());
    }

    @Test
    public void ratingPromptFollowsOddLevelUpsAndTheAnswerGiven() throws Exception {
        player(9);
        seed(15, 30, 3, "");
        start();
        // The step to level 2 brings no rating prompt; the one at level 3 does.
        assertEquals("2", skipWin());
        assertNull(host.find(host.topWindow(), "#appirater_rate_button"));
        user().setSolved(24);
        assertEquals("3", skipWin());
        host.move("tap #appirater_rate_later_button");
        // Right after "later", the next launch shows no prompt.
        restart();
        assertNull(host.find(host.topWindow(), "#appirater_rate_button"));
        SharedPreferences rater = prefs("com.drasano.emojipoptw");
        // Moving the reminder date back 25 hours makes the prompt due again on launch.
        rater.edit().putLong("APPIRATER_REMINDER_REQUEST_DATE", new Date().getTime() - 25 * HOUR).commit();
        restart();
        host.move("tap #appirater_cancel_button");
        restart();
        assertNull(host.find(host.topWindow(), "#appirater_rate_button"));
        // Clearing the declined flag brings the prompt back, and Rate opens the store page, as
        // recorded in host.outside.
        rater.edit().putBoolean("APPIRATER_DECLINED_TO_RATE", false).commit();
        restart();
        host.move("tap #appirater_rate_button");
        Intent rate = host.outside.get(host.outside.size() - 1);
        assertEquals("market://details?id=com.drasano.emojipoptw", rate.getDataString());
        restart();
        assertNull(host.find(host.topWindow(), "#appirater_rate_button"));
        // Without an app store, Rate is still taken.
        rater.edit().putBoolean("APPIRATER_RATED_CURRENT_VERSION", false).commit();
        restart();
        // Robolectric's checkActivities(true) makes startActivity throw when nothing can handle
        // the intent, which stands in for a device with no app store.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        host.move("tap #appirater_rate_button");
        assertTrue(rater.getBoolean("APPIRATER_RATED_CURRENT_VERSION", false));
        // A significant event before any launch starts the count afresh.
        rater.edit().clear().commit();
        new Appirater(game).userDidSignificantEvent(true);
        assertEquals(1, rater.getInt("APPIRATER_SIG_EVENT_COUNT", 0));
        // The default of -1 shows that the use count was written as 0, not merely left absent.
        assertEquals(0, rater.getInt("APPIRATER_USE_COUNT", -1));
    }

    @Test
    public void crossSellPromptWaitsFourHours() throws Exception {
        player(0);
        // With the expiry removed, the cross-sell prompt is due on this launch.
        prefs("GameActivity").edit().remove("XSELL_PROMPT_EXPIRY").commit();
        start();
        assertTrue(await(() -> host.find(host.topWindow(), "Try our other word game!") != null));
        long expiry = prefs("GameActivity").getLong("XSELL_PROMPT_EXPIRY", 0);
        // The expiry is set four hours ahead, within one minute of the test's clock.
        assertEquals(System.currentTimeMillis() + 4 * HOUR, expiry, 60000);
        assertTrue(await(() -> prefs("GameActivity").contains("xButtonUrl1")));
        assertEquals("https://store.example/apps/wordgame", prefs("GameActivity").getString("xButtonUrl1", null));
        host.move("tap Cancel");
        restart();
        assertNull(host.find(host.topWindow(), "Try our other word game!"));
        // Declining and relaunching leaves the stored expiry where it was, rather than moving it
        // further ahead.
        assertEquals(expiry, prefs("GameActivity").getLong("XSELL_PROMPT_EXPIRY", 0));
        // An expiry in the past makes the prompt due again.
        prefs("GameActivity").edit().putLong("XSELL_PROMPT_EXPIRY", System.currentTimeMillis() - 1000).commit();
        restart();
        assertTrue(await(() -> host.find(host.topWindow(), "Try our other word game!") != null));
    }

    @Test
    public void startSurvivesBadJsonAndADownServer() throws Exception {
        player(0);
        prefs("GameActivity").edit().remove("XSELL_PROMPT_EXPIRY").commit();
        // Every path answers 200 with a body that is not JSON, so each server reply fails to
        // parse.
        serveInPlaceOfTheGameServer(path -> "not json".getBytes(StandardCharsets.UTF_8));
        start();
        assertStartedOffline();
        // A reply that fails to parse changes no quiz content: the count and version are those of
        // a launch with no server.
        assertEquals(12, quizzes().size());
        assertEquals("2", read("quizContentVersion"));
        bad.stop(0);
        bad = null;
        // Clearing the expiry again makes the cross-sell fetch run once more, this time against a
        // closed port.
        prefs("GameActivity").edit().remove("XSELL_PROMPT_EXPIRY").commit();
        restart();
        assertStartedOffline();
    }

    @Test
    public void theFinishedScreenShowsBeforeItsIconAndWithoutAnAnswer() throws Exception {
        // With 12 solved, all 12 quizzes are done, so the launch goes to the finished screen.
        player(12);
        AtomicBoolean iconSent = new AtomicBoolean();
        serveInPlaceOfTheGameServer(path -> {
            String base = "http://" + host.server.getEndpoint();
            byte[] body = "not json".getBytes(StandardCharsets.UTF_8);
            if (path.equals("/xsell_finish.php")) {
                body = ("{\"status\":1,\"icon\":\"" + base + "/icon.png\",\"name\":\"Word Game\",\"url\":\"\"}")
                        .getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/icon.png")) {
                try (InputStream png = GameServer.class.getResourceAsStream("icon_finish.png")) {
                    // The five-second delay keeps the icon unsent while the name is shown; the
                    // cached pool in serveInPlaceOfTheGameServer keeps this delay from blocking
                    // other requests.
                    Thread.sleep(5000);
                    body = png.readAllBytes();
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                iconSent.set(true);
            }
            return body;
        });
        start();
        assertTrue(await(() -> host.find(host.topWindow(), "#xsell_name") != null));
        // The name is already on screen while the icon response is still delayed.
        assertFalse(iconSent.get());
        ImageView icon = (ImageView) host.find(host.topWindow(), "#xsell_icon");
        assertTrue(await(() -> icon.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) icon.getDrawable()).getBitmap() != null));
        bad.stop(0);
        bad = null;
        restart();
        // With no server answering, the finished screen still shows its More button.
        assertTrue(await(() -> host.find(host.topWindow(), "More") != null));
    }

    /** Stops a new game server and answers on its address instead, each path's body as given. */
    private void serveInPlaceOfTheGameServer(IOFunction answer) throws Exception {
        host.server = GameServer.start();
        host.server.stop();
        // The endpoint is host:port, so the part after the colon is the port; a backlog of 0 asks
        // for the system default.
        bad = HttpServer.create(new InetSocketAddress("127.0.0.1",
                Integer.parseInt(host.server.getEndpoint().split(":")[1])), 0);
        bad.createContext("/", ex -> {
            // The status is 200 with the exact body length, whatever the path.
            byte[] body = answer.apply(ex.getRequestURI().getPath());
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        // Without an executor, HttpServer runs its handlers on one dispatcher thread, so a slow
        // answer would hold up every other request.
        bad.setExecutor(Executors.newCachedThreadPool());
        bad.start();
    }

    /**
     * Function cannot throw the checked IOException that readAllBytes may raise, so this interface
     * allows it.
     */
    private interface IOFunction {
        byte[] apply(String path) throws IOException;
    }

    private void assertStartedOffline() {
        // ShadowDialog was reset before the launch, so index 0 is this launch's first dialog,
        // which must have closed.
        assertFalse(ShadowDialog.getShownDialogs().get(0).isShowing());
        assertNull(host.topDialog());
        assertEquals("{4}", shown());
        assertFalse(prefs("GameActivity").contains("xButtonUrl1"));
    }

    /** A returning player at this solved count, with no Facebook or cross-sell screens due. */
    private static void player(long solved) {
        // keyHash 42 must match the seed used in shuffled(), or the expected draw order would
        // differ.
        prefs("UserState").edit().putLong("solved", solved).putLong("fbAward", 1).putLong("paidUser", 1)
                .putLong("skipCount", 20).putLong("keyHash", 42).commit();
        // Long.MAX_VALUE keeps the cross-sell expiry from ever passing, unless a test removes or
        // lowers it.
        prefs("GameActivity").edit().putLong("XSELL_PROMPT_EXPIRY", Long.MAX_VALUE).commit();
    }

    private void start() throws Exception {
        game = host.start();
    }

    /** Closes the running game and launches a new one the same way, on the same server. */
    private void restart() throws Exception {
        // Activities are closed from the top of the stack down, each going through pause, stop and
        // destroy.
        for (int i = host.stack.size() - 1; i >= 0; i--) {
            ActivityController<?> c = host.stack.get(i);
            c.pause().stop().destroy();
        }
        // Clears the recorded dialogs, so checks after the relaunch see only its dialogs.
        ShadowDialog.reset();
        // The same server carries over, so the relaunch reaches the same endpoint.
        GameServer server = host.server;
        host = new Play();
        host.server = server;
        start();
    }

    /** Settles until the condition holds, within a bound. */
    private boolean await(BooleanSupplier condition) throws Exception {
        // Up to 100 settles; returning the final check lets the caller assert it, instead of
        // timing out silently.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            host.settle();
        }
        return condition.getAsBoolean();
    }

    /**
     * Every quiz built here has 一石二鳥 as both word and answer, which distractors() relies on.
     */
    private static Quiz quiz(int qnum, int level, String display) {
        Quiz q = new Quiz();
        q.setQid("x" + qnum);
        q.setWord("一石二鳥");
        q.setAnswer("一石二鳥");
        q.setLevel(level);
        q.setDisplay(display);
        q.setImgids("1,2");
        q.setQnum(qnum);
        q.setCategory("idiom");
        return q;
    }

    /** Quizzes qnum from..to of one level; a tag gives each its own display word. */
    private static void seed(int from, int to, int level, String tag) {
        List<Quiz> list = new ArrayList<>();
        for (int n = from; n <= to; n++) {
            // With tag "Q", qnum 15 gets "Q15 {4}", so each quiz's display is unique; with an
            // empty tag all share "{4}".
            list.add(quiz(n, level, tag.isEmpty() ? "{4}" : tag + n + " {4}"));
        }
        new QuizDataHandler(RuntimeEnvironment.getApplication()).createQuizes(list);
    }

    private List<Quiz> quizzes() {
        return new QuizDataHandler(game).findOrderedNewQuiz();
    }

    /** The level's quizzes in the player's order for keyHash 42. */
    private List<Quiz> shuffled(int level) {
        // A forward Fisher–Yates pass seeded with 42: element i swaps with a random index from i
        // to the end.
        List<Quiz> list = new QuizDataHandler(game).findAllNewQuiz(level);
        Random rnd = new Random(42);
        for (int i = 0; i < list.size(); i++) {
            Collections.swap(list, i, i + rnd.nextInt(list.size() - i));
        }
        return list;
    }

    private String read(String file) throws Exception {
        // Reads a file from the app's private storage and decodes it as UTF-8.
        try (InputStream in = game.openFileInput(file)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    private List<Button> boxes() {
        return GameScreenTest.buttons(game, R.id.answer_space_line1, R.id.answer_space_line2, R.id.answer_space_line3);
    }

    private List<Button> pool() {
        return GameScreenTest.buttons(game, R.id.available_answers1, R.id.available_answers2, R.id.available_answers3);
    }

    /** The quiz's display as the answer area shows it: words, and {n} for each run of boxes. */
    private String shown() {
        // For instance, the views 我, " ", a button, " ", two buttons, " " produce "我 " then "{1} "
        // then "{2} ", trimmed to "我 {1} {2}".
        StringBuilder out = new StringBuilder();
        int run = 0;
        for (int id : new int[]{R.id.answer_space_line1, R.id.answer_space_line2, R.id.answer_space_line3}) {
            ViewGroup line = game.findViewById(id);
            for (int i = 0; i < line.getChildCount(); i++) {
                View v = line.getChildAt(i);
                if (v instanceof Button) {
                    run++;
                } else if (text(v).equals(" ")) {
                    out.append(run > 0 ? "{" + run + "}" : "").append(run > 0 ? " " : "");
                    run = 0;
                } else {
                    out.append(text(v)).append(' ');
                }
            }
        }
        return out.toString().trim();
    }

    /** The pool's letters that are not in the quiz's answer, in pool order. */
    private List<String> distractors() {
        List<String> list = new ArrayList<>();
        for (Button b : pool()) {
            // Valid only while the current quiz's answer is 一石二鳥; a letter found anywhere in it
            // counts as an answer letter.
            if (!"一石二鳥".contains(text(b))) {
                list.add(text(b));
            }
        }
        return list;
    }

    private boolean poolShows(String letter) {
        for (Button b : pool()) {
            if (b.isShown() && text(b).equals(letter)) {
                return true;
            }
        }
        return false;
    }

    /** Taps the shown pool button with this letter. */
    private void tap(String letter) throws Exception {
        for (Button b : pool()) {
            // Hidden buttons are skipped, so a letter that is already placed is never tapped
            // twice.
            if (b.isShown() && text(b).equals(letter)) {
                b.performClick();
                host.settle();
                return;
            }
        }
        fail("no " + letter + " in the pool");
    }

    private void click(int id, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            game.findViewById(id).performClick();
        }
        // A single settle after all the clicks lets any pending work run only once every click is
        // in.
        host.settle();
    }

    /** Wins by a skip and goes on; returns the level-up dialog's level, or null without one. */
    private String skipWin() throws Exception {
        host.move("tap #skip_question");
        host.move("wait 3.5");
        host.move("tap #next_button");
        // The level text is read before the second wait, which lets the dialog run its course
        // before the next move.
        View level = host.find(host.topWindow(), "#levelup_text");
        if (level == null) {
            return null;
        }
        String shown = text(level);
        host.move("wait 3.5");
        return shown;
    }
}
