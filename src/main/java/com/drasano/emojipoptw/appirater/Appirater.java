package com.drasano.emojipoptw.appirater;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.drasano.emojipoptw.R;

import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class Appirater
{

	// debug settings
	private static final boolean DEBUG = false;

	// internal settings
	private static final int USES_UNTIL_PROMPT = 1;
	private static final int SIG_EVENTS_UNTIL_PROMPT = 1;
	private static final int TIME_BEFORE_REMINDING = 1; // days
	private static final int DAYS_UNTIL_PROMPT = -1; // days

	// shared prefences names
	private static final String APPIRATER_FIRST_USE_DATE = "APPIRATER_FIRST_USE_DATE";
	private static final String APPIRATER_USE_COUNT = "APPIRATER_USE_COUNT";
	private static final String APPIRATER_SIG_EVENT_COUNT = "APPIRATER_SIG_EVENT_COUNT";
	private static final String APPIRATER_CURRENT_VERSION = "APPIRATER_CURRENT_VERSION";
	private static final String APPIRATER_RATED_CURRENT_VERSION = "APPIRATER_RATED_CURRENT_VERSION";
	private static final String APPIRATER_DECLINED_TO_RATE = "APPIRATER_DECLINED_TO_RATE";
	private static final String APPIRATER_REMINDER_REQUEST_DATE = "APPIRATER_REMINDER_REQUEST_DATE";

	// Appirater ivars
	private Context mContext;
	private Date mFirstUseDate;
	private int mUseCount;
	private int mSignificantEventCount;
	private int mCurrentVersion;
	private boolean mRatedCurrentVersion;
	private boolean mDeclinedToRate;
	private Date mReminderRequestDate;

	public Appirater(Context itsContext)
	{
		mContext = itsContext;
		loadSettings();
	}

	/*
	 * @method appLaunched Tells Appirater that the app has launched, and
	 * whether or not to display the rating alert.
	 * 
	 * @param [in] canPromptForRating Pass in false to have Appirater not
	 * prompt the user.
	 */
	public void appLaunched(boolean canPromptForRating)
	{
		incrementAndRate(canPromptForRating);
	}

	/*
	 * @method appEnteredForeground Will result in the same behavior as if you
	 * had called appLaunched.
	 * 
	 * @param [in] canPromptForRating -- Pass in false to have Appirater not
	 * prompt the user.
	 */
	public void appEnteredForeground(boolean canPromptForRating)
	{
		incrementAndRate(canPromptForRating);
	}

	/*
	 * @method userDidSignificantEvent Tells Appirater the user did something
	 * significant. You might want to call this message if the user renewed
	 * something, made a purchase, shared something on social media, etc.
	 * 
	 * @param [in] canPromptForRating Pass in false to have Appirater not prompt
	 * the user.
	 */
	public void userDidSignificantEvent(boolean canPromptForRating)
	{
		incrementSignificantEventAndRate(canPromptForRating);
	}

	/*
	 * @method incrementAndRate
	 * 
	 * Increments the use count, then shows the rating alert if prompting is
	 * allowed, the rating conditions have been met and the network is
	 * reachable.
	 * 
	 * @param [in] canPromptForRating Pass in false to have Appirater not
	 * prompt the user.
	 */
	private void incrementAndRate(boolean canPromptForRating)
	{
		// Both counters can trigger the alert, but only when canPromptForRating is true and the
		// network check passes.
		incrementUseCount(); // increment useCount no matter what so that it
								// doesn't get left behind for users sitting on
								// the rating alert

		if (canPromptForRating && ratingConditionsHaveBeenMet() && connectedToNetwork())
		{
			showRatingAlert();
		}
	}

	private void incrementSignificantEventAndRate(boolean canPromptForRating)
	{
		incrementSignificantEventCount();

		if (canPromptForRating && ratingConditionsHaveBeenMet() && connectedToNetwork())
		{
			showRatingAlert();
		}
	}

	/**
	 * Only an HTTP status of 400 or higher gives false. Any exception, including having no
	 * connection at all, leaves the result true. The request is blocking.
	 */
	private boolean connectedToNetwork()
	{
		boolean check = true;

		try
		{
			HttpClient httpclient = new DefaultHttpClient();
			HttpResponse response = httpclient.execute(new HttpGet("http://www.google.com/"));
			StatusLine status = response.getStatusLine();
			httpclient.getConnectionManager().shutdown();
			if (status.getStatusCode() >= 400)
			{
				check = false;
			}
		} catch (Exception e)
		{
		}

		return check;

	}

	/*
	 * @method showRatingAlert Displays the rating alert to the user.
	 */
	private void showRatingAlert()
	{
		final Dialog rateDialog = new Dialog(mContext);

		Resources res = mContext.getResources();
		// Used in the title, message and button text when the package label cannot be read.
		CharSequence appName = "unknown";

		try
		{
			ApplicationInfo appInfo = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), 0);
			appName = mContext.getPackageManager().getApplicationLabel(appInfo);
		} catch (PackageManager.NameNotFoundException e)
		{
		}

		String title = String.format(res.getString(R.string.APPIRATER_MESSAGE_TITLE), appName);
		rateDialog.setTitle(title);
		rateDialog.setContentView(R.layout.appirater);

		TextView messageArea = rateDialog.findViewById(R.id.appirater_message_area);
		messageArea.setText(String.format(res.getString(R.string.APPIRATER_MESSAGE), appName));

		Button rateButton = rateDialog.findViewById(R.id.appirater_rate_button);
		rateButton.setText(String.format(res.getString(R.string.APPIRATER_RATE_BUTTON), appName));

		Button rateLaterButton = rateDialog.findViewById(R.id.appirater_rate_later_button);

		Button cancelButton = rateDialog.findViewById(R.id.appirater_cancel_button);

		rateButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// User clicked the "Rate" button.
				Uri uri = Uri.parse(String.format("market://details?id=%s", mContext.getPackageName()));

				Intent intent = new Intent(Intent.ACTION_VIEW).setData(uri);
				try
				{
					mContext.startActivity(intent);
				} catch (ActivityNotFoundException e)
				{
				}

				// Set flag so this does not trigger again.
				mRatedCurrentVersion = true;
				saveSettings();
				rateDialog.dismiss();
			}
		});

		rateLaterButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// User clicked the "Later" button.
				mReminderRequestDate = new Date(); // Save the time the user
													// clicked the button, so
													// we don't bother asking
													// again until a suitable
													// amount of time from this
													// moment.
				saveSettings();
				rateDialog.dismiss();
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// User clicked the "No, thanks" button
				mDeclinedToRate = true;
				saveSettings();
				rateDialog.dismiss();
			}
		});

		rateDialog.show();
	}

	/**
	 * The order of the checks does not affect the result: every condition must hold. The first-use
	 * date is read without a null check, so a counter must have been incremented before this runs.
	 */
	private boolean ratingConditionsHaveBeenMet()
	{
		// Make sure that it has been more than <DAYS_UNTIL_PROMPT> days
		// since first launch.
		Date now = new Date();
		if (now.getTime() - mFirstUseDate.getTime() < (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000))
		{
			return false;
		}

		// Make sure the user has launched this app at least
		// <USES_UNTIL_PROMPT> times
		if (mUseCount < USES_UNTIL_PROMPT)
		{
			return false;
		}

		// Make sure the user has performed at least
		// <SIG_EVENTS_UNTIL_PROMPT> significant events
		if (mSignificantEventCount < SIG_EVENTS_UNTIL_PROMPT)
		{
			return false;
		}

		// If the user has declined to rate, don't ask again.
		if (mDeclinedToRate)
		{
			return false;
		}

		// If the user has already rated the current version, don't bother them
		// about it.
		if (mRatedCurrentVersion)
		{
			return false;
		}

		// If the user has previously clicked on Remind Later, only prompt
		// once the reminder threshold has been crossed.
		if ((mReminderRequestDate != null) && (now.getTime() - mReminderRequestDate.getTime() < (TIME_BEFORE_REMINDING * 24 * 60 * 60 * 1000)))
		{
			return false;
		}

		// All conditions have been met.
		return true;
	}

	/*
	 * @method incrementUseCount Increments useCount.
	 */
	private void incrementUseCount()
	{
		// get the app's version
		int versionCode = -1;
		try
		{
			versionCode = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e)
		{
		}

		// A stored -1 means the versionCode could not be read earlier. It is replaced here so the
		// line below does not treat the current build as new.
		if (mCurrentVersion == -1)
		{
			mCurrentVersion = versionCode;
		}

		// With no saved settings mCurrentVersion is 0, so a first run takes the new-version branch
		// unless versionCode is 0.
		if (mCurrentVersion == versionCode)
		{
			// increment the use count
			if (mFirstUseDate == null)
			{
				mFirstUseDate = new Date();
			}
			mUseCount++;
		} else
		// it's a new version of the app, so restart app's use count
		{
			mCurrentVersion = versionCode;
			mFirstUseDate = new Date();
			mUseCount = 1;
			mSignificantEventCount = 0;
			mRatedCurrentVersion = false;
			mDeclinedToRate = false;
			mReminderRequestDate = null;
		}

		saveSettings();
	}

	/*
	 * @method incrementSignificantEventCount Increments the significant event
	 * count.
	 */
	private void incrementSignificantEventCount()
	{
		// get the app's version
		int versionCode = -1;
		try
		{
			versionCode = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e)
		{
		}

		if (mCurrentVersion == -1)
		{
			mCurrentVersion = versionCode;
		}

		if (mCurrentVersion == versionCode)
		{
			// increment the significant event count
			if (mFirstUseDate == null)
			{
				mFirstUseDate = new Date();
			}
			mSignificantEventCount++;
		} else
		// it's a new version of the app, so restart app's significant event
		// count
		{
			mCurrentVersion = versionCode;
			mFirstUseDate = new Date();
			mUseCount = 0;
			mSignificantEventCount = 1;
			mRatedCurrentVersion = false;
			mDeclinedToRate = false;
			mReminderRequestDate = null;
		}

		saveSettings();
	}

	private void loadSettings()
	{
		SharedPreferences prefs = mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
		// All fields are loaded only when the first-use key exists. Otherwise the Java defaults
		// remain: zero counts, false flags, null dates.
		if (prefs.contains(APPIRATER_FIRST_USE_DATE))
		{
			long time = prefs.getLong(APPIRATER_FIRST_USE_DATE, -1);
			// -1 is the marker saveSettings writes for a null date, so the round trip gives back
			// null.
			if (-1 != time)
			{
				mFirstUseDate = new Date(time);
			}

			time = prefs.getLong(APPIRATER_REMINDER_REQUEST_DATE, -1);
			if (-1 != time)
			{
				mReminderRequestDate = new Date(time);
			}

			mUseCount = prefs.getInt(APPIRATER_USE_COUNT, 0);
			mSignificantEventCount = prefs.getInt(APPIRATER_SIG_EVENT_COUNT, 0);
			mCurrentVersion = prefs.getInt(APPIRATER_CURRENT_VERSION, 0);
			mRatedCurrentVersion = prefs.getBoolean(APPIRATER_RATED_CURRENT_VERSION, false);
			mDeclinedToRate = prefs.getBoolean(APPIRATER_DECLINED_TO_RATE, false);
		}
	}

	/**
	 * Every field is written every time, with commit() writing synchronously. A partial update is
	 * therefore never left in the preferences.
	 */
	private void saveSettings()
	{
		SharedPreferences prefs = mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();

		edit.putLong(APPIRATER_FIRST_USE_DATE, mFirstUseDate != null ? mFirstUseDate.getTime() : -1);
		edit.putLong(APPIRATER_REMINDER_REQUEST_DATE, mReminderRequestDate != null ? mReminderRequestDate.getTime() : -1);
		edit.putInt(APPIRATER_USE_COUNT, mUseCount);
		edit.putInt(APPIRATER_SIG_EVENT_COUNT, mSignificantEventCount);
		edit.putInt(APPIRATER_CURRENT_VERSION, mCurrentVersion);
		edit.putBoolean(APPIRATER_RATED_CURRENT_VERSION, mRatedCurrentVersion);
		edit.putBoolean(APPIRATER_DECLINED_TO_RATE, mDeclinedToRate);
		edit.commit();
	}
}
