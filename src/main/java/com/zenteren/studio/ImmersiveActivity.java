/*
 * Keeps an activity in immersive fullscreen by reapplying the system UI flags at several points:
 * on create, on resume, 300 ms after the window gains focus, and from a one-second repeating task
 * started in onCreate. Two handlers split the work: hideHandler delivers the delayed focus hide as
 * message 0, and repeatHandler carries the repeating runnable, which onDestroy removes.
 */
package com.zenteren.studio;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

public class ImmersiveActivity extends AppCompatActivity {

   /**
    * The no-argument Handler binds to the looper of the thread that constructs the activity.
    */
   private final Handler hideHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            hideSystemUi();
        }
    };

    private final Handler repeatHandler = new Handler(Looper.getMainLooper());

    private final void scheduleHide(long delayMillis) {
        // Dropping any pending message first means repeated focus gains restart the 300 ms wait
        // instead of queuing several hides.
        this.hideHandler.removeMessages(0);
        this.hideHandler.sendEmptyMessageDelayed(0, delayMillis);
    }

    public final void hideSystemUi() {
        View decorView = this.getWindow().getDecorView();
        // hide status and navigation bars in immersive fullscreen mode
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_IMMERSIVE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LOW_PROFILE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.hideSystemUi();
        // Reposts itself every 1000 ms on the main looper until onDestroy, so bars revealed by a
        // swipe are hidden again within about a second.
        this.repeatHandler.post(new Runnable() {
            @Override
            public void run() {
                hideSystemUi();
                repeatHandler.postDelayed(this, 1000L);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.hideSystemUi();
    }

    @Override
    protected void onDestroy() {
        // A null token clears every callback and message on repeatHandler, which stops the
        // self-reposting runnable.
        this.repeatHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            this.scheduleHide(300L);
        } else {
            // Losing focus cancels a pending hide, so the bars are not hidden while the window is
            // unfocused.
            this.hideHandler.removeMessages(0);
        }
    }
}
