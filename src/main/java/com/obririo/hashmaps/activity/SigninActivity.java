/*
 * Runs the sign-in screen, where the user can sign in with Facebook, with Google (through
 * Firebase) or with Microsoft, skip, or opt in to emails with a checkbox. Each provider flow ends
 * in saveUser, which hands a provider token, an email and the checkbox state to AddUser; a reply
 * holding UserId and SecretKey is stored and the activity finishes with RESULT_OK. A failed reply
 * goes to processCancel, which clears the stored provider identity and shows a toast.
 * mSigninButtonClickedType, set by the last button tapped, picks which SDK gets onActivityResult.
 * For first-run and second sign-in launches, a splash animation runs before the buttons appear.
 */
package com.obririo.hashmaps.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.obririo.hashmaps.App;
import com.obririo.hashmaps.BuildConfig;
import com.obririo.hashmaps.R;
import com.obririo.hashmaps.control.CustomToast;
import com.obririo.hashmaps.helper.ExtraValueHelper;
import com.obririo.hashmaps.helper.LocalStorage;
import com.obririo.hashmaps.helper.RequestCodes;
import com.obririo.hashmaps.helper.StaticHelpers;
import com.obririo.hashmaps.helper.ViewHelper;
import com.obririo.hashmaps.instrumentation.EventPropertyValue;
import com.obririo.hashmaps.instrumentation.Instrumentation;
import com.obririo.hashmaps.instrumentation.Screen;
import com.obririo.hashmaps.model.UserInfo.AccountType;
import com.obririo.hashmaps.network.AddUser;
import com.obririo.hashmaps.network.AsyncResponse;
import com.obririo.hashmaps.network.ConnectionManager;
import com.obririo.hashmaps.network.RegisterDevice;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.microsoft.identity.client.AuthenticationCallback;
import com.microsoft.identity.client.AuthenticationResult;
import com.microsoft.identity.client.IAccount;
import com.microsoft.identity.client.PublicClientApplication;
import com.microsoft.identity.client.exception.MsalException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gets Google connection callbacks so the Google button is wired only once the client has
 * connected, and so the activity can close if the connection fails.
 */
public class SigninActivity extends BaseActivity implements GoogleApiClient.OnConnectionFailedListener,
        GoogleApiClient.ConnectionCallbacks {
    private static final String MS_SIGNIN_AUTHORITY = "https://login.microsoftonline.com/consumers/";
    private static final String[] MS_SIGNIN_SCOPES = {"https://graph.microsoft.com/User.Read"};
    /**
     * Graph "me" endpoint, read with the Microsoft access token to get the display name and user
     * principal name.
     */
    private static final String MS_SIGNIN_GRAPH_URL = BuildConfig.GRAPH_URL + "v1.0/me";
    /**
     * Side in dp of the square logo once the splash animation has moved it to the top.
     */
    private static final int LOGO_SIDE_DP = 90;
    /**
     * Intent extra that carries the request code into the activity, read again in onCreate and
     * onResume.
     */
    private static final String REQUEST_CODE_KEY = "request_code";
    /**
     * Must appear word for word in the communication string resource, because the clickable
     * privacy span is placed by searching for it.
     */
    private static final String PRIVACY_STATEMENT_STRING = "Privacy Statement";

    private ImageView mSigninLogo;
    private View mSkipButton;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Request code for the Google sign-in intent; results are routed by mSigninButtonClickedType,
     * not by this value.
     */
    private int RC_SIGN_IN = 10000;
    private CallbackManager callbackManager;
    private ImageView mBackground;
    private View mSplashRoot;
    /**
     * Launch request code from the intent extra, 0 when the extra is absent; it picks the skip
     * button and the splash animation in onCreate.
     */
    private int mRequestCode;
    private FirebaseAuth mAuth;
    private PublicClientApplication mPublicClientApp;
    private CheckBox mReceiveEmailsCheckBox;
    private TextView mReceiveEmailsText;
    /**
     * Provider whose button was tapped last; null until a tap, and onActivityResult ignores
     * results while it is null.
     */
    private AccountType mSigninButtonClickedType;
    /**
     * Non-null only while the splash waits for the device registration broadcast.
     */
    private BroadcastReceiver mDeviceRegReceiver;

    /**
     * Picks the launch mode from local storage: a user who has signed in before gets the
     * second-time code, anyone else the first-run code.
     */
    public static void startActivity() {
        if (LocalStorage.getHasSignedInPreviously())
            startActivity(RequestCodes.REQUEST_CODE_SIGN_IN_SECOND_TIME);
        else
            startActivity(RequestCodes.REQUEST_CODE_FIRST_RUN);
    }

    /** Request code 0 shows the skip button; 0 and 43 play the first run animation.
     * @param requestCode request code passed on to the started activity
     */
    public static void startActivity(int requestCode) {
        // Built from the application context so it can be made without an activity instance.
        Intent signInIntent = new Intent(App.getContext(), SigninActivity.class);
        // Brings an existing instance of this activity forward instead of stacking a new one.
        signInIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        signInIntent.putExtra(REQUEST_CODE_KEY, requestCode);
        // The result goes to whatever activity App currently tracks, so that activity's
        // onActivityResult gets RESULT_OK on success or skip.
        App.currentActivityContext.startActivityForResult(signInIntent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before init so the switch below can see the launch mode.
        mRequestCode = getIntent().getIntExtra(REQUEST_CODE_KEY, 0);
        setContentView(R.layout.activity_signin);

        // init must run first: it looks up mBackground, which startFirstRunAnimation uses, and
        // mSkipButton, which the switch shows.
        init();

        initFacebookSignin();
        initGoogleSignin();
        initMicrosoftSignin();

        // The first-run case falls through on purpose, so it both shows the skip button and plays
        // the animation; any other code shows the sign-in screen with no splash.
        switch (mRequestCode) {
            case RequestCodes.REQUEST_CODE_FIRST_RUN:
                mSkipButton.setVisibility(View.VISIBLE);
            case RequestCodes.REQUEST_CODE_SIGN_IN_SECOND_TIME:
                startFirstRunAnimation();
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Logs the first-run screen only for the first-run code; every other code, including the
        // default 0, logs as sign-in.
        int requestCode = getIntent().getIntExtra(REQUEST_CODE_KEY, 0);
        switch (requestCode) {
            case RequestCodes.REQUEST_CODE_FIRST_RUN:
                Instrumentation.LogScreen(Screen.first_run);
                break;
            default:
                Instrumentation.LogScreen(Screen.sign_in);
                break;
        }
    }

    @Override
    protected void init() {
        super.init();
        mBackground = findViewById(R.id.SplashBackground);
        mSkipButton = findViewById(R.id.skip_button);
        // Skipping counts as success, so the caller sees RESULT_OK even though no one signed in.
        ViewHelper.addOnTouchRevealAnimation(mSkipButton);
        mSkipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Instrumentation.LogTapAction(EventPropertyValue.signin_skip);
                finish(RESULT_OK);
            }
        });

        mReceiveEmailsCheckBox = findViewById(R.id.activity_signin_communication_checkbox);
        mReceiveEmailsText = findViewById(R.id.activity_signin_communication_text);
        // LinkMovementMethod selects the link span when it is tapped, so a selection of -1 at both
        // ends means the tap landed on plain text and toggles the checkbox instead.
        mReceiveEmailsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mReceiveEmailsText.getSelectionStart() == -1 &&
                        mReceiveEmailsText.getSelectionEnd() == -1) {
                    mReceiveEmailsCheckBox.performClick();
                }
            }
        });
        // If the phrase is missing from this string, indexOf returns -1 and the span range below
        // is invalid, so the resource and PRIVACY_STATEMENT_STRING must stay in step.
        String strText = getString(R.string.activity_signin_communication_check);
        Spannable spannableString = Spannable.Factory.getInstance().newSpannable(strText);
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                StaticHelpers.openUrl("https://privacy.microsoft.com/en-us/privacystatement");
                Instrumentation.LogTapAction(EventPropertyValue.link_privacy);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // Overrides the default link colour so the link is drawn white and underlined.
                ds.setColor(Color.WHITE);
                ds.setUnderlineText(true);
            }
        }, strText.indexOf(PRIVACY_STATEMENT_STRING), strText.indexOf(PRIVACY_STATEMENT_STRING) + PRIVACY_STATEMENT_STRING.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        mReceiveEmailsText.setText(spannableString);
        // Without a movement method the ClickableSpan would not receive taps.
        mReceiveEmailsText.setMovementMethod(new LinkMovementMethod());
    }

    private void initFacebookSignin() {
        // The callback manager is what onActivityResult feeds, in the facebook case, so the login
        // result reaches the callback registered below.
        callbackManager = CallbackManager.Factory.create();
        // intialise facebook sdk
        FacebookSdk.sdkInitialize(getApplicationContext());
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        // The spinner stays up through the Graph request and saveUser; it is
                        // hidden by finish or by a failure path.
                        showProgressSpinner();
                        Instrumentation.FacebookLogAppActive();
                        GraphRequest request = GraphRequest.newMeRequest(
                                loginResult.getAccessToken(),
                                new GraphRequest.GraphJSONObjectCallback() {
                                    @Override
                                    public void onCompleted(
                                            JSONObject object,
                                            GraphResponse response) {
                                        // The unqualified onError resolves to the enclosing
                                        // FacebookCallback.onError, which logs and shows the
                                        // failure toast.
                                        if (response.getError() != null) {
                                            // handle error
                                            LoginManager.getInstance().logOut();
                                            hideProgressSpinner();
                                            onError(null);
                                        } else {
                                            // optString gives an empty string, not null, when the
                                            // account returned no email, so saveUser may get "".
                                            final String email = object.optString("email");

                                            Profile profile = Profile.getCurrentProfile();

                                            // The current profile can still be null right after
                                            // login, so a tracker waits for it and calls saveUser
                                            // only once a non-null profile arrives.
                                            if (profile == null) {
                                                new ProfileTracker() {
                                                    @Override
                                                    protected void onCurrentProfileChanged(Profile oldProfile, Profile newProfile) {
                                                        if (newProfile != null) {
                                                            Profile.setCurrentProfile(newProfile);
                                                            LocalStorage.storeFacebookUserIdAndName(newProfile.getId(), newProfile.getName());
                                                            // The Facebook access token is the token handed to
                                                            // the backend, together with the Graph email.
                                                            saveUser(AccessToken.getCurrentAccessToken().getToken(), email);
                                                            stopTracking();//stop since we have all info we need
                                                        }
                                                    }
                                                }.startTracking();
                                            } else {
                                                Profile.setCurrentProfile(profile);
                                                LocalStorage.storeFacebookUserIdAndName(profile.getId(), profile.getName());
                                                saveUser(AccessToken.getCurrentAccessToken().getToken(), email);
                                            }
                                        }
                                    }
                                });

                        Bundle parameters = new Bundle();
                        // Only the email field is asked for; the id and name come from Profile.
                        parameters.putString("fields", "email");
                        request.setParameters(parameters);
                        request.executeAsync();
                    }

                    @Override
                    public void onCancel() {
                        // Cancelling the Facebook dialog is treated and logged the same as an
                        // error.
                        Instrumentation.LogError(EventPropertyValue.facebook_sign_in_failed);
                        showSignInFailMessage();
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        Instrumentation.LogError(EventPropertyValue.facebook_sign_in_failed);
                        showSignInFailMessage();
                    }
                });
        View fbButton = findViewById(R.id.activity_signin_facebook);
        ViewHelper.addOnTouchRevealAnimation(fbButton);
        fbButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Must be set before login starts so onActivityResult sends the result to
                // callbackManager.
                mSigninButtonClickedType = AccountType.facebook;
                Instrumentation.LogTapAction(EventPropertyValue.signin_facebook);
                LoginManager.getInstance().logOut();//to make sure session remains clean/has no effect if none
                LoginManager.getInstance().logInWithReadPermissions(SigninActivity.this, Arrays.asList("public_profile", "email"));
            }
        });
    }

    private void initGoogleSignin() {
        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(BuildConfig.GOOGLE_CLIENT_ID)
                .requestScopes(new Scope(Scopes.PROFILE))
                .requestEmail()
                .build();

        // Build a GoogleApiClient with access to the Google Sign-In API and the
        // options specified by gso.
        mGoogleApiClient = new GoogleApiClient.Builder(this, this, this)
                .enableAutoManage(this /* FragmentActivity */, this /* OnConnectionFailedListener */)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();

        // Firebase auth is kept so fireBaseAuthWithGoogle can sign in and processCancel can sign
        // out.
        mAuth = FirebaseAuth.getInstance();
    }

    private void initMicrosoftSignin() {
        // The consumers authority limits this client to personal Microsoft accounts.
        mPublicClientApp = new
                PublicClientApplication(
                getApplicationContext(),
                BuildConfig.MS_APP_CLIENT_ID,
                MS_SIGNIN_AUTHORITY);

        View view = findViewById(R.id.activity_signin_microsoft);
        ViewHelper.addOnTouchRevealAnimation(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before acquireToken so the interactive redirect result is routed to
                // handleInteractiveRequestRedirect.
                mSigninButtonClickedType = AccountType.microsoft;
                showProgressSpinner();
                mPublicClientApp.acquireToken(
                        SigninActivity.this,
                        MS_SIGNIN_SCOPES,
                        new AuthenticationCallback() {
                            @Override
                            public void onSuccess(final AuthenticationResult authenticationResult) {
                                // Without an access token the Graph call cannot be authorised, so
                                // this is handled as a cancel, which runs the error path.
                                if (authenticationResult.getAccessToken() == null) {
                                    Instrumentation.LogException(new Exception("authenticationResult.getAccessToken() returned null"));
                                    onCancel();
                                    return;
                                }

                                // A fresh queue is made per sign-in and stopped in both response
                                // listeners.
                                final RequestQueue queue = Volley.newRequestQueue(getApplicationContext());
                                JSONObject jsonObject = new JSONObject();
                                try {
                                    jsonObject.put("key", "value");
                                } catch (Exception ex) {
                                    Instrumentation.LogException(ex);
                                }

                                // The Graph reply supplies the display name and user principal
                                // name; the Authorization header is added in getHeaders below.
                                JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET,
                                        MS_SIGNIN_GRAPH_URL, jsonObject, new Response.Listener<JSONObject>() {
                                    @Override
                                    public void onResponse(JSONObject response) {
                                        // The queue serves this one request, so its threads end
                                        // with it.
                                        queue.stop();
                                        try {
                                            String uniqueId = authenticationResult.getUniqueId();
                                            // Keeps the part of the unique id before the first
                                            // dot; for example "abc.def" is stored as "abc".
                                            String microsoftUserId = uniqueId.split("\\.")[0];
                                            LocalStorage.storeMicrosoftUserIdAndName(microsoftUserId, response.optString("displayName"));
                                            // The ID token, not the Graph access token, goes to
                                            // the backend, with the user principal name standing
                                            // in as the email.
                                            saveUser(authenticationResult.getIdToken(), response.optString("userPrincipalName"));
                                        } catch (Exception ex) {
                                            Instrumentation.LogException(ex);
                                            // Resolves to the AuthenticationCallback's onError,
                                            // which hides the spinner, shows the toast and clears
                                            // the cached accounts.
                                            onError(null);
                                        }
                                    }
                                }, new Response.ErrorListener() {

                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        queue.stop();
                                        Instrumentation.LogException(error);
                                        onError(null);
                                    }
                                }) {
                                    @Override
                                    public Map<String, String> getHeaders() throws AuthFailureError {
                                        Map<String, String> headers = new HashMap<String, String>();
                                        // The access token is read from the final
                                        // authenticationResult captured by this request.
                                        headers.put("Authorization", "Bearer " + authenticationResult.getAccessToken());
                                        return headers;
                                    }
                                };

                                // Each attempt times out after 3 * 1000 = 3000 ms, with Volley's
                                // default retry count and backoff multiplier.
                                jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(
                                        3 * 1000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

                                queue.add(jsObjRequest);
                            }

                            @Override
                            public void onError(MsalException exception) {
                                Instrumentation.LogError(EventPropertyValue.microsoft_sign_in_failed);
                                hideProgressSpinner();
                                showSignInFailMessage();
                                // Clears every account the client holds, so the next tap starts
                                // from no cached account.
                                for (IAccount account : mPublicClientApp.getAccounts()) {
                                    mPublicClientApp.removeAccount(account);
                                }
                                if (exception != null) {
                                    Instrumentation.LogException(exception);
                                }
                            }

                            @Override
                            public void onCancel() {
                                // Cancel takes the error path with no exception, so only the error
                                // event is logged, not an exception.
                                this.onError(null);
                            }
                        });
            }
        });
    }

    /**
     * Shared end point of all three providers; the caller must have stored that provider's id and
     * name first, because both callbacks below pick the provider by what is stored.
     */
    private void saveUser(String userToken, String email) {
        // Sends the checkbox state as the user's email opt-in choice at the moment of sign-in.
        AddUser addUser = new AddUser(userToken, email, mReceiveEmailsCheckBox.isChecked(), new AsyncResponse<String>() {
            @Override
            public void processFinish(String userInfoJson) {
                if (userInfoJson == null) {
                    processCancel(null);
                } else {
                    try {
                        JSONObject json = new JSONObject(userInfoJson);
                        // getString throws when a key is missing, which the catch below turns into
                        // a cancel; the empty check covers keys that are present but blank.
                        String userId = json.getString("UserId");
                        String userKey = json.getString("SecretKey");
                        if (userId == null || userKey == null || userId.isEmpty() || userKey.isEmpty()) {
                            processCancel(null);
                            return;
                        }
                        // Read before the stored id is replaced, so the comparison below sees the
                        // old user.
                        String previousUserId = LocalStorage.getUserId();
                        LocalStorage.removeUserIdAndToken();
                        LocalStorage.storeUserIdAndToken(userId, userKey);
                        // Marks the device so the no-argument startActivity uses the second-time
                        // code next time.
                        LocalStorage.setHasSignedInPreviously();

                        // The provider is inferred from stored ids in the order Facebook, Google,
                        // Microsoft, not from the button tapped.
                        if (LocalStorage.getFacebookId() != null) {
                            Instrumentation.LogSignedInEvent(AccountType.facebook);
                        } else if (LocalStorage.getGoogleId() != null) {
                            Instrumentation.LogSignedInEvent(AccountType.google);
                        } else {
                            Instrumentation.LogSignedInEvent(AccountType.microsoft);
                        }

                        // Flag an update when the signed-in user differs from the stored one
                        boolean isDifferentUser = !userId.equals(previousUserId);
                        // With previous "a" and new "b" the flag is true; with no previous user,
                        // previousUserId is null and the flag is also true.
                        ExtraValueHelper.putExtra("if_update", isDifferentUser);

                        finish(RESULT_OK);
                    } catch (JSONException ex) {
                        Instrumentation.LogException(ex);
                        processCancel(null);
                    }
                }
            }

            @Override
            public void processCancel(AsyncResponse.ErrorType error) {
                // Checks stored ids in the same order as the success path and undoes sign-in only
                // for the first provider found, falling back to Microsoft.
                if (LocalStorage.getFacebookId() != null) {
                    LocalStorage.removeFacebookUserIdAndName();
                    LoginManager.getInstance().logOut();
                } else if (LocalStorage.getGoogleId() != null) {
                    LocalStorage.removeGoogleUserIdAndName();
                    mAuth.signOut();
                    // The Google API sign-out needs a connected client, so it is skipped when
                    // disconnected; Firebase sign-out above runs either way.
                    if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
                        Auth.GoogleSignInApi.signOut(mGoogleApiClient);
                    }
                } else {
                    // Delete MS tokens
                    LocalStorage.removeMicrosoftUserIdAndName();
                    for (IAccount account : mPublicClientApp.getAccounts()) {
                        mPublicClientApp.removeAccount(account);
                    }
                }
                hideProgressSpinner();
                showSignInFailMessage();
            }
        });
        addUser.executeRequest();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are routed by the last provider button tapped, whatever the request code.
        if (mSigninButtonClickedType != null) {
            switch (mSigninButtonClickedType) {
                case facebook: {
                    callbackManager.onActivityResult(requestCode, resultCode, data);
                    break;
                }
                case google: {
                    GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                    // A failed or cancelled Google result is dropped without a message; no spinner
                    // was shown for it, so nothing needs hiding.
                    if (result != null && result.isSuccess()) {
                        // Signed in successfully
                        GoogleSignInAccount acct = result.getSignInAccount();
                        fireBaseAuthWithGoogle(acct);
                    }
                    break;
                }
                case microsoft: {
                    mPublicClientApp.handleInteractiveRequestRedirect(requestCode, resultCode, data);
                    break;
                }
            }
        }
    }

    private void fireBaseAuthWithGoogle(final GoogleSignInAccount acct) {
        showProgressSpinner();
        // Builds the Firebase credential from the Google ID token alone, with no access token.
        AuthCredential credential = GoogleAuthProvider.getCredential(acct.getIdToken(), null);
        mAuth.signInWithCredential(credential)
                .addOnCompleteListener(SigninActivity.this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            final String name = acct.getDisplayName();
                            final String id = acct.getId();
                            final String personKey = acct.getIdToken();

                            // All three values are needed: the id and name for local storage, the
                            // ID token for the backend.
                            if (name != null && id != null && personKey != null) {
                                LocalStorage.storeGoogleUserIdAndName(id, name);
                                saveUser(personKey, acct.getEmail());
                            } else {
                                hideProgressSpinner();
                                showSignInFailMessage();
                            }
                        } else {
                            hideProgressSpinner();
                            Instrumentation.LogError(EventPropertyValue.google_sign_in_failed);
                            showSignInFailMessage();
                        }
                    }
                });
    }

    /**
     * Hides the spinner, returns the given result with an empty intent, then closes the screen;
     * both success and skip come through here.
     */
    private void finish(int result) {
        hideProgressSpinner();
        setResult(result, new Intent());
        finish();
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // The Google button gets its listener only here, so taps before the client connects do
        // nothing.
        View googleBtn = findViewById(R.id.activity_signin_google);
        ViewHelper.addOnTouchRevealAnimation(googleBtn);
        googleBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSigninButtonClickedType = AccountType.google;
                Instrumentation.LogTapAction(EventPropertyValue.signin_google);
                Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
                startActivityForResult(signInIntent, RC_SIGN_IN);
            }
        });
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // A failed Google connection closes the screen with RESULT_OK rather than leaving it open.
        finish(RESULT_OK);
    }

    private void showProgressSpinner() {
        findViewById(R.id.signInProgressSpinner).setVisibility(View.VISIBLE);
    }

    private void hideProgressSpinner() {
        findViewById(R.id.signInProgressSpinner).setVisibility(View.GONE);
    }

    private void startFirstRunAnimation() {
        mSigninLogo = findViewById(R.id.SignInLogo);
        mSplashRoot = findViewById(R.id.SplashRoot);
        // The buttons and the rest of the splash stay invisible until onDeviceRegistrationComplete
        // fades them in.
        mSplashRoot.setVisibility(View.INVISIBLE);
        mBackground.setImageDrawable(getDrawable(R.drawable.splash_background));
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mSigninLogo.getLayoutParams();
        // The logo is centered for the splash until onDeviceRegistrationComplete replaces these
        // layout params.
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        // The logo starts transparent and, after a 1000 ms delay, fades in over 1000 ms, so it is
        // fully shown 2 seconds after the call.
        mSigninLogo.setAlpha(0f);
        mSigninLogo.animate()
                .alpha(1f)
                .setDuration(1000)
                .setStartDelay(1000)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        // With no stored user id, the splash waits for the device registration
                        // broadcast; otherwise it moves on at once.
                        if (LocalStorage.getUserId() == null) {
                            registerDeviceRegistrationReceiver();
                        } else {
                            onDeviceRegistrationComplete();
                        }
                    }
                });
    }

    private void onDeviceRegistrationComplete() {
        mSplashRoot.setVisibility(View.VISIBLE);
        mSplashRoot.setAlpha(0f);
        // Fades the splash root in over 1000 ms, in step with the logo move below.
        mSplashRoot.animate()
                .alpha(1f)
                .setDuration(1000);
        // Moves the logo up by its top offset so it ends at the parent's top edge; a logo whose
        // top is 500 px moves from 0 to -500.
        TranslateAnimation animate = new TranslateAnimation(
                0,
                0,
                0,
                -mSigninLogo.getTop());
        animate.setDuration(1000);
        // Keeps the logo drawn at its end position until onAnimationEnd gives it matching layout
        // params.
        animate.setFillAfter(true);
        animate.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The translation is cleared before the new params are set; the new params, 90 dp
                // square, centred horizontally and with no vertical rule, place the logo at the
                // top without it.
                mSigninLogo.clearAnimation();
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                        ViewHelper.getPixelsByDp(LOGO_SIDE_DP),
                        ViewHelper.getPixelsByDp(LOGO_SIDE_DP));
                lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
                mSigninLogo.setLayoutParams(lp);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        mSigninLogo.startAnimation(animate);
    }

    private void registerDeviceRegistrationReceiver() {
        // Offline, no registration broadcast can be expected, so the splash finishes at once
        // instead of waiting.
        if (!ConnectionManager.checkConnection()) {
            //without internet connection we can't proceed with it.
            onDeviceRegistrationComplete();
            return;
        }
        mDeviceRegReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onDeviceRegistrationComplete();
            }
        };

        // The action is the simple class name of RegisterDevice, so the registration code must
        // broadcast under that exact name for this receiver to fire.
        LocalBroadcastManager.getInstance(getApplicationContext())
                .registerReceiver(mDeviceRegReceiver,
                        new IntentFilter(RegisterDevice.class.getSimpleName()));
    }

    @Override
    public void onDestroy() {
        // The receiver exists only if the splash waited for device registration.
        if (mDeviceRegReceiver != null) {
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mDeviceRegReceiver);
        }
        super.onDestroy();
    }

    private void showSignInFailMessage() {
        // Shared failure message for all three providers and for the backend step.
        CustomToast.makeText(R.string.error_sign_in_fail).show();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The cancel is logged after super has handled the back press.
        Instrumentation.LogTapAction(EventPropertyValue.signin_cancel);
    }
}
