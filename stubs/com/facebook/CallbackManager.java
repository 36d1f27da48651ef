// Stand-in for the Facebook SDK's CallbackManager: results arrive by posting, so it handles none.
package com.facebook;

import android.content.Intent;

/** Activity results are not needed by the stand-ins; onActivityResult answers false. */
public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            // Handles nothing; the SDK's routes login and share results.
            return (requestCode, resultCode, data) -> false;
        }
    }
}
