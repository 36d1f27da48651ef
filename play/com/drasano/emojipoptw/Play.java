/*
 * Drives the game as a scripted player under Robolectric. start points Config at a local game
 * server, registers the services and the mail activity the game binds or resolves, and launches
 * GameActivity. Each move taps, waits or presses back on the top window, then settle pumps the
 * main looper and calls followActivities. followActivities keeps stack, requestCodes and intents
 * in step as index-aligned lists while activities open and finish, and it has billing answer
 * purchase requests. print and screenshot read what topWindow returns, which is the current
 * activity's newest showing dialog, else the activity itself.
 */
package com.drasano.emojipoptw;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingStandIn;
import com.drasano.emojipoptw.notification.NotifyService;
import com.facebook.AccessToken;

import gameserver.GameServer;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: plays the host's part for the game under Robolectric. It starts the game-server
 * stand-in, hands Robolectric the binders of NotifyService and of the billing stand-in, launches
 * GameActivity, then plays the moves given as -Dmoves="tap Close;tap #skip_question;wait 4;back",
 * printing the top window after each. Tests drive the game through the same host.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Play {
    /**
     * The billing binding is registered under this action; the game's bind intent must carry it
     * and the "com.android.vending" package to reach the billing binder.
     */
    public static final String BILLING_ACTION = "com.android.vending.billing.InAppBillingService.BIND";

    /**
     * Started once per instance and reused when start runs again; play stops it at the end.
     */
    public GameServer server;
    /**
     * Replaced on every start; followActivities asks it for the result of each purchase request.
     */
    public InAppBillingStandIn billing;
    /** Activities the game has open, the current one last, with the request code each was started for. */
    public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * Parallel to stack: the request code each activity was started with, or -1 when no result is
     * owed.
     */
    private final List<Integer> requestCodes = new ArrayList<>();
    /**
     * Parallel to stack: the intent that started each activity, handed back with its result; null
     * for GameActivity.
     */
    private final List<Intent> intents = new ArrayList<>();
    /**
     * The purchase request already answered, compared by identity so that the same last request is
     * not answered again on later rounds.
     */
    private ShadowActivity.IntentSenderRequest handledBuy;
    /** Intents that left the app, in order. */
    public final List<Intent> outside = new ArrayList<>();

    @Test
    public void play() throws Exception {
        // start already settles until the splash closes, so the first print shows the game screen.
        start();
        print("launch");
        // An unset property gives one empty move, which is skipped, so only the launch state is
        // printed.
        String moves = System.getProperty("moves", "");
        // Example: "tap Close; wait 4" yields "tap Close" and " wait 4"; each is trimmed before it
        // runs and before it labels the printout.
        for (String move : moves.split(";")) {
            if (move.trim().isEmpty()) {
                continue;
            }
            move(move.trim());
            print(move.trim());
        }
        screenshot("target/play.png");
        server.stop();
    }

    /** Starts the stand-ins, launches GameActivity and lets it run until the splash has closed. */
    public GameActivity start() throws Exception {
        // Guarded so that a second start in the same test keeps the same server and its state.
        if (server == null) {
            server = GameServer.start();
        }
        Config.PROTOCOL = "http";
        Config.ENDPOINT = server.getEndpoint();
        Config.PAYMENT_ENDPOINT = server.getEndpoint();
        // Clears any login so the game starts without a Facebook session.
        AccessToken.setCurrentAccessToken(null);
        Application app = RuntimeEnvironment.getApplication();
        Intent notify = new Intent(app, NotifyService.class);
        // The game's bindService for NotifyService gets the binder of a real NotifyService built
        // by Robolectric.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(notify, notify.getComponent(),
                Robolectric.setupService(NotifyService.class).onBind(notify));
        billing = new InAppBillingStandIn(app);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(BILLING_ACTION).setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "InAppBillingService"), billing);
        // The device has a mail app.
        ComponentName mail = new ComponentName("mail.app", "mail.app.Compose");
        // The filter gives a SENDTO intent with a mailto: address a handler to resolve to; when
        // the game starts such an intent, followActivities records it in outside, because it has
        // no component or a foreign package.
        IntentFilter mailto = new IntentFilter(Intent.ACTION_SENDTO);
        mailto.addCategory(Intent.CATEGORY_DEFAULT);
        mailto.addDataScheme("mailto");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(mail);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(mail, mailto);
        // Counts the dialogs shown so far, so the splash is the first dialog shown during setup;
        // setup must show one or get throws IndexOutOfBoundsException.
        int shown = ShadowDialog.getShownDialogs().size();
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
        stack.add(game);
        // GameActivity is the bottom of the stack and owes no result.
        requestCodes.add(-1);
        intents.add(null);
        Dialog splash = ShadowDialog.getShownDialogs().get(shown);
        // At most 200 settles, each at least 200 ms long, so the wait for the splash is bounded.
        for (int i = 0; i < 200 && splash.isShowing(); i++) {
            settle();
        }
        // One more settle lets work triggered by the splash closing finish.
        settle();
        return game.get();
    }

    public Activity current() {
        // The newest controller's activity; the stack is never empty after start, since the bottom
        // entry is never popped.
        return stack.get(stack.size() - 1).get();
    }

    /** Lets pending main-loop and background work settle, within a bound. */
    public void settle() throws Exception {
        // Counts consecutive rounds in which nothing changed and the looper had no pending work.
        int quiet = 0;
        // Ends after 8 quiet rounds in a row or after 200 rounds, which is about 0.2 s to 5 s of
        // sleeping plus the work itself.
        for (int i = 0; i < 200 && quiet < 8; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean changed = followActivities();
            // The real sleep gives background threads time to post their results to the looper.
            Thread.sleep(25);
            // Any change or pending message resets the count, so a chain of activity starts is
            // followed to its end.
            quiet = changed || !shadowOf(Looper.getMainLooper()).isIdle() ? 0 : quiet + 1;
        }
    }

    /** Builds activities the game starts inside the app, answers the store, returns finished results. */
    private boolean followActivities() {
        boolean changed = false;
        Application app = RuntimeEnvironment.getApplication();
        Intent started;
        // Drains, in order, every start the app recorded since the last call.
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            changed = true;
            ShadowActivity.IntentForResult forResult = shadowOf(current()).peekNextStartedActivityForResult();
            // A start counts as for-result only when the current activity's next for-result entry
            // has an equal intent by filterEquals; that entry is then consumed so its request code
            // can be kept.
            if (forResult != null && forResult.intent.filterEquals(started)) {
                shadowOf(current()).getNextStartedActivityForResult();
            } else {
                forResult = null;
            }
            ComponentName c = started.getComponent();
            // Starts with no explicit component or with another package are not built; they are
            // recorded in outside for print.
            if (c == null || !c.getPackageName().equals(app.getPackageName())) {
                outside.add(started);
                continue;
            }
            // The old top is paused and stopped before the new activity is set up.
            stack.get(stack.size() - 1).pause().stop();
            try {
                stack.add(Robolectric.buildActivity(Class.forName(c.getClassName()).asSubclass(Activity.class), started).setup());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            // Keeps requestCodes and intents the same length as stack.
            requestCodes.add(forResult == null ? -1 : forResult.requestCode);
            intents.add(started);
        }
        // Only the latest IntentSender request is seen; billing's answer goes straight back to the
        // current activity's onActivityResult with that request's code.
        ShadowActivity.IntentSenderRequest buy = shadowOf(current()).getLastIntentSenderRequest();
        if (buy != null && buy != handledBuy) {
            handledBuy = buy;
            changed = true;
            Instrumentation.ActivityResult r = billing.answerBuy();
            shadowOf(current()).callOnActivityResult(buy.requestCode, r.getResultCode(), r.getResultData());
        }
        // Handles one finishing activity per call; changed makes settle call again for the next
        // one. The bottom activity is never popped.
        if (stack.size() > 1 && current().isFinishing()) {
            changed = true;
            // Taken before the pop, while current() is still the finishing child.
            ShadowActivity child = shadowOf(current());
            // Removed at the old top index, so the lists stay aligned with stack.
            int code = requestCodes.remove(stack.size() - 1);
            Intent intent = intents.remove(stack.size() - 1);
            stack.remove(stack.size() - 1).pause().stop().destroy();
            // A code of -1 marks a start without result, so nothing is delivered.
            if (code >= 0) {
                shadowOf(current()).receiveResult(intent, child.getResultCode(), child.getResultIntent());
            }
            // The activity now on top comes back through restart and resume.
            stack.get(stack.size() - 1).restart().resume();
        }
        return changed;
    }

    /** The newest open dialog of the current activity, else null. */
    public Dialog topDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Walks from the newest shown dialog back to the oldest.
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog d = shown.get(i);
            Context owner = d.getContext();
            // Unwraps theme and other wrappers down to the activity, so a dialog counts only for
            // the activity that owns it.
            while (owner instanceof ContextWrapper && !(owner instanceof Activity)) {
                owner = ((ContextWrapper) owner).getBaseContext();
            }
            if (d.isShowing() && owner == current()) {
                return d;
            }
        }
        return null;
    }

    public View topWindow() {
        Dialog d = topDialog();
        // Falls back to the current activity's decor view when no dialog of it is showing.
        return d != null ? d.getWindow().getDecorView() : current().getWindow().getDecorView();
    }

    /** Plays one move: tap <text>[@<n>], tap #<id name>, wait <seconds> or back, then settles. */
    public void move(String move) throws Exception {
        if (move.startsWith("tap ")) {
            // tap <text>@<n> taps the n-th such view in layout order.
            String what = move.substring(4);
            // Example: "Close@2" gives at = 5, so the text "Close" and n = 2; "Close" alone gives
            // at = length and n = 1. An '@' that is not followed only by digits stays part of the
            // text.
            int at = what.matches(".*@\\d+") ? what.lastIndexOf('@') : what.length();
            View v = find(topWindow(), what.substring(0, at),
                    new int[] {at < what.length() ? Integer.parseInt(what.substring(at + 1)) : 1});
            // A tap with no shown match stops the whole run here.
            if (v == null) {
                throw new IllegalArgumentException("nothing shown to tap: " + move);
            }
            // A tap lands on the nearest view that takes clicks.
            while (!v.isClickable() && v.getParent() instanceof View) {
                v = (View) v.getParent();
            }
            v.performClick();
        } else if (move.startsWith("wait ")) {
            // Fractions are allowed: "wait 1.5" gives 1500 ms.
            long millis = (long) (Double.parseDouble(move.substring(5)) * 1000);
            // The game's java.util.Timer counts real time, its Handlers the looper's clock.
            Thread.sleep(millis);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        } else if (move.equals("back")) {
            // Back goes to the current activity's top dialog first, else to the activity.
            Dialog d = topDialog();
            if (d != null) {
                d.onBackPressed();
            } else {
                current().onBackPressed();
            }
        } else {
            throw new IllegalArgumentException("unknown move: " + move);
        }
        // Every move ends by settling, so the following print sees its effects.
        settle();
    }

    /** The first shown view, in layout order, with that text, or with that id name after a '#'. */
    public View find(View v, String what) {
        return find(v, what, new int[] {1});
    }

    /** The n-th such view, for left = {n}; each match counts left down. */
    private View find(View v, String what, int[] left) {
        // A hidden view hides its whole subtree, so nothing under it is matched or counted.
        if (!v.isShown()) {
            return null;
        }
        // The view itself is tested before its children, so a matching group comes before its
        // descendants. Short-circuiting lowers left only on a match; with left = {2}, the second
        // match is returned.
        if ((what.startsWith("#") ? v.getId() > 0 && what.substring(1).equals(idName(v))
                : v instanceof TextView && ((TextView) v).getText().toString().equals(what)) && --left[0] == 0) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                // left is shared across the recursion, so matches in earlier branches count toward
                // n.
                View found = find(((ViewGroup) v).getChildAt(i), what, left);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String idName(View v) {
        try {
            // Returns null when the id has no resource entry, since the lookup then throws.
            return v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }

    private void describe(View v, StringBuilder out) {
        if (!v.isShown()) {
            return;
        }
        String id = v.getId() > 0 ? idName(v) : null;
        // CompoundButton is a TextView, so it is tested first and prints "on" or "off" instead of
        // its label.
        String text = v instanceof CompoundButton ? (((CompoundButton) v).isChecked() ? "on" : "off")
                : v instanceof TextView ? ((TextView) v).getText().toString() : "";
        // Views with neither an id name nor visible text are left out, but their children are
        // still described. Example: id name skip_question with text Go gives #skip_question "Go" |
        // .
        if (id != null || !text.trim().isEmpty()) {
            out.append(id != null ? "#" + id : "").append(id != null && !text.isEmpty() ? " " : "")
                    .append(text.isEmpty() ? "" : "\"" + text + "\"").append(" | ");
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                describe(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /**
     * Index of the first outside intent not yet printed, so each one is printed once.
     */
    private int printedOutside = 0;

    private void print(String step) {
        StringBuilder out = new StringBuilder();
        describe(topWindow(), out);
        User u = UserState.sharedState().getUser();
        // The heading says "dialog" when the current activity has a showing dialog, else the
        // activity's class name.
        System.out.println("== " + step + " -> " + (topDialog() != null ? "dialog" : current().getClass().getSimpleName()));
        System.out.println(out);
        System.out.println("solved " + u.getSolved() + ", stars " + u.getStarCount() + ", skips " + u.getSkipCount()
                + ", removes " + u.getDeleteCount());
        // Lists, as URIs, the intents that left the app since the last print.
        for (; printedOutside < outside.size(); printedOutside++) {
            System.out.println("left the app: " + outside.get(printedOutside).toUri(0));
        }
    }

    private void screenshot(String path) throws Exception {
        View root = topWindow();
        // At least 1 x 1, since createBitmap rejects a zero width or height, as for a view not yet
        // laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + path);
    }
}
