package com.belnenor.pangousa.ui.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.widget.Chronometer;
import android.widget.RemoteViews;

import com.belnenor.pangousa.MainActivity;
import com.belnenor.pangousa.utils.BelnenorLogCat;

import java.util.Formatter;
import java.util.IllegalFormatException;
import java.util.Locale;

/**
 * Class that like a {@link Chronometer} implements a timer that counts up or
 * down from a base time.
 */

@RemoteViews.RemoteView
public class TwoSideChronometer extends Chronometer {

  public static final int FORWARD = 0;
  public static final int BACKWARD = 1;

  private static final String TAG = "ReverseChronometer";

  private static final int TICK_WHAT = 2;

  private long mBase;
  private boolean mVisible;
  private boolean mStarted;
  private boolean mRunning;
  private boolean mLogged;
  private String mFormat;
  private Formatter mFormatter;
  private Locale mFormatterLocale;
  private Object[] mFormatterArgs = new Object[1];
  private StringBuilder mFormatBuilder;
  private OnChronometerTickListener mOnChronometerTickListener;
  private StringBuilder mRecycle = new StringBuilder(8);

  private boolean countingUp = true;

  private Activity activity;

  /**
   * Repaints and notifies once a second, re-posting itself only while mRunning is set.
   */
  private Handler mHandler = new Handler() {
    @Override
    public void handleMessage(Message m) {
      if (mRunning) {
        updateText(SystemClock.elapsedRealtime());
        dispatchChronometerTick();
        sendMessageDelayed(Message.obtain(this, TICK_WHAT), 1000);
      }
    }
  };

  public TwoSideChronometer(Context context) {
    this(context,null);
  }

  public TwoSideChronometer(Context context, AttributeSet attrs) {
    this(context, attrs,0);
  }

  public TwoSideChronometer(Context context, AttributeSet attrs,
                            int defStyle) {
    super(context, attrs, defStyle);
    init();
  }

  /**
   * Initialize this Chronometer object. Sets the base to the current time.
   */
  private void init() {
    // The base starts at now, so the first display is zero.
    updateText(mBase = SystemClock.elapsedRealtime());
  }

  /**
   * Set the time that the timer is relative to.
   *
   * @param base Base time, in the {@link SystemClock#elapsedRealtime} time base
   */
  @Override
  public void setBase(long base) {
    mBase = base;
    dispatchChronometerTick();
    updateText(SystemClock.elapsedRealtime());
  }

  /**
   * Return the base time as set through {@link #setBase}.
   */
  @Override
  public long getBase() {
    return mBase;
  }

  /**
   * Sets the format string used for display.  The Chronometer will display
   * this string, with the first "%s" replaced by the current timer value in
   * "MM:SS" or "H:MM:SS" form.
   * <p>
   * If the format string is null, or if you never call setFormat(), the
   * Chronometer will simply display the timer value in "MM:SS" or "H:MM:SS"
   * form.
   *
   * @param format the format string to set.
   */
  @Override
  public void setFormat(String format) {
    mFormat = format;
    if (format != null && mFormatBuilder == null) {
      mFormatBuilder = new StringBuilder(format.length() * 2);
    }
  }

  /**
   * Returns the current format string as set through {@link #setFormat}.
   */
  @Override
  public String getFormat() {
    return mFormat;
  }

  /**
   * Sets the listener to be called when the chronometer changes.
   *
   * @param listener The listener.
   */
  @Override
  public void setOnChronometerTickListener(OnChronometerTickListener listener) {
    mOnChronometerTickListener = listener;
  }

  /**
   * @return The listener (may be null) that is listening for chronometer change
   *         events.
   */
  @Override
  public OnChronometerTickListener getOnChronometerTickListener() {
    return mOnChronometerTickListener;
  }

  /**
   * Start counting in the given direction ({@link #FORWARD} or
   * {@link #BACKWARD}). Does not affect the result of {@link #setBase}.
   */
  public void start(int whichWay) {
    mStarted = true;
    // Any value other than FORWARD counts down.
    countingUp = whichWay == FORWARD;
    updateRunning();
  }

  /**
   * Stop counting. Does not affect the result of {@link #setBase}.
   */
  @Override
  public void stop() {
    mStarted = false;
    updateRunning();
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    mVisible = false;
    updateRunning();
  }

  @Override
  protected void onWindowVisibilityChanged( int visibility) {
    super.onWindowVisibilityChanged(visibility);
    mVisible = visibility == VISIBLE;
    updateRunning();
  }

  private synchronized void updateText(long now) {
    // Counting down shows the time left until mBase. Integer division truncates, so 1999 ms shows
    // as 1 s.
    long seconds = countingUp ? now - mBase : mBase - now;
    seconds /= 1000;

    // When a countdown reaches base, ticking stops and the display is clamped to 0. getParking on
    // MainActivity then runs on every updateText call after that point, including calls from
    // setBase and updateRunning.
    if (seconds <= 0 && !countingUp) {
      mRunning = false;
      mHandler.removeMessages(TICK_WHAT);
      if(null!=activity && activity instanceof MainActivity){
        ((MainActivity) activity).getParking();
      }
      seconds = 0;
    }

    String text = DateUtils.formatElapsedTime(mRecycle, seconds);


    if (mFormat != null) {
      Locale loc = Locale.getDefault();
      // The formatter writes into mFormatBuilder and is rebuilt when the default locale changes.
      if (mFormatter == null || !loc.equals(mFormatterLocale)) {
        mFormatterLocale = loc;
        mFormatter = new Formatter(mFormatBuilder, loc);
      }

      mFormatBuilder.setLength(0);
      mFormatterArgs[0] = text;
      try {
        mFormatter.format(mFormat, mFormatterArgs);
        text = mFormatBuilder.toString();
      } catch (IllegalFormatException ex) {
        // A bad format is logged only once, and the unformatted time is shown.
        if (!mLogged) {
          BelnenorLogCat.w(TAG, "Illegal format string: " + mFormat);
          mLogged = true;
        }
      }
    }
    // Size is reset to 26 on every update, then dropped to 21 when the system font scale exceeds
    // 1.
    setTextSize(26.0f);
    setTypeface(getTypeface(), Typeface.BOLD);
    setText(text);
    // smaller text when the system font scale is enlarged
    Configuration configuration = getResources().getConfiguration();
    float fontScale = configuration.fontScale;
    if(fontScale > 1){
      this.setTextSize(21.0f);
    }
  }

  private void updateRunning() {
    // Ticks run only while the view is both visible and started. Only changes of that state post
    // or remove messages, so repeated calls never queue extra ticks.
    boolean running = mVisible && mStarted;
    if (running != mRunning) {
      if (running) {
        updateText(SystemClock.elapsedRealtime());
        dispatchChronometerTick();
        // The display is updated at once, and the next tick comes after 1000 ms.
        mHandler.sendMessageDelayed(Message.obtain(mHandler, TICK_WHAT), 1000);
      } else {
        mHandler.removeMessages(TICK_WHAT);
      }
      mRunning = running;
    }
  }

  void dispatchChronometerTick() {
    if (mOnChronometerTickListener != null) {
      mOnChronometerTickListener.onChronometerTick(this);
    }
  }

  public Activity getActivity() {
    return activity;
  }

  public void setActivity(Activity activity) {
    this.activity = activity;
  }
}
