/*
 * Compound view holding an exposure value label between minus and plus buttons. Callers attach
 * click handlers and push the current ExposureCompensation, and it shows or hides itself with the
 * slide-and-fade animations. setExposure reads the connected firmware version from stored
 * preferences to choose one of two update paths. Either path posts its work to the UI thread. The
 * fine-step path labels every value and disables the button at either end of the range; the
 * whole-step path handles only -2, -1, 0, +1 and +2.
 */
package jp.co.galrotra.daction360.activity.camera.ExposureView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.co.galrotra.daction360.App;
import jp.co.galrotra.daction360.R;
import jp.co.galrotra.daction360.activity.VersionUtil;
import jp.co.galrotra.daction360.activity.settings.ExposureCompensation;
import jp.co.galrotra.daction360.util.device.StorageUtils;

public class ExposureView extends LinearLayout {
	private ImageView minusButton;
	private ImageView plusButton;
	private TextView exposureText;

	public ExposureView(Context context) {
		super(context);
		initViews(context);
	}

	public ExposureView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	public ExposureView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initViews(context);
	}

	public ExposureView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		initViews(context);
	}

	/**
	 * Inflates the layout with this view as its root, so the children are attached directly, then
	 * caches the three child views. Every constructor calls it, so the fields are set before any
	 * setter can run.
	 */
	private void initViews(Context context) {
		View view = LayoutInflater.from(context).inflate(R.layout.layout_exposure_view, this);
		this.exposureText = (TextView) view.findViewById(R.id.text_exposure);
		this.minusButton = (ImageView) view.findViewById(R.id.btn_exposure_minus);
		this.plusButton = (ImageView) view.findViewById(R.id.btn_exposure_plus);
	}

	public void hide() {
		ExposureAnimation animation = new HideAnimation(this);
		animation.animate();
	}

	public void setExposure(final ExposureCompensation exposure) {
		long version = StorageUtils.getPrefLong(App.getAppContext(), "ConnectedFirmwareVersion");
		// firmware 1.0.0 up to (not including) 1.2.0 only supports whole steps
		boolean after120 = version >= VersionUtil.parseVersion("1.2.0") || version < VersionUtil.parseVersion("1.0.0");
		// post() moves the updates onto the UI thread, so setExposure can be called from other
		// threads. The runnable uses the exposure value captured at the time of the call.
		post(after120 ? new Runnable() {
			@Override
			public void run() {
				// This first switch sets which buttons are enabled. At -2 minus is disabled; at +2
				// plus is disabled; any other value enables both buttons.
				switch (exposure) {
					case MINUS2:
						ExposureView.this.minusButton.setEnabled(false);
						ExposureView.this.plusButton.setEnabled(true);
						break;
					case PLUS2:
						ExposureView.this.minusButton.setEnabled(true);
						ExposureView.this.plusButton.setEnabled(false);
						break;
					default:
						ExposureView.this.minusButton.setEnabled(true);
						ExposureView.this.plusButton.setEnabled(true);
				}
				// This second switch sets the label. A constant with no case here leaves the
				// previous text unchanged.
				switch (exposure) {
					case MINUS2:
						ExposureView.this.exposureText.setText("-2");
						break;
					case PLUS2:
						ExposureView.this.exposureText.setText("+2");
						break;
					case MINUS1_7:
						ExposureView.this.exposureText.setText("-1.7");
						break;
					case MINUS1_3:
						ExposureView.this.exposureText.setText("-1.3");
						break;
					case MINUS1:
						ExposureView.this.exposureText.setText("-1");
						break;
					case MINUS0_7:
						ExposureView.this.exposureText.setText("-0.7");
						break;
					case MINUS0_3:
						ExposureView.this.exposureText.setText("-0.3");
						break;
					case ZERO:
						ExposureView.this.exposureText.setText("±0");
						break;
					case PLUS0_3:
						ExposureView.this.exposureText.setText("+0.3");
						break;
					case PLUS0_7:
						ExposureView.this.exposureText.setText("+0.7");
						break;
					case PLUS1:
						ExposureView.this.exposureText.setText("+1");
						break;
					case PLUS1_3:
						ExposureView.this.exposureText.setText("+1.3");
						break;
					case PLUS1_7:
						ExposureView.this.exposureText.setText("+1.7");
				}

			}
		} : new Runnable() {
			@Override
			public void run() {
				// Only the whole steps are handled here. Fractional values reach default and
				// return without changing the text or the buttons.
				switch (exposure) {
					case MINUS2:
						ExposureView.this.exposureText.setText("-2");
						ExposureView.this.minusButton.setEnabled(false);
						break;
					case PLUS2:
						ExposureView.this.exposureText.setText("+2");
						ExposureView.this.minusButton.setEnabled(true);
						ExposureView.this.plusButton.setEnabled(false);
						// Returns rather than breaks, so the plusButton.setEnabled(true) after the
						// switch cannot enable plus again at +2.
						return;
					case MINUS1:
						ExposureView.this.exposureText.setText("-1");
						ExposureView.this.minusButton.setEnabled(true);
						break;
					case ZERO:
						ExposureView.this.exposureText.setText("±0");
						ExposureView.this.minusButton.setEnabled(true);
						break;
					case PLUS1:
						ExposureView.this.exposureText.setText("+1");
						ExposureView.this.minusButton.setEnabled(true);
						break;
					default:
						return;
				}

				// Reached by every case that breaks (-2, -1, 0, +1), so plus ends up enabled for
				// every handled value except +2.
				ExposureView.this.plusButton.setEnabled(true);
			}
		});
	}

	public void toggle() {
		// 4 is View.INVISIBLE, the state HideAnimation leaves the view in. VISIBLE and GONE both
		// lead to hide().
		if (this.getVisibility() == 4) {
			this.show();
		} else {
			this.hide();
		}

	}

	public void show() {
		ExposureAnimation animation = new ShowAnimation(this);
		animation.animate();
	}

	/**
	 * Replaces any click listener set earlier on the minus button.
	 */
	public void setMinusButtonListner(OnClickListener listener) {
		common.debug.MessageDialog.checkDialog(this.minusButton);
		this.minusButton.setOnClickListener(listener);
	}

	public void setPlusButtonListner(OnClickListener listener) {
		common.debug.MessageDialog.checkDialog(this.plusButton);
		this.plusButton.setOnClickListener(listener);
	}
}
