/*
 * Holds one static loading dialog, shared by every caller, that can be shown and dismissed.
 */
package cn.bramelio.smartposopenapi.sdk.dialog;

import android.content.Context;

import cn.bramelio.smartposopenapi.sdk.mndialoglibrary.LoadingDialog;

public class DialogManager {
    private static LoadingDialog dialog;

    public static void showDialog(Context context){
        if(dialog == null){
            dialog = new LoadingDialog(context);
        }
        dialog.show();
    }

    public static void dismissDialog(){
        if(dialog != null){
            dialog.dismiss();
        }
        // Clearing the field makes the next showDialog build a fresh dialog with its own context.
        dialog = null;
    }
}
