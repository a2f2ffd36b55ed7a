/*
 * Slides ExposureView 200 px to the left while fading it out, then marks it invisible once the
 * animation ends.
 */
package jp.co.galrotra.daction360.activity.camera.ExposureView;

import android.animation.Animator;

public class HideAnimation extends ExposureAnimation {
	public HideAnimation(ExposureView view) {
		super(view);
	}

	@Override
	protected void onAnimationStart2(Animator animation) {
	}

	@Override
	protected void onAnimationEnd2(Animator animation) {
		// 4 is View.INVISIBLE. It is set at the end rather than the start so the fade-out stays
		// visible, and toggle() checks for this value to decide whether to show.
		this.view.setVisibility(4);
	}

	@Override
	protected float getTranslationStart() {
		return 0.0F;
	}

	@Override
	protected float getTranslationEnd() {
		return -200.0F;
	}

	@Override
	protected float getAlphaStart() {
		return 1.0F;
	}

	@Override
	protected float getAlphaEnd() {
		return 0.0F;
	}
}
