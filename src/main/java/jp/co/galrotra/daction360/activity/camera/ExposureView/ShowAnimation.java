/*
 * Slides ExposureView in from 200 px to the left while fading it from transparent to opaque.
 */
package jp.co.galrotra.daction360.activity.camera.ExposureView;

import android.animation.Animator;

public class ShowAnimation extends ExposureAnimation {
	public ShowAnimation(ExposureView view) {
		super(view);
	}

	@Override
	protected void onAnimationStart2(Animator animation) {
		// 0 is View.VISIBLE, set when the animation starts; a view still INVISIBLE would animate
		// without ever being drawn.
		this.view.setVisibility(0);
	}

	@Override
	protected void onAnimationEnd2(Animator animation) {
	}

	@Override
	protected float getTranslationStart() {
		return -200.0F;
	}

	@Override
	protected float getTranslationEnd() {
		return 0.0F;
	}

	@Override
	protected float getAlphaStart() {
		return 0.0F;
	}

	@Override
	protected float getAlphaEnd() {
		return 1.0F;
	}
}
