/*
 * Lets a user create an account or log into an existing one by posting form fields to the site's
 * REST endpoint, then stores the returned customer id and rewards number. onCreate binds the views
 * and shows an explanatory dialog. Each button handler builds a form body, disables the form with
 * loading(true), and enqueues an OkHttp call whose callbacks run off the main thread. The reply is
 * XML: getResponseJson returns its embedded response string only when status is success, and that
 * string is parsed as JSON. All UI changes are posted back to the main looper. Success finishes
 * with RESULT_OK, and back press returns RESULT_CANCELED.
 */
package com.tormeza.xtreme411.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.tormeza.xtreme411.AnalyticsApplication;
import com.tormeza.xtreme411.R;
import com.tormeza.xtreme411.XMLHandler;
import com.tormeza.xtreme411.models.Constants;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class RegisterCustomerActivity extends Activity {
    private static final String TAG = "RegisterCustomerActivity";

    /**
     * Shared application tracker, used for screen views in onResume and for Login and Register
     * events sent from the network callbacks.
     */
    private Tracker mTracker;

    /**
     * Two separate field sets: editTextEmail and editTextPassword feed registration along with the
     * name and address fields, while editTextLoginEmail and editTextLoginPassword feed only the
     * login request.
     */
    private EditText editTextFirstName;
    private EditText editTextLastName;
    private EditText editTextEmail;
    private EditText editTextLoginEmail;
    private EditText editTextStreet;
    private EditText editTextCity;
    private EditText editTextState;
    private EditText editTextPassword;
    private EditText editTextLoginPassword;
    private EditText editTextZipcode;
    private ProgressBar progressBar;
    private Button buttonRegisterNow;
    private Button buttonLoginNow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_customer);

        // Obtain the shared Tracker instance.
        AnalyticsApplication application = (AnalyticsApplication) getApplication();
        mTracker = application.getDefaultTracker();

        editTextFirstName = (EditText)this.findViewById(R.id.editTextFirstName);
        editTextLastName = (EditText)this.findViewById(R.id.editTextLastName);
        editTextEmail = (EditText)this.findViewById(R.id.editTextEmail);
        editTextLoginEmail = (EditText)this.findViewById(R.id.editTextLoginEmail);
        editTextStreet = (EditText)this.findViewById(R.id.editTextStreetAddress);
        editTextCity = (EditText)this.findViewById(R.id.editTextCity);
        editTextState = (EditText)this.findViewById(R.id.editTextState);
        editTextZipcode = (EditText)this.findViewById(R.id.editTextZipcode);
        editTextPassword = (EditText)this.findViewById(R.id.editTextPassword);
        editTextLoginPassword = (EditText)this.findViewById(R.id.editTextLoginPassword);
        progressBar = (ProgressBar)this.findViewById(R.id.progressBar);
        buttonRegisterNow = (Button)this.findViewById(R.id.button8);
        buttonLoginNow = (Button)this.findViewById(R.id.button9);

        // Shown on every onCreate, so it reappears whenever the activity is recreated; the Ok
        // listener is empty because the dialog dismisses itself when a button is pressed.
        new AlertDialog.Builder(this)
                .setTitle("Register or Login")
                .setMessage("To access this content you need to have an Xtreme411 account.  Please register or login here.  A rewards number will be attached to your account as an added benefit on new accounts.")
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                }).create().show();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Sent on every resume rather than once in onCreate, so returning to this screen from
        // elsewhere counts as a new screen view.
        sendAnalytics();
    }

    /**
     * Despite its name, parses the body as XML with a SAX reader and an XMLHandler, and returns
     * the handler's "response" value only when its "status" value equals success. It returns null
     * on any other status, on a missing status, or when anything throws. The returned string is
     * what callers then parse as JSON.
     */
    private String getResponseJson(Response response) {
        InputStream inputStream = null;

        try {

            // The body stream can be consumed only once, so after this call callers must not try
            // to read the body again.
            inputStream = response.body().byteStream();

            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser saxParser = spf.newSAXParser();

            XMLReader reader = saxParser.getXMLReader();

            // Keep external entities out of the parsed server response.
            try {
                reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (SAXException e) {
                // Parser does not support these features; continue with its defaults.
            }

            XMLHandler xmlHandler = new XMLHandler();
            reader.setContentHandler(xmlHandler);

            InputSource is = new InputSource(inputStream);
            reader.parse(is);

            // A missing status yields null, and the null check below keeps that from throwing; the
            // comparison ignores case, so SUCCESS and Success also pass.
            String status = xmlHandler.getData().get("status");

            if (status != null && status.equalsIgnoreCase("success"))
            {
                // Returns without closing the body; the close at the end of the caller's
                // onResponse releases it on this path.
                return xmlHandler.getData().get("response");
            }

            response.body().close();
        }
        catch (Exception e)
        {
            // Every failure, including a malformed document or a missing body, is only printed and
            // then ends in the null return, which callers treat the same as a non-success status.
            e.printStackTrace();
        }

        return null;
    }

    private void sendAnalytics() {
        String name = "Register Customer";
        // TAG has 24 characters, so this keeps the first 23, the longest tag Android's Log accepts
        // on older platform versions.
        Log.i(TAG.substring(0, 23), "Setting screen name: " + name);
        mTracker.setScreenName(name);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Enables or disables every input and both buttons together, and shows the spinner only while
     * a request is in flight. Every request path calls it with true before enqueueing and with
     * false on each outcome except success, where the activity finishes instead.
     */
    private void loading(boolean isLoading) {
        this.editTextFirstName.setEnabled(!isLoading);
        this.editTextLastName.setEnabled(!isLoading);
        this.editTextEmail.setEnabled(!isLoading);
        this.editTextLoginEmail.setEnabled(!isLoading);
        this.editTextStreet.setEnabled(!isLoading);
        this.editTextCity.setEnabled(!isLoading);
        this.editTextState.setEnabled(!isLoading);
        this.editTextZipcode.setEnabled(!isLoading);
        this.editTextPassword.setEnabled(!isLoading);
        this.editTextLoginPassword.setEnabled(!isLoading);
        this.buttonRegisterNow.setEnabled(!isLoading);
        this.buttonLoginNow.setEnabled(!isLoading);

        // GONE rather than INVISIBLE, so the hidden spinner takes up no layout space.
        progressBar.setVisibility((isLoading) ? View.VISIBLE : View.GONE);
    }

    /**
     * Posts method loginCustomerAccount with the login email and password. On success it stores
     * the returned id and rewards number, logs an analytics event and closes the activity; every
     * failure re-enables the form and shows the same toast.
     */
    public void loginNowClicked(View view) {
        FormBody.Builder bodyBuilder = new FormBody.Builder();
        bodyBuilder.add("method", "loginCustomerAccount");
        bodyBuilder.add("email", this.editTextLoginEmail.getText().toString());
        bodyBuilder.add("password", this.editTextLoginPassword.getText().toString());

        RequestBody body = bodyBuilder.build();
        OkHttpClient client = new OkHttpClient();

        Request request = new Request.Builder()
                .url(Constants.WebsiteRestUrl())
                .post(body)
                .build();

        // Disabling the buttons before enqueueing keeps a second tap from sending a duplicate
        // request while this one is pending.
        loading(true);

        // OkHttp runs these callbacks on a background thread, so each branch posts its view and
        // toast work to a Handler on the main looper instead of touching views here.
        client.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                Handler mainHandler = new Handler(RegisterCustomerActivity.this.getMainLooper());
                Runnable myRunnable = new Runnable() {
                    @Override
                    public void run() {
                        loading(false);
                        Toast.makeText(RegisterCustomerActivity.this, "Unable to log into account", Toast.LENGTH_LONG).show();
                    }
                };
                mainHandler.post(myRunnable);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Covers HTTP statuses outside the 2xx range; the body is not parsed and is closed
                // at the end of onResponse.
                if (!response.isSuccessful()) {
                    Handler mainHandler = new Handler(RegisterCustomerActivity.this.getMainLooper());
                    Runnable myRunnable = new Runnable() {
                        @Override
                        public void run() {
                            loading(false);
                            Toast.makeText(RegisterCustomerActivity.this, "Unable to log into account", Toast.LENGTH_LONG).show();
                        }
                    };
                    mainHandler.post(myRunnable);
                }
                else {
                    try {
                        String xmlResponse = getResponseJson(response);

                        // A failed status yields no response body to parse.
                        if (xmlResponse == null) {
                            // Throwing here sends the null result into the same catch as a JSON
                            // parse error, so both show a single failure toast.
                            throw new JSONException("No response");
                        }

                        final JSONObject respObject = new JSONObject(xmlResponse);

                        // optString returns an empty string for a missing key, so a reply holding
                        // only an id of 7 gives the label "7 -  -  - ".
                        String label = respObject.optString("id")
                                .concat(" - ")
                                .concat(respObject.optString("name_first"))
                                .concat(" - ")
                                .concat(respObject.optString("email"))
                                .concat(" - ")
                                .concat(respObject.optString("rewards_number"));

                        mTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Customers")
                                .setAction("Login")
                                .setLabel(label)
                                .build());

                        Handler mainHandler = new Handler(RegisterCustomerActivity.this.getMainLooper());
                        Runnable myRunnable = new Runnable() {
                            @Override
                            public void run() {
                                // optString turns a missing id or rewards_number into an empty
                                // string, and that empty value is what gets stored.
                                MainActivity.PutCustomerId(RegisterCustomerActivity.this, respObject.optString("id"));
                                MainActivity.PutRewardsNumber(RegisterCustomerActivity.this, respObject.optString("rewards_number"));
                                loading(false);
                                Toast.makeText(RegisterCustomerActivity.this, "You have been logged in", Toast.LENGTH_LONG).show();

                                // The result is set before finish so the launching activity
                                // receives RESULT_OK.
                                setResult(Activity.RESULT_OK);
                                finish();
                            }
                        };
                        mainHandler.post(myRunnable);
                    } catch (JSONException e) {
                        e.printStackTrace();

                        Handler mainHandler = new Handler(RegisterCustomerActivity.this.getMainLooper());
                        Runnable myRunnable = new Runnable() {
                            @Override
                            public void run() {
                                loading(false);
                                Toast.makeText(RegisterCustomerActivity.this, "Unable to log into account", Toast.LENGTH_LONG).show();
                            }
                        };
                        mainHandler.post(myRunnable);
                    }
                }
                // Runs after every branch, including the error branches, so the body is released
                // whether or not it was parsed.
                response.body().close();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Set before the super call, because the default back handling finishes the activity and
        // the result has to be in place first.
        setResult(Activity.RESULT_CANCELED);
        super.onBackPressed();
    }

    /**
     * Follows the same flow as loginNowClicked, but posts method registerCustomerAccount with the
     * eight registration fields, uses the create-account toasts and logs the Register action.
     */
    public void registerNowClicked(View view) {
        FormBody.Builder bodyBuilder = new FormBody.Builder();
        bodyBuilder.add("method", "registerCustomerAccount");
        bodyBuilder.add("nameFirst", this.editTextFirstName.getText().toString());
        bodyBuilder.add("nameLast", this.editTextLastName.getText().toString());
        bodyBuilder.add("email", this.editTextEmail.getText().toString());
        bodyBuilder.add("password", this.editTextPassword.getText().toString());
        bodyBuilder.add("street", this.editTextStreet.getText().toString());
        bodyBuilder.add("city", this.editTextCity.getText().toString());
        bodyBuilder.add("state", this.editTextState.getText().toString());
        bodyBuilder.add("zipcode", this.editTextZipcode.getText().toString());

        RequestBody body = bodyBuilder.build();
        OkHttpClient client = new OkHttpClient();

        Request request = new Request.Builder()
                .url(Constants.WebsiteRestUrl())
                .post(body)
                .build();

        // Disables the whole form, including the login fields, so neither request can start while
        // this one is pending.
        loading(true);

        client.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                Handler mainHandler = new Handler(RegisterCustomerActivity.this.getMainLooper());
                Runnable myRunnable = new Runnable() {
                    @Override
                    public void run() {
                        loading(false);
                        Toast.makeText(RegisterCustomerActivity.this, "Unable to create account", Toast.LENGTH_LONG).show();
                    }
                };
                mainHandler.post(myRunnable);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A non-2xx reply is reported without parsing; the body is closed below.
                if (!response.isSuccessful()) {
                    Handler mainHandler = new Handler(RegisterCustomerActivity.this.getMainLooper());
                    Runnable myRunnable = new Runnable() {
                        @Override
                        public void run() {
                            loading(false);
                            Toast.makeText(RegisterCustomerActivity.this, "Unable to create account", Toast.LENGTH_LONG).show();
                        }
                    };
                    mainHandler.post(myRunnable);
                }
                else {
                    try {
                        String xmlResponse = getResponseJson(response);

                        // A failed status yields no response body to parse.
                        if (xmlResponse == null) {
                            // Routes a failed status or parse error into the catch, like the login
                            // path.
                            throw new JSONException("No response");
                        }

                        final JSONObject respObject = new JSONObject(xmlResponse);

                        // Builds the same id, first name, email and rewards-number label as the
                        // login path, so both event actions can be grouped by customer.
                        String label = respObject.optString("id")
                                .concat(" - ")
                                .concat(respObject.optString("name_first"))
                                .concat(" - ")
                                .concat(respObject.optString("email"))
                                .concat(" - ")
                                .concat(respObject.optString("rewards_number"));

                        mTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Customers")
                                .setAction("Register")
                                .setLabel(label)
                                .build());

                        Handler mainHandler = new Handler(RegisterCustomerActivity.this.getMainLooper());
                        Runnable myRunnable = new Runnable() {
                            @Override
                            public void run() {
                                // Registration stores the same two values as login, so a new
                                // account is treated as signed in once the activity finishes.
                                MainActivity.PutCustomerId(RegisterCustomerActivity.this, respObject.optString("id"));
                                MainActivity.PutRewardsNumber(RegisterCustomerActivity.this, respObject.optString("rewards_number"));
                                loading(false);
                                Toast.makeText(RegisterCustomerActivity.this, "Your account has been created", Toast.LENGTH_LONG).show();

                                // As with login, the result must be set before finish.
                                setResult(Activity.RESULT_OK);
                                finish();
                            }
                        };
                        mainHandler.post(myRunnable);
                    } catch (JSONException e) {
                        e.printStackTrace();

                        Handler mainHandler = new Handler(RegisterCustomerActivity.this.getMainLooper());
                        Runnable myRunnable = new Runnable() {
                            @Override
                            public void run() {
                                loading(false);
                                Toast.makeText(RegisterCustomerActivity.this, "Unable to create account", Toast.LENGTH_LONG).show();
                            }
                        };
                        mainHandler.post(myRunnable);
                    }
                }
                // Closes the body on every path once the branches above have run.
                response.body().close();
            }
        });
    }
}
