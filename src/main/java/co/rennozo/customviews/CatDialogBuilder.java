/*
 * Extends the platform AlertDialog.Builder so that the title, icon, message and an optional custom
 * view are drawn inside one inflated layout passed to setView, instead of the stock alert header.
 * The overridden setters write into views looked up once in the constructor and return this, so
 * chained calls keep the subclass type. show hides the header panel when the title text is empty,
 * then builds and shows the dialog.
 */
package co.rennozo.customviews;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import co.rennozo.R;
import co.rennozo.utils.Utils;

//custom dialog builder with a title, icon, divider, message and custom view panel

public class CatDialogBuilder extends AlertDialog.Builder {

    private final View mDialogView;
    private final TextView mTitle;
    private final TextView mMessage;
    private final ImageView mIcon;
    private final View mDivider;

    public CatDialogBuilder(Context context) {
        super(context);

        // The layout must be set as the dialog view before any setter runs, since every one of
        // them writes to views found in it.
        mDialogView = View.inflate(context, R.layout.qustom_dialog_layout, null);
        setView(mDialogView);
        mTitle = (TextView) mDialogView.findViewById(R.id.alertTitle);
        mMessage = (TextView) mDialogView.findViewById(R.id.message);
        mIcon = (ImageView) mDialogView.findViewById(R.id.icon);
        mDivider = mDialogView.findViewById(R.id.titleDivider);
    }

    public CatDialogBuilder setDividerColor(int color) {
        // Takes a color resource id, not a color value, and resolves it through the application
        // context.
        mDivider.setBackgroundColor(Utils.getAppContext().getResources().getColor(color));
        return this;
    }

    @Override
    public CatDialogBuilder setTitle(CharSequence title) {
        mTitle.setText(title);
        return this;
    }

    @Override
    public CatDialogBuilder setMessage(int message) {
        // Unlike the CharSequence overload, this one neither makes the view visible nor enables
        // link clicks.
        mMessage.setText(message);
        return this;
    }

    @Override
    public CatDialogBuilder setMessage(CharSequence message) {
        mMessage.setVisibility(View.VISIBLE);
        mMessage.setText(message);
        // LinkMovementMethod makes links in the message text clickable.
        mMessage.setMovementMethod(LinkMovementMethod.getInstance());
        return this;
    }

    @Override
    public CatDialogBuilder setIcon(int icon) {
        mIcon.setImageResource(icon);
        return this;
    }

    @Override
    public CatDialogBuilder setIcon(Drawable icon) {
        mIcon.setImageDrawable(icon);
        return this;
    }

    @Override
    public AlertDialog show() {
        if (mTitle.getText().equals("")) {
            mDialogView.findViewById(R.id.topPanel).setVisibility(View.GONE);
        }
        return super.show();
    }

    public CatDialogBuilder setTitleColor(int color) {
        mTitle.setTextColor(Utils.getAppContext().getResources().getColor(color));
        return this;
    }

    public CatDialogBuilder setCustomView(View v) {
        FrameLayout container = (FrameLayout) mDialogView.findViewById(R.id.customPanel);
        // Each call adds another child to the panel; nothing is removed first.
        container.addView(v);
        return this;

    }
}
