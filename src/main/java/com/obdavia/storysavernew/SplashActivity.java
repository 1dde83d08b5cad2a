/*
 * Start-up screen that restores a stored session and picks the next screen. With a connection it
 * shows a spinner and runs CheckSession. That task loads the instaSave values written by
 * MainActivity into InstaAction and asks InstaAction.sessionCheck in the background whether the
 * session still holds. After a delay it starts ALLStoryActivoty or MainActivity. Without a
 * connection it shows only the spinner and starts no task.
 */
package com.obdavia.storysavernew;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;

import com.obdavia.storysavernew.func.MyCustomProgressDialog;

import java.util.Timer;
import java.util.TimerTask;

public class SplashActivity extends AppCompatActivity {


    MyCustomProgressDialog pDialog;

    private String uname;

    /**
     * Result of sessionCheck, written on the background thread; it stays false when the check
     * throws, which sends the user to the login screen.
     */
    private boolean isEnter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_splash);



        Boolean isInternetPresent =
                BuildC.isNetworkConnected(SplashActivity.this);

        // Both branches show the same spinner, but only the connected branch starts CheckSession,
        // so offline the screen stays on the spinner.
        if (!isInternetPresent) {
            // Internet Connection is not present
            pDialog = new MyCustomProgressDialog(SplashActivity.this,
                    R.style.TransparentProgressDialog);
            pDialog.setCancelable(true);
            pDialog.show();
        }
        else {
            pDialog = new MyCustomProgressDialog(SplashActivity.this,
                    R.style.TransparentProgressDialog);
            pDialog.setCancelable(true);
            pDialog.show();
            new CheckSession().execute();
        }


    }

    /**
     * Same guard as in MainActivity: dismissal is skipped once the activity is destroyed, or once
     * it is finishing on versions before API 17.
     */
    private void dismissDialog(Activity activity, Dialog dialog) {
        /** if check for activity is finish or destroy will prevent crash
         * if background is asynctask,
         * because it can execute there onPost even activity already destroy
         */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (activity.isDestroyed()) {
                return;
            }
        } else {
            if (activity.isFinishing()) {
                return;
            }
        }

        if (dialog != null && dialog.isShowing()) {
            dismissWithTryCatch(dialog);
        }
    }

    /**
     * Try catch used in case dialog has been destroyed for some reason
     *
     * @param dialog
     */
    public void dismissWithTryCatch(Dialog dialog) {
        try {
            dialog.dismiss();
        } catch (final IllegalArgumentException e) {
            // Do nothing.
        } catch (final Exception e) {
            // Do nothing.
        }
    }


    /**
     * Loads the stored session on the main thread, checks it in the background, then sends the
     * user to the next screen after a delay set by a per-task Timer.
     */
    private class CheckSession extends AsyncTask<Void, String, String> {

        Timer timer;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            SharedPreferences prefs = getSharedPreferences(
                    "instaSave", MODE_PRIVATE);
            // Missing values default to "1.0", and csrf defaults to null, so a first launch passes
            // these defaults to InstaAction and sessionCheck decides the outcome.
            String cook = prefs.getString("cook", "1.0");
            uname = prefs.getString("uname","1.0");
            InstaAction.setCookies(cook);
            InstaAction.setCsrf(prefs.getString("csrf", null), null);
            InstaAction.setDs_user_id(prefs.getString("userId", "1.0"));
            InstaAction.setSessionId(prefs.getString("sessionId", "1.0"));
        }

        @Override
        protected String doInBackground(Void... params) {
            try {

                isEnter=InstaAction.sessionCheck();

            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String s1) {

            dismissDialog(SplashActivity.this, pDialog);

            Intent loginIntent = new Intent(getApplicationContext(),
                    MainActivity.class);
            Intent afterLoginIntent = new Intent(getApplicationContext(),
                    ALLStoryActivoty.class);

            // Sets flag u to 1 on the first run; within this class the flag is read only for this
            // check.
            SharedPreferences firstRun = getSharedPreferences("instaSave",MODE_PRIVATE);
            int firstR = firstRun.getInt("u",0);
            if(firstR==0){
                SharedPreferences.Editor editor = getSharedPreferences("instaSave",MODE_PRIVATE).edit();
                editor.putInt("u",1);
                editor.commit();
            }


            // The tasks run on the timer's own thread; a valid session waits 1000 ms before
            // opening the story list, otherwise the wait is 2000 ms before the login screen.
            timer = new Timer();
            if (isEnter) {

                timer.schedule(new AfterLogin(afterLoginIntent), 1000);
            } else {

                timer.schedule(new TimerLogin(loginIntent), 2000);

            }

        }

        /**
         * One-shot task: after starting the login screen it cancels its timer, which ends the
         * timer thread.
         */
        class TimerLogin extends TimerTask {

            final Intent loginIntent;

            TimerLogin(Intent loginIntent) {
                this.loginIntent = loginIntent;
            }

            @Override
            public void run() {
                startActivity(loginIntent);
                timer.cancel();
            }

        }

        /**
         * Same pattern as TimerLogin, used for the screen shown after a valid session.
         */
        class AfterLogin extends TimerTask {

            final Intent afterIntent;

            AfterLogin(Intent afterIntent) {
                this.afterIntent = afterIntent;
            }

            @Override
            public void run() {

                startActivity(afterIntent);
                timer.cancel();
            }

        }

    }

}
