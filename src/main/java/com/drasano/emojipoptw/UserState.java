/*
 * Loads the single User from the "UserState" prefs in initState and writes it back in saveState.
 * initState must run first, since getUser and saveState use the fields it sets. Each initState
 * replaces the User with a new object, so references held from earlier calls go stale.
 */
package com.drasano.emojipoptw;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Random;

/**
 * Holds the current User and keeps it in the SharedPreferences file "UserState".
 */
public class UserState {
    private static final UserState STATE = new UserState();

    /**
     * Null until initState; calling saveState before that throws NullPointerException.
     */
    private SharedPreferences prefs;
    private User user;

    public static UserState sharedState() {
        return STATE;
    }

    /**
     * Loads the user from the prefs, with the defaults of a new player. The first call also draws
     * the player's random key hash and saves it at once.
     */
    public void initState(Context context) {
        prefs = context.getSharedPreferences("UserState", Context.MODE_PRIVATE);
        // The seed is drawn and applied before the reads, so the same value is read back below and
        // on every later start.
        if (!prefs.contains("keyHash")) {
            prefs.edit().putLong("keyHash", new Random().nextLong()).apply();
        }
        user = new User();
        user.setSolved(prefs.getLong("solved", 0));
        user.setLv(prefs.getLong("lv", 1));
        // A new player begins with 3 stars, skips and removes, level 1 and sound on.
        user.setStarCount(prefs.getLong("starCount", 3));
        user.setSkipCount(prefs.getLong("skipCount", 3));
        user.setDeleteCount(prefs.getLong("deleteCount", 3));
        user.setPaidUser(prefs.getLong("paidUser", 0));
        user.setSound(prefs.getLong("sound", 1));
        user.setFbAward(prefs.getLong("fbAward", 0));
        user.setKeyHash(prefs.getLong("keyHash", 0));
    }

    public User getUser() {
        return user;
    }

    /** Writes every field of the user to the prefs. */
    public void saveState() {
        // keyHash is left out, since it was written when first drawn and never changes; apply
        // writes in the background.
        prefs.edit()
                .putLong("solved", user.getSolved())
                .putLong("lv", user.getLv())
                .putLong("starCount", user.getStarCount())
                .putLong("skipCount", user.getSkipCount())
                .putLong("deleteCount", user.getDeleteCount())
                .putLong("paidUser", user.getPaidUser())
                .putLong("sound", user.getSound())
                .putLong("fbAward", user.getFbAward())
                .apply();
    }
}
