/*
 * Lets a feed post report back whether it succeeded or failed.
 */
package com.drasano.emojipoptw;

/**
 * Result of a Facebook feed post or share.
 */
public interface FBFeedListener {
    void successCallback();

    void failCallback();
}
