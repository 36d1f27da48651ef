/*
 * Runs the main screen of an emoji word-guessing puzzle. It loads quiz content into a local
 * database on a background thread, then picks the next unsolved quiz and lays out its emoji
 * images, blank letter boxes and a grid of candidate letter buttons, checking the player's answer
 * as the boxes fill. Progress and item counts live in the UserState singleton and are saved after
 * each change. A solve goes through win(), which may show an ad before the winning dialog;
 * winContinue() then either levels up or calls reset() to draw the next quiz. Facebook login
 * rewards, sharing, server-driven cross-promotion, rewarded video, sounds and a chained shake
 * animation all hang off that same flow.
 */
package com.drasano.emojipoptw;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.messenger.MessengerUtils;
import com.facebook.messenger.ShareToMessengerParams;
import com.facebook.share.Sharer;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.ads.mediationtestsuite.MediationTestSuite;
import com.google.android.gms.ads.AdRequest;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.drasano.emojipoptw.ads.SWavesAds;
import com.drasano.emojipoptw.appirater.Appirater;
import com.drasano.emojipoptw.db.Quiz;
import com.drasano.emojipoptw.db.QuizDataHandler;
import com.drasano.emojipoptw.db.WordsMap;
import com.drasano.emojipoptw.db.WordsMapHandler;
import com.drasano.emojipoptw.notification.IRemoteService;
import com.drasano.emojipoptw.notification.NotifRegister;
import com.drasano.emojipoptw.notification.NotifyService;
import com.drasano.emojipoptw.utils.IabResult;
import com.drasano.emojipoptw.utils.IapHelper;
import com.drasano.emojipoptw.utils.Tools;
import com.drasano.swsidemenu.SideMenu;
import com.drasano.swsidemenu.menuitem.BaseMenuItem;
import com.drasano.swsidemenu.menuitem.MenuItem;
import com.drasano.swsidemenu.menuitem.ToggleMenuItem;
import com.drasano.swsidemenu.menuitem.UrlMenuItem;
import com.drasano.swsidemenu.utils.ImageHelper;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameActivity extends AppCompatActivity {

    /**
     * Static handle to the running instance, set in onCreate; the reward-video listener and the
     * Facebook login error toast reach the activity through it rather than through an enclosing
     * reference.
     */
    public static GameActivity _activity;

    private Dialog splashScreen;
    private Dialog finishedScreen;
    private Dialog winningScreen;
    private Dialog outOfStarScreen;
    private Dialog outOfTrashScreen;
    private Dialog fbConnectScreen;
    private Dialog freeItemScreen;
    /**
     * Written to the private file "dbContentVersion" after every content import; when the stored
     * text differs from this number at startup, importData re-imports the bundled quiz set and
     * words map.
     */
    private static int DB_CONTENT_VERSION = 5;  //this version will be used to update whole DB
    /**
     * Quiz content version recorded after importing the bundled raw quiz set; a stored quiz
     * version below it also forces that import.
     */
    private static int QUIZ_CONTENT_INIT_VERSION = 2;

    /**
     * Read from the "quizContentVersion" file on the import thread, or 0 when the file is missing;
     * sent to the server as current_version and included in the help link.
     */
    private int quizContentVersion = 0;
    /**
     * Set by reset when a quiz is shown; prepareWinningScreen subtracts it from the current time
     * to get timePassed in seconds.
     */
    private Date startTime;
    private float timePassed;
    private Quiz currentQuiz;
    private QuizQA quizQA;

    /**
     * Maps an answer-box index to the letter placed there; the answer counts as complete when its
     * size equals normalizedAnswer's length, and it is read back in index order 0..n-1 to build
     * the guess.
     */
    private HashMap<Integer, String> userAnswer;
    /**
     * Letters the remove item may take away; deleteItemAction deletes an entry each time it hides
     * or ejects a matching letter, so an empty list means nothing is left to remove.
     */
    private List<String> rubbishAnswerList;
    /**
     * Letters for the candidate buttons, laid out in list order at seven per row.
     */
    private List<String> answerMappingList;
    /**
     * Candidate letter buttons in creation order; each carries a status tag, and the reveal item
     * picks the first usable button with the needed letter in this order.
     */
    private List<Button> answerHolder;
    /**
     * Answer boxes in reading order, so index i lines up with character i of normalizedAnswer and
     * with key i of userAnswer.
     */
    private List<Button> answerSpaceHolder;
    /**
     * Display text with every {n} placeholder replaced by n underscores; the layout code splits it
     * on spaces and treats tokens starting with '_' as runs of letter boxes.
     */
    private String normalizedQuestion;
    private String normalizedAnswer;
    /**
     * Placeholder character for one letter box; the layout methods test charAt(0) == '_'
     * literally, so the two must stay the same character.
     */
    private final String underScore = "_";

    /**
     * Request code handed to the Messenger share so its result returns through onActivityResult.
     */
    private static final int REQUEST_CODE_SHARE_TO_MESSENGER = 101;

    private LinearLayout questionArea;
    private LinearLayout answerSpaceLine1;
    private LinearLayout answerSpaceLine2;
    private LinearLayout answerSpaceLine3;
    private LinearLayout availableAnswerLine1;
    private LinearLayout availableAnswerLine2;
    private LinearLayout availableAnswerLine3;
    private Button revealCharacterButton;
    private Button removeCharacterButton;
    private Button skipQuestionButton;
    private Button menuButton;
    /**
     * Debug-only ad triggers, wired up in onPostCreate when Config.IS_DEBUG_ADS is set and hidden
     * otherwise.
     */
    private Button btnShowAdmobAds, btnShowUnityAds, btnShowFacebookAds, btnAdmobMediation;
    private ImageButton xButton1;
    private ImageButton xButton2;
    private Button freeItemButton;
    private TextView solvedTextView;
    private TextView lvTextView;

    public SWavesAds ads;

    /**
     * Five copies of the same shake animation, chained by their listeners: skip, reveal, remove,
     * first cross-sell button, second cross-sell button, then back to skip after ten seconds.
     */
    Animation animSkipQuestionShake;
    Animation animRevealCharacterShake;
    Animation animRemoveCharacterShake;
    Animation animXbutton1Shake;
    Animation animXbutton2Shake;

    private List<String> fbRequestedPermissions = new ArrayList<String>();
    private CallbackManager callbackManager;
    private AccessTokenTracker accessTokenTracker;
    /**
     * Kept current by accessTokenTracker; fbFeed checks it to decide whether a login is needed
     * before sharing.
     */
    private AccessToken accessToken;
    /**
     * Facebook user id, null until a Graph "me" request fills it in swLogFbUser or _fbFeed; passed
     * to every RestAPIHelper report so server events can be tied to the account.
     */
    private String fbid;
    private IapHelper mHelper;
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    /**
     * Restarted on every user interaction; when it runs out it posts showFbBannerAd to the main
     * thread.
     */
    private Timer idleTimer;

    /**
     * Twenty-one is three rows of kAnswersPerLine letters.
     */
    private static final int kMaxAnswersAvailable = 21;
    /**
     * alignPossibleAnswer switches rows at index 7 and index 14, giving rows of seven letters.
     */
    private static final int kAnswersPerLine = 7;
    private static final int answerSpaceDP = 50;
    /**
     * Converted to pixels in onPostCreate, with a 60-pixel floor, to size the candidate buttons.
     */
    private static final int availableAnswerDP = 50;

    /**
     * Status tags on candidate buttons: NORMAL is available, USED is placed by the player,
     * CONFIRMED is placed by the reveal item and locked, REMOVED is hidden by the remove item. The
     * tags are boxed Integers, so they are compared with equals.
     */
    private static final int STATUS_NORMAL = 0;
    private static final int STATUS_USED = 1;
    private static final int STATUS_CONFIRMED = 2;
    private static final int STATUS_REMOVED = 3;

    private SideMenu sideMenu;

    /**
     * Rebuilt by setupAudio, which may run more than once, and released in onDestroy.
     */
    private SoundPool soundPool;
    /**
     * Maps each sound name to the sample id that SoundPool.load returned; playAudio ignores names
     * missing from it.
     */
    private HashMap<String, Integer> soundMap;

    /**
     * Static cache of the device id, shared by all instances and filled lazily by getAndroidId.
     */
    private static String androidId = null;

    private SWavesAds.AdLoadListener adLoadListener;
    /**
     * Created by startAdLoadFailedTimer; every ad-load callback clears its pending runnables so
     * the fallback winning screen is not shown twice.
     */
    private Handler adLoadFailedTimerhandler = null;
    private SWavesAds.EventListener incentiveVideoListener;
    private SWavesAds.EventListener displayVideoListener;

    /**
     * Armed by reset for each new quiz and disarmed by showFbBannerAd or win, so the banner
     * appears at most once per quiz and only after the player has been idle.
     */
    private boolean enableFbBannerAd = false;

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        metrics = getApplicationContext().getResources().getDisplayMetrics();
        availableAnswerPixel = Math.max((int)(metrics.density * availableAnswerDP), 60);

        btnShowAdmobAds = findViewById(R.id.btnShowAdmobAds);
        btnShowUnityAds = findViewById(R.id.btnShowUnityAds);
        btnShowFacebookAds = findViewById(R.id.btnShowFacebookAds);
        btnAdmobMediation = findViewById(R.id.btnAdmobMediation);

        // The four debug buttons forward to the ad helper's network-specific show calls only when
        // Config.IS_DEBUG_ADS is set; each checks ads for null because setupAds may not have run
        // when a tap arrives.
        if (Config.IS_DEBUG_ADS) {
            btnShowAdmobAds.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (ads != null) {
                        ads.showAdmobAds();
                    }
                }
            });

            btnShowUnityAds.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (ads != null) {
                        ads.showUnityAds();
                    }
                }
            });

            btnShowFacebookAds.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (ads != null) {
                        ads.showFacebookAds();
                    }
                }
            });

            btnAdmobMediation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The mediation test suite is launched with a fresh, empty ad request.
                    AdRequest adRequest = new AdRequest.Builder().build();
                    MediationTestSuite.setAdRequest(adRequest);
                    MediationTestSuite.launch(GameActivity.this);
                }
            });
        } else {
            // In normal builds the debug buttons are removed from layout entirely, not just
            // hidden.
            btnShowAdmobAds.setVisibility(View.GONE);
            btnShowUnityAds.setVisibility(View.GONE);
            btnShowFacebookAds.setVisibility(View.GONE);
            btnAdmobMediation.setVisibility(View.GONE);
        }
    }

    // Graphics Utilities Attributes
    private DisplayMetrics metrics = null;
    private int availableAnswerPixel = 0;

    /**
     * Queries the secure setting only when the cache is null or empty, so one successful lookup
     * serves every later call in the process.
     */
    public String getAndroidId(){
        if (androidId == null || androidId.length() == 0) {
            androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return androidId;
    }

    /**
     * Looks up the Messenger package; a missing package throws NameNotFoundException, which
     * becomes false. The result chooses the second share button's icon and whether askFBHelp uses
     * Messenger.
     */
    public boolean hasMessengerInstalled() {
        try {
            getPackageManager()
                    .getPackageInfo("com.facebook.orca", 0);
            Log.i("hasMessengerInstalled", " hasMessengerInstalled true");
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            Log.i("hasMessengerInstalled", " hasMessengerInstalled false");
            return false;
        }
    }

    /**
     * Returns true whenever there is any active network, without checking that it is connected; it
     * decides whether setupSpecialItems fetches fresh cross-sell buttons or restores cached ones.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null;
    }

    /**
     * Decodes a bitmap from the app's private files; returns null when the file is missing,
     * unreadable or not an image, and callers skip the button in that case.
     */
    private static Bitmap loadBitmap(Context context, String picName){
        Bitmap b = null;
        FileInputStream fis;
        try {
            fis = context.openFileInput(picName);
            b = BitmapFactory.decodeStream(fis);
            fis.close();
            Log.d("loadBitmap", "loadBitmap");
        }
        catch (FileNotFoundException e) {
            Log.d("loadBitmap", "file not found");
            e.printStackTrace();
        }
        catch (IOException e) {
            Log.d("loadBitmap", "io exception");
            e.printStackTrace();
        }
        return b;
    }

    /**
     * Writes the bitmap as PNG into the app's private files, replacing any earlier file of the
     * same name; the quality value has no effect because PNG is lossless.
     */
    private static void saveBitmap(Context context, Bitmap bmp, String picName){
        FileOutputStream fos;

        try{
            fos = context.openFileOutput(picName, Context.MODE_PRIVATE);
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
            Log.d("saveFile", "saved file");
        }
        catch (FileNotFoundException e){
            Log.d("saveFile", "file not found");
            e.printStackTrace();
        }
        catch (IOException e){
            Log.d("saveFile", "io exception");
            e.printStackTrace();
        }
    }

    /**
     * Scales a cross-sell image to the size of the skip button, rounds its corners and sets what a
     * tap opens. The skip button is measured from a separately inflated copy of the activity
     * layout, so its size is known even before the live view has been laid out.
     */
    private void setXSellButtonImagesAndLinks(ImageButton imageButton, Bitmap bitmap, final String clickUrl, final String deeplink) {
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.activity_game, null);
        Button skipQuestionButton = view.findViewById(R.id.skip_question);
        skipQuestionButton.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        bitmap = Bitmap.createScaledBitmap(bitmap, skipQuestionButton.getMeasuredWidth(), skipQuestionButton.getMeasuredHeight(), false);

        // Corner radius is a tenth of the scaled height; a 120-pixel-tall button gets 12-pixel
        // corners. If rounding throws, the square bitmap is kept.
        int radius = bitmap.getHeight() / 10;
        try {
            bitmap = ImageHelper.getRoundedCornerBitmap(bitmap, radius);
        }catch (Exception ex) {

        }

        imageButton.setImageBitmap(bitmap);
        final Context context = this;
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (deeplink == null || deeplink.length() == 0) {
                    if (clickUrl == null || clickUrl.length() == 0) {
                        return;
                    }
                    Uri uriUrl = Uri.parse(clickUrl);
                    Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
                    context.startActivity(launchBrowser);
                    return;
                }

                Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(deeplink);
                if (launchIntent != null) {
                    context.startActivity(launchIntent);
                } else {
                    try {
                        Intent implicit_intent = new Intent(Intent.ACTION_VIEW);
                        implicit_intent.setData(Uri.parse(deeplink));
                        context.startActivity(implicit_intent);
                    } catch (Exception e) {
                        if (clickUrl != null && clickUrl.length() != 0) {
                            Uri uriUrl = Uri.parse(clickUrl);
                            Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
                            context.startActivity(launchBrowser);
                        }
                    }
                }

            }
        });
    }

    /**
     * Downloads the image on the AsyncTask worker thread, then hands the result to
     * updateXSellButtonPostExecute on the main thread; a failed download passes a null bitmap
     * along.
     */
    private void updateXSellButton(final int buttonIdx, String imageUrl, final String clickUrl, final String deeplink) {
        try {
            AsyncTask<String, Void, Bitmap> xsellTask = new AsyncTask<String, Void, Bitmap>() {
                @Override
                protected Bitmap doInBackground(String... params) {
                    String urldisplay = params[0];
                    Bitmap icon = null;
                    InputStream in = null;
                    BufferedInputStream buf = null;
                    try {
                        URL url = new URL(urldisplay);
                        URLConnection urlConn = url.openConnection();
                        urlConn.connect();
                        in = urlConn.getInputStream();
                        buf = new BufferedInputStream(in);
                        icon = BitmapFactory.decodeStream( buf );
                        buf.close();
                        in.close();
                    } catch (Exception e) {
                        Log.e("Hub","Error getting the image from server : " + e.getMessage().toString());
                    }
                    return icon;
                }

                @Override
                protected void onPostExecute(Bitmap result) {
                    updateXSellButtonPostExecute(result, buttonIdx, clickUrl, deeplink);
                }
            };
            xsellTask.execute(imageUrl);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Only indexes 1 and 2 map to buttons; others are dropped. The image and its links are saved
     * under index-suffixed names (for index 2: "xButtonImg2", "xButtonUrl2", "xButtonDeeplink2"),
     * which setupSpecialItems reads back when it starts without a network.
     */
    private void updateXSellButtonPostExecute(Bitmap bitmap, int buttonIdx, String clickUrl, String deeplink) {
        ImageButton imButton;
        if (buttonIdx == 1) {
            imButton = xButton1;
        } else if (buttonIdx == 2) {
            imButton = xButton2;
        } else {
            return;
        }

        saveBitmap(GameActivity.this, bitmap, "xButtonImg" + buttonIdx);

        SharedPreferences sp = getSharedPreferences(GameActivity.class.getSimpleName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        editor.putString("xButtonUrl"+buttonIdx, clickUrl);
        editor.putString("xButtonDeeplink"+buttonIdx, deeplink);
        // commit writes synchronously, so the links are on disk before the button is wired.
        editor.commit();

        setXSellButtonImagesAndLinks(imButton, bitmap, clickUrl, deeplink);
    }

    private void hideFbBannerAd() {
        if (ads != null) {
            ViewGroup activityRootLayout = findViewById(R.id.activity_layout);
            ads.hideFbBannerAd(activityRootLayout);
        }
    }

    /**
     * One-shot: clears the flag before showing, so later idle timeouts for the same quiz do
     * nothing until reset arms it again.
     */
    private void showFbBannerAd() {
        Log.i("showFbBannerAd", "enableFbBannerAd:" + enableFbBannerAd);
        if (ads != null && enableFbBannerAd) {
            enableFbBannerAd = false;
            ViewGroup activityRootLayout = findViewById(R.id.activity_layout);
            ads.showFbBannerAd(activityRootLayout);
        }
    }

    /**
     * Created with the instance on the main thread, so runnables posted from the idle timer's
     * background thread run on the UI thread, where the ad view may be touched.
     */
    private final Handler fbBannerAdHandler = new Handler();
    final private Runnable showFbBannerAdRunnable = new Runnable() {
        @Override
        public void run() {
            showFbBannerAd();
        }
    };

    /**
     * Cancels any running timer, since a cancelled Timer cannot be reused, and schedules a fresh
     * one for 10,000 ms.
     */
    private void refreshIdleTimer() {
        if (idleTimer != null) {
            idleTimer.cancel();
        }

        idleTimer = new Timer();
        idleTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                fbBannerAdHandler.post(showFbBannerAdRunnable);
            }
        }, 10000);
    }

    @Override
    public void onUserInteraction(){
        refreshIdleTimer();
    }

    /**
     * Creates the billing helper only once; a failed setup is only logged and leaves the helper in
     * place.
     */
    private void initIab() {

        if (mHelper == null) {
            mHelper = new IapHelper(this, IAPHelper.IAP_BASE64_ENCODED_PUBLIC_KEY);
            mHelper.enableDebugLogging(true);
            mHelper.startSetup(new IapHelper.OnIabSetupFinishedListener() {
                @Override
                public void onIabSetupFinished(IabResult result) {
                    if (!result.isSuccess()) {
                        // Oh noes, there was a problem.
                        Log.i("GameActivity", "GameActivity mHelper setup failed");
                    }
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        callbackManager = CallbackManager.Factory.create();

        accessTokenTracker = new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(
                    AccessToken oldAccessToken,
                    AccessToken currentAccessToken) {
                accessToken = currentAccessToken;
            }
        };

        accessToken = AccessToken.getCurrentAccessToken();

        setContentView(R.layout.activity_game);
        initIab();
        _activity = this;

        skipQuestionButton = findViewById(R.id.skip_question);
        revealCharacterButton = findViewById(R.id.reveal_character);
        removeCharacterButton = findViewById(R.id.remove_character);
        xButton1 = findViewById(R.id.xbutton1);
        xButton1.setImageDrawable(getResources().getDrawable(R.drawable.twitter_button)); //default icon in res
        xButton2 = findViewById(R.id.xbutton2);
        // The second share button shows the Messenger icon when Messenger is installed and the
        // plain Facebook icon otherwise, matching the path askFBHelp takes.
        if(hasMessengerInstalled()){
            xButton2.setImageDrawable(getResources().getDrawable(R.drawable.fbmsg_button)); //default icon in res
        }else{
            xButton2.setImageDrawable(getResources().getDrawable(R.drawable.fb_button)); //default icon in res
        }
        menuButton = findViewById(R.id.sound_button);
        freeItemButton = findViewById(R.id.free_item_button);
        solvedTextView = findViewById(R.id.solved_text_view);
        lvTextView = findViewById(R.id.lv_text_view);
        // The free-item button stays hidden until reset decides to reveal it.
        freeItemButton.setVisibility(View.GONE);

        questionArea = findViewById(R.id.question_area);
        availableAnswerLine1 = findViewById(R.id.available_answers1);
        availableAnswerLine2 = findViewById(R.id.available_answers2);
        availableAnswerLine3 = findViewById(R.id.available_answers3);
        answerSpaceLine1 = findViewById(R.id.answer_space_line1);
        answerSpaceLine2 = findViewById(R.id.answer_space_line2);
        answerSpaceLine3 = findViewById(R.id.answer_space_line3);
        //Setup debug state and show debug UI
        DebugState.sharedState().initState(this);
        //Setup User State
        UserState.sharedState().initState(this);

        // Shows the splash screen and starts the content import; the rest of setup finishes when
        // the import thread signals back.
        importData();

        //Register Notification and login
        NotifRegister.sharedAPI().register(GameActivity.this, Config.SWAVES_APPID);
        if (appirater == null) {
            appirater = new Appirater(this);
        }
        appirater.appLaunched(true);
        // bind the service when activity created
        bindService(new Intent(this, NotifyService.class), mConnection, Context.BIND_AUTO_CREATE);

        setupAds();
    }

    private IRemoteService mBoundService;

    /**
     * When the notification service connects, it is told which component launched this activity;
     * drawQuestion then sends it each quiz as JSON. mBoundService stays null until this callback
     * runs and becomes null again on disconnect.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        // Called when the connection with the service is established
        public void onServiceConnected(ComponentName className, IBinder iservice) {
            mBoundService = IRemoteService.Stub.asInterface(iservice);
            try {
                mBoundService.setResultComponent(getIntent().getComponent().getPackageName(), getIntent().getComponent().getClassName());
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        // Called when the connection with the service disconnects unexpectedly
        public void onServiceDisconnected(ComponentName className) {
            mBoundService = null;
        }
    };

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (isWinningScreenOpened) {
            hideSystemUI(winningScreen.getWindow());
        } else {
            hideSystemUI(null);
        }
        RestAPIHelper.access(getAndroidId(), fbid);

        if (finishedScreen != null && finishedScreen.isShowing()) {
            importData();
        }

        AppEventsLogger.activateApp(this, Config.FB_APPID);
        appirater.appEnteredForeground(true);
        if (ads != null) {
            ads.onResume();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbind from the service when the client no longer needs it
        unbindService(mConnection);
        if (ads != null) {
            ads.onPause();
        }
        accessTokenTracker.stopTracking();
        if (idleTimer != null) {
            idleTimer.cancel();
        }
        if (soundPool != null) {
            soundPool.release();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 100) {
            Log.d("PurchaseActivity", "GOT IT");
            Log.d("PurchaseActivity", "" + requestCode);
            refreshItems();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus)
            hideSystemUI(null);
    }

    /**
     * While false, hideSystemUI returns at once, so every immersive-mode call in this class has no
     * effect.
     */
    private boolean isEnableImmersiveMode = false;

    /**
     * Dialogs have their own decor view, so callers pass the dialog's window; null means the
     * activity's own window.
     */
    private void hideSystemUI(@Nullable Window aWindow) {
        if (!isEnableImmersiveMode) {
            return;
        }
        Window window = aWindow;
        if (window == null) {
            window = getWindow();
        }

        View decorview = window.getDecorView();

        int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        decorview.setSystemUiVisibility(uiOptions);
    }

    /**
     * Shows the cross-sell prompt at most once per 4 hours (4*60*60*1000 = 14,400,000 ms). The
     * expiry is stored before the request, so a failed request also waits out the period; the
     * default of -1 lets the first run through.
     */
    private void xsellPrompt() {
        /* pop up dialog */
        SharedPreferences prefs = getSharedPreferences(GameActivity.class.getSimpleName(), Context.MODE_PRIVATE);
        long xsellPromptExpire = prefs.getLong("XSELL_PROMPT_EXPIRY", -1);
        long now = System.currentTimeMillis();

        if (now > xsellPromptExpire) {
            SharedPreferences sp =
                    getSharedPreferences(GameActivity.class.getSimpleName(),
                            Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putLong("XSELL_PROMPT_EXPIRY", now + 4*60*60*1000);
            editor.commit();

            String reqUrl = String.format("%s://%s/%s?client=%s",
                    Config.PROTOCOL,
                    Config.ENDPOINT,
                    Config.XSELL_EP,
                    Config.CLIENT);

            AsyncHttpClient client = new AsyncHttpClient();
            client.get(reqUrl, new AsyncHttpResponseHandler(){
                @Override
                public void onSuccess(String response) {
                    try {
                        JSONObject xRes = new JSONObject(response);
                        int status = Integer.parseInt(xRes.getString("status"));
                        if (status == 1) {
                            String name = xRes.has("name") ? xRes.getString("name") : "";
                            String message = xRes.has("message") ? xRes.getString("message") : String.format(GameActivity.this.getString(R.string.enjoy_download), name);
                            final String xsellURL = xRes.has("url") ? xRes.getString("url") : "";
                            final String deeplink = xRes.has("deeplink") ? xRes.getString("deeplink") : "";
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(GameActivity.this);
                            alertDialogBuilder.setMessage(message);
                            alertDialogBuilder.setPositiveButton(GameActivity.this.getString(R.string.ok),
                                    new DialogInterface.OnClickListener() {
                                        // Same fallback order as the cross-sell buttons, except
                                        // that an empty deeplink always opens xsellURL, even when
                                        // that is empty too.
                                        public void onClick(DialogInterface arg0, int arg1) {
                                            if (deeplink == null || deeplink.length() == 0) {
                                                Intent implicit_intent = new Intent(Intent.ACTION_VIEW);
                                                implicit_intent.setData(Uri.parse(xsellURL));
                                                startActivity(implicit_intent);
                                                return;
                                            }

                                            Intent launchIntent = getPackageManager().getLaunchIntentForPackage(deeplink);
                                            if (launchIntent != null) {
                                                startActivity(launchIntent);
                                            } else {
                                                try {
                                                    Intent implicit_intent = new Intent(Intent.ACTION_VIEW);
                                                    implicit_intent.setData(Uri.parse(deeplink));
                                                    startActivity(implicit_intent);
                                                } catch (Exception e) {
                                                    Intent implicit_intent = new Intent(Intent.ACTION_VIEW);
                                                    implicit_intent.setData(Uri.parse(xsellURL));
                                                    startActivity(implicit_intent);
                                                }
                                            }

                                        }
                                    });
                            alertDialogBuilder.setNegativeButton(GameActivity.this.getString(R.string.cancel),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                            AlertDialog alertDialog = alertDialogBuilder.create();
                            alertDialog.show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Prepares a new round. The collections are recreated first because the layout steps append to
     * them, and drawQuestion may set currentQuiz to null after showing the finished screen, in
     * which case no layout is built.
     */
    private void reset() {
        // Reset question list
        startTime = new Date();  //fire time
        timePassed = 0;
        userAnswer = new HashMap<Integer, String>();
        answerHolder = new ArrayList<Button>();
        answerSpaceHolder = new ArrayList<Button>();

        refreshStatus();
        refreshItems();
        drawQuestion();

        if (currentQuiz == null) {
            return;
        }

        alignQuestion();
        prepareAnswerSpace();
        alignAnswerSpace();
        prepareAnswer();
        preparePossibleAnswer();
        alignPossibleAnswer();

        // The banner from the previous quiz is hidden and re-armed, and the idle countdown starts
        // again for the new quiz.
        hideFbBannerAd();
        enableFbBannerAd = true;
        refreshIdleTimer();

        Quiz prevQuiz = currentQuiz;
        hideFreeItemButton();
        // For a non-paying player with at least ten solves and a cached video ad, the free-item
        // button slides in after two seconds, but only if mediation is ready by then.
        if (UserState.sharedState().getUser().getPaidUser() == 0
                && currentQuiz != null
                && currentQuiz.getQid().equals(prevQuiz.getQid())
                && UserState.sharedState().getUser().getSolved() >= 10
                && ads.hasCachedVideoAds()) {
            freeItemButton.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (ads.isMediationReady())
                        showFreeItemButton();
                }
            }, 2000);

        }
    }

    /**
     * Shows the solved count and level; from 1,000 solves the counter drops to size 11 so four
     * digits fit.
     */
    public void refreshStatus() {
        solvedTextView.setText(Long.toString(UserState.sharedState().getUser().getSolved()));
        lvTextView.setText(getString(R.string.level)+" "+ Long.toString(currentLevel()));
        if (UserState.sharedState().getUser().getSolved() >= 1000) {
            solvedTextView.setTextSize(11);
        }
    }

    /**
     * Mirrors the skip, reveal and remove counts onto the three item buttons; called after every
     * change to them.
     */
    public void refreshItems() {
        skipQuestionButton.setText(Long.toString(UserState.sharedState().getUser().getSkipCount()));
        revealCharacterButton.setText(Long.toString(UserState.sharedState().getUser().getStarCount()));
        removeCharacterButton.setText(Long.toString(UserState.sharedState().getUser().getDeleteCount()));
    }

    /**
     * Builds the help-center query from app, OS, content version, device id, model and solved
     * count. The quiz id is added only while a quiz is showing, and the game version only when the
     * package lookup succeeds.
     */
    private String getHelpCenterLink() {
        String params = String.format("appid=%s&appName=%s&os=%s&osVersion=%s&dbVersion=%s&uid=%s&deviceModel=%s&solved=%s",
                Config.SWAVES_APPID,
                getString(R.string.app_name),
                Config.CLIENT, Build.VERSION.RELEASE,
                Integer.toString(quizContentVersion),
                getAndroidId(),
                Build.MODEL,
                Long.toString(UserState.sharedState().getUser().getSolved()));
        Quiz quiz = currentQuiz;
        if (quiz != null) {
            params = String.format("%s&qid=%s", params, quiz.getQid());
        }

        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;
            params = String.format("%s&gameVersion=%s", params, version);
        } catch (Exception e){}

        return Config.LINK_HELP_CENTER + "?" + params;
    }

    /**
     * Builds the side menu opened by menuButton. The sound toggle stores 1 or 0 and saves at once;
     * playAudio plays only when the stored value is exactly 1.
     */
    private void setupSideMenu() {
        sideMenu = new SideMenu(this);
        sideMenu.setTrigger(menuButton);

        //BaseMenuItem
        MenuItem helpCenter = new BaseMenuItem(this, getString(R.string.help_center), R.drawable.menu_icon_help);
        helpCenter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the mail app on the support address, but only when some app can handle a
                // mailto intent; otherwise the tap does nothing.
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse("mailto:" + "support@help.example"));
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                }
            }
        });
        sideMenu.addItem(helpCenter);

        //UrlMenuItem
        MenuItem fbPage = new UrlMenuItem(this, getString(R.string.facebook), R.drawable.menu_icon_fb, Config.LINK_FACEBOOK);
        sideMenu.addItem(fbPage);

        //UrlMenuItem
        MenuItem twitterPage = new UrlMenuItem(this, getString(R.string.twitter), R.drawable.menu_icon_twitter, Config.LINK_TWITTER);
        sideMenu.addItem(twitterPage);

        //ToggleMenuItem
        boolean isSoundOn = UserState.sharedState().getUser().getSound() > 0;
        MenuItem turnOnSound = new ToggleMenuItem(this, getString(R.string.sound), R.drawable.menu_icon_sound, isSoundOn, new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    UserState.sharedState().getUser().setSound(1);
                } else {
                    UserState.sharedState().getUser().setSound(0);
                }
                UserState.sharedState().saveState();
            }
        });
        sideMenu.addItem(turnOnSound);

        sideMenu.refresh();

        /* Refresh menu list when open,
         * so the toggle state will sync with
         * the state which set by trigger
         */
        sideMenu.setOnOpenListener(new SideMenu.OnOpenListener() {
            @Override
            public void onOpen() {
                sideMenu.refresh();
            }
        });
    }

    /**
     * Creates the ad helper and its listeners. After an interstitial is requested in win,
     * whichever comes first (a load failure, the ad closing, or the 2.5-second fallback timer)
     * shows the winning screen and clears the listener; a successful load only cancels the timer
     * and waits for the close.
     */
    private void setupAds() {
        ads = new SWavesAds();
        ads.init(this);

        adLoadListener = new SWavesAds.AdLoadListener() {
            @Override
            public void onAdLoaded() {
                Log.i("adLoadListener", "onAdLoaded");
                if (adLoadFailedTimerhandler != null) {
                    adLoadFailedTimerhandler.removeCallbacksAndMessages(null);
                }
            }

            @Override
            public void onAdFailedToLoad() {
                Log.i("adLoadListener", "onAdFailedToLoad");
                if (adLoadFailedTimerhandler != null) {
                    adLoadFailedTimerhandler.removeCallbacksAndMessages(null);
                }
                prepareWinningScreen();
                ads.clearAdLoadListener();
            }

            @Override
            public void onAdClosed() {
                prepareWinningScreen();
                if (adLoadFailedTimerhandler != null) {
                    adLoadFailedTimerhandler.removeCallbacksAndMessages(null);
                }
                Log.i("adLoadListener", "onAdClosed");
                ads.clearAdLoadListener();
            }
        };

        incentiveVideoListener = new SWavesAds.EventListener() {

            // A completed rewarded video grants one remove, saves it, updates the buttons and
            // hides the offer.
            @Override
            public void onReward() {
                {
                    long deletes = UserState.sharedState().getUser().getDeleteCount() + 1;
                    UserState.sharedState().getUser().setDeleteCount(deletes);
                    UserState.sharedState().saveState();
                    _activity.refreshItems();
                    Toast.makeText(GameActivity.this, R.string.get_free_remove_msg, Toast.LENGTH_LONG).show();
                    hideFreeItemButton();
                }
            }

            @Override
            public void onOpen() {
                Log.i(getClass().getSimpleName(), "Ad Open");
            }

            @Override
            public void onClose() {
                Log.i(getClass().getSimpleName(), "Ad Close");
                hideFreeItemButton();
                if (freeItemScreen != null)
                    freeItemScreen.dismiss();
            }
        };

        // Listener installed for the unrewarded video shown in win; every callback is
        // intentionally empty.
        displayVideoListener = new SWavesAds.EventListener() {
            @Override
            public void onReward() {

            }

            @Override
            public void onOpen() {
            }

            @Override
            public void onClose() {
            }
        };

        freeItemButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prepareAndShowFreeItemScreen();
            }
        });
    }

    /**
     * Makes the button visible before starting the slide-down, since an animation on a GONE view
     * is not drawn.
     */
    protected void showFreeItemButton() {
        freeItemButton.setVisibility(View.VISIBLE);
        Animation anim = AnimationUtils.loadAnimation(GameActivity.this, R.anim.anim_slidedown);
        freeItemButton.startAnimation(anim);
    }

    /**
     * Clears any running slide animation before hiding, since a view with an active animation can
     * stay drawn after being set to GONE. Any open free-item dialog is closed too.
     */
    protected void hideFreeItemButton() {
        freeItemButton.clearAnimation();
        freeItemButton.setVisibility(View.GONE);
        if (freeItemScreen != null) {
            freeItemScreen.dismiss();
        }
    }

    /**
     * Loads content off the main thread and finishes setup on it. The handler is created here on
     * the main thread, so handleMessage runs on the UI thread once the worker sends its message.
     * The worker sends that message in every case, so the splash always closes.
     */
    private void importData() {
        splash(); // show splash screen
        final android.os.Handler mHandler =  new android.os.Handler(){
            @Override
            public void handleMessage(Message msg) {
                // Setup order matters: the winning screen, menu, sounds, animations and item
                // listeners must exist before reset draws the first quiz and before the splash is
                // dismissed.
                initWinningScreen();
                setupSideMenu();
                setupAudio();
                setupAnimation();
                setupSpecialItems();
                reset();
                splashScreen.dismiss();
                prepareAndShowFBConnectScreen();

                xsellPrompt();
                hideSystemUI(null);
            }
        };

        new Thread(new Runnable() {
            public void run() {
                // START check device DB version
                Boolean needUpdate = true;
                try {
                    FileInputStream fis = openFileInput("dbContentVersion");
                    InputStreamReader isr = new InputStreamReader(fis);
                    BufferedReader bufferedReader = new BufferedReader(isr);
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        sb.append(line);
                    }

                    // The stored text is compared to the constant as a string; a file holding "5"
                    // matches the current version and skips the update.
                    needUpdate = sb.toString().equals(Integer.toString(DB_CONTENT_VERSION)) ? false : true;
                    fis.close();

                    // START check device quiz version
                    fis = openFileInput("quizContentVersion");
                    isr = new InputStreamReader(fis);
                    bufferedReader = new BufferedReader(isr);
                    sb = new StringBuilder();
                    while ((line = bufferedReader.readLine()) != null) {
                        sb.append(line);
                    }
                    quizContentVersion = Integer.parseInt(sb.toString());
                    // END check device quiz version
                    fis.close();
                } catch (IOException e) {
                    quizContentVersion = 0;
                }
                // if in the case the DB update is needed
                if (needUpdate || quizContentVersion < QUIZ_CONTENT_INIT_VERSION) {
                    InputStream inputStream = getResources().openRawResource(R.raw.quizset);
                    try {
                        String jsonTxt = Tools.convertStreamToString(inputStream);
                        JSONArray jsonQuizset = new JSONArray(jsonTxt);
                        updateQuizContent(QUIZ_CONTENT_INIT_VERSION, jsonQuizset);
                    } catch (JSONException e) {
                        // Parsing error
                        Log.e(getClass().getSimpleName(), "JSON parser failed");
                        e.printStackTrace();
                    } catch (IOException e) {
                        // conversion error
                        Log.e(getClass().getSimpleName(), "Failed to convert input stream into string");
                    }

                    // The words map is only extended: existing mappings are left alone and only
                    // unseen ones are inserted.
                    inputStream = getResources().openRawResource(R.raw.wordsmap);
                    try {
                        String jsonTxt = Tools.convertStreamToString(inputStream);
                        JSONArray wordsmapJson = new JSONArray(jsonTxt);
                        updateWordsMap(QUIZ_CONTENT_INIT_VERSION, wordsmapJson);
                    } catch (JSONException e) {
                        // Parsing error
                        Log.e(getClass().getSimpleName(), "JSON parser failed");
                        e.printStackTrace();
                    } catch (IOException e) {
                        // conversion error
                        Log.e(getClass().getSimpleName(), "Failed to convert input stream into string");
                    }
                }

                // START endpoint check server's update on sync module
                if (Tools.connectedToNetwork()) {
                    try {
                        // Asks the server for questions newer than the local quiz version for this
                        // app id.
                        String urlString = String.format("%s://%s/%s?current_version=%s&appid=%s",
                                Config.PROTOCOL,
                                Config.ENDPOINT,
                                Config.QUIZ_UPDATE_EP,
                                quizContentVersion,
                                Config.SWAVES_APPID);

                        // In debug mode the test endpoint is used, and a debug version above zero
                        // replaces the real one so a chosen range can be fetched.
                        if(DebugState.sharedState().isDebug()) {
                            Long version = DebugState.sharedState().getVersion() >0 ? DebugState.sharedState().getVersion() : quizContentVersion;
                            urlString = String.format("%s://%s/%s?current_version=%s&appid=%s",
                                    Config.PROTOCOL,
                                    Config.ENDPOINT,
                                    Config.QUIZ_UPDATE_TEST_EP,
                                    version,
                                    Config.SWAVES_APPID);
                        }

                        HttpClient httpclient = new DefaultHttpClient();
                        HttpGet request = new HttpGet(urlString);
                        ResponseHandler<String> responseHandler = new BasicResponseHandler();
                        // BasicResponseHandler throws for HTTP status 300 or above; that, a
                        // missing field or bad JSON all land in the catch below and leave the
                        // local content unchanged.
                        String reqString = httpclient.execute(request, responseHandler);
                        JSONObject jsonObject = new JSONObject(reqString);
                        int response_status = jsonObject.getInt("status");
                        // check status response if only
                        if (response_status == 1) {
                            // queried remote version
                            int remote_version = jsonObject.getInt("version");
                            // queried question array
                            JSONArray jsonQuizset = jsonObject.getJSONArray("questions");
                            // update content version
                            updateQuizContent(remote_version, jsonQuizset);
                        }
                    } catch (Exception e) {
                        Log.e("GameActivity", e.getMessage());
                    }
                }
                // Sent in every case, success or failure, so the UI setup always runs.
                mHandler.sendEmptyMessage(0);
            }
        }).start();
    }

    /**
     * Upserts quizzes by qid: unknown ones are created with done set to 0, while known ones get
     * their content refreshed and keep their done flag. The version files are written only after
     * both database writes, so an exception before that leaves the old versions and the next start
     * tries again.
     */
    private void updateQuizContent(int contentVersion, JSONArray jsonQuizset) throws JSONException, IOException {
        QuizDataHandler qdh = new QuizDataHandler(GameActivity.this);
        // START updating questions via json file
        List<Quiz> newQuizList = new ArrayList<>();
        List<Quiz> updatingQuizList = new ArrayList<>();
        for(int i=0;i<jsonQuizset.length();i++){
            JSONObject quiz = jsonQuizset.getJSONObject(i);
            Quiz foundQuiz = qdh.findQuizByQid(quiz.getString("qid"));
            if(foundQuiz==null){
                Quiz quizObj = new Quiz();
                quizObj.setQid(quiz.getString("qid"));
                quizObj.setWord(quiz.getString("word"));
                quizObj.setAnswer(quiz.getString("answer"));
                quizObj.setLevel(quiz.getLong("level"));
                quizObj.setDisplay(quiz.getString("display"));
                // The imgids array is joined with commas and its quotes stripped, so ["12","7"]
                // becomes 12,7, the form alignQuestion splits.
                quizObj.setImgids(quiz.getJSONArray("imgids").join(",").replaceAll("\"",""));
                quizObj.setQnum(quiz.getLong("qnum"));
                // Category is optional; a quiz without one keeps its current value.
                try {
                    quizObj.setCategory(quiz.getString("category"));
                } catch (JSONException e) {

                }
                quizObj.setDone(0);
                newQuizList.add(quizObj);
            }else{
                foundQuiz.setQid(quiz.getString("qid"));
                foundQuiz.setWord(quiz.getString("word"));
                foundQuiz.setAnswer(quiz.getString("answer"));
                foundQuiz.setLevel(quiz.getLong("level"));
                foundQuiz.setDisplay(quiz.getString("display"));
                foundQuiz.setImgids(quiz.getJSONArray("imgids").join(",").replaceAll("\"",""));
                foundQuiz.setQnum(quiz.getLong("qnum"));
                try {
                    foundQuiz.setCategory(quiz.getString("category"));
                } catch (JSONException e) {

                }
                updatingQuizList.add(foundQuiz);
            }
        }

        if (newQuizList.size() > 0)
            qdh.createQuizes(newQuizList);
        if (updatingQuizList.size() > 0)
            qdh.updateQuizes(updatingQuizList);

        FileOutputStream fos = openFileOutput("dbContentVersion", Context.MODE_PRIVATE);
        fos.write(Integer.toString(DB_CONTENT_VERSION).getBytes());
        fos.close();
        fos = openFileOutput("quizContentVersion", Context.MODE_PRIVATE);
        fos.write(Integer.toString(contentVersion).getBytes());
        fos.close();
        quizContentVersion = contentVersion;
    }

    /**
     * Inserts only mappings not yet stored, with each entry's words joined by newlines; the
     * version argument is not written anywhere.
     */
    private void updateWordsMap(int contentVersion, JSONArray jsonWordsmap) throws JSONException, IOException {
        WordsMapHandler wmh = new WordsMapHandler(GameActivity.this);
        List<WordsMap> newWordsMapList = new ArrayList<>();
        for(int i=0;i<jsonWordsmap.length();i++) {
            JSONObject jsonWordsMapObj = jsonWordsmap.getJSONObject(i);
            WordsMap wordsmap = wmh.findByMapping(jsonWordsMapObj.getString("mapping"));
            if (wordsmap == null) {
                WordsMap newWordsMapObj = new WordsMap();
                newWordsMapObj.setWords(jsonWordsMapObj.getJSONArray("words").join("\n").replaceAll("\"", ""));
                newWordsMapObj.setMapping(jsonWordsMapObj.getString("mapping"));
                newWordsMapList.add(newWordsMapObj);
            }
        }
        wmh.batchCreate(newWordsMapList);
    }

    /**
     * Chooses the quiz for the current solved count. Levels 1 to 5 take the ordered list at index
     * solved. Higher levels shuffle their list with a seed from the user's key hash, so the same
     * input list always gives the same order for that player, and take index solved minus the
     * level's starting count.
     */
    private void drawQuestion() {
        QuizDataHandler qdh = new QuizDataHandler(GameActivity.this);
        List<Quiz> quizList;
        if (currentLevel() > 5) {
            quizList = qdh.findAllNewQuiz(currentLevel());
        } else {
            quizList = qdh.findOrderedNewQuiz();  //sequentially
        }
        int index;
        // When the player has solved as many quizzes as exist, the finished screen is shown and
        // the service is told there is no current quiz.
        if (qdh.getGlobalQuizCount() <= UserState.sharedState().getUser().getSolved()) {
            Log.e(getClass().getSimpleName(), "NO QUIZZZZZZ");
            prepareAndShowFinishedScreen();
            currentQuiz = null;
            try {
                mBoundService.setQuiz("");
            } catch(Exception e) {
            }
            return;
        }
        if (currentLevel() > 5) {
            // Fisher-Yates shuffle: each position i swaps with a random position from i to n-1.
            Random rnd = new Random(UserState.sharedState().getUser().getKeyHash());
            int n = quizList.size();
            for (int i = 0; i < n; i++) {
                int change = i + rnd.nextInt(n - i);
                Collections.swap(quizList, i, change);
            }
            int checkPoint = 75;
            if(UserState.sharedState().getUser().getSolved() >=150) {
                // Start of the current 40-quiz level band: 160 solved gives ((160-150)/40)*40+150
                // = 150, so index 10; 120 solved falls in the 110 band, also index 10.
                checkPoint = (int)(((UserState.sharedState().getUser().getSolved() - 150)/40)*40 + 150);
            }else if (UserState.sharedState().getUser().getSolved() >= 110) {
                checkPoint = 110;
            }
            index = (int)(UserState.sharedState().getUser().getSolved() - checkPoint);
        } else {
            index = (int)UserState.sharedState().getUser().getSolved();
        }

        try {
            currentQuiz = quizList.get(index);
            quizQA = new QuizQA(Config.LANG, currentQuiz, this);
        } catch (IndexOutOfBoundsException e) {
            Log.e(getClass().getSimpleName(), "NO QUIZZZZZZ");
            prepareAndShowFinishedScreen();
            currentQuiz = null;
            try {
                mBoundService.setQuiz("");
            } catch(Exception e2) {
            }
            return;
        }

        // Passes the quiz to the notification service as JSON so it can refer to the question
        // being played.
        if (mBoundService != null && currentQuiz != null) {
            try {
                JSONObject quiz = new JSONObject();
                quiz.put("qid", currentQuiz.getQid());
                quiz.put("word", currentQuiz.getWord());
                quiz.put("answer", currentQuiz.getAnswer());
                quiz.put("level", currentQuiz.getLevel());
                quiz.put("display", currentQuiz.getDisplay());
                quiz.put("qnum", currentQuiz.getQnum());
                mBoundService.setQuiz(quiz.toString());
            } catch(Exception e) {
            }

        }
    }

    /**
     * Fills the question area with one emoji image per id, each sized to an equal share of the
     * width. For example, a 600x300 area with three images gives 600/3-20 = 180 wide and 280 tall,
     * squared to 180. Before layout the area measures 0, so the negative results fall back to 100.
     */
    private void alignQuestion() {
        if (currentQuiz == null)
            return;
        int prefixImageWidth;
        int prefixImageHeight;
        questionArea.removeAllViews();
        String[] images = currentQuiz.getImgids().split(",");
        LinearLayout.LayoutParams prefixParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        prefixParams.setMargins(10, 0, 10, 0);
        int tmpWidth = (questionArea.getWidth()/images.length)-20;
        int tmpHeight = questionArea.getHeight()-20;
        if (tmpWidth < 0) {
            tmpWidth = 100;
        }

        if (tmpHeight < 0) {
            tmpHeight = 100;
        }
        prefixImageWidth = tmpWidth;
        prefixImageHeight = tmpHeight;
        prefixImageWidth = Math.min(prefixImageWidth, prefixImageHeight);
        prefixImageHeight = prefixImageWidth;
        for (int i = 0; i < images.length; i++) {
            ImageView img = new ImageView(this);
            img.setMaxWidth(Math.max(100, prefixImageWidth));
            img.setMaxHeight(Math.max(100, prefixImageHeight));
            img.setAdjustViewBounds(true);
            img.setLayoutParams(prefixParams);
            // Each id is resolved by name to the drawable "emoji_set_" plus the id.
            img.setImageResource(getResources().getIdentifier("emoji_set_" + images[i], "drawable", getPackageName()));
            questionArea.addView(img);
        }
    }

    /**
     * Expands each {n} in the display text into n underscores, so "{3} {2}" becomes "___ __".
     */
    private void prepareAnswerSpace() {
        Pattern p = Pattern.compile("\\{(\\d+)\\}");
        Matcher m = p.matcher(currentQuiz.getDisplay());
        String question = currentQuiz.getDisplay();
        while (m.find()) {
            StringBuilder strBuilder = new StringBuilder();
            for (int i = 0; i < Integer.parseInt(m.group(1)); i++) {
                strBuilder.append(underScore);
            }
            question = question.replace(m.group(0), strBuilder.toString());
        }
        normalizedQuestion = question;
    }

    /**
     * Lays out the question text and blank boxes across up to three rows by greedy word wrap
     * against the screen width. A run of k boxes is estimated as k box widths plus k-1 half-box
     * gaps; with 60-pixel boxes, 4 boxes take 4*60+3*30 = 330 pixels.
     */
    private void alignAnswerSpace() {
        //count how many space char per line required to display
        int spaceWidth = ((BitmapDrawable)getResources().getDrawable(R.drawable.letterbox_bg)).getBitmap().getWidth();
        List<Integer> wordWidth = new ArrayList<Integer>();
        String[] words = normalizedQuestion.split(" ");
        for (String word : words) {
            if (word.length() == 0) {
                continue;
            }
            if (word.charAt(0) == '_') {
                wordWidth.add(word.length() * spaceWidth + (word.length()-1)*spaceWidth/2);
            } else {
                TextView wordView = new TextView(this);
                wordView.setText(word);
                wordView.measure(0, 0);
                wordWidth.add(wordView.getMeasuredWidth());
            }
        }
        int spaceSize = spaceWidth / 2;
        //separate the longest string can fit into a line
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int screenWidth = displaymetrics.widthPixels;
        int currentLineWidth = 0, lineNumber = 1, totalCharNum = 0;
        List<Integer> lineWidth = new ArrayList<Integer>();
        List<String> lines = new ArrayList<String>();
        for (String word : words) {
            int wordCursorForward = wordWidth.get(totalCharNum);
            // The first word on a row is added without spacing and later words add a half-box
            // space. With a 1080-pixel screen, 30-pixel spaces and words of 330, 300 and 500: row
            // one takes 330, then 660, and 500 starts a second row because 660+500+30 exceeds
            // 1080.
            if (currentLineWidth + wordCursorForward + spaceSize > screenWidth) {
                lineNumber++;
                currentLineWidth = wordCursorForward;
                lines.add(word);
                lineWidth.add(wordCursorForward);
            } else {
                if (lines.size() == lineNumber) {
                    currentLineWidth += wordCursorForward + spaceSize;
                    lines.set(lineNumber-1, String.format("%s %s", lines.get(lineNumber-1), word));
                    lineWidth.set(lineNumber-1, currentLineWidth);
                } else {
                    currentLineWidth += wordCursorForward;
                    lines.add(word);
                    lineWidth.add(currentLineWidth);
                }
            }
            totalCharNum++;
        }
        // Only three row views exist: after the second row everything lands in the third, so a
        // fourth or later wrapped line is appended to the third row.
        answerSpaceLine1.removeAllViews();
        answerSpaceLine2.removeAllViews();
        answerSpaceLine3.removeAllViews();
        LinearLayout currentLine = answerSpaceLine1;
        lineNumber = 1;
        for (String line : lines) {
            String[] chars = line.split(" ");
            for (String character : chars) {
                if (character.length() == 0) {
                    continue;
                }
                if (character.charAt(0) == '_') {
                    for (int i=0; i<character.length(); i++) {
                        Button btn = new Button(this);
                        // A freshly created button has no layout params, so a square box the size
                        // of the background image is made; weight 1 lets boxes share a crowded
                        // row.
                        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) btn.getLayoutParams();
                        if (layoutParams==null) {
                            layoutParams = new LinearLayout.LayoutParams(spaceWidth, spaceWidth);
                        }
                        layoutParams.leftMargin = 4;
                        layoutParams.rightMargin = 4;
                        layoutParams.weight = 1;
                        btn.setLayoutParams(layoutParams);
                        btn.setTextAppearance(this, R.style.answer_space_text);
                        btn.setBackgroundResource(R.drawable.letterbox_bg);
                        btn.setIncludeFontPadding(false);
                        btn.setPadding(0, -10, 0, -10);
                        // Boxes are added to answerSpaceHolder in the same reading order as the
                        // answer letters, which keeps box index and answer position aligned.
                        btn.setOnClickListener(answerSpaceAction);
                        currentLine.addView(btn);
                        answerSpaceHolder.add(btn);
                    }
                } else {
                    TextView charView = new TextView(this);
                    charView.setText(character);
                    charView.setTextAppearance(this, R.style.answer_space_text);
                    charView.setPadding(5, 0, 5, 0);
                    currentLine.addView(charView);
                }
                // A one-space text view follows every token to separate words and box runs.
                TextView spaceView = new TextView(this);
                spaceView.setText(" ");
                spaceView.setTextAppearance(this, R.style.answer_space_text);
                spaceView.setPadding(2, 0, 2, 0);
                currentLine.addView(spaceView);
            }
            if (lineNumber==1) {
                currentLine = answerSpaceLine2;
            }
            if (lineNumber==2) {
                currentLine = answerSpaceLine3;
            }
            lineNumber += 1;
        }
    }

    private void prepareAnswer() {
        normalizedAnswer = quizQA.getNormalizedAnswer();
    }

    /**
     * Takes the candidate letters and the removable letters from the quiz helper built in
     * drawQuestion, so it must run after drawQuestion in reset.
     */
    private void preparePossibleAnswer() {
        answerMappingList = quizQA.getAnswerList();
        rubbishAnswerList = quizQA.getRubbishList();
    }

    /**
     * Builds one button per candidate letter, seven per row. Margins are 4 pixels at exactly 320
     * dpi and 2 otherwise, added to each side. Each button starts tagged NORMAL.
     */
    private void alignPossibleAnswer() {
        availableAnswerLine1.removeAllViews();
        availableAnswerLine2.removeAllViews();
        availableAnswerLine3.removeAllViews();
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int margin = 0;
        if (metrics.densityDpi == 320) {
            margin = 4;
        } else {
            margin = 2;
        }

        LinearLayout targetLine = availableAnswerLine1;
        for (int i=0; i<answerMappingList.size(); i++) {
            if (i==kAnswersPerLine) {
                targetLine = availableAnswerLine2;
            }
            if (i==kAnswersPerLine*2) {
                targetLine = availableAnswerLine3;
            }
            Button btn = new Button(this);
            btn.setText(answerMappingList.get(i));
            btn.setBackgroundResource(R.drawable.letter_button);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) btn.getLayoutParams();
            if (layoutParams==null) {
                layoutParams = new LinearLayout.LayoutParams(availableAnswerPixel, availableAnswerPixel);
            }
            layoutParams.leftMargin += margin;
            layoutParams.rightMargin += margin;
            layoutParams.weight = 1;
            btn.setLayoutParams(layoutParams);
            btn.setTextAppearance(this, R.style.answer_text);
            btn.setTag(R.string.tag_status, STATUS_NORMAL);
            btn.setOnClickListener(possibleAnswerAction);
            btn.setIncludeFontPadding(false);
            btn.setPadding(0, -10, 0, -10);
            targetLine.addView(btn);
            answerHolder.add(btn);
        }
        // When the letters do not reach the third row, that row gets the height of one letter
        // image, so the board keeps the same height for short letter sets.
        if (!(targetLine == availableAnswerLine3)) {
            Drawable drawable = getResources().getDrawable(R.drawable.letterbtn_bg);
            Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
            availableAnswerLine3.setMinimumHeight(bitmap.getHeight());
        }
    }

    /**
     * Tapping a filled box sends its letter back to its candidate button and frees that index in
     * userAnswer. Letters placed by the reveal item are locked and ignored. Afterwards every
     * unlocked box returns to the normal style, clearing any wrong-answer style from lose().
     */
    private View.OnClickListener answerSpaceAction = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Button btn = (Button) v;
            Button referenceAnswer = (Button) btn.getTag(R.string.tag_reference);
            if (btn.getText() == null || btn.getText() == ""
                    || referenceAnswer == null || referenceAnswer.getTag(R.string.tag_status).equals(STATUS_CONFIRMED)) {
                // do nothing for answered or correct already
                return;
            }
            btn.setText("");
            for (int i = 0; i < answerSpaceHolder.size(); i++) {
                if (!(answerSpaceHolder.get(i) == btn)) {
                    continue;
                }
                referenceAnswer = (Button) answerSpaceHolder.get(i).getTag(R.string.tag_reference);
                referenceAnswer.setVisibility(View.VISIBLE);
                referenceAnswer.setTag(R.string.tag_status, STATUS_NORMAL);
                answerSpaceHolder.get(i).setTag(R.string.tag_reference, null);
                userAnswer.remove(i);
                playAudio("click_up");
                break;
            }
            for (Button answer_space : answerSpaceHolder) {
                referenceAnswer = (Button) answer_space.getTag(R.string.tag_reference);
                if (referenceAnswer == null || !referenceAnswer.getTag(R.string.tag_status).equals(STATUS_CONFIRMED)) {
                    answer_space.setTextAppearance(v.getContext(), R.style.answer_space_text);
                }
            }
        }
    };

    /**
     * Places the tapped letter into the lowest empty box index, hides its button and marks it
     * USED. For example, if boxes 1 and 2 are filled and box 0 was emptied, the next letter goes
     * to box 0. Once every box is filled, the guess is compared with the answer in index order.
     */
    private View.OnClickListener possibleAnswerAction = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Button btn = (Button) v;
            for (int i = 0; i < normalizedAnswer.length(); i++) {
                if (userAnswer.containsKey(i)) {
                    continue;
                }
                userAnswer.put(i, btn.getText().toString());
                answerSpaceHolder.get(i).setText(btn.getText().toString());
                answerSpaceHolder.get(i).setTag(R.string.tag_reference, btn);
                btn.setVisibility(View.INVISIBLE);
                btn.setTag(R.string.tag_status, STATUS_USED);
                playAudio("click_down");
                break;
            }
            if (userAnswer.size() == normalizedAnswer.length()) {
                StringBuilder inputAnswerBuilder = new StringBuilder();
                for (int i=0; i<userAnswer.size(); i++) {
                    inputAnswerBuilder.append(userAnswer.get(i));
                }
                if (inputAnswerBuilder.toString().equals(normalizedAnswer)) {
                    win();
                } else {
                    lose();
                }
            }
        }
    };

    /**
     * Marks every player-placed letter with the wrong-answer style, skipping letters locked by the
     * reveal item; the boxes stay filled until the player taps them out.
     */
    private void lose() {
        playAudio("correct_short");
        Button referenceAnswer;
        for (Button answer_space : answerSpaceHolder) {
            referenceAnswer = (Button) answer_space.getTag(R.string.tag_reference);
            if (referenceAnswer == null || referenceAnswer.getTag(R.string.tag_status).equals(STATUS_CONFIRMED)) {
                continue;
            }
            answer_space.setTextAppearance(this, R.style.answer_space_wrong_text);
        }
    }

    /**
     * Fallback in case the ad network never reports back: after 2,500 ms the winning screen is
     * shown and the ad listener cleared.
     */
    private void startAdLoadFailedTimer() {
        adLoadFailedTimerhandler = new Handler();
        adLoadFailedTimerhandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.i("GameActivity", "startAdLoadFailedTimer fired");
                prepareWinningScreen();
                ads.clearAdLoadListener();
            }
        }, 2500);
    }

    /**
     * Records the solve, reports it and decides whether an ad comes before the winning screen. The
     * ad choice uses the count before this solve: 17 or 11 give an interstitial, 1 gives none
     * because it must exceed 1, 14 gives a video, and 4 gives none because it must exceed 10.
     */
    private void win() {
        long solved = UserState.sharedState().getUser().getSolved();
        hideFreeItemButton();
        hideFbBannerAd();
        enableFbBannerAd = false;

        long newSolved = UserState.sharedState().getUser().getSolved() + 1;
        UserState.sharedState().getUser().setSolved(newSolved);
        UserState.sharedState().saveState();
        //sync to server
the_end:
        {
            // Marks the quiz done in the database so it is not drawn again.
            currentQuiz.setDone(1);
            QuizDataHandler qdh = new QuizDataHandler(GameActivity.this);
            qdh.updateQuiz(currentQuiz);
            RestAPIHelper.completedQuestion(getAndroidId(), (int)newSolved, fbid);
            // The tutorial-complete event is reported once, on the twentieth solve.
            if (UserState.sharedState().getUser().getSolved() == 20)
                RestAPIHelper.tutorialComplete(getAndroidId(), fbid);
            // When the Facebook id and token are known, the solve and its time are reported to the
            // feed endpoint; the null handler means the response is ignored.
            if (fbid != null) {
                AccessToken token = AccessToken.getCurrentAccessToken();
                if (token != null) {
                    String tokenString = token.getToken();
                    String reqUrl = String.format("%s://%s/%s?uid=%s&qid=%s&token=%s&type=%s&client=%s&timeUsed=%.2f",
                            Config.PROTOCOL,
                            Config.ENDPOINT,
                            Config.FB_FEED_EP,
                            fbid,
                            currentQuiz.getQid(),
                            tokenString,
                            "win",
                            Config.CLIENT,
                            timePassed);
                    AsyncHttpClient fbFeedClient = new AsyncHttpClient();
                    fbFeedClient.get(reqUrl, null);
                }
            }
            // ads are chosen by the solved count before this win
            if (UserState.sharedState().getUser().getPaidUser() == 0) {
                long lastDigit = solved % 10;
                if ((lastDigit == 7 || lastDigit == 1) && solved > 1) {
                    // SHOW INTERSTITIAL AD!!
                    ViewGroup activityRootLayout = findViewById(R.id.activity_layout);
                    activityRootLayout.setVisibility(View.GONE);
                    startAdLoadFailedTimer();
                    ads.show(adLoadListener);
                    break the_end;
                } else if (lastDigit == 4 && solved > 10) {
                    ads.setListener(displayVideoListener);
                    ads.showVideoAds(false);
                }
            }
            prepareWinningScreen();
        }
    }

    /**
     * Set when the winning dialog is shown and cleared when it is cancelled; onResume uses it to
     * apply immersive flags to the dialog window instead of the activity window.
     */
    private boolean isWinningScreenOpened = false;

    /**
     * Builds the winning dialog once and reuses it. All five rating images get a top margin of 80
     * pixels at exactly 320 dpi and 30 otherwise. Backing out of the dialog closes the whole
     * activity.
     */
    private void initWinningScreen() {
        if (winningScreen == null) {
            winningScreen = new Dialog(this, android.R.style.Theme_Material_NoActionBar_Fullscreen);
            hideSystemUI(winningScreen.getWindow());
            winningScreen.setContentView(R.layout.winning_screen);

            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

            int padding = 30;
            if(displayMetrics.densityDpi == 320)
                padding = 80;

            ImageView finishImageView = winningScreen.findViewById(R.id.congrat_epic_image);
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) finishImageView.getLayoutParams();
            finishImageView.setBackgroundResource(R.drawable.epic);
            mlp.setMargins(0, padding, 0, 0);

            finishImageView = winningScreen.findViewById(R.id.congrat_incredible_image);
            mlp = (ViewGroup.MarginLayoutParams) finishImageView.getLayoutParams();
            finishImageView.setBackgroundResource(R.drawable.incredible);
            mlp.setMargins(0, padding, 0, 0);

            finishImageView = winningScreen.findViewById(R.id.congrat_fantastic_image);
            mlp = (ViewGroup.MarginLayoutParams) finishImageView.getLayoutParams();
            finishImageView.setBackgroundResource(R.drawable.fantastic);
            mlp.setMargins(0, padding, 0, 0);

            finishImageView = winningScreen.findViewById(R.id.congrat_sweet_image);
            mlp = (ViewGroup.MarginLayoutParams) finishImageView.getLayoutParams();
            finishImageView.setBackgroundResource(R.drawable.sweet);
            mlp.setMargins(0, padding, 0, 0);

            finishImageView = winningScreen.findViewById(R.id.congrat_cool_image);
            mlp = (ViewGroup.MarginLayoutParams) finishImageView.getLayoutParams();
            finishImageView.setBackgroundResource(R.drawable.cools);
            mlp.setMargins(0, padding, 0, 0);

            winningScreen.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    isWinningScreenOpened = false;
                    GameActivity.this.finish();
                }
            });
            Button button = winningScreen.findViewById(R.id.challenge_friend_button);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    challengeFdOnFB();
                }
            });
        }
    }

    /**
     * Fills and shows the winning dialog. It restores the root layout that the interstitial path
     * hid, hides the Next button for 3,000 ms so the result cannot be skipped at once, and
     * rebuilds the solved question with its answer letters filled in.
     */
    private void prepareWinningScreen() {
        ViewGroup activityRootLayout = findViewById(R.id.activity_layout);
        activityRootLayout.setVisibility(View.VISIBLE);

        initWinningScreen();
        LinearLayout questionArea = winningScreen.findViewById(R.id.question_area);
        LinearLayout answerSpaceLine1 = winningScreen.findViewById(R.id.answer_space_line1);
        LinearLayout answerSpaceLine2 = winningScreen.findViewById(R.id.answer_space_line2);
        LinearLayout answerSpaceLine3 = winningScreen.findViewById(R.id.answer_space_line3);
        TextView timeText = winningScreen.findViewById(R.id.finish_time_text);
        final Button nextButton = winningScreen.findViewById(R.id.next_button);
        nextButton.setVisibility(View.INVISIBLE);
        nextButton.postDelayed(new Runnable() {
            @Override
            public void run() {
                nextButton.setVisibility(View.VISIBLE);
            }
        }, 3000);

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                winContinue();
                winningScreen.dismiss();
            }
        });

        // Elapsed milliseconds to seconds: 12,400 ms becomes 12.4, which falls in the incredible
        // tier with the level-7 sound.
        timePassed = (new java.util.Date().getTime() - startTime.getTime()) / 1000.0f;
        ImageView finishImageView;
        final Animation animationCong = AnimationUtils.loadAnimation(this, R.anim.anim_congrat);

        // Rating tiers by solve time: up to 10 s, 15 s, 30 s and 120 s, with anything longer
        // getting the last image.
        if (timePassed <= 10) {
            finishImageView = winningScreen.findViewById(R.id.congrat_epic_image);
            playAudio("pg_level8");
        } else if (timePassed <= 15) {
            finishImageView = winningScreen.findViewById(R.id.congrat_incredible_image);
            playAudio("pg_level7");
        } else if (timePassed <= 30) {
            finishImageView = winningScreen.findViewById(R.id.congrat_fantastic_image);
            playAudio("pg_level6");
        } else if (timePassed <= 120) {
            finishImageView = winningScreen.findViewById(R.id.congrat_sweet_image);
            playAudio("pg_level5");
        } else {
            finishImageView = winningScreen.findViewById(R.id.congrat_cool_image);
            playAudio("pg_level4");
        }

        // The dialog is reused, so every rating image is hidden before the chosen one is shown.
        winningScreen.findViewById(R.id.congrat_epic_image).setVisibility(View.GONE);
        winningScreen.findViewById(R.id.congrat_incredible_image).setVisibility(View.GONE);
        winningScreen.findViewById(R.id.congrat_fantastic_image).setVisibility(View.GONE);
        winningScreen.findViewById(R.id.congrat_sweet_image).setVisibility(View.GONE);
        winningScreen.findViewById(R.id.congrat_cool_image).setVisibility(View.GONE);

        finishImageView.setVisibility(View.VISIBLE);
        final ImageView congratImage = finishImageView;
        // The animation is posted so it starts once the newly visible image has been laid out.
        finishImageView.post(new Runnable() {
            @Override
            public void run() {
                congratImage.startAnimation(animationCong);
            }
        });

        // Past 120 seconds a plain solved message replaces the time.
        if (timePassed > 120) {
            timeText.setText(getString(R.string.solved_puzzle));
        } else {
            timeText.setText(String.format(getString(R.string.finished_in), timePassed));
        }
        String[] images = currentQuiz.getImgids().split(",");
        questionArea.removeAllViews();
        LinearLayout.LayoutParams prefixParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        prefixParams.setMargins(10, 0, 10, 0);
        int prefixImageWidth = 100;
        int prefixImageHeight = 100;
        // On first show the dialog's area has not been measured and reports 0, so the screen size
        // minus a margin is used instead.
        if (questionArea.getWidth() > 0)
            prefixImageWidth = questionArea.getWidth()-50;
        else
            prefixImageWidth = getResources().getDisplayMetrics().widthPixels-50;
        if (questionArea.getHeight() > 0)
            prefixImageHeight = questionArea.getHeight()-20;
        else
            prefixImageHeight = getResources().getDisplayMetrics().heightPixels-20;
        int tmpWidth = (prefixImageWidth/images.length)-20;
        int tmpHeight = prefixImageHeight;
        if (tmpWidth < 0) {
            tmpWidth = 100;
        }

        if (tmpHeight < 0) {
            tmpHeight = 100;
        }
        prefixImageWidth = tmpWidth;
        prefixImageHeight = tmpHeight;
        prefixImageWidth = Math.min(prefixImageWidth, prefixImageHeight);
        prefixImageHeight = prefixImageWidth;
        for (int i = 0; i < images.length; i++) {
            ImageView img = new ImageView(this);
            img.setMaxWidth(Math.max(100, prefixImageWidth));
            img.setMaxHeight(Math.max(100, prefixImageHeight));
            img.setAdjustViewBounds(true);
            img.setLayoutParams(prefixParams);
            img.setImageResource(getResources().getIdentifier("emoji_set_" + images[i], "drawable", getPackageName()));
            questionArea.addView(img);
        }
        // Uses the answer-box background, which may differ in size from the in-game letter box,
        // for both the wrapping estimate and the box size.
        int spaceWidth = ((BitmapDrawable)getResources().getDrawable(R.drawable.answerbox_bg)).getBitmap().getWidth();
        List<Integer> wordWidth = new ArrayList<Integer>();
        String[] words = normalizedQuestion.split(" ");
        for (String word : words) {
            if (word.length() == 0) {
                continue;
            }
            if (word.charAt(0) == '_') {
                wordWidth.add(word.length() * spaceWidth + (word.length()-1)*spaceWidth/2);
            } else {
                TextView wordView = new TextView(this);
                wordView.setText(word);
                wordView.measure(0, 0);
                wordWidth.add(wordView.getMeasuredWidth());
            }
        }
        int spaceSize = spaceWidth / 2;
        //separate the longest string can fit into a line
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int screenWidth = displaymetrics.widthPixels;
        int currentLineWidth = 0, totalCharNum = 0, lineNumber = 1;
        List<Integer> lineWidth = new ArrayList<Integer>();
        List<String> lines = new ArrayList<String>();
        for (String word : words) {
            int wordCursorForward = wordWidth.get(totalCharNum);
            if (currentLineWidth + wordCursorForward + spaceSize > screenWidth) {
                lineNumber++;
                currentLineWidth = wordCursorForward;
                lines.add(word);
                lineWidth.add(wordCursorForward);
            } else {
                if (lines.size() == lineNumber) {
                    currentLineWidth += wordCursorForward + spaceSize;
                    lines.set(lineNumber-1, String.format("%s %s", lines.get(lineNumber-1), word));
                    lineWidth.set(lineNumber-1, currentLineWidth);
                } else {
                    currentLineWidth += wordCursorForward;
                    lines.add(word);
                    lineWidth.add(currentLineWidth);
                }
            }
            totalCharNum++;
        }
        answerSpaceLine1.removeAllViews();
        answerSpaceLine2.removeAllViews();
        answerSpaceLine3.removeAllViews();
        LinearLayout currentLine = answerSpaceLine1;
        lineNumber = 1;
        // position in the answer of the next letter box
        int allocatedIndex = 0;
        for (String line : lines) {
            String[] chars = line.split(" ");
            for (String character : chars) {
                if (character.length() == 0) {
                    continue;
                }
                if (character.charAt(0) == '_') {
                    for (int i=0; i<character.length(); i++) {
                        Button btn = new Button(this);
                        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) btn.getLayoutParams();
                        if (layoutParams==null) {
                            layoutParams = new LinearLayout.LayoutParams(spaceWidth, spaceWidth);
                        }
                        // Width and height are set every time, so boxes come out the size of the
                        // background image whatever the params held.
                        layoutParams.width = spaceWidth;
                        layoutParams.height = spaceWidth;
                        layoutParams.leftMargin = 4;
                        layoutParams.rightMargin = 4;
                        layoutParams.weight = 1;
                        btn.setLayoutParams(layoutParams);
                        btn.setTextAppearance(this, R.style.answer_space_text);
                        btn.setBackgroundResource(R.drawable.answerbox_bg);
                        btn.setIncludeFontPadding(false);
                        btn.setPadding(0, -10, 0, -10);
                        btn.setOnClickListener(answerSpaceAction);
                        // Each box shows the answer letter at its position; this relies on the
                        // boxes being created in the same order as in alignAnswerSpace.
                        btn.setText(Character.toString(normalizedAnswer.charAt(allocatedIndex)));
                        currentLine.addView(btn);
                        allocatedIndex++;
                    }
                } else {
                    TextView charView = new TextView(this);
                    charView.setText(character);
                    charView.setTextAppearance(this, R.style.answer_space_text);
                    charView.setPadding(5, 0, 5, 0);
                    currentLine.addView(charView);
                }
                TextView spaceView = new TextView(this);
                spaceView.setText(" ");
                spaceView.setTextAppearance(this, R.style.answer_space_text);
                spaceView.setPadding(2, 0, 2, 0);
                currentLine.addView(spaceView);
            }
            if (lineNumber==1) {
                currentLine = answerSpaceLine2;
            }
            if (lineNumber==2) {
                currentLine = answerSpaceLine3;
            }
            lineNumber += 1;
        }
        isWinningScreenOpened = true;
        winningScreen.show();
    }

    private Appirater appirater;

    /**
     * Shown once every quiz is solved, in place of an earlier one. The dialog appears when the
     * request ends. When the server returns status 1 it shows a cross-sell layout. Otherwise, when
     * the request fails, or when anything in that branch throws, it shows the plain finished
     * layout. Backing out closes the activity.
     */
    private void prepareAndShowFinishedScreen() {
        // Any earlier finished dialog is dismissed and a new one is built on every call.
        if (finishedScreen != null) {
            finishedScreen.dismiss();
        }
        finishedScreen = new Dialog(this, android.R.style.Theme_Material_NoActionBar_Fullscreen);
        hideSystemUI(finishedScreen.getWindow());

        String reqUrl = String.format("%s://%s/%s?client=%s",
                Config.PROTOCOL,
                Config.ENDPOINT,
                Config.XSELL_FINISH_EP,
                Config.CLIENT);

        AsyncHttpClient client = new AsyncHttpClient();
        client.get(reqUrl, new AsyncHttpResponseHandler(){
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject xRes = new JSONObject(response);
                    // The status arrives as a string and is parsed; a missing field or bad number
                    // throws and drops to the plain layout below.
                    int status = Integer.parseInt(xRes.getString("status"));
                    if (status == 1) {
                        finishedScreen.setContentView(R.layout.finished_xsell_screen);
                        final String customUrl = xRes.has("url") ? xRes.getString("url") : "";
                        final String deeplink = xRes.has("deeplink") ? xRes.getString("deeplink") : "";

                        final ImageView iconImg = finishedScreen.findViewById(R.id.xsell_icon);
                        AsyncTask<String, Void, Bitmap> xsellTask = new AsyncTask<String, Void, Bitmap>() {

                            @Override
                            protected Bitmap doInBackground(String... params) {
                                String urldisplay = params[0];
                                Bitmap icon = null;
                                InputStream in = null;
                                BufferedInputStream buf = null;
                                try {
                                    URL url = new URL(urldisplay);
                                    URLConnection urlConn = url.openConnection();
                                    urlConn.connect();
                                    in = urlConn.getInputStream();
                                    buf = new BufferedInputStream(in);
                                    icon = BitmapFactory.decodeStream( buf );
                                    buf.close();
                                    in.close();
                                } catch (IOException e) {
                                    Log.e("Hub","Error getting the image from server : " + e.getMessage().toString());
                                }
                                return icon;
                            }

                            // The image is set when the download ends; a failed download gives null.
                            @Override
                            protected void onPostExecute(Bitmap bitmap) {
                                iconImg.setImageBitmap(bitmap);
                            }
                        };
                        // The icon download runs on a worker thread and the name and links are set
                        // at once, so the dialog may appear before its icon.
                        xsellTask.execute(xRes.getString("icon"));
                        TextView nameText = finishedScreen.findViewById(R.id.xsell_name);
                        nameText.setText(xRes.getString("name"));
                        Button goButton = finishedScreen.findViewById(R.id.go_button);
                        View.OnClickListener openLink = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (deeplink == null || deeplink.length() == 0) {
                                    Intent implicit_intent = new Intent(Intent.ACTION_VIEW);
                                    implicit_intent.setData(Uri.parse(customUrl));
                                    startActivity(implicit_intent);
                                    return;
                                }
                                Intent launchIntent = getPackageManager().getLaunchIntentForPackage(deeplink);
                                if (launchIntent != null) {
                                    startActivity(launchIntent);
                                } else {
                                    try {
                                        Intent implicit_intent = new Intent(Intent.ACTION_VIEW);
                                        implicit_intent.setData(Uri.parse(deeplink));
                                        startActivity(implicit_intent);
                                    } catch (Exception e) {
                                        Intent implicit_intent = new Intent(Intent.ACTION_VIEW);
                                        implicit_intent.setData(Uri.parse(customUrl));
                                        startActivity(implicit_intent);
                                    }
                                }

                            }
                        };
                        // The name, the icon and the Go button all open the same target.
                        nameText.setOnClickListener(openLink);
                        iconImg.setOnClickListener(openLink);
                        goButton.setOnClickListener(openLink);
                        finishedScreen.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                GameActivity.this.finish();
                            }
                        });
                        finishedScreen.show();
                        return ;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Plain finished layout, reached for any status other than 1, for any exception
                // above, and through onFailure.
                finishedScreen.setContentView(R.layout.finished_screen);
                Button openUrlButton = finishedScreen.findViewById(R.id.go_button);
                openUrlButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent implicit_intent = new Intent(Intent.ACTION_VIEW);
                        implicit_intent.setData(Uri.parse(Config.FINISHED_ENDPOINT));
                        startActivity(implicit_intent);
                    }
                });
                finishedScreen.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        GameActivity.this.finish();
                    }
                });
                finishedScreen.show();
            }

            // Without an answer the plain finished layout is shown, as for status 0.
            @Override
            public void onFailure(Throwable error, String content) {
                onSuccess("{\"status\":0}");
            }
        });
    }

    /**
     * True once the connect reward flag has been set; the three connect prompts check it so they
     * stop appearing after the reward.
     */
    private boolean hasCollectConnectReward() {
        if (UserState.sharedState().getUser().getFbAward() > 0)
            return true;
        else
            return false;
    }

    /**
     * Sets the reward flag to 1 and saves at once; the three stars are added by the caller.
     */
    private void collectConnectReward() {
        UserState.sharedState().getUser().setFbAward(1);
        UserState.sharedState().saveState();
    }

    /**
     * The incentive listener is installed before the video starts so the reward callback reaches
     * it.
     */
    public void showRewardedVideo() {
        hideFreeItemButton();
        if (freeItemScreen != null)
            freeItemScreen.dismiss();

        ads.setListener(incentiveVideoListener);
        ads.showVideoAds(true);
    }

    /**
     * Creates the dialog once and re-attaches its button listeners on every show.
     */
    public void prepareAndShowFreeItemScreen() {
        if (freeItemScreen == null) {
            freeItemScreen = new Dialog(this, android.R.style.Theme_Material_NoActionBar_Fullscreen);
            hideSystemUI(freeItemScreen.getWindow());
            freeItemScreen.setContentView(R.layout.free_item_screen);
        }

        Button showVideo = freeItemScreen.findViewById(R.id.watch_button);
        Button closeButton = freeItemScreen.findViewById(R.id.close_button);

        showVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRewardedVideo();
            }
        });
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                freeItemScreen.dismiss();
            }
        });

        freeItemScreen.show();
    }

    /**
     * Lets each prompt dialog react to the login outcome, which in practice means closing itself
     * on success or cancel.
     */
    private interface FacebookConnectCallbackUIAction {
        void onSuccess();
        void onCancel();
        void onError();
    }

    /**
     * Builds a click listener that registers the login callback, starts a login asking for the
     * email permission, and reports the click with its screen tag. A login with a token, or a
     * cancel while a token already exists, grants three stars and sets the reward flag; the stars
     * are added on each such callback.
     */
    private View.OnClickListener setupFacebookConnectButtonOnClickListener(final String restapiLogPos, final FacebookConnectCallbackUIAction callback) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginManager.getInstance().registerCallback(callbackManager,
                        new FacebookCallback<LoginResult>() {
                            @Override
                            public void onSuccess(LoginResult loginResult) {
                                AccessToken aToken = loginResult.getAccessToken();
                                if (aToken != null) {
                                    AccessToken.setCurrentAccessToken(aToken);
                                    swLogFbUser();
                                    collectConnectReward();
                                    long stars = UserState.sharedState().getUser().getStarCount() + 3;
                                    UserState.sharedState().getUser().setStarCount(stars);
                                    UserState.sharedState().saveState();
                                    refreshItems();
                                    if (callback != null)
                                        callback.onSuccess();
                                } else {
                                    Log.i("LoginManager on success", "null token!!");
                                    Toast.makeText(GameActivity.this, getString(R.string.fb_try_again), Toast.LENGTH_LONG).show();
                                }
                            }

                            @Override
                            public void onCancel() {
                                if (AccessToken.getCurrentAccessToken() != null) {
                                    Log.i("LoginManager on cancel", "has token");
                                    swLogFbUser();
                                    collectConnectReward();
                                    long stars = UserState.sharedState().getUser().getStarCount() + 3;
                                    UserState.sharedState().getUser().setStarCount(stars);
                                    UserState.sharedState().saveState();
                                    refreshItems();
                                    if (callback != null)
                                        callback.onCancel();
                                } else {
                                    Log.i("LoginManager on cancel", "null token");
                                    Toast.makeText(GameActivity.this, getString(R.string.fb_try_again), Toast.LENGTH_LONG).show();
                                }
                            }

                            @Override
                            public void onError(FacebookException error) {
                                Log.i("LoginManager on error", "exception: " + error);
                                Toast.makeText(GameActivity.this, getString(R.string.fb_try_again), Toast.LENGTH_LONG).show();
                                if (callback != null)
                                    callback.onError();
                            }
                        });

                // The login result comes back through onActivityResult and callbackManager to the
                // callback registered above.
                LoginManager.getInstance().logInWithReadPermissions(GameActivity.this, Arrays.asList("email"));
                RestAPIHelper.fbButtonClick(getAndroidId(), restapiLogPos, fbid);
            }
        };
    }

    /**
     * Shown when the player runs out of reveals, unless the connect reward is already collected or
     * a Facebook login exists; the dialog is built once and its listeners re-attached each time.
     */
    private void prepareAndShowOutOfStarScreen() {
        if (hasCollectConnectReward() || AccessToken.getCurrentAccessToken() != null) {
            return ;
        }
        if (outOfStarScreen == null) {
            outOfStarScreen = new Dialog(this, android.R.style.Theme_Material_NoActionBar_Fullscreen);
            hideSystemUI(outOfStarScreen.getWindow());
            outOfStarScreen.setContentView(R.layout.outofstar_screen);
        }

        Button connectButton = outOfStarScreen.findViewById(R.id.connect_button);
        connectButton.setOnClickListener(setupFacebookConnectButtonOnClickListener("outofreveal_screen", new FacebookConnectCallbackUIAction() {
            @Override
            public void onSuccess() {
                outOfStarScreen.dismiss();
            }

            @Override
            public void onCancel() {
                outOfStarScreen.dismiss();
            }

            @Override
            public void onError() {
            }
        }));
        Button closeButton = outOfStarScreen.findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                outOfStarScreen.dismiss();
            }
        });

        outOfStarScreen.show();
    }

    /**
     * Same prompt for running out of removes, reported with its own screen tag.
     */
    private void prepareAndShowOutOfTrashScreen() {
        if (hasCollectConnectReward() || AccessToken.getCurrentAccessToken() != null) {
            return ;
        }
        if (outOfTrashScreen == null) {
            outOfTrashScreen = new Dialog(this, android.R.style.Theme_Material_NoActionBar_Fullscreen);
            hideSystemUI(outOfTrashScreen.getWindow());
            outOfTrashScreen.setContentView(R.layout.outoftrash_screen);
        }

        Button connectButton = outOfTrashScreen.findViewById(R.id.connect_button);
        connectButton.setOnClickListener(setupFacebookConnectButtonOnClickListener("outofremove_screen", new FacebookConnectCallbackUIAction() {
            @Override
            public void onSuccess() {
                outOfTrashScreen.dismiss();
            }

            @Override
            public void onCancel() {
                outOfTrashScreen.dismiss();
            }

            @Override
            public void onError() {
            }
        }));
        Button closeButton = outOfTrashScreen.findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                outOfTrashScreen.dismiss();
            }
        });

        outOfTrashScreen.show();
    }

    /**
     * Connect prompt shown after the splash, under the same conditions as the other two.
     */
    private void prepareAndShowFBConnectScreen() {
        if (hasCollectConnectReward() || AccessToken.getCurrentAccessToken() != null) {
            return ;
        }
        if (fbConnectScreen == null) {
            fbConnectScreen = new Dialog(this, android.R.style.Theme_Material_NoActionBar_Fullscreen);
            hideSystemUI(fbConnectScreen.getWindow());
            fbConnectScreen.setContentView(R.layout.fbconnect_screen);
        }

        Button connectButton = fbConnectScreen.findViewById(R.id.connect_button);
        connectButton.setOnClickListener(setupFacebookConnectButtonOnClickListener("connect_screen", new FacebookConnectCallbackUIAction() {
            @Override
            public void onSuccess() {
                fbConnectScreen.dismiss();
            }

            @Override
            public void onCancel() {
                fbConnectScreen.dismiss();
            }

            @Override
            public void onError() {
            }
        }));
        Button closeButton = fbConnectScreen.findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fbConnectScreen.dismiss();
            }
        });

        fbConnectScreen.show();
    }

    /**
     * On a level threshold the level-up dialog takes over and calls reset itself after three
     * seconds; otherwise the next quiz is drawn at once. When the level-up dialog is dismissed on
     * an odd level, such as 3 or 5, the rating prompt counts a significant event.
     */
    private void winContinue() {
        if (checkLevelup()) {
            levelup(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (currentLevel() % 2 == 1) {
                        appirater.userDidSignificantEvent(true);
                    }
                }
            });
        } else {
            reset();
        }
    }

    private void splash() {
        initSplashScreen();
        splashScreen.show();
    }

    /**
     * The splash dialog is built once and reused when importData runs again from onResume.
     */
    private void initSplashScreen() {
        if (splashScreen == null) {
            splashScreen = new Dialog(this, android.R.style.Theme_Material_NoActionBar_Fullscreen);
            hideSystemUI(splashScreen.getWindow());
            splashScreen.setContentView(R.layout.splash_screen);
        }
    }

    /**
     * Grants the level prize, saves, and shows the level-up dialog. The level is computed after
     * the solve was counted: reaching 10 solves gives level 2 and one remove, 25 gives level 3 and
     * one star, and every later level gives one of each. The delayed runnable dismisses the dialog
     * and calls reset whether or not the player closed it earlier.
     */
    private void levelup(DialogInterface.OnDismissListener onDismissListener) {
        long lv = currentLevel();
        boolean gotStarPrize = false, gotDeletePrize = false;
        switch ((int)lv) {
            case 2:
                long deletes = UserState.sharedState().getUser().getDeleteCount() + 1;
                UserState.sharedState().getUser().setDeleteCount(deletes);
                gotDeletePrize = true;
                break;
            case 3:
                long stars = UserState.sharedState().getUser().getStarCount() + 1;
                UserState.sharedState().getUser().setStarCount(stars);
                gotStarPrize = true;
                break;
            default:
                long stars2 = UserState.sharedState().getUser().getStarCount() + 1;
                UserState.sharedState().getUser().setStarCount(stars2);
                gotStarPrize = true;

                long deletes2 = UserState.sharedState().getUser().getDeleteCount() + 1;
                UserState.sharedState().getUser().setDeleteCount(deletes2);
                gotDeletePrize = true;

                break;
        }

        playAudio("level_up");
        UserState.sharedState().getUser().setLv(lv);
        UserState.sharedState().saveState();
        final Dialog dialog = new Dialog(this, android.R.style.Theme_Material_NoActionBar_Fullscreen);
        hideSystemUI(dialog.getWindow());
        dialog.setContentView(R.layout.levelup_screen);

        if (onDismissListener != null) {
            dialog.setOnDismissListener(onDismissListener);
        }

        final TextView levelupText = dialog.findViewById(R.id.levelup_text);
        ImageView stargiftIcon = dialog.findViewById(R.id.stargift_image);
        TextView stargiftText = dialog.findViewById(R.id.stargift_text);
        ImageView deletegiftIcon = dialog.findViewById(R.id.deletegift_image);
        TextView deletegiftText = dialog.findViewById(R.id.deletegift_text);

        levelupText.setText(Long.toString(lv));
        if (gotStarPrize) {
            stargiftIcon.setVisibility(View.VISIBLE);
            stargiftText.setVisibility(View.VISIBLE);
        }
        if (gotDeletePrize) {
            deletegiftIcon.setVisibility(View.VISIBLE);
            deletegiftText.setVisibility(View.VISIBLE);
        }
        stargiftIcon.postDelayed(new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
                reset();
            }
        }, 3000);
        dialog.show();
        // A level-up feed share is attempted only when a Facebook login exists.
        levelupFeed();
    }

    /**
     * Wires the item and share buttons, then sets up the two cross-sell buttons. Online, up to two
     * active entries from the server fill button 1 and then button 2 in array order. Offline, the
     * images and links saved by updateXSellButtonPostExecute are restored, and a button without a
     * saved image keeps its default icon.
     */
    private void setupSpecialItems() {
        skipQuestionButton.setOnClickListener(skipItemAction);
        revealCharacterButton.setOnClickListener(revealItemAction);
        removeCharacterButton.setOnClickListener(deleteItemAction);
        xButton1.setOnClickListener(twitterItemAction);
        xButton2.setOnClickListener(fbItemAction);

        if (isNetworkAvailable()) {
            String xRequestUrl = String.format("%s://%s/%s?client=%s&appid=%s",
                    Config.PROTOCOL,
                    Config.ENDPOINT,
                    Config.XSELL_BUTTON_EP,
                    Config.CLIENT,
                    Config.SWAVES_APPID);

            AsyncHttpClient client = new AsyncHttpClient();
            client.get(xRequestUrl, new AsyncHttpResponseHandler(){
                @Override
                public void onSuccess(String response) {
                    try {
                        JSONArray xResArray = new JSONArray(response);
                        String deeplink = null;
                        String clickUrl = null;
                        String imageUrl = null;
                        int deployedButtonCount = 0;
                        // Entries whose status is not 1 are skipped without using a slot, and the
                        // loop stops once two buttons are assigned.
                        for (int i=0; i<xResArray.length() && deployedButtonCount < 2; i++) {
                            JSONObject xRes = xResArray.getJSONObject(i);
                            int status = xRes.getInt("status");
                            if (status == 1) {
                                deployedButtonCount += 1;

                                imageUrl = xRes.has("icon") ? xRes.getString("icon") : null;
                                clickUrl = xRes.has("url") ? xRes.getString("url") : null;
                                deeplink = xRes.has("deeplink") ? xRes.getString("deeplink") : null;
                                updateXSellButton(deployedButtonCount, imageUrl, clickUrl, deeplink);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            final Context context = this;

            // Restoring is posted to the button's message queue so it runs after the current setup
            // step rather than inside it.
            xButton1.post(new Runnable() {
                @Override
                public void run() {
                    Bitmap b = loadBitmap(context, "xButtonImg1");
                    if (b != null) {
                        SharedPreferences sp = getSharedPreferences(GameActivity.class.getSimpleName(), Context.MODE_PRIVATE);
                        String clickUrl = sp.getString("xButtonUrl1", "");
                        String deeplink = sp.getString("xButtonDeeplink1", "");
                        setXSellButtonImagesAndLinks(xButton1, b, clickUrl, deeplink);
                    }
                }
            });

            xButton2.post(new Runnable() {
                @Override
                public void run() {
                    Bitmap b = loadBitmap(context, "xButtonImg2");
                    if (b != null) {
                        SharedPreferences sp = getSharedPreferences(GameActivity.class.getSimpleName(), Context.MODE_PRIVATE);
                        String clickUrl = sp.getString("xButtonUrl2", "");
                        String deeplink = sp.getString("xButtonDeeplink2", "");
                        setXSellButtonImagesAndLinks(xButton2, b, clickUrl, deeplink);
                    }
                }
            });
        }

    }

    private void levelupFeed() {
        Bundle params = new Bundle();
        if (AccessToken.getCurrentAccessToken() != null) {
            fbFeed("levelup", params, null);
        }
    }

    /**
     * Shares the win; a success toasts, moves on to the next quiz and closes the winning dialog,
     * while a failure leaves the dialog open.
     */
    private void challengeFdOnFB() {
        Bundle params = new Bundle();
        fbFeed("winshare", params, new FBFeedListener() {

            @Override
            public void successCallback() {
                Toast.makeText(GameActivity.this, getString(R.string.challenged_fd), Toast.LENGTH_LONG).show();
                winContinue();
                winningScreen.dismiss();
            }

            @Override
            public void failCallback() {
                Toast.makeText(GameActivity.this, getString(R.string.cancel_share), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * With Messenger installed, shares a bundled image to Messenger under request code 101;
     * otherwise falls back to a Facebook share of type "askfrd".
     */
    private void askFBHelp() {
        if(hasMessengerInstalled()){
            // Builds an android.resource URI for the drawable from its package, type and entry
            // names.
            Uri uri= Uri.parse("android.resource://"+
                    getResources().getResourcePackageName(R.drawable.notification_logo)+"/"+
                    getResources().getResourceTypeName(R.drawable.notification_logo)+"/"+
                    getResources().getResourceEntryName(R.drawable.notification_logo) );
            ShareToMessengerParams shareToMessengerParams =
                    ShareToMessengerParams.newBuilder(uri, "image/jpeg")
                    .build();
            MessengerUtils.shareToMessenger(
                    this,
                    REQUEST_CODE_SHARE_TO_MESSENGER,
                    shareToMessengerParams
            );
        }else{
            Bundle params = new Bundle();
            fbFeed("askfrd", params, new FBFeedListener() {

                @Override
                public void successCallback() {
                    Toast.makeText(GameActivity.this, getString(R.string.asked_fd), Toast.LENGTH_LONG).show();
                }

                @Override
                public void failCallback() {
                    Toast.makeText(GameActivity.this, getString(R.string.cancel_share), Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Fetches the Facebook user id with an asynchronous Graph "me" request only while it is
     * unknown, then stores it and reports the connection.
     */
    private void swLogFbUser() {
        if (fbid == null) {
            GraphRequest request = GraphRequest.newMeRequest(
                    AccessToken.getCurrentAccessToken(),
                    new GraphRequest.GraphJSONObjectCallback() {
                        @Override
                        public void onCompleted(
                                JSONObject object,
                                GraphResponse response) {
                            if (object != null) {
                                fbid = object.optString("id");
                                RestAPIHelper.fbConnect(getAndroidId(), fbid);
                            }
                        }
                    });
            request.executeAsync();
        }
    }

    /**
     * Reports a share to the feed endpoint. The query varies by type: "winshare" adds the solve
     * time to two decimals, "levelup" adds the level, and other types add neither. When the user
     * id is unknown it is fetched first and the report is sent from that callback. The listener
     * hears success only for status 1.
     */
    private void _fbFeed(final String type, final Bundle params, final FBFeedListener fbFeedListener) {
        if (fbid == null) {
            final AccessToken accessToken = AccessToken.getCurrentAccessToken(); // Token!!
            if (accessToken != null) {
                GraphRequest request = GraphRequest.newMeRequest(
                        accessToken,
                        new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(
                                    JSONObject object,
                                    GraphResponse response) {
                                // Application code
                                if (response.getError() == null) {
                                    fbid = object.optString("id");
                                    String feedUrl, tokenString = accessToken.getToken();
                                    if (type.equals("winshare")) {
                                        feedUrl = String.format(
                                                "%s://%s/%s?uid=%s&qid=%s&token=%s&type=%s&client=%s&timeUsed=%.02f",
                                                Config.PROTOCOL,
                                                Config.ENDPOINT,
                                                Config.FB_FEED_EP,
                                                fbid,
                                                currentQuiz.getQid(),
                                                tokenString,
                                                type,
                                                Config.CLIENT,
                                                timePassed);
                                    } else if (type.equals("levelup")) {
                                        feedUrl = String.format(
                                                "%s://%s/%s?uid=%s&qid=%s&token=%s&type=%s&client=%s&level=%d",
                                                Config.PROTOCOL,
                                                Config.ENDPOINT,
                                                Config.FB_FEED_EP,
                                                fbid,
                                                currentQuiz.getQid(),
                                                tokenString,
                                                type,
                                                Config.CLIENT,
                                                currentLevel());
                                    } else {
                                        feedUrl = String.format(
                                                "%s://%s/%s?uid=%s&qid=%s&token=%s&type=%s&client=%s",
                                                Config.PROTOCOL,
                                                Config.ENDPOINT,
                                                Config.FB_FEED_EP,
                                                fbid,
                                                currentQuiz.getQid(),
                                                tokenString,
                                                type,
                                                Config.CLIENT);
                                    }
                                    AsyncHttpClient fbFeedClient = new AsyncHttpClient();
                                    fbFeedClient.get(feedUrl, new AsyncHttpResponseHandler() {
                                        @Override
                                        public void onSuccess(String response) {
                                            try {
                                                JSONObject jsonObject = new JSONObject(response);
                                                Log.i("response", "response : " + response);
                                                int response_status = Integer.parseInt(jsonObject.getString("status"));
                                                if (response_status == 1) {
                                                    if (fbFeedListener != null) {
                                                        fbFeedListener.successCallback();
                                                    }
                                                } else {
                                                    if (fbFeedListener != null) {
                                                        Log.i("failCallback", "failCallback 6");
                                                        fbFeedListener.failCallback();
                                                    }
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                    RestAPIHelper.fbConnect(getAndroidId(), fbid);
                                } else {
                                    if (fbFeedListener != null) {
                                        Log.i("failCallback", "failCallback 1");
                                        fbFeedListener.failCallback();
                                    }
                                }
                            }
                        });
                request.executeAsync();
            }
        } else {
            // Known id: the report goes out directly. A status other than 1 or an unparsable reply
            // falls through to failCallback, and a missing token fails at once.
            AccessToken accessToken = AccessToken.getCurrentAccessToken(); // Token!!
            if (accessToken != null) {
                String feedUrl, tokenString = accessToken.getToken();
                if (type.equals("winshare")) {
                    feedUrl = String.format(
                            "%s://%s/%s?uid=%s&qid=%s&token=%s&type=%s&client=%s&timeUsed=%.02f",
                            Config.PROTOCOL,
                            Config.ENDPOINT,
                            Config.FB_FEED_EP,
                            fbid,
                            currentQuiz.getQid(),
                            tokenString,
                            type,
                            Config.CLIENT,
                            timePassed);
                } else if (type.equals("levelup")) {
                    feedUrl = String.format(
                            "%s://%s/%s?uid=%s&qid=%s&token=%s&type=%s&client=%s&level=%d",
                            Config.PROTOCOL,
                            Config.ENDPOINT,
                            Config.FB_FEED_EP,
                            fbid,
                            currentQuiz.getQid(),
                            tokenString,
                            type,
                            Config.CLIENT,
                            currentLevel());
                } else {
                    feedUrl = String.format(
                            "%s://%s/%s?uid=%s&qid=%s&token=%s&type=%s&client=%s",
                            Config.PROTOCOL,
                            Config.ENDPOINT,
                            Config.FB_FEED_EP,
                            fbid,
                            currentQuiz.getQid(),
                            tokenString,
                            type,
                            Config.CLIENT);
                }
                AsyncHttpClient fbFeedClient = new AsyncHttpClient();
                fbFeedClient.get(feedUrl, new AsyncHttpResponseHandler(){
                    @Override
                    public void onSuccess(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            int response_status = Integer.parseInt(jsonObject.getString("status"));
                            if (response_status == 1) {
                                if (fbFeedListener != null) {
                                    fbFeedListener.successCallback();
                                }
                                return;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (fbFeedListener != null) {
                            Log.i("failCallback", "failCallback 2");
                            fbFeedListener.failCallback();
                        }
                    }
                });
                RestAPIHelper.fbConnect(getAndroidId(), fbid);
            } else {
                if (fbFeedListener != null) {
                    Log.i("failCallback", "failCallback 3");
                    fbFeedListener.failCallback();
                }
            }
        }
    }

    void alert(String s)  {
        AlertDialog.Builder aDia = new AlertDialog.Builder(this);
        aDia.setMessage(s);
        aDia.setNeutralButton("OK",  null);
        AlertDialog adg = aDia.create();
        adg.show();
    }

    /**
     * Registers share callbacks, then shows a photo share of the game banner if photo content can
     * be shown. The banner is picked by package name: "hk" is tested first, "tw" selects the other
     * banner, and anything else keeps the first. A share error only logs and does not notify the
     * listener.
     */
    private void createShareDialog(final FBFeedListener fbFeedListener) {
        ShareDialog shareDialog = new ShareDialog(this);
        shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                Log.d("Share", "Facebook share is successful");
                if (fbFeedListener != null) {
                    fbFeedListener.successCallback();
                }
            }
            @Override
            public void onCancel() {
                Log.d("Share", "Facebook share is canceled");
                if (fbFeedListener != null) {
                    fbFeedListener.failCallback();
                }
            }
            @Override
            public void onError(FacebookException error) {
                Log.d("Share", "Facebook share failed");
            }
        });

        if (ShareDialog.canShow(SharePhotoContent.class)) {
            String packageName = getApplicationContext().getPackageName();
            int gameLogoImageId = R.drawable.emoji_banner_hk;
            if (packageName.contains("hk")) {
                // nothing need to do
            } else if (packageName.contains("tw")) {
                gameLogoImageId = R.drawable.emoji_banner_tw;
            }
            Bitmap image = BitmapFactory.decodeResource(getResources(), gameLogoImageId);
            SharePhoto sharePhoto = new SharePhoto.Builder()
                    .setBitmap(image)
                    .build();
            SharePhotoContent content = new SharePhotoContent.Builder()
                    .addPhoto(sharePhoto)
                    .build();
            shareDialog.show(content);
        }
    }

    /**
     * Shares through the Facebook share dialog. Without a token it first starts a login for
     * publish permissions and opens the dialog only on login success; a cancelled or failed login
     * never calls the listener.
     */
    private void fbFeed(final String type, final Bundle params, final FBFeedListener fbFeedListener) {
        if (accessToken == null) {
            LoginManager.getInstance().setLoginBehavior(LoginBehavior.NATIVE_WITH_FALLBACK);
            List<String> requiredPermissions = new ArrayList<>();
            LoginManager.getInstance().logInWithPublishPermissions(_activity, requiredPermissions);
            LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    Log.d("Facebook Login Result", "Success");
                    AccessToken.setCurrentAccessToken(loginResult.getAccessToken());
                    createShareDialog(fbFeedListener);
                }

                @Override
                public void onCancel() {
                    Log.d("Facebook Login Result", "Cancel");
                }

                @Override
                public void onError(FacebookException exception) {
                    Log.d("Facebook Login Result", "Error, " + exception.toString());
                    Toast.makeText(GameActivity._activity, exception.toString(), Toast.LENGTH_LONG).show();
                }
            });
        } else {
            createShareDialog(fbFeedListener);
        }
    }

    /**
     * Loads each sound from the raw resource of the same name into a pool of up to five
     * simultaneous streams. Any previous pool is released first, since importData, and so this
     * method, can run again from onResume.
     */
    private void setupAudio() {
        String[] sounds = {"click_down",
                "click_up",
                "correct_short",
                "level_up",
                "pg_level4",
                "pg_level5",
                "pg_level6",
                "pg_level7",
                "pg_level8",
                "remove_letter",
                "reveal_letter",
                "shake_prompt",
                "win"};

        if (soundPool != null) {
            soundPool.release();
        }
        soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
        soundMap = new HashMap<String, Integer>();
        for (int i = 0; i < sounds.length; i++) {
            soundMap.put(sounds[i], soundPool.load(this, getResources().getIdentifier(sounds[i], "raw", getPackageName()), 1));
        }
    }

    /**
     * Plays a sound only when the sound setting is exactly 1; names that were never loaded are
     * ignored.
     */
    private void playAudio(String soundName) {
        if (soundMap.containsKey(soundName) && UserState.sharedState().getUser().getSound() == 1) {
            soundPool.play(soundMap.get(soundName), 1, 1, 0, 0, 1.0f);
        }
    }

    /**
     * Starts the hint animation chain ten seconds after setup; each shake's end listener starts
     * the next button's shake 500 ms later.
     */
    private void setupAnimation() {
        animSkipQuestionShake = AnimationUtils.loadAnimation(this, R.anim.anim_shake);
        animSkipQuestionShake.setAnimationListener(skipQuestionShakeAnimationListener);

        animRevealCharacterShake = AnimationUtils.loadAnimation(this, R.anim.anim_shake);
        animRevealCharacterShake.setAnimationListener(revealCharacterShakeAnimationListener);

        animRemoveCharacterShake = AnimationUtils.loadAnimation(this, R.anim.anim_shake);
        animRemoveCharacterShake.setAnimationListener(removeCharacterShakeAnimationListener);

        animXbutton1Shake = AnimationUtils.loadAnimation(this, R.anim.anim_shake);
        animXbutton1Shake.setAnimationListener(twitterAskShakeAnimationListener);

        animXbutton2Shake = AnimationUtils.loadAnimation(this, R.anim.anim_shake);
        animXbutton2Shake.setAnimationListener(fbAskShakeAnimationListener);

        skipQuestionButton.postDelayed(new Runnable() {
            @Override
            public void run() {
                skipQuestionButton.startAnimation(animSkipQuestionShake);
            }
        }, 10000);
    }

    /**
     * With no skips left, logs a shop visit and opens the shop under request code 100. Otherwise
     * the quiz counts as solved through win, and the skip is deducted and saved afterwards.
     */
    private View.OnClickListener skipItemAction = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (UserState.sharedState().getUser().getSkipCount() <= 0) {
                RestAPIHelper.visitShop(getAndroidId(), fbid);
                Intent intent = new Intent(v.getContext(), PurchaseActivity.class);
                intent.putExtra("androidId", getAndroidId());
                if (fbid != null) intent.putExtra("fbId", fbid);
                Bundle bundle = new Bundle();
                bundle.putString("type", "skip");
                intent.putExtras(bundle);
                startActivityForResult(intent, 100);
            } else {
                RestAPIHelper.consume(getAndroidId(), (int)UserState.sharedState().getUser().getSolved(), "skip", fbid);
                playAudio("reveal_letter");
                win();
                long skipCount = UserState.sharedState().getUser().getSkipCount() - 1;
                UserState.sharedState().getUser().setSkipCount(skipCount);
                UserState.sharedState().saveState();
                refreshItems();
            }
        }
    };

    /**
     * With no reveals left, opens the shop and may show the connect prompt. Otherwise it picks a
     * box to reveal: starting at a random index, it scans circularly for an empty box; if all are
     * filled, it scans for the first wrong letter, and if every letter is right it returns without
     * spending a reveal.
     */
    private View.OnClickListener revealItemAction = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (UserState.sharedState().getUser().getStarCount() <= 0) {
                RestAPIHelper.visitShop(getAndroidId(), fbid);
                Intent intent = new Intent(v.getContext(), PurchaseActivity.class);
                intent.putExtra("androidId", getAndroidId());
                if (fbid != null) intent.putExtra("fbId", fbid);
                Bundle bundle = new Bundle();
                bundle.putString("type", "reveal");
                intent.putExtras(bundle);
                startActivityForResult(intent, 100);
                prepareAndShowOutOfStarScreen();
            } else {
                // For example, with a 5-letter answer, a start of 3, boxes 3 and 4 filled and box
                // 0 empty, the scan wraps round and picks box 0.
                int toChange = new Random().nextInt(normalizedAnswer.length());
                int nullIndex = -1;
                int checked;
                Boolean filled = true;
                for (checked = 0; checked < normalizedAnswer.length(); checked++) {
                    if (!userAnswer.containsKey(toChange)) {
                        filled = false;
                        break;
                    }
                    toChange = (toChange+1)%normalizedAnswer.length();
                }
                if (filled) {
                    for (checked = 0; checked < normalizedAnswer.length(); checked++) {
                        if (!userAnswer.get(toChange).equals(Character.toString(normalizedAnswer.charAt(toChange)))) {
                            break;
                        }
                        toChange = (toChange+1)%normalizedAnswer.length();
                    }
                }
                if (checked == normalizedAnswer.length()) {
                    //useless reveal, every letter is already correct
                    return;
                }
                // If the chosen box holds a player letter, that letter goes back to its candidate
                // button first.
                if (userAnswer.containsKey(toChange)) {
                    Button lastPlacement = answerSpaceHolder.get(toChange);
                    userAnswer.remove(toChange);
                    lastPlacement.setText("");
                    Button occupiedProxy = (Button) lastPlacement.getTag(R.string.tag_reference);
                    occupiedProxy.setVisibility(View.VISIBLE);
                    occupiedProxy.setTag(R.string.tag_status, STATUS_NORMAL);
                    lastPlacement.setTag(R.string.tag_reference, null);
                }
                String answer = Character.toString(normalizedAnswer.charAt(toChange));
                Button referenceAnswer = null;
                for (Button answer_holder : answerHolder) {
                    // Takes the first candidate button with the needed letter that is neither
                    // locked nor removed; if it is already placed in another box, that box is
                    // emptied so the letter can move.
                    if (answer_holder.getText().equals(answer) && !answer_holder.getTag(R.string.tag_status).equals(STATUS_CONFIRMED) && !answer_holder.getTag(R.string.tag_status).equals(STATUS_REMOVED)) {
                        referenceAnswer = answer_holder;
                        if (answer_holder.getTag(R.string.tag_status).equals(STATUS_USED)) {
                            nullIndex = 0;
                            for (Button answerSpace : answerSpaceHolder) {
                                Button proxy = (Button) answerSpace.getTag(R.string.tag_reference);
                                if (proxy == answer_holder) {
                                    answerSpace.setText("");
                                    userAnswer.remove(nullIndex);
                                    break;
                                }
                                nullIndex += 1;
                            }
                        }
                        break;
                    }
                }
                Button referenceAnswerSpace;
                for (Button answer_space : answerSpaceHolder) {
                    referenceAnswerSpace = (Button) answer_space.getTag(R.string.tag_reference);
                    if (referenceAnswerSpace != null && !referenceAnswerSpace.getTag(R.string.tag_status).equals(STATUS_CONFIRMED)) {
                        answer_space.setTextAppearance(v.getContext(), R.style.answer_space_text);
                    }
                }
                RestAPIHelper.consume(getAndroidId(), (int)UserState.sharedState().getUser().getSolved(), "reveal", fbid);
                playAudio("reveal_letter");
                // The revealed letter is locked: the box gets the confirmed style and the button
                // is marked CONFIRMED, so tapping the box no longer returns it.
                userAnswer.put(toChange, answer);
                answerSpaceHolder.get(toChange).setText(answer);
                answerSpaceHolder.get(toChange).setTag(R.string.tag_reference, referenceAnswer);
                answerSpaceHolder.get(toChange).setTextAppearance(v.getContext(), R.style.answer_confirmed_text);
                referenceAnswer.setVisibility(View.INVISIBLE);
                referenceAnswer.setTag(R.string.tag_status, STATUS_CONFIRMED);
                // A reveal can complete the board, so the same full-answer check as a normal
                // letter tap follows.
                if (userAnswer.size() == normalizedAnswer.length()) {
                    StringBuilder inputAnswerBuilder = new StringBuilder();
                    for (int i=0; i<userAnswer.size(); i++) {
                        inputAnswerBuilder.append(userAnswer.get(i));
                    }
                    if (inputAnswerBuilder.toString().equals(normalizedAnswer)) {
                        win();
                    } else {
                        lose();
                    }
                }
                long starCount = UserState.sharedState().getUser().getStarCount() - 1;
                UserState.sharedState().getUser().setStarCount(starCount);
                UserState.sharedState().saveState();
                refreshItems();
            }
        }
    };

    /**
     * With no removes left, opens the shop and may show the connect prompt. With nothing left to
     * remove, it toasts and charges nothing. Otherwise it hides the first visible candidate button
     * matching a removable letter, in list order; if every removable letter is already placed in a
     * box, it takes the first one back out of its box instead. Either way one remove is spent.
     */
    private View.OnClickListener deleteItemAction = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (UserState.sharedState().getUser().getDeleteCount() <= 0) {
                RestAPIHelper.visitShop(getAndroidId(), fbid);
                Intent intent = new Intent(v.getContext(), PurchaseActivity.class);
                intent.putExtra("androidId", getAndroidId());
                if (fbid != null) intent.putExtra("fbId", fbid);
                Bundle bundle = new Bundle();
                bundle.putString("type", "remove");
                intent.putExtras(bundle);
                startActivityForResult(intent, 100);
                prepareAndShowOutOfTrashScreen();
            } else {
                if (rubbishAnswerList.size() == 0) {
                    Toast.makeText(v.getContext(), getString(R.string.no_more_remove), Toast.LENGTH_LONG).show();
                    return;
                }
                RestAPIHelper.consume(getAndroidId(), (int)UserState.sharedState().getUser().getSolved(), "remove", fbid);
                playAudio("remove_letter");
                Boolean letBtnVisible = true;
                for (int i = 0; i<rubbishAnswerList.size(); i++) {
                    String rubbishAnswer = rubbishAnswerList.get(i);
                    for (int j=0; j<answerHolder.size(); j++) {
                        Button answerBtn = answerHolder.get(j);
                        // Only visible buttons qualify, so letters already placed or hidden are
                        // passed over in the first pass.
                        if (!(answerBtn.getVisibility()==View.VISIBLE && answerBtn.getText().equals(rubbishAnswer))) {
                            continue;
                        }
                        answerBtn.setVisibility(View.INVISIBLE);
                        answerBtn.setTag(R.string.tag_status, STATUS_REMOVED);
                        rubbishAnswerList.remove(i);
                        letBtnVisible = false;
                        break;
                    }
                    if (!letBtnVisible) {
                        break;
                    }
                }
                if (letBtnVisible) {
                    String rubbishAnswer = rubbishAnswerList.get(0);
                    for (int j=0; j<answerSpaceHolder.size(); j++) {
                        Button answerSpaceBtn = answerSpaceHolder.get(j);
                        Button answerSpaceBtnProxy = (Button) answerSpaceBtn.getTag(R.string.tag_reference);
                        if (!(answerSpaceBtnProxy != null && answerSpaceBtnProxy.getText().equals(rubbishAnswer))) {
                            continue;
                        }
                        answerSpaceBtnProxy.setVisibility(View.INVISIBLE);
                        answerSpaceBtn.setText("");
                        answerSpaceBtn.setTag(R.string.tag_reference, null);
                        answerSpaceBtn.setTextAppearance(v.getContext(), R.style.answer_space_text);
                        userAnswer.remove(j);
                        rubbishAnswerList.remove(0);
                        break;
                    }
                    Button referenceAnswerSpace;
                    for (Button answer_space : answerSpaceHolder) {
                        referenceAnswerSpace = (Button) answer_space.getTag(R.string.tag_reference);
                        // After a letter is pulled out of a box, unlocked boxes return to the
                        // normal style in case the board had been marked wrong.
                        if (referenceAnswerSpace == null || !referenceAnswerSpace.getTag(R.string.tag_status).equals(STATUS_CONFIRMED)) {
                            answer_space.setTextAppearance(v.getContext(), R.style.answer_space_text);
                        }
                    }
                }
                long deleteCount = UserState.sharedState().getUser().getDeleteCount() - 1;
                UserState.sharedState().getUser().setDeleteCount(deleteCount);
                UserState.sharedState().saveState();
                refreshItems();
            }
        }
    };

    /**
     * Asks for help in a tweet. The work runs in doInBackground, including the shortenURL calls.
     * It looks for an installed app matching the listed package prefixes, in list order, and sends
     * it the help text with a short link to the quiz; with no match it opens the web intent URL
     * with the text URL-encoded.
     */
    private View.OnClickListener twitterItemAction = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            final String[] POSSIBLE_TWITTER_APP = { // apps using twitter pattern
                    "com.twitter.android",
                    "com.twidroid", /* twidroyd */
                    "com.handmark.tweetcaster", /* Tweecaster */
                    "com.thedeck.android" /* TweetDeck */
            };

            final PackageManager pm = getPackageManager();
            new AsyncTask<String, Void, String>() {
                @Override
                protected String doInBackground(String... args) {
                    {
                        Intent tweetIntent = new Intent();
                        tweetIntent.setAction(Intent.ACTION_SEND);
                        tweetIntent.setType("text/plain");

                        final List<ResolveInfo> twitterAppsList = pm.queryIntentActivities(tweetIntent, PackageManager.MATCH_DEFAULT_ONLY);
                        for (int i = 0; i < POSSIBLE_TWITTER_APP.length; ++i) {
                            for (final ResolveInfo info : twitterAppsList) {
                                String pname = info.activityInfo.packageName;
                                if (pname != null && pname.startsWith(POSSIBLE_TWITTER_APP[i])) {
                                    tweetIntent.setPackage(pname);
                                    String deeplinkURL = String.format("%s://%s/rd.php?qid=%s",
                                            Config.PROTOCOL,
                                            Config.ENDPOINT, currentQuiz.getQid());
                                    tweetIntent.putExtra(Intent.EXTRA_TEXT, String.format("%s %s", getString(R.string.ask_help), Tools.shortenURL(deeplinkURL)));
                                    startActivity(tweetIntent);
                                    return null;
                                }
                            }
                        }
                    }
                    try {
                        String reqUrl = String.format("%s://%s/rd.php?qid=%s",
                            Config.PROTOCOL,
                            Config.ENDPOINT,
                            currentQuiz.getQid());
                        String twitterText;

                        twitterText = String.format("%s %s",
                                getString(R.string.ask_help),
                                Tools.shortenURL(reqUrl));

                        Uri uriUrl = Uri.parse(String.format("https://twitter.com/intent/tweet?text=%s", URLEncoder.encode(twitterText, "UTF-8")));
                        Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
                        startActivity(launchBrowser);
                    } catch (Exception e) {
                    }
                    return null;
                }
            }.execute("");
        }
    };

    /**
     * Opens the Facebook help share and reports the tap with the main-screen tag.
     */
    private View.OnClickListener fbItemAction = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            askFBHelp();

            RestAPIHelper.fbButtonClick(getAndroidId(), "main_screen", fbid);
        }
    };

    private Animation.AnimationListener skipQuestionShakeAnimationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Each link in the chain waits 500 ms before shaking the next button.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    revealCharacterButton.startAnimation(animRevealCharacterShake);
                }
            }, 500);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };

    private Animation.AnimationListener revealCharacterShakeAnimationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    removeCharacterButton.startAnimation(animRemoveCharacterShake);
                }
            }, 500);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };

    private Animation.AnimationListener removeCharacterShakeAnimationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    xButton1.startAnimation(animXbutton1Shake);
                }
            }, 500);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };

    private Animation.AnimationListener twitterAskShakeAnimationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    xButton2.startAnimation(animXbutton2Shake);
                }
            }, 500);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };

    private Animation.AnimationListener fbAskShakeAnimationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // The last link waits ten seconds before starting the cycle again at the skip button.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    skipQuestionButton.startAnimation(animSkipQuestionShake);
                }
            }, 10000);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };

    /**
     * True exactly on the solve counts that begin a new level in currentLevel: 10, 25, 45, 75,
     * 110, 150, then every 40. For example, 190 gives (190-150)%40 = 0 and is a level-up, while
     * 170 is not.
     */
    private boolean checkLevelup() {
        long solved = UserState.sharedState().getUser().getSolved();
        if (solved == 10 || solved == 25 || solved == 45 || solved == 75 || solved == 110 || solved == 150 || (solved > 150 && ((solved - 150) % 40) == 0)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Level bands by solved count: 0-9 is 1, 10-24 is 2, 25-44 is 3, 45-74 is 4, 75-109 is 5,
     * 110-149 is 6, then one level per 40. Example: 150..189 is level 7 and 190 is level 8. These
     * bounds must stay in step with checkLevelup and with the checkPoint math in drawQuestion.
     */
    private int currentLevel() {
        long solved = UserState.sharedState().getUser().getSolved();
        if (solved < 10) {
            return 1;
        } else if (solved >= 10 && solved < 25) {
            return 2;
        } else if (solved >= 25 && solved < 45) {
            return 3;
        } else if (solved >= 45 && solved < 75) {
            return 4;
        } else if (solved >= 75&& solved < 110) {
            return 5;
        } else if (solved >= 110 && solved < 150) {
            return 6;
        } else if (solved >= 150) {
            // For example, 230 solved gives (80/40)+7 = level 9.
            return (int)((solved-150)/40)+7;
        } else {
            return 1;
        }
    }
}
