/*
 * One row of a notification stack, inflated from a layout into this FrameLayout: a message, an
 * image button and an optional underlined text link. The link stays hidden until
 * setTextButtonTitle gives it text. Clicks on the button and the link both go through onClick to a
 * single ItemListener, which always receives this item rather than the child that was tapped.
 * getRootHeight gives a fixed row height that does not depend on layout having run.
 */
package jp.co.galrotra.daction360.view;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import jp.co.galrotra.daction360.R;
import jp.co.galrotra.daction360.util.device.AppUtil;

public class NotificationItemView extends FrameLayout implements View.OnClickListener {

    private Context context;
    private TextView messageView;
    private CMFrameLayout textButtonLayout;
    private TextView textButton;

    public FrameLayout contentView;

    private ImageView button;

    private ItemListener listener;

    public interface ItemListener {
        void onTextButtonClick(View v);

        void onClick(View v);
    }

    public NotificationItemView(Context context) {
        this(context, null);
    }

    public NotificationItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NotificationItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;

        // Inflating with this as the root attaches the layout's views to this view and returns
        // this view, so contentView is the item itself.
        contentView = (FrameLayout) LayoutInflater.from(context).inflate(R.layout.notification_attention2_layout, this);

        button = (ImageView) contentView.findViewById(R.id.button);
        button.setOnClickListener(this);

        messageView = (TextView) contentView.findViewById(R.id.message);
        AppUtil.resizeFont(this.context, messageView);

        textButtonLayout = (CMFrameLayout) contentView.findViewById(R.id.layout_text_button);
        textButtonLayout.setOnClickListener(this);
        // Hidden until setTextButtonTitle is called; nothing here hides it again.
        textButtonLayout.setVisibility(View.GONE);

        textButton = (TextView) contentView.findViewById(R.id.text_button);
        AppUtil.resizeFont(this.context, textButton);


    }

    public int getRootHeight() {
        // A fixed 64 dp converted to pixels with this context's density, independent of the
        // measured height.
        return (int) AppUtil.dpToPx(64.0f, context);
    }

    public String getMessage() {
        if (messageView != null) {
            return messageView.getText().toString();
        }
        // Null only when the layout provided no message view.
        return null;
    }

    public String getTextButtonTitle() {
        if (textButton != null) {
            return textButton.getText().toString();
        }
        return null;
    }

    public void setMessage(String msg) {
        if (messageView != null) {
            messageView.setText(msg);
        }
    }

    public void setTextButtonTitle(String msg) {
        if (textButtonLayout != null) {
            textButtonLayout.setVisibility(View.VISIBLE);
        }
        if (textButton != null) {
            textButton.setText(msg);
            // ORing in UNDERLINE_TEXT_FLAG keeps the existing paint flags and adds an underline,
            // so repeated calls leave the text underlined.
            textButton.setPaintFlags(textButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        }
    }

    /**
     * Overloads rather than overrides View.setOnClickListener; only the ItemListener is stored
     * here.
     */
    public void setOnClickListener(ItemListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // Dispatch is by resource id: the image button maps to onClick, the text-link container
        // maps to onTextButtonClick, and any other id is ignored.
        switch (v.getId()) {
            case R.id.button:
                if (listener != null) {
                    listener.onClick(this);
                }
                break;
            case R.id.layout_text_button:
                if (listener != null) {
                    listener.onTextButtonClick(this);
                }
                break;
        }
    }

}
