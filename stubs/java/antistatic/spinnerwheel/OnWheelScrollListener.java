/*
 * Stand-in for the spinnerwheel library's OnWheelScrollListener, which no registry serves: told
 * when a drag of the wheel starts and when it ends.
 */
package antistatic.spinnerwheel;

public interface OnWheelScrollListener {
	void onScrollingStarted(AbstractWheel wheel);

	void onScrollingFinished(AbstractWheel wheel);
}
