/*
 * Asks for an email address to go with a passcode passed in the PASSCODE extra, and registers both
 * with the server. The button and the keyboard action both check the address with isEmailValid and
 * then call createPasscode. createPasscode stores the passcode and email on the logged-in user and
 * runs CreatePasscodeTask. On success, UpdateEmail saves the credentials through UserManager and
 * the database, closes the screen, and opens TabHome when the app's change-activity flag is set. A
 * failure while offline shows an alert whose Retry button resends the request.
 */
package com.welretec.shirecares;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welretec.shirecares.db.ShireCaresDbManager;
import com.welretec.shirecares.json.ScmaJsonGenerator;
import com.welretec.shirecares.json.ScmaJsonParser;
import com.welretec.shirecares.type.User;
import com.welretec.shirecares.utils.HttpUtil;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;

public class GetEmail extends Activity {

    EditText email_ID;
    Button updateBtn;
    TextView header;
    TextView headerInfo;
    TextView statusHeader;
    String choosedPasscode, enteredemail;
    ShireCaresApp appContext;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_get_email);

        appContext = (ShireCaresApp)getApplicationContext();

        // The launching intent must carry extras, since getExtras() is dereferenced directly.
        choosedPasscode = getIntent().getExtras().getString("PASSCODE");

        updateBtn = (Button) findViewById(R.id.email_btn);
        header = (TextView) findViewById(R.id.header);
        headerInfo = (TextView) findViewById(R.id.header_info);
        email_ID = (EditText) findViewById(R.id.tracker_email);
        statusHeader = (TextView) findViewById(R.id.status_header);

        appContext.setHeaderFont(updateBtn);
        appContext.setHeaderFont(header);
        appContext.setDefaultFont(headerInfo);
        appContext.setDefaultFont(statusHeader);

        updateBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (isEmailValid(email_ID.getText().toString())) {

                    createPasscode();

                } else {

                    validationAlert(
							"Please enter a valid e-mail ID.");
                }

            }

        });

        // Any keyboard action validates the address and submits it. Returning false leaves the
        // default action handling in place.
        email_ID.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {


                if(isEmailValid(email_ID.getText().toString()))
                {
                    createPasscode();
                }
                else
                {	validationAlert("Please enter a valid e-mail ID.");
                }
                return false;
            }
        });

        LinearLayout scrolling = (LinearLayout) this.findViewById(R.id.GetEmailLayout);
        // Touching the background hides the keyboard. Returning false leaves the touch unconsumed.
        scrolling.setOnTouchListener(new View.OnTouchListener()
        {

            public boolean onTouch(View v, MotionEvent event)
            {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                return false;
            }
        });
    }

    //Creating Passcode on Server
    public void createPasscode() {

        // The version name comes from the package info; if the lookup fails, pInfo stays null and
        // reading versionName throws.
        PackageInfo pInfo = null;
        User loggedUser = appContext.getuserDetails();
        try {
            pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        enteredemail = email_ID.getText().toString();
        String passcodeJsonObj= ScmaJsonGenerator.createPasscodejson(loggedUser.getUserId(),choosedPasscode,enteredemail, pInfo.versionName,"Android OS",Build.MODEL,Build.VERSION.SDK,appContext.getDeviceToken());
        // The passcode and email are set on the user object before the request runs, and
        // UpdateEmail later reads them from there.
        loggedUser.setPasscode(choosedPasscode);
        loggedUser.setEmail(enteredemail);
        // The request goes to the server base URL plus the create-passcode path, with the JSON as
        // the body argument.
        new CreatePasscodeTask().execute(Constants.SERVER_URL + Constants.CreatePasscodePath,passcodeJsonObj);
    }

    /**
     * Posts the passcode JSON behind a spinner that cannot be cancelled, and yields the parsed
     * server verdict.
     */
    private class CreatePasscodeTask extends AsyncTask<String, Void, Boolean> {

        Boolean passcodeResponse;
        ProgressDialog progress = new ProgressDialog(GetEmail.this);

        @Override
        protected void onPreExecute() {
            progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progress.setCancelable(false);
            progress.setMessage("Loading...");
            Log.d("Error", "onPreExecute");
            progress.show();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try
            {
                // When offline, the task returns false without sending a request.
                if(appContext.isOffline())
                    return false;
                HttpResponse response = HttpUtil.executeHttpPost(params[0], params[1],"","",GetEmail.this);

                // The body is parsed before the status is checked. The result needs status 200
                // and a true status in the body, and a null response counts as status 0.
                passcodeResponse=ScmaJsonParser.parseCreatePasscode(HttpUtil.getResponseStream(response),appContext);

                int status = response != null ? response.getStatusLine().getStatusCode() : 0;
                if (status == 200)
                    return passcodeResponse;
                else
                {
                    Log.d("Error" , "Wrong Status Code " + status);
                }
                Log.d("success", status +" "+ passcodeResponse);
            }
            catch (IOException e)
            {
                Log.d("Error" , "Exception : " + e.toString());
            }

            // Every path other than status 200 ends here as false, including an IOException.
            return false;
        }
        @Override
        protected void onPostExecute(Boolean result) {

            progress.dismiss();

            if(result)
            {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(email_ID.getWindowToken(), 0);

                UpdateEmail();
            }
            else
            {
                if(appContext.isOffline){
                    showOfflineAlert("Connectivity Error", "We are experiencing connectivity issues. please try again later.");
                }
                Log.d("Error", "False Reuslt");
            }
        }
    }

    /**
     * Copies the user id, email and passcode into UserManager, saves them, and updates the user
     * row in the database before finishing. TabHome starts only when the change-activity flag is
     * set; that flag and the back-pressed flag are cleared first.
     */
    public void UpdateEmail() {

        UserManager uMgr = UserManager.getInstance();
        User loggedUser = this.appContext.getuserDetails();
        uMgr.setUserId(loggedUser.getUserId());
        uMgr.setEmailId(loggedUser.getEmail());
        uMgr.setPasscode(loggedUser.getPasscode());
        uMgr.saveCredentials(this);

        ShireCaresDbManager dbManager = new ShireCaresDbManager(appContext);
        dbManager.updateUser(loggedUser);

        finish();

        if(appContext.getChangeActivity())
        {
            appContext.setChangeActivity(false);
            appContext.setBackPressed(false);
            startActivity(new Intent(this, TabHome.class));
        }
    }

    /**
     * Shows a message that cannot be cancelled; its OK button closes this screen and follows the
     * same TabHome rule as UpdateEmail.
     */
    public void EmailUpdatedAlert(String message) {

        final AlertDialog alert = new AlertDialog.Builder(this).create();
        alert.setMessage(message);
        alert.setCancelable(false);

        alert.setButton("OK", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface arg0,
                                int arg1) {

                alert.dismiss();
                GetEmail.this.finish();
                ShireCaresApp appContext = (ShireCaresApp)getApplicationContext();
                if(appContext.getChangeActivity())
                {
                    appContext.setChangeActivity(false);
                    appContext.setBackPressed(false);
                    Intent tabHome = new Intent(GetEmail.this, TabHome.class);
                    GetEmail.this.startActivity(tabHome);
                }

            }
        });

        alert.show();
    }


    public static boolean isEmailValid(String email)  {
        boolean isValid = false;

        String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";
        CharSequence inputStr = email;

        Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(inputStr);
        if (matcher.matches()) {
            isValid = true;
        }
        return isValid;
    }
    /**
     * Non-cancelable alert whose OK button brings the keyboard back up over the email field.
     */
    public void validationAlert(String message) {

        final AlertDialog alert = new AlertDialog.Builder(this).create();
        alert.setMessage(message);
        alert.setCancelable(false);

        alert.setButton("OK", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface arg0,
                                int arg1) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(email_ID, InputMethodManager.SHOW_IMPLICIT);
                alert.dismiss();
            }
        });

        alert.show();
    }

    /**
     * "Retry" calls createPasscode again, so it rebuilds the request from the current text in the
     * email field; "OK" only closes the alert.
     */
    public void showOfflineAlert(String title, String message) {

        final AlertDialog alert = new AlertDialog.Builder(this).create();
        alert.setMessage(message);
        alert.setCancelable(false);
        alert.setTitle(title);
        alert.setButton("Retry", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface arg0,int arg1) {
                alert.dismiss();
                createPasscode();
            }
        });
        alert.setButton2("OK", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface arg0,int arg1) {
                alert.dismiss();
            }
        });

        alert.show();
    }
}
