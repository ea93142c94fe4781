/*
 * Decides when to show a rate-the-app prompt, using counters and timestamps kept both in static
 * fields and in the default SharedPreferences. init must run first, because every other method
 * that writes goes through prefs. successParking and appLaunch increase their counters and return
 * true once a threshold and the three-week spacing are met. clear records that a prompt was shown
 * and restarts the counters, reset wipes the stored state, and setUserHasRated stops further
 * prompts.
 */
package com.belnenor.pangousa.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.Random;

public class RateUsManager {
  private static final long WEEK_MILLIS = 7 * 24 * 60 * 60 * 1000;

  private static final String RU_SUCCESS_PARKING_COUNTER = "successParking";
  private static final String RU_APP_RESUME_COUNTER = "appResume";
  private static final String RU_LAST_TIME_POPUP = "lastPopup";
  private static final String RU_HAS_RATED = "hasRated";

  private static final int SUCCESS_PARKING_TIMES = 2;
  private static final int APP_RESUMES_TIMES = 5;

  /**
   * In-memory copies of the persisted values; pendingRating is the only one that is never saved.
   */
  private static int successParkings, appResumes;
  private static long lastPopup, installTime;
  private static boolean pendingRating, hasRated;
  private static SharedPreferences prefs;

  private RateUsManager() {
  }

  static void init(Context context) {
    prefs = PreferenceManager.getDefaultSharedPreferences(context);
    successParkings = prefs.getInt(RU_SUCCESS_PARKING_COUNTER, 0);
    appResumes = prefs.getInt(RU_APP_RESUME_COUNTER, 0);
    lastPopup = prefs.getLong(RU_LAST_TIME_POPUP, 0);
    hasRated = prefs.getBoolean(RU_HAS_RATED, false);
    // installTime is read from preferences but never written here; when the key is absent it is 0,
    // so the install-age check in appLaunch passes.
    installTime = prefs.getLong("installTime", 0);
  }

  public static synchronized boolean successParking() {
    if (hasRated || !TextUtils.isEmpty(PangoData.getPangoUser().getSettingValue("rateAPP")))
      return false;

    prefs.edit().putInt(RU_SUCCESS_PARKING_COUNTER, ++successParkings).apply();

    // Example: with no prompt shown yet (lastPopup is 0), the second successful parking returns
    // true; after clear, it waits for two more parkings and three weeks.
    return successParkings >= SUCCESS_PARKING_TIMES && (lastPopup == 0 || (System.currentTimeMillis() - lastPopup) > (3 * WEEK_MILLIS));
  }

  public static synchronized boolean appLaunch() {
    if (hasRated || !TextUtils.isEmpty(PangoData.getPangoUser().getSettingValue("rateAPP")))
      return false;

    // Only about one launch in three is counted, so reaching APP_RESUMES_TIMES takes around
    // fifteen launches on average.
    if ((new Random()).nextInt(3) != 1)
      return false;

    prefs.edit().putInt(RU_APP_RESUME_COUNTER, ++appResumes).apply();

    return (appResumes >= APP_RESUMES_TIMES &&
            (System.currentTimeMillis() - lastPopup) > (3 * WEEK_MILLIS)) &&
            (System.currentTimeMillis() - installTime) > (3 * WEEK_MILLIS);
  }

  /**
   * Call this after the prompt is shown: stamping lastPopup with the current time starts a fresh
   * three-week gap.
   */
  public static void clear() {
    prefs.edit().putInt(RU_SUCCESS_PARKING_COUNTER, 0).
            putInt(RU_APP_RESUME_COUNTER, 0).
            putLong(RU_LAST_TIME_POPUP, System.currentTimeMillis()).
            apply();

    lastPopup = System.currentTimeMillis();
    appResumes = 0;
    successParkings = 0;
    pendingRating = false;
  }

  public static void reset() {
    prefs.edit().putInt(RU_SUCCESS_PARKING_COUNTER, 0).
            putInt(RU_APP_RESUME_COUNTER, 0).
            putLong(RU_LAST_TIME_POPUP, 0).
            putBoolean(RU_HAS_RATED, false).
            apply();

    lastPopup = 0;
    hasRated = false;
    appResumes = 0;
    successParkings = 0;
    pendingRating = false;
  }

  /**
   * Also stores the rating in the user's rateAPP setting, which both trigger methods check, so
   * prompts stay off even after reset.
   */
  public static void setUserHasRated(int rating) {
    hasRated = true;

    prefs.edit().putBoolean(RU_HAS_RATED, true).apply();
    PangoData.getPangoUser().setSettingValue("rateAPP", rating + "");
  }

  public static boolean isPendingRating() {
    return pendingRating;
  }

  public static void setPendingRating(boolean pendingRating) {
    RateUsManager.pendingRating = pendingRating;
  }
}
