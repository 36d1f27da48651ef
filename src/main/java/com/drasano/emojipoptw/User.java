/*
 * Plain holder of the player's progress, item counts and settings, which UserState.initState
 * creates and fills and UserState.saveState writes back. Flags hold 0 or 1.
 */
package com.drasano.emojipoptw;

/**
 * The player's progress and items, held by UserState. All values are longs; flags use 0 and 1.
 */
public class User {
    private long solved;
    private long lv;
    /**
     * A new player starts with 3, as with skipCount and deleteCount.
     */
    private long starCount;
    private long skipCount;
    /**
     * Printed as "removes" by Play.
     */
    private long deleteCount;
    private long paidUser;
    /**
     * A new player starts at 1, sound on.
     */
    private long sound;
    private long fbAward;
    private long keyHash;

    public long getSolved() {
        return solved;
    }

    public void setSolved(long solved) {
        this.solved = solved;
    }

    public long getLv() {
        return lv;
    }

    public void setLv(long lv) {
        this.lv = lv;
    }

    public long getStarCount() {
        return starCount;
    }

    public void setStarCount(long starCount) {
        this.starCount = starCount;
    }

    public long getSkipCount() {
        return skipCount;
    }

    public void setSkipCount(long skipCount) {
        this.skipCount = skipCount;
    }

    public long getDeleteCount() {
        return deleteCount;
    }

    public void setDeleteCount(long deleteCount) {
        this.deleteCount = deleteCount;
    }

    public long getPaidUser() {
        return paidUser;
    }

    public void setPaidUser(long paidUser) {
        this.paidUser = paidUser;
    }

    public long getSound() {
        return sound;
    }

    public void setSound(long sound) {
        this.sound = sound;
    }

    public long getFbAward() {
        return fbAward;
    }

    public void setFbAward(long fbAward) {
        this.fbAward = fbAward;
    }

    /** Seed of the per-player quiz shuffle; fixed once the player is created. */
    public long getKeyHash() {
        return keyHash;
    }

    /**
     * Package-private, so only code in this package, UserState among it, can set the seed.
     */
    void setKeyHash(long keyHash) {
        this.keyHash = keyHash;
    }
}
