/*
 * Login screen: it hides the status bar and animates the background. On a login action it hides
 * the keyboard, checks connectivity and both fields, then runs InstaAction.login off the main
 * thread in the Login task. The task keeps its outcome in the result field, and onPostExecute
 * turns it into a message: null means an exception, empty means no such user, "true" means
 * success, and any other value means bad credentials. On success the session values from
 * InstaAction and the username go into the instaSave preferences, which SplashActivity reads on a
 * later start, and then ALLStoryActivoty opens.
 */
package com.obdavia.storysavernew;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obdavia.storysavernew.func.MyCustomProgressDialog;

public class MainActivity extends AppCompatActivity {

    RelativeLayout relativeLayout;
    EditText username, password;
    /**
     * Filled by the validate methods and read by the Login task, so validation must run before the
     * task starts.
     */
    String enteredUsername,enteredPassword;
    TextView forgetpassword;
    /**
     * Created anew in each Login onPreExecute and dismissed in that task's onPostExecute.
     */
    MyCustomProgressDialog pDialog;
    TextView textView;

    /**
     * Background animation of the root layout; it runs only between onResume and onPause, so it
     * plays only while the screen is visible.
     */
    AnimationDrawable animationDrawable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Below API 16 the fullscreen window flag is used; from API 16 the system UI flag hides
        // the status bar instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
        {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        else
        {
            View decorView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
            decorView.setSystemUiVisibility(uiOptions);
        }

        setContentView(R.layout.activity_main);

        password=findViewById(R.id.password);
        username=findViewById(R.id.username);
        textView=findViewById(R.id.textView);
        forgetpassword=findViewById(R.id.forgetpassword);
        Typeface type = Typeface.createFromAsset(getAssets(), "billabong.ttf");
        textView.setTypeface(type);


        relativeLayout=findViewById(R.id.activity_splash);

        // The cast requires the layout's background to be an AnimationDrawable; any other drawable
        // throws ClassCastException here.
        animationDrawable = (AnimationDrawable) relativeLayout.getBackground();

        // setting enter fade animation duration to 5 seconds
        animationDrawable.setEnterFadeDuration(5000);

        // setting exit fade animation duration to 2 seconds
        animationDrawable.setExitFadeDuration(2000);


        // if help button is clicked.
        forgetpassword.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {

                // Opens the password reset page with a VIEW intent; when no app can handle the
                // intent, a toast asks the user to install a browser.
                try {
                    Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.instagram.com/accounts/password/reset/?hl=en"));
                    startActivity(myIntent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(MainActivity.this, "No application can handle this request."
                            + " Please install a webbrowser", Toast.LENGTH_LONG).show();
                    e.printStackTrace();

                }
                // redirect to the instagram official help page.

            }
        });
    }

    /**
     * Hides the keyboard, then starts Login only when the network check passes and both fields are
     * non-empty.
     */
    public void loginAction(View v)
    {
        // Hide keyboard
        InputMethodManager imm;
        // A failure to hide the keyboard never blocks the login steps below.
        try {
            imm =
                    (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(
                    getCurrentFocus().getWindowToken(), 0);
        } catch (Exception e) {
            // Ignored: no focused view to hide the keyboard from.
        }

        // Start task

        Boolean isInternetPresent = BuildC.isNetworkConnected(this);

        if (!isInternetPresent) {
            // Internet Connection is not present
            ISSnackbar.showSnackbar(MainActivity.this, getString(R.string.Internet),"OK");
        }
        else {
            // The && stops early, so when the username is empty the password is not checked and
            // shows no error yet.
            if (validateUserName() && validatePassword()) {
                new Login().execute();
            }
        }
    }

    /**
     * Copies the field text into enteredUsername and marks an error when it is empty;
     * whitespace-only text counts as filled in.
     */
    public boolean validateUserName() {
        boolean valid = true;

        enteredUsername = username.getText().toString();

        if (enteredUsername.isEmpty()) {
            username.setError("Enter Username!");
            valid = false;
        } else {
            username.setError(null);
        }

        return valid;
    }

    /**
     * Same rule as validateUserName, applied to the password field and enteredPassword.
     */
    public boolean validatePassword() {
        boolean valid = true;

        enteredPassword = password.getText().toString();

        if (enteredPassword.isEmpty()) {
            password.setError("Enter Password!");
            valid = false;
        } else {
            password.setError(null);
        }

        return valid;
    }


    /**
     * Runs the login in the background; params and progress are unused, and the outcome travels
     * through the result field rather than the return value.
     */
    private class Login extends AsyncTask<String, String, String> {

        /**
         * Set to null if login throws, and onPostExecute then reports that the login failed.
         */
        String result = "";

        /**
         * Always returns null; onPostExecute reads the result field, which AsyncTask sets before
         * it calls onPostExecute on the main thread.
         */
        @Override
        protected String doInBackground(String... params) {
            try {
                result = InstaAction.login(enteredUsername, enteredPassword);
            } catch (Exception e) {
                e.printStackTrace();
                result = null;
            }

            return null;
        }

        /**
         * Runs on the main thread before doInBackground, so the spinner is visible while the login
         * runs.
         */
        @Override
        protected void onPreExecute() {

            // We started our spinner
            pDialog = new MyCustomProgressDialog(MainActivity.this,
                    R.style.TransparentProgressDialog);
            pDialog.setCancelable(true);
            pDialog.show();
            super.onPreExecute();
        }

        /**
         * The editor is committed only on success, so every other outcome leaves the stored
         * session untouched.
         */
        @Override
        protected void onPostExecute(String unused) {

            // Let's save some cookies
            SharedPreferences.Editor editor = getSharedPreferences("instaSave", MODE_PRIVATE).edit();
            // Destroy spinner
            dismissDialog(MainActivity.this, pDialog);

            // Verify if our method returned result.

            if (result == null) {
                ISSnackbar.showSnackbar(MainActivity.this, "Login failed, please try again","OK");
            } else if (result.isEmpty()) {
                ISSnackbar.showSnackbar(MainActivity.this, "User not found","OK");
            } else if (result.equals("true")) {
                // SplashActivity's CheckSession reads these keys back to restore the session on
                // the next start.
                editor.putString("cook", InstaAction.getCookies());
                editor.putString("csrf", InstaAction.getCsrf());
                editor.putString("userId", InstaAction.getDs_user_id());
                editor.putString("sessionId", InstaAction.getSessionid());
                editor.putString("uname", enteredUsername);

                // The username is also stored through Prefs under "username", separately from the
                // instaSave editor.
                Prefs pref = new Prefs(MainActivity.this);
                pref.setPreference(MainActivity.this, "username", enteredUsername);

                // commit writes synchronously, so the values are on disk before the next activity
                // starts.
                editor.commit();

                ISSnackbar.showSnackbar(MainActivity.this, "Login successful!","OK");


                // This activity is not finished here, so pressing back returns to the login
                // screen.
                startActivity(new Intent(MainActivity.this, ALLStoryActivoty.class));

            } else {
                ISSnackbar.showSnackbar(MainActivity.this, "Incorrect Username OR Password Please Try Again","OK");
            }
        }

    }

    /**
     * isDestroyed exists only from API 17, so older versions fall back to isFinishing before the
     * dialog is dismissed.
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

    @Override
    protected void onResume() {
        super.onResume();
        if (animationDrawable != null && !animationDrawable.isRunning()) {

            // start the animation
            animationDrawable.start();
        }
    }

    /**
     * Pairs with onResume, which restarts the animation only when it is not already running.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (animationDrawable != null && animationDrawable.isRunning()) {

            // stop the animation
            animationDrawable.stop();
        }

    }




}
