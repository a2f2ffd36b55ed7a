/*
 * Base for the slide-and-fade animations of ExposureView. Subclasses supply start and end values
 * for horizontal offset and alpha, plus hooks that run when the animation starts and ends.
 * animate() reads those values once and animates both properties together on the view. Each call
 * builds and starts a new animator.
 */
package jp.co.galrotra.daction360.activity.camera.ExposureView;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;

public abstract class ExposureAnimation {
	protected ExposureView view;

	public ExposureAnimation(ExposureView view) {
		this.view = view;
	}

	public void animate() {
		// ObjectAnimator finds the setters for these property names at run time, so a misspelt
		// name is not caught by the compiler and leaves that property unanimated.
		PropertyValuesHolder translate = PropertyValuesHolder.ofFloat("translationX", new float[]{this.getTranslationStart(), this.getTranslationEnd()});
		PropertyValuesHolder alpha = PropertyValuesHolder.ofFloat("alpha", new float[]{this.getAlphaStart(), this.getAlphaEnd()});
		ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(this.view, new PropertyValuesHolder[]{translate, alpha});
		// Both properties share this 300 ms duration because they run on one animator.
		long duration = 300L;
		animator.setDuration(duration);
		// Only start and end are forwarded to the subclass hooks; cancel and repeat callbacks do
		// nothing.
		animator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationCancel(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				ExposureAnimation.this.onAnimationEnd2(animation);
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationStart(Animator animation) {
				ExposureAnimation.this.onAnimationStart2(animation);
			}
		});
		animator.start();
	}

	protected abstract void onAnimationStart2(Animator animation);

	protected abstract void onAnimationEnd2(Animator animation);

	protected abstract float getTranslationStart();

	protected abstract float getTranslationEnd();

	protected abstract float getAlphaStart();

	protected abstract float getAlphaEnd();
}
