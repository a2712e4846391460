/*
 * Shows an indeterminate spinner as the whole dialog content, with no layout resource and no
 * message text.
 */
package cn.bramelio.smartposopenapi.sdk.mndialoglibrary;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

/**
 * A plain loading dialog: an indeterminate spinner built in code.
 */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context) {
        super(context);
        setContentView(new ProgressBar(context));
    }
}
