/*
 * Callback the slider calls when the handle is released at or past the unlock threshold.
 */
package se.ixriro.controllers.running;

public interface UnlockListener {
	void onUnlocked();
}
