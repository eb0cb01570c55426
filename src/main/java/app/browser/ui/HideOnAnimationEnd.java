package app.browser.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import app.soundy.browser.MainActivity;

/**
 * Once the animation finishes, the main layout is set GONE so it takes no layout space or touches.
 */
public class HideOnAnimationEnd extends AnimatorListenerAdapter {
    public final MainActivity activity;

    @Override
    public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);

        this.activity.mainLayout.setVisibility(View.GONE);
    }

    public HideOnAnimationEnd(MainActivity mainActivity) {
        this.activity = mainActivity;
    }
}
