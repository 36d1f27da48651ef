// Stand-in for the AndroidX AppCompat library's AppCompatActivity: a plain Activity.
package androidx.appcompat.app;

/**
 * An empty Activity subclass, unlike AndroidX, which extends FragmentActivity.
 */
public class AppCompatActivity extends android.app.Activity {}
