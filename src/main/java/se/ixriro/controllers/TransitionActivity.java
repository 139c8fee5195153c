/*
 * Base activity of the settings and account screens: setupTransition plays the panel show
 * animation on the screen's content.
 */
package se.ixriro.controllers;

import android.app.Activity;
import android.view.animation.AnimationUtils;

import se.ixriro.R;

public class TransitionActivity extends Activity {

    protected final void setupTransition() {
        findViewById(android.R.id.content).startAnimation(AnimationUtils.loadAnimation(this, R.anim.dialog_panel_show));
    }
}
