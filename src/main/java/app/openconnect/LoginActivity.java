/*
 * Runs a login screen that first learns a server address from a Firestore document, then posts the
 * entered credentials with device identifiers to that address. On a valid reply it stores the
 * returned data and opens MainActivity. onCreate wires the views and starts a live snapshot
 * listener, which writes the chosen URL into shared preferences under SERVER_URL; the login click
 * reads it back from there, so a click before any snapshot arrives fails unless an earlier run
 * saved a URL. The HTTP reply arrives on a background thread, so every view change is posted back
 * with runOnUiThread.
 */
package app.openconnect;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.FirebaseFirestoreSettings;
import com.google.firebase.firestore.ListenerRegistration;

import java.io.IOException;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.ConnectionSpec;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {
    public static final String TAG = "OpenConnect";
    /**
     * Refreshed from preferences on each login click and by the listener; callAuthApi uses it as
     * the request target.
     */
    private String serverUrl;
    private EditText editEmail;
    private EditText editPassword;
    private View layoutPassword;
    private ProgressBar progBar;
    private ImageView imageLogo;
    private ImageView imageBack;
    private SharedPreferences prefs;
    /**
     * Set in getAPIUrl and removed in onDestroy, so snapshot callbacks stop once the activity goes
     * away.
     */
    private ListenerRegistration domainListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        imageBack = findViewById(R.id.image_back);
        imageLogo = findViewById(R.id.image_logo);
        editEmail = findViewById(R.id.userText);
        editPassword = findViewById(R.id.passText);
        layoutPassword = findViewById(R.id.layout_password);
        progBar = findViewById(R.id.progressBar);
        prefs = PreferenceManager.getDefaultSharedPreferences(LoginActivity.this);
        Button btn_Login = findViewById(R.id.buttonLogin);
        btn_Login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reading the preference rather than only the field lets a URL saved by an earlier
                // launch work before the listener answers.
                serverUrl = prefs.getString("SERVER_URL", "");
                if(TextUtils.isEmpty(serverUrl)) {
                    onError("Getting Server Url Failed. Please try again later.");
                    return;
                }

                // The user id is trimmed, but the password is sent exactly as typed, so leading or
                // trailing spaces stay part of it.
                String UserID = editEmail.getText().toString().trim();
                String Password = editPassword.getText().toString();

                if(TextUtils.isEmpty(UserID)){
                    onError("Please enter valid User Id.");
                }else{
                    callAuthApi(UserID, Password);
                }
            }
        });

        TextView txtView = findViewById(R.id.txtVersion);
        txtView.setText(String.format("%s %s", getString(R.string.text_version), "1.5"));

        // Called last, after prefs is set, because the listener callback reads and writes prefs.
        getAPIUrl();
    }

    private void getAPIUrl()
    {
        // Disabling persistence makes Firestore read the document from the server rather than a
        // local cache; settings have to be applied before the instance is used for anything else.
        FirebaseFirestoreSettings settings = new FirebaseFirestoreSettings.Builder()
                .setPersistenceEnabled(false)
                .build();
        final FirebaseFirestore firestore = FirebaseFirestore.getInstance();
        firestore.setFirestoreSettings(settings);

        CollectionReference cRef = firestore.collection("domains");
        // The listener fires once with the current document and again on every change, so the
        // saved URL can switch while the screen is open.
        domainListener = cRef.document("active_domains").addSnapshotListener(new EventListener<DocumentSnapshot>() {
            @Override
            public void onEvent(@Nullable DocumentSnapshot value, @Nullable FirebaseFirestoreException error) {
                if(error != null) {
                    Toast.makeText(LoginActivity.this, "Server url update Failed.", Toast.LENGTH_SHORT).show();
                    return;
                }

                if(value != null && value.exists()) {
                    // The domain field is expected to be a list of strings; a missing field or an
                    // empty list skips the update without any message.
                    ArrayList<String> list = (ArrayList<String>) value.getData().get("domain");
                    if (list != null && list.size() > 0) {
                        // Pick one of the active domains at random
                        int index = 0;
                        // With three entries, nextInt(3) yields 0, 1 or 2; a single entry always
                        // uses index 0.
                        if(list.size() > 1) {
                            Random random = new Random();
                            index = random.nextInt(list.size());
                        }
                        String url = list.get(index).trim();
                        if(!TextUtils.isEmpty(url)) {
                            Log.e("SERVER_URL + Index", index + url);
                            serverUrl = prefs.getString("SERVER_URL", "");
                            // Only a differing URL is written and toasted, so repeated snapshots
                            // with the same pick stay quiet; with several domains each snapshot
                            // may pick a different one and overwrite the last.
                            if(!url.equals(serverUrl)) {
                                serverUrl = url;
                                prefs.edit().putString("SERVER_URL", url).apply();
                                Toast.makeText(LoginActivity.this, "Server Url updated successfully.", Toast.LENGTH_SHORT).show();
                            }

                        } else {
                            Toast.makeText(LoginActivity.this, "Server url update Failed.", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                else {
                    // Reached when the document is missing; a null snapshot without an error also
                    // lands here.
                    Toast.makeText(LoginActivity.this, "Does not exist any active Server.", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void callAuthApi(String userId, String password) {

        // Both credentials are saved before the request, whether or not login succeeds; onResume
        // later fills the email field from USER_EMAIL.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("USER_EMAIL", userId).apply();
        editor.putString("USER_PASSWORD", password).apply();

        // The Android ID is sent as the imei field; when it is empty, a fresh random UUID is used,
        // so the value then changes on every attempt.
        String imei = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        if(TextUtils.isEmpty(imei))
            imei = UUID.randomUUID().toString();

        // An empty string when no wlan0 interface or hardware address is available.
        String mac = getWifiMacAddress();

        // A new client is built per attempt; the connection specs permit both TLS and plain HTTP,
        // so the server URL may use either scheme.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectionSpecs(Arrays.asList(ConnectionSpec.COMPATIBLE_TLS, ConnectionSpec.CLEARTEXT))
                .build();

        // Hidden again by the failure callback or at the start of handleLoginResult.
        progBar.setVisibility(View.VISIBLE);

        RequestBody body = new FormBody.Builder()
                .add("app", "demoapp")
                .add("username", userId)
                .add("password", password)
                .add("imei", imei)
                .add("mac", mac)
                .build();

        Request request = new Request.Builder()
                .url(serverUrl)
                .post(body)
                .build();

        try {
            // enqueue runs the call on an OkHttp worker thread, so both callbacks come back off
            // the main thread.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, final IOException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progBar.setVisibility(View.GONE);
                            onError("Network error. Please try again. " + e.getMessage());
                        }
                    });
                }

                @Override
                public void onResponse(Call call, final Response response) {
                    // Parsing happens on the worker thread; handleLoginResult posts its own UI
                    // updates.
                    handleLoginResult(call, response);
                }
            });
        } catch (Exception e) {
            progBar.setVisibility(View.GONE);
            e.printStackTrace();
        }
    }

    /**
     * Decodes and interprets the server reply, ending in exactly one UI outcome: MainActivity on
     * success, the server's message when status is false, or a generic response error for a
     * non-success status, an empty body or any exception.
     */
    private void handleLoginResult(final Call call, final Response response) {
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progBar.setVisibility(View.GONE);
                }
            });

            // body().string() reads the whole body and can be called only once; it runs before the
            // isSuccessful check, so a non-2xx body is read too.
            String jsonData = response.body().string().trim();
            if (response.isSuccessful() && !TextUtils.isEmpty(jsonData)) {
                // The payload is Base64-wrapped twice, with padding around the inner part
                jsonData = decodeBase64(jsonData);
                // Drops the first 5 and last 7 characters of the once-decoded text. A decoded
                // string of 20 characters keeps indices 5 through 12; one shorter than 12 throws
                // and falls through to the generic error.
                jsonData = jsonData.substring(5, jsonData.length() - 7);
                jsonData = decodeBase64(jsonData);

                // The reply must be a JSON array whose first object holds a boolean status; an
                // empty array or a missing key throws into the catch.
                JSONArray jArray = new JSONArray(jsonData);
                JSONObject json = jArray.getJSONObject(0);
                if(!json.getBoolean("status")) {
                    final String message = json.getString("message");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onError(message);
                        }
                    });

                    return;
                }

                // optString gives an empty string when data is absent, and new JSONObject rejects
                // that, so a success without data ends in the generic error.
                String data_json = json.optString("data");
                JSONObject dataJson = new JSONObject(data_json);
                SharedPreferences.Editor editor = prefs.edit();
                // Both keys are written in one apply before the switch to MainActivity.
                editor.putBoolean("IS_LOGGED_IN", true);
                editor.putString("DATA_JSON", dataJson.toString());
                editor.apply();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                        startActivity(intent);
                        finish();
                    }
                });
                // Returning skips the generic error below; every other path reaches it.
                return;
            } else {
                Log.d(TAG, "Response incorrect: "+call.request().toString());
            }
        } catch (Exception e) {
            Log.d(TAG, "Fail parse: "+call.request().toString());
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onError("Response error. Please try again.");
            }
        });
    }

    /**
     * Formats the wlan0 hardware address as lowercase hex pairs joined by colons, so bytes 0x0A
     * and 0xFF give "0a:ff". Returns an empty string when no such interface exists, it has no
     * address, or enumeration throws.
     */
    public static String getWifiMacAddress() {
        try {
            String interfaceName = "wlan0";
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                if (!intf.getName().equalsIgnoreCase(interfaceName)){
                    continue;
                }

                byte[] mac = intf.getHardwareAddress();
                if (mac==null){
                    return "";
                }

                StringBuilder buf = new StringBuilder();
                for (byte aMac : mac) {
                    // Masking with 0xFF turns a negative byte such as -1 into 255, so it prints as
                    // ff rather than a sign-extended value.
                    String tmp = Integer.toHexString(aMac & 0xFF);
                    if (tmp.length() == 1) {
                        tmp = "0"+tmp;
                    }
                    buf.append(tmp).append(":");
                }

                // Removes the trailing colon; the check keeps a zero-length address from deleting
                // at index -1.
                if (buf.length()>0) {
                    buf.deleteCharAt(buf.length() - 1);
                }
                return buf.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(prefs == null)
            prefs = PreferenceManager.getDefaultSharedPreferences(LoginActivity.this);
        // Refills the email field from the last attempt's saved user id, or leaves it empty when
        // none was saved.
        String user = prefs.getString("USER_EMAIL", "");
        editEmail.setText(user);
    }

    @Override
    protected void onDestroy() {
        // Stops the Firestore listener so its callbacks no longer touch this activity's views and
        // preferences.
        domainListener.remove();
        super.onDestroy();
    }

    public static String decodeBase64(String text) {
        // Base64.DEFAULT accepts line breaks and padding; malformed input throws
        // IllegalArgumentException, which handleLoginResult's catch turns into the generic error.
        byte[] decodedBytes = Base64.decode(text, Base64.DEFAULT);
        return new String(decodedBytes, StandardCharsets.UTF_8);
    }

    /**
     * Shows msg in a dialog titled Error with no buttons; it must run on the main thread, which is
     * why background callers wrap it in runOnUiThread.
     */
    private void onError(String msg)
    {
        AlertDialog.Builder dialog;
        dialog = new AlertDialog.Builder(LoginActivity.this);
        dialog.setMessage(msg)
                .setTitle("Error");
        AlertDialog alert = dialog.create();
        alert.show();
    }

}
