/*
 * Shows a draggable floating ball over other apps at set hours of the day, and refreshes weather
 * on a repeating schedule. onStartCommand starts a Timer that calls checkShowTime once a minute on
 * the timer thread. When a time window opens, showBall builds the view and its layout there, then
 * sends message 6 to a main-looper Handler that adds the view to the window manager. A tap on the
 * ball opens SplashActivity on the weather tab and removes the ball; a drag moves it, and
 * releasing after a drag animates it to the nearer side edge. A separate runnable on the main
 * looper refreshes weather and reposts itself, and onDestroy tears all of this down and starts the
 * service again.
 */
package com.brivanix.shadowsocks.service;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import com.brivanix.shadowsocks.Analytics;
import com.brivanix.shadowsocks.WeatherManager;
import com.brivanix.shadowsocks.activity.SplashActivity;
import com.brivanix.shadowsocks.util.DateUtil;
import com.brivanix.shadowsocks.util.PrefsStore;
import com.brivanix.vpn4.R;
import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringConfig;
import com.facebook.rebound.SpringSystem;
import com.facebook.rebound.SpringUtil;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class RemindService extends Service {
    /**
     * These fields are static, so any instance and any other class see the same ball window; each
     * showBall call replaces floatView and layoutParams.
     */
    public static WindowManager windowManager;
    public static WindowManager.LayoutParams layoutParams;
    public static View floatView;      // 小球的视图
    public static int screenWidth;      // 屏幕的宽度
    public static int screenHeight;
    /**
     * Raised on every minute tick inside a show window, not only when the ball appears. The midday
     * and afternoon windows read it to decide whether a removal today keeps the ball hidden.
     */
    private int showCount = 0;
    private ImageView iconView;
    /**
     * touchX and touchY hold the finger's latest raw position during a drag.
     */
    private int touchX, touchY;
    /**
     * Window position of the ball at the moment of the press.
     */
    private int startX, startY;         // 初始位置
    private int touchDownX, touchDownY;    // 触摸下的位置
    /**
     * Finger travel since the press; ACTION_UP compares it with the touch slop to tell a tap from
     * a drag.
     */
    private int deltaX, deltaY;         // 位移
    private Spring spring;
    /**
     * Set when the ball is shown and cleared only by a tap; every window checks it so that a
     * second view is never added.
     */
    private boolean ballShowing = false;
    /**
     * periodicTimer drives checkShowTime once a minute.
     */
    private Timer periodicTimer, pendingTimer;
    /**
     * showBall runs on the Timer thread, so the view is added here on the main looper instead.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper()){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == 6) {
                   try {
                        // If addView throws, the exception is dropped and ballShowing is left
                        // true.
                        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                        if (floatView != null) {
                              windowManager.addView(floatView, layoutParams);
                          }
                   }
                   catch (RuntimeException e) {
                   }
                }
            }
        };

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        // The refresh loop starts once, at creation, and keeps going as long as the stored refresh
        // period is positive.
        uiHandler.post(refreshRunnable);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every start, including the restart that onDestroy triggers; startTimer cancels
        // any earlier timer, so ticks never double up.
        startTimer();
        return START_STICKY;
    }

    /**
     * Runs on the timer thread. In hours 7–10 and 21–22 the ball is shown unless it was removed on
     * the same date or is still showing. The other windows are also skipped when a prompt time
     * falls on the same date.
     */
    public void checkShowTime() {
        Calendar c = Calendar.getInstance();
        int hour = c.get(Calendar.HOUR_OF_DAY);
        long removing_time = PrefsStore.getRemovingTime(this);
        long promptTime = PrefsStore.getPromptTime(this);
        if (hour >= 7 && hour <= 10) {
            // Compares the formatted forms of the two times, so today is true when the ball's
            // removal time falls on the current date.
            boolean today = DateUtil.formatDate(System.currentTimeMillis()).
                    equals(DateUtil.formatDate(removing_time));
            if (!today) {
                showCount += 1;
                if (!ballShowing) {
                    Analytics.getInstance(this).sendEvent("桌面悬浮窗", "7点出现");
                    showBall();
                }
                return;
            }
        }
        else if (hour >= 21 && hour <= 22){
            boolean today = DateUtil.formatDate(System.currentTimeMillis()).
                    equals(DateUtil.formatDate(removing_time));
            if (!today) {
                showCount += 1;
                if (!ballShowing) {
                    Analytics.getInstance(this).sendEvent("桌面悬浮窗", "21点出现");
                    showBall();
                }
                return;
            }
        } else {
            if (promptTime != -1) {
                if (DateUtil.formatDate(promptTime).equals(DateUtil.formatDate(System.currentTimeMillis()))) {
                    return;
                }
            }
            if (hour >= 12 && hour <= 14) {
                boolean today = DateUtil.formatDate(System.currentTimeMillis()).
                        equals(DateUtil.formatDate(removing_time));
                // Example: if morning ticks have pushed showCount to 3 and the removal time is
                // today, every midday tick returns here. With no morning ticks, the first midday
                // tick sets the count to 2, so once a removal is recorded today the later ticks
                // return.
                if (showCount > 1 && today) {
                    return;
                }
                if(showCount == 0) {
                    showCount += 2;
                }
                else {
                    showCount += 1;
                }
                if (!ballShowing) {
                    Analytics.getInstance(this).sendEvent("桌面悬浮窗", "12点出现");
                    showBall();
                }
            } else if (hour >= 16 && hour <= 18){
                boolean today = DateUtil.formatDate(System.currentTimeMillis()).
                        equals(DateUtil.formatDate(removing_time));
                // The same rule with a threshold of 2. A count of exactly 2 carried over from
                // midday still lets the ball show once more and raises the count to 3, which
                // blocks later ticks after a removal today.
                if (showCount > 2 && today) {
                    return;
                }
                if(showCount == 0) {
                    showCount += 3;
                }
                else {
                    showCount += 1;
                }
                // Every window shows the ball only while ballShowing is false.
                if (!ballShowing) {
                    Analytics.getInstance(this).sendEvent("桌面悬浮窗", "16点出现");
                    showBall();
                }
            } else if (hour > 18){
                // Hours 19, 20 and 23 reach this branch and reset the count for the next day,
                // unless a prompt time today already returned above. Hours 0–6, 11 and 15 change
                // nothing.
                showCount = 0;
            }
        }
    }

    /**
     * Runs on the Timer thread and builds a fresh spring, view and layout each time, leaving the
     * view to be added by uiHandler. The ball is 55 dp square, 110 px at density 2, and starts at
     * the right edge, centred vertically: on a 1080×1920 screen, x = 970 and y = 960 − 55 = 905.
     */
    private void showBall() {
        Log.e("RemindService", "initBallView");
        ballShowing = true;
        PrefsStore.saveBallShowTime(this, System.currentTimeMillis());
        Analytics.getInstance(this).sendEvent("桌面悬浮窗", "出现");
        // A new spring is created for each show, so springListener is attached to this spring
        // only.
        spring = springSystem.createSpring().setSpringConfig(SpringConfig.fromOrigamiTensionAndFriction(100, 5));
        DisplayMetrics dm = getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        // Inflated with no parent because the view goes straight into its own window.
        floatView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.float_ball_layout, null);
        iconView = (ImageView) floatView.findViewById(R.id.float_icon);
        iconView.setImageResource(R.drawable.no_clear_day);
        int px = (int) (55 * getResources().getDisplayMetrics().density);
        // FLAG_NOT_FOCUSABLE keeps the ball from taking key focus. FLAG_LAYOUT_IN_SCREEN places x
        // and y against the whole screen, which matches the raw coordinates used while dragging.
        layoutParams = new WindowManager.LayoutParams(px, px,
                WindowManager.LayoutParams.TYPE_TOAST, WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM |
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                , PixelFormat.TRANSLUCENT);
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        layoutParams.x = screenWidth - layoutParams.width;
        layoutParams.y = screenHeight /2 -layoutParams.height/2;
        spring.addListener(springListener);
        // 6 is the only message value that uiHandler acts on.
        uiHandler.sendEmptyMessage(6);
        // The platform's scaled distance that a touch may travel and still count as a tap.
        final int touchSlop = ViewConfiguration.get(this).getScaledTouchSlop();
        floatView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // An end value of 1 shrinks the ball toward a scale of 0.8 through
                        // ScaleSpringListener; the 0 set on release brings it back to 1.
                        spring.setEndValue(1);
                        touchDownX = (int) event.getRawX();
                        touchDownY = (int) event.getRawY();
                        startX = layoutParams.x;
                        startY = layoutParams.y;
                        deltaX = 0;
                        deltaY = 0;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        touchX = (int) event.getRawX();
                        touchY = (int) event.getRawY();
                        deltaX = touchX - touchDownX;
                        deltaY = touchY - touchDownY;
                        // The position is the start position plus the finger's travel, so the ball
                        // keeps its offset from the finger.
                        layoutParams.x = startX + deltaX;
                        layoutParams.y = startY + deltaY;
                        // Only the right and bottom edges are clamped here.
                        if (layoutParams.x > screenWidth - layoutParams.width){
                            layoutParams.x = screenWidth - layoutParams.width;
                        }
                        if (layoutParams.y > screenHeight - layoutParams.height){
                            layoutParams.y = screenHeight - layoutParams.height;
                        }
                        updateBallPosition();
                        break;
                    case MotionEvent.ACTION_UP:
                        spring.setEndValue(0);
                        // 如果手指没有移动，说明是一次点击
                        if (Math.abs(deltaX) <= touchSlop && Math.abs(deltaY) <= touchSlop) {
                            Analytics.getInstance(RemindService.this).sendEvent("桌面悬浮窗", "点击");
                            PrefsStore.saveBallClickTime(RemindService.this, System.currentTimeMillis());
                            Intent openMainApp = new Intent(RemindService.this, SplashActivity.class);
                            openMainApp.putExtra("tab", "weather");
                            // Starting an activity from a service context needs
                            // FLAG_ACTIVITY_NEW_TASK.
                            openMainApp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(openMainApp);
                            try {
                                windowManager.removeView(floatView);
                            } catch (IllegalArgumentException e) {
                                //do nothing
                            }
                            ballShowing = false;
                        } else {
                            snapToEdge(event.getRawX());
                        }
                        break;
                }
                return false;
            }
        });

    }
    private void updateBallPosition() {
        try {
            // Any failure, such as a view that is not attached, only prints a stack trace.
            windowManager.updateViewLayout(floatView, layoutParams);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // 让小球动画的贴到屏幕的边缘
    private void snapToEdge(float currentX) {
        // Compares the ball's centre with the screen's centre. With a 1080 px screen and a 110 px
        // ball, x = 500 gives a centre of 555, which is at least 540, so the ball goes right; x =
        // 400 gives 455, so it goes left.
        if (layoutParams.x + layoutParams.width / 2 >= screenWidth / 2) {
            animateToRight(currentX);
        } else {
            animateToLeft(currentX);
        }
    }

    private void animateToRight(float currentX) {
        // Animates from the raw touch X. Duration scales with the distance to the edge: 1080 px and
        // 110 px give a divisor of 540 - 55 = 485, so currentX 800 gives 200 * 170 / 485 = 70 ms. A
        // result of 0 falls back to 1000 ms.
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(currentX, screenWidth - layoutParams.width);
        int duration = (int) (200 * Math.abs(screenWidth - layoutParams.width - currentX) /
                (screenWidth/2 - layoutParams.width/2));
        if (duration > 0) {
            valueAnimator.setDuration(duration);
        }
        else {
            valueAnimator.setDuration(1000);
        }
        valueAnimator.setInterpolator(new DecelerateInterpolator());
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each frame writes the animated x into the shared layoutParams and pushes it to
                // the window.
                float animValue = (Float) animation.getAnimatedValue();
                layoutParams.x = (int) animValue;
                updateBallPosition();
            }
        });
        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {

            }
        });
        valueAnimator.start();
    }

    private void animateToLeft(float currentX) {
        // Duration scales with the distance to the left edge over half the free width. On a 1080
        // px screen with a 110 px ball, currentX 200 gives 350 * 200 / 485 = 144 ms; currentX 0
        // gives 0, which falls back to 1000 ms.
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(currentX, 0);
        int duration = (int) (350 * currentX /
                (screenWidth/2 - layoutParams.width/2));
        if (duration > 0) {
            valueAnimator.setDuration(duration);
        }
        else {
            valueAnimator.setDuration(1000);
        }
        valueAnimator.setInterpolator(new DecelerateInterpolator());
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Same per-frame update as in animateToRight.
                float animValue = (Float) animation.getAnimatedValue();
                layoutParams.x = (int) animValue;
                updateBallPosition();
            }
        });
        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
            }
        });
        valueAnimator.start();
    }

    private void startTimer() {
        // Cancelling first keeps exactly one periodic timer, however many times onStartCommand
        // runs.
        stopTimer();
        periodicTimer = new Timer();
        // The first tick runs immediately, then one runs every 60,000 ms on the Timer's own
        // thread.
        periodicTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                checkShowTime();
            }
        }, 0, 60 * 1000);
    }

    private void stopTimer() {
        if (periodicTimer != null) {
            periodicTimer.cancel();
            periodicTimer = null;
        }
    }

    private void stopPendingTimer() {
        if (pendingTimer != null) {
            pendingTimer.cancel();
            pendingTimer = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        System.out.println("RemindService.onDestroy");
        // Stops the refresh loop so that it cannot repost itself after the service is destroyed.
        uiHandler.removeCallbacks(refreshRunnable);
        stopTimer();
        stopPendingTimer();
        try {
            // A ball still on screen goes with the service.
            windowManager.removeView(floatView);
        } catch (IllegalArgumentException e) {
            //not attached
        }
        // The service starts itself again from onDestroy; the new instance runs onCreate and
        // onStartCommand, which restart the refresh loop and the timer.
        Intent restartIntent = new Intent(this, RemindService.class);
        startService(restartIntent);
    }

    private class ScaleSpringListener extends SimpleSpringListener {
        @Override
        public void onSpringUpdate(Spring spring) {
            // Maps the spring value from 0..1 linearly onto a scale of 1..0.8; for example, 0.5
            // gives 0.9.
            float scale = (float)SpringUtil.mapValueFromRangeToRange(
                    spring.getCurrentValue(),0, 1, 1, 0.8);
            try {
                floatView.setScaleX(scale);
                floatView.setScaleY(scale);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Field initializers run at construction, before onCreate, so springSystem and springListener
     * exist before showBall first uses them.
     */
    private final SpringSystem springSystem = SpringSystem.create();
    private final ScaleSpringListener springListener =
            new ScaleSpringListener();
    /**
     * Runs on the main looper. It refreshes weather with the stored refresh setting, then
     * reschedules itself after getRefreshPeriod milliseconds; a period of 0 or less ends the loop
     * after this run.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            WeatherManager.refreshWeather(RemindService.this,
                    PrefsStore.getRefreshSetting(RemindService.this));
            long timePeriod = PrefsStore.getRefreshPeriod(RemindService.this);
            if(timePeriod > 0) {
                uiHandler.postDelayed(refreshRunnable, timePeriod);
            }

        }
    };
}
