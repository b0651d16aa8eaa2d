/*
 * Stores each new Firebase instance token in the application object when one is issued. It then
 * reports the token to the server's version-check service, together with the app version name,
 * device model, SDK version and the value of UserManager's getSyncedDate.
 */
package com.welretec.shirecares;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.welretec.shirecares.json.ScmaJsonGenerator;
import com.welretec.shirecares.utils.HttpUtil;

public class FcmInstanceIdListener extends FirebaseInstanceIdService {
    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        Log.i("FCM", "FCM token refreshed");

        ShireCaresApp appContext = (ShireCaresApp) getApplicationContext();

        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        appContext.setDeviceToken(refreshedToken);

        // send the new token to the server along with the client version details
        PackageInfo packageInfoObj = null;
        try {
            packageInfoObj = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // The token sent is read back from appContext, which holds the value just stored by
        // setDeviceToken.
        String jsonString = ScmaJsonGenerator.createValidateJson(packageInfoObj.versionName, "Android OS", Build.MODEL, Build.VERSION.SDK, UserManager.getInstance().getSyncedDate(appContext), appContext.getDeviceToken());
        try {
            // The post runs inside onTokenRefresh; any exception is printed, and the token is not
            // sent again here.
            HttpUtil.executeHttpPost(Constants.SERVER_URL + Constants.WS_PATH_VALIDATE, jsonString, "", "", appContext);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
