package com.dormefen;

import android.app.Dialog;
import android.content.Context;

// The please-wait dialog that the screens show while they fetch.
public class Showdialog extends Dialog {

    public Showdialog(Context context) {
        super(context);
        setContentView(R.layout.dialog_pleasewait);
    }
}
