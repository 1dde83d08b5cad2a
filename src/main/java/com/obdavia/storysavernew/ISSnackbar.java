/*
 * Shows an indefinite snackbar on an activity's content view, with a message and a white action
 * button.
 */
package com.obdavia.storysavernew;

import android.app.Activity;
import android.graphics.Color;
import android.support.design.widget.Snackbar;
import android.view.View;

class ISSnackbar
{

    public static void showSnackbar(Activity activity, final String msg, final String btnName)
    {
        // The click listener does nothing, and LENGTH_INDEFINITE keeps the bar on screen until it
        // is dismissed, for example by tapping the action.
        Snackbar.make(activity.findViewById(android.R.id.content), msg, Snackbar.LENGTH_INDEFINITE)
                .setAction(btnName, new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {

                    }
                }).setActionTextColor(Color.WHITE).show();
    }
}
