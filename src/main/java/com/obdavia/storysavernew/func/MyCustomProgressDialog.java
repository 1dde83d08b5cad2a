package com.obdavia.storysavernew.func;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

/**
 * A dialog that shows only a spinner, drawn in the given theme.
 */
public class MyCustomProgressDialog extends Dialog
{
    public MyCustomProgressDialog(Context context, int theme)
    {
        super(context, theme);
        setContentView(new ProgressBar(context));
    }
}
