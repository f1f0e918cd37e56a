/*
 * Signs the user in either through Google+ via a GoogleApiClient or with a locally typed nickname,
 * then opens StartActivity. A Google sign-in tap connects the client. onConnected loads the
 * current Person and hands it to CreateAccountTask, which stores the profile off the main thread
 * and then navigates. Connection failures go to onConnectionFailed, which may start a resolution
 * under RC_SIGN_IN; its result returns in onActivityResult, which reconnects. The resolve flags
 * and the layout flags survive recreation through the instance-state bundle, and nickname, email
 * and account type are kept in the Keys.PREFS preferences file.
 */
package ru.zennorix.mafiamultiplayer.UserInterface;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.plus.People;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;

import ru.zennorix.mafiamultiplayer.Account.Account;
import ru.zennorix.mafiamultiplayer.Account.AccountManager;
import ru.zennorix.mafiamultiplayer.R;
import ru.zennorix.mafiamultiplayer.Tools.ImageManager;
import ru.zennorix.mafiamultiplayer.Tools.Keys;

public class LoginActivity extends ActionBarActivity implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    /* Is there a ConnectionResult resolution in progress? */
    private boolean mIsResolving = false;

    /* Should we automatically resolve ConnectionResults when possible? */
    private boolean mShouldResolve = false;


    /* Request code used to invoke sign in user interactions. */
    private static final int RC_SIGN_IN = 0;
    private static final int REQUEST_CODE_RESOLVE_ERR = 9000;
    /* Client used to interact with Google APIs. */
    private GoogleApiClient mGoogleApiClient;

    /**
     * Appended to the profile image URL after its last two characters are cut off; for example a
     * URL ending in "x50" becomes one ending in "x400".
     */
    private static final int PROFILE_PIC_SIZE = 400;

    private static final String TAG = "LoginActivity";

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate.
     */
    private static final String KEY_IS_RESOLVING = "is_resolving";
    private static final String KEY_SHOULD_RESOLVE = "should_resolve";
    private static final String KEY_IS_GOOGLE_LAYOUT_SHOWN = "google_layout_active";
    private static final String KEY_IS_LOCAL_LAYOUT_SHOWN = "local_layout_active";
    private static final String KEY_IS_NEED_AUTO_LOGIN = "connection_blocked";

    /* A dialog that is presented while signing in. */
    private ProgressDialog mConnectionProgressDialog;

    private ConnectionResult mConnectionResult;
    private boolean mIntentInProgress;

    private AccountManager mAccountManager;
    private SharedPreferences mPrefs;
    private SignInButton mGooglePlusLoginButton;
    private Button mGooglePlusLogoutButton;
    private Button mCreateLocalAccountBtn;
    private Button mLogin;
    private View.OnClickListener mLoginClickListener;
    private View.OnClickListener mGoogleLoginClickListener;
    private View.OnClickListener mGoogleLogoutClickListener;
    private View.OnClickListener mLocalLoginClickListener;
    private EditText mNickname;
    private LinearLayout mLocalSignInLayout;
    private LinearLayout mGoogleSignInLayout;
    /**
     * Kept opposite to isLocalLayoutShown by updateLocalLoginLayout; onBackPressed reads
     * isLocalLayoutShown to decide whether back only switches layouts.
     */
    private boolean isGoogleLayoutShown = true;
    private boolean isLocalLayoutShown = false;
    /**
     * Defaults to true, so a launch without the extra behaves as auto-login. It is taken from the
     * intent first and then overridden by any saved state.
     */
    private boolean mIsNeedAutoLogin = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        mAccountManager = AccountManager.getInstance();


        mConnectionProgressDialog = new ProgressDialog(this);
        mConnectionProgressDialog.setCancelable(false);
        mConnectionProgressDialog.setMessage("Signing in...");

        // Getting received intent
        Intent intent = getIntent();
        // A missing NEED_AUTO_LOGIN extra yields true, so only an explicit false suppresses the
        // jump to StartActivity.
        if (intent != null)
            mIsNeedAutoLogin = intent.getBooleanExtra(Keys.NEED_AUTO_LOGIN, true);

        // With a stored Google account and auto-login allowed, StartActivity opens at once.
        // onCreate does not return here, so the rest of the setup still runs for this activity.
        if (mAccountManager.isAccountExists(Account.TYPE_GOOGLE) && mIsNeedAutoLogin) {
            goToStartActivity();
        }

        mPrefs = getSharedPreferences(Keys.PREFS, MODE_PRIVATE);

        // Restoring happens after the auto-login check above, so a restored mIsNeedAutoLogin only
        // affects the later NETWORK_ERROR branch in onConnected.
        if (savedInstanceState != null) {
            mIsResolving = savedInstanceState.getBoolean(KEY_IS_RESOLVING);
            mShouldResolve = savedInstanceState.getBoolean(KEY_SHOULD_RESOLVE);
            isGoogleLayoutShown = savedInstanceState.getBoolean(KEY_IS_GOOGLE_LAYOUT_SHOWN, true);
            isLocalLayoutShown = savedInstanceState.getBoolean(KEY_IS_LOCAL_LAYOUT_SHOWN, false);
            mIsNeedAutoLogin = savedInstanceState.getBoolean(KEY_IS_NEED_AUTO_LOGIN, true);
        }

        mGooglePlusLogoutButton = (Button) findViewById(R.id.sign_out_button);
        mGoogleSignInLayout = (LinearLayout) findViewById(R.id.googleSignInLayout);
        mLocalSignInLayout = (LinearLayout) findViewById(R.id.localSignInLayout);
        mGooglePlusLoginButton = (SignInButton) findViewById(R.id.sign_in_button);

        mCreateLocalAccountBtn = (Button) findViewById(R.id.localAccountSignIn);
        mLogin = (Button) findViewById(R.id.loginButton);
        mNickname = (EditText) findViewById(R.id.nickname);

        initializeClickListeners();

        mGooglePlusLoginButton.setOnClickListener(mGoogleLoginClickListener);
        mGooglePlusLogoutButton.setOnClickListener(mGoogleLogoutClickListener);
        mCreateLocalAccountBtn.setOnClickListener(mLocalLoginClickListener);
        mLogin.setOnClickListener(mLoginClickListener);

        // Sign-out is only possible while a Google account is stored; updateUI later flips this
        // together with the sign-in button.
        mGooglePlusLogoutButton.setEnabled(mAccountManager.isAccountExists(Account.TYPE_GOOGLE));


        // Prefills the last saved nickname, or "Device" when none was saved.
        mNickname.setText(mPrefs.getString(Keys.USER_NICKNAME, "Device"));

        // The client is only built here; connect() is first called from onSignInClicked,
        // onConnectionSuspended, onActivityResult or a failed resolution.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Plus.API)
                .addScope(Plus.SCOPE_PLUS_PROFILE)
                .addScope(Plus.SCOPE_PLUS_LOGIN)
                .build();

        // Shows whichever layout was visible before recreation; on a first start
        // isGoogleLayoutShown is true, so the Google layout shows.
        if (isGoogleLayoutShown){
            mGoogleSignInLayout.setVisibility(View.VISIBLE);
            mLocalSignInLayout.setVisibility(View.GONE);
        } else {
            mGoogleSignInLayout.setVisibility(View.GONE);
            mLocalSignInLayout.setVisibility(View.VISIBLE);
        }
    }

    private void initializeClickListeners() {
        // Local login stores the nickname as typed, including an empty one, creates a TYPE_LOCAL
        // account with no email or pictures, and opens StartActivity. No Google connection is
        // involved.
        mLoginClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveToSharedPreferences(mNickname.getText().toString(), Keys.USER_NICKNAME);
                mAccountManager.createAccount(
                        new Account(null,
                                mNickname.getText().toString(),
                                null,
                                null,
                                Account.TYPE_LOCAL));
                Intent intent = new Intent(LoginActivity.this, StartActivity.class);
                startActivity(intent);
            }
        };
        mGoogleLoginClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSignInClicked();
            }
        };
        mGoogleLogoutClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSignOutClicked();
            }
        };
        mLocalLoginClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only swaps layouts; the local account is created later, by the login button.
                updateLocalLoginLayout(true);
            }
        };
    }

    /**
     * Both the visibility and the two flags change together, so onSaveInstanceState and
     * onBackPressed always see the layout that is on screen.
     */
    private void updateLocalLoginLayout(boolean isShown) {
        if (isShown) {
            mGoogleSignInLayout.setVisibility(View.GONE);
            mLocalSignInLayout.setVisibility(View.VISIBLE);
        } else {
            mGoogleSignInLayout.setVisibility(View.VISIBLE);
            mLocalSignInLayout.setVisibility(View.GONE);
        }
        isGoogleLayoutShown = !isShown;
        isLocalLayoutShown = isShown;
    }


    /**
     * commit() writes synchronously, which also suits saveUserInfo, since that method calls this
     * from CreateAccountTask's worker thread.
     */
    private void saveToSharedPreferences(String data, String key) {
        SharedPreferences prefs = getSharedPreferences(Keys.PREFS, MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString(key, data);
        ed.commit();
    }

    private void deleteFromSharedPreferences(String key) {
        SharedPreferences prefs = getSharedPreferences(Keys.PREFS, MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.remove(key);
        ed.commit();

    }

    /**
     * Runs on the CreateAccountTask worker thread, so the image fetch below does not block the UI.
     * Preferences are written before the account is created, and the cover picture is always null.
     */
    private void saveUserInfo(Person signedInUser) {
        String userName = signedInUser.getDisplayName();
        String userEmail = Plus.AccountApi.getAccountName(mGoogleApiClient);
        saveToSharedPreferences(userName, Keys.USER_NICKNAME);
        saveToSharedPreferences(userEmail, Keys.USER_EMAIL);
        saveToSharedPreferences(String.valueOf(Account.TYPE_GOOGLE), Keys.ACCOUNT_TYPE);
        ImageManager imageManager = new ImageManager();
        // Cuts the last two characters of the image URL and appends PROFILE_PIC_SIZE; a URL with
        // fewer than two characters would make substring throw.
        String personPhotoUrl = signedInUser.getImage().getUrl().substring(0, signedInUser.getImage().getUrl().length() - 2)
                + PROFILE_PIC_SIZE;
        Drawable userCoverPicDrawable = null;
        Drawable userPicDrawable = imageManager.saveUserProfilePicture(personPhotoUrl, "profile_picture");
        mAccountManager.createAccount(
                new Account(userEmail,
                        signedInUser.getDisplayName(),
                        userCoverPicDrawable,
                        userPicDrawable,
                        Account.TYPE_GOOGLE));
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_login, menu);
        return true;
    }

    /**
     * Preserves the resolve flags and layout flags across recreation so that an in-flight
     * resolution is not started twice.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(KEY_IS_RESOLVING, mIsResolving);
        outState.putBoolean(KEY_SHOULD_RESOLVE, mShouldResolve);
        outState.putBoolean(KEY_IS_GOOGLE_LAYOUT_SHOWN, isGoogleLayoutShown);
        outState.putBoolean(KEY_IS_LOCAL_LAYOUT_SHOWN, isLocalLayoutShown);
        outState.putBoolean(KEY_IS_NEED_AUTO_LOGIN, mIsNeedAutoLogin);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Disconnects on stop. onStart does not reconnect, so after returning here a new connection
     * only begins with another sign-in tap.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
    }

    /* Shows an error dialog or a Toast based on the current Google Play services
     * availability. This is used by onConnectionFailed when the result has no resolution.
     */
    private void showErrorDialog(ConnectionResult connectionResult) {
        // When Play services report SUCCESS, nothing is shown and only the progress dialog is
        // dismissed.
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                // The error dialog uses RC_SIGN_IN, so its outcome arrives in onActivityResult's
                // RC_SIGN_IN branch, which reconnects.
                apiAvailability.getErrorDialog(this, resultCode, RC_SIGN_IN,
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling stops further automatic resolution and re-enables the
                                // sign-in button.
                                mShouldResolve = false;
                                showSignedOutUI();
                            }
                        }
                ).show();
            } else {
                // No default Google Play Services error, display a Toast
                Log.w(TAG, "Google Play Services Error:" + connectionResult);

                String errorString = apiAvailability.getErrorString(resultCode);
                Toast.makeText(this, errorString, Toast.LENGTH_SHORT).show();

                mShouldResolve = false;
                mGooglePlusLoginButton.setEnabled(true);

            }
        }

        mConnectionProgressDialog.dismiss();
    }


    /**
     * The default account can only be cleared while connected. The stored account and its three
     * preference entries are removed either way, so a later sign-in tap connects again instead of
     * jumping to StartActivity.
     */
    private void onSignOutClicked() {
        // Clear the default account so that GoogleApiClient will not automatically
        // connect in the future. Only a connected client can clear it.
        if (mGoogleApiClient.isConnected()) {
            Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);
            mGoogleApiClient.disconnect();
        }
        mAccountManager.deleteCurrentAccount();

        deleteFromSharedPreferences(Keys.USER_NICKNAME);
        deleteFromSharedPreferences(Keys.USER_EMAIL);
        deleteFromSharedPreferences(Keys.ACCOUNT_TYPE);

        showSignedOutUI();

    }

    private void showSignedInUI() {
        updateUI(true);
    }

    private void showSignedOutUI() {
        updateUI(false);
    }

    /**
     * The two buttons are always set to opposite states.
     */
    private void updateUI(boolean isSignedIn) {
        if (isSignedIn) {
            // Show the signed-in UI
            mGooglePlusLoginButton.setEnabled(false);
            mGooglePlusLogoutButton.setEnabled(true);
        } else {
            // Show the signed-out UI
            mGooglePlusLoginButton.setEnabled(true);
            mGooglePlusLogoutButton.setEnabled(false);
        }

    }

    /**
     * With a Google account already stored, no connection is made and StartActivity opens
     * directly.
     */
    private void onSignInClicked() {
        if (mAccountManager.isAccountExists(Account.TYPE_GOOGLE)) {
            goToStartActivity();
        } else {
            // User clicked the sign-in button, so begin the sign-in process and automatically
            // attempt to resolve any errors that occur.

            mShouldResolve = true;
            // mShouldResolve must be set before connecting so that onConnectionFailed will try to
            // resolve rather than just show the signed-out UI.
            mGoogleApiClient.connect();
            // The progress dialog is toggled: it is dismissed if it is already showing and shown
            // otherwise.
            if (mConnectionProgressDialog.isShowing()) {
                mConnectionProgressDialog.dismiss();
            } else {
                mConnectionProgressDialog.show();
            }

        }
    }

    /**
     * Called after connect() succeeds. The visible-people load is used only as a completion signal
     * and status check, while the person itself comes from getCurrentPerson.
     */
    @Override
    public void onConnected(Bundle bundle) {

        mConnectionProgressDialog.show();

        ResultCallback<People.LoadPeopleResult> resultResultCallback = new ResultCallback<People.LoadPeopleResult>() {
            @Override
            public void onResult(People.LoadPeopleResult loadPeopleResult) {
                Log.d("LoadPeopleResult", loadPeopleResult.getStatus().toString());
                // Resolution is finished once a result arrives, so later failures will not
                // auto-resolve without a new tap.
                mShouldResolve = false;
                Person signedInUser = Plus.PeopleApi.getCurrentPerson(mGoogleApiClient);

                CreateAccountTask createAccountTask = new CreateAccountTask();
                // NETWORK_ERROR falls back to any stored account. With no person and no stored
                // account on the success path, the dialog just closes.
                if (loadPeopleResult.getStatus().getStatusCode() != CommonStatusCodes.NETWORK_ERROR){
                    if (signedInUser != null) {
                        createAccountTask.execute(signedInUser);
                    } else if (mAccountManager.getAccount() != null) {
                        goToStartActivity();
                    } else {
                        mConnectionProgressDialog.dismiss();
                    }
                } else {
                    mConnectionProgressDialog.dismiss();
                    mConnectionProgressDialog.setMessage("Connection failed. Looking for existing account...");
                    mConnectionProgressDialog.setCancelable(true);
                    // The "looking for existing account" message is only shown when auto-login is
                    // allowed; either way a stored account still leads to StartActivity.
                    if (mIsNeedAutoLogin)
                        mConnectionProgressDialog.show();
                    if (mAccountManager.getAccount() != null){
                        goToStartActivity();
                    } else {
                        mConnectionProgressDialog.dismiss();
                        Toast.makeText(LoginActivity.this, "PLease check your internet connection", Toast.LENGTH_SHORT).show();

                    }
                }
                // Releases the result's resources once every branch has used it.
                loadPeopleResult.release();
            }
        };

        Plus.PeopleApi.loadVisible(mGoogleApiClient, null).setResultCallback(resultResultCallback);
    }

    /**
     * The dialog is dismissed first so it is not left attached to this activity once StartActivity
     * is on top.
     */
    private void goToStartActivity() {
        mConnectionProgressDialog.dismiss();
        Intent intent = new Intent(LoginActivity.this, StartActivity.class);
        startActivity(intent);
    }

    /**
     * Reconnects at once. Callbacks then arrive again through onConnected or onConnectionFailed.
     */
    @Override
    public void onConnectionSuspended(int i) {
        mGoogleApiClient.connect();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult:" + requestCode + ":" + resultCode + ":" + data);

        // A declined or failed resolution clears mShouldResolve. The reconnect below then lands in
        // onConnectionFailed's else branch and shows the signed-out UI instead of prompting again.
        if (requestCode == RC_SIGN_IN) {
            // If the error resolution was not successful we should not resolve further.
            if (resultCode != RESULT_OK) {
                mShouldResolve = false;
            }
            mIsResolving = false;
            mGoogleApiClient.connect();
        }
        // The dialog is dismissed for every request code, not only RC_SIGN_IN.
        mConnectionProgressDialog.dismiss();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        mConnectionProgressDialog.dismiss();
        Log.d(TAG, "onConnectionFailed:" + connectionResult);
        // Only internal and network errors get the toast; the resolve logic below runs for every
        // error code.
        if (connectionResult.getErrorCode() == CommonStatusCodes.INTERNAL_ERROR
                || connectionResult.getErrorCode() == CommonStatusCodes.NETWORK_ERROR)
            Toast.makeText(this, "Internal error occurred or you have problems with internet connection", Toast.LENGTH_SHORT).show();
        Log.d(TAG, "mIsResolving = " + String.valueOf(mIsResolving) + "mShouldResolve = " + String.valueOf(mShouldResolve) + "hasResolution = " + String.valueOf(connectionResult.hasResolution()));
        // A resolution starts only when none is running and the user asked to sign in. This keeps
        // repeated failures from stacking resolution screens.
        if (!mIsResolving && mShouldResolve) {

            if (connectionResult.hasResolution()) {
                try {
                    connectionResult.startResolutionForResult(this, RC_SIGN_IN);
                    // Set only after the intent was sent, and cleared again in onActivityResult
                    // when the result returns.
                    mIsResolving = true;
                } catch (IntentSender.SendIntentException e) {
                    Log.e(TAG, "Could not resolve ConnectionResult.", e);
                    // If the resolution intent cannot be sent, the client simply reconnects, and
                    // mShouldResolve stays true, so the next failure tries again.
                    mIsResolving = false;
                    mGoogleApiClient.connect();
                }
            } else {
                // Show the appropriate error dialog

                showErrorDialog(connectionResult);
            }
        } else {
            showSignedOutUI();
        }

    }

    @Override
    public void onBackPressed() {
        // Back first returns from the local layout to the Google layout, and only leaves the
        // activity when the Google layout is already showing.
        if (isLocalLayoutShown) {
            updateLocalLoginLayout(false);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Keeps saveUserInfo, including the picture fetch, off the main thread; onPostExecute runs on
     * the main thread, where starting StartActivity is done.
     */
    class CreateAccountTask extends AsyncTask<Person, Void, Void> {
        @Override
        protected Void doInBackground(Person... params) {
            // Only the first Person passed to execute is used; onConnected always passes exactly
            // one.
            saveUserInfo(params[0]);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            goToStartActivity();
            super.onPostExecute(aVoid);
        }
    }

}
