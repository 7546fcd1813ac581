/*
 * Ties the intro animation to the guide text of the given activity. Only the start callback acts,
 * so the text appears as the animation begins and is never hidden here.
 */
package app.launcher.actions;

import android.app.Activity;
import android.view.View;
import android.view.animation.Animation;

import com.midarix.zonelauncher.R;

/**
 * Listens to the intro's hand animation; the guide's text (text_guide) shows once the hand
 * starts moving.
 */
public class GuideAnimationListener implements Animation.AnimationListener {

    public final Activity activity;

    public GuideAnimationListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationStart(Animation animation) {
        // Looked up in the activity's current layout each time; the lookup returns null if
        // text_guide is absent, and setVisibility then throws.
        activity.findViewById(R.id.text_guide).setVisibility(View.VISIBLE);
    }

    @Override
    public void onAnimationEnd(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
