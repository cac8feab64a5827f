/*
 * Shows the signed-in user's points, distance, name and avatar, and runs login through the Parse
 * login screen with email, Facebook or Twitter. onCreate schedules refreshStats shortly after
 * setup, and refreshStats reloads the current Parse user and switches between the login and exit
 * buttons. After a successful login, onActivityResult picks the profile source: Facebook goes
 * through the Graph request in fetchFacebookProfile, Twitter through loginWithTwitter, and
 * otherwise the username is used. Each of these paths ends in saveUserProfile, which writes the
 * profile and local stats to the user, updates the header, and closes the activity if it was
 * opened with the "asklogin" extra.
 */
package com.beldarel.andreuccicodrive;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldarel.andreuccicodrive.billing.PurchaseActivity;
import com.beldarel.andreuccicodrive.util.PreferencesHelper;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.bumptech.glide.Glide;
import com.parse.ParseInstallation;
import com.parse.ParseTwitterUtils;
import com.parse.ParseUser;
import com.parse.twitter.Twitter;
import com.parse.ui.ParseLoginBuilder;

import java.util.Arrays;
import java.util.Locale;

import org.json.JSONObject;

public class AccountActivity extends BaseActivity {
    private ImageView avatarView;
    private Button buyButton;
    private TextView usernameView;
    private boolean finishOnLogin = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_account);

        usernameView = (TextView) findViewById(R.id.textUsername);
        avatarView = (ImageView) findViewById(R.id.userImageView);
        buyButton = (Button) findViewById(R.id.buyButton);
        // The delay is 1000 / 20 = 50 ms. Posting to the button runs the refresh on the UI thread
        // after onCreate has returned.
        buyButton.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshStats();
                hideSubscriptionExpiration();
            }
        }, 1000 / 20);
        // The buy button starts hidden, and nothing in this class makes it visible again.
        buyButton.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();

        // do we have asklogin flag?
        if (getIntent().hasExtra("asklogin")) {
            // The extra is removed so that a later onResume does not start login again.
            // finishOnLogin makes saveUserProfile close the activity once login is done.
            getIntent().removeExtra("asklogin");
            finishOnLogin = true;
            Button login = (Button) findViewById(R.id.loginButton);
            login.performClick();
        }
    }


    private void hideSubscriptionExpiration() {
        TextView textSubscriptionExpiration = (TextView) findViewById(R.id.textSubscriptionExpiration);
        textSubscriptionExpiration.setVisibility(View.INVISIBLE);
    }


    private void refreshStats() {
        TextView pointsView = (TextView) findViewById(R.id.pointsTextView);
        TextView kmsView = (TextView) findViewById(R.id.kmsTextView);
        TextView rankView = (TextView) findViewById(R.id.rankTextView);

        // These zeroes stay on screen if the fetch below throws before they are replaced.
        pointsView.setText("0");
        kmsView.setText("0");
        rankView.setText("0");

        if (ParseUser.getCurrentUser() != null) {
            ParseUser user = ParseUser.getCurrentUser();
            try {
                // fetch reloads the user from the server. If it throws, the empty catch leaves the
                // zeroes and the buttons unchanged, and the cached user is still used for the
                // checks below.
                user = user.fetch(); // REFRESH DATA!
                pointsView.setText(user.get("points").toString());
                kmsView.setText(user.get("kms").toString());
                // Rank is always shown as 0, whatever the server holds.
                rankView.setText("0");

                findViewById(R.id.loginButton).setVisibility(Button.GONE);
                findViewById(R.id.exitButton).setVisibility(Button.VISIBLE);

                usernameView.setText(user.getString("name"));
                if (user.get("picture_url") != null) {
                    Glide.with(this).load(user.get("picture_url")).into(avatarView);
                }
            } catch (Exception e) {

            }

            // update user info (different login sources can have different information)
            // if user has logged on Facebook and there is no email into Parse, retrieve from Facebook Graph API
            if (user.isLinked("facebook") && user.getEmail() == null) {
                // Only a Facebook-linked user with no email is filled in again from the Graph API.
                // Otherwise the installation id is stored once, if it is missing.
                fetchFacebookProfile();
            } else {
                if (!user.has("installationId")) {
                    user.put("installationId", ParseInstallation.getCurrentInstallation().getInstallationId());
                    user.saveEventually();
                }
            }
        } else {
            // user not logged
            findViewById(R.id.loginButton).setVisibility(Button.VISIBLE);
            findViewById(R.id.exitButton).setVisibility(Button.GONE);

            // Logged out: the stats show "n.a." and the default avatar.
            pointsView.setText("n.a.");
            kmsView.setText("n.a.");
            rankView.setText("n.a.");
            usernameView.setText("");
            avatarView.setImageResource(R.drawable.appbar_user);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled or failed login leaves the screen unchanged. requestCode is not checked, so
        // every result arriving here is treated as a login.
        if (resultCode == RESULT_OK) {
            // Facebook is checked before Twitter, so a user linked to both takes the Facebook
            // path.
            if (ParseUser.getCurrentUser().isLinked("facebook")) {
                fetchFacebookProfile();
            } else if (ParseUser.getCurrentUser().isLinked("twitter")) {
                loginWithTwitter();
            } else {
                ParseUser user = ParseUser.getCurrentUser();
                // Email and password users have the username, which is the email here because of
                // setParseLoginEmailAsUsername, as both their display name and uid.
                saveUserProfile(user.getUsername(), user.getUsername());
            }

            findViewById(R.id.loginButton).setVisibility(Button.GONE);
            findViewById(R.id.exitButton).setVisibility(Button.VISIBLE);
        }
    }


    /**
     * The request runs asynchronously, and the user is updated only inside its callback. A missing
     * "name" or "id" throws, so nothing is saved and the stack trace is printed.
     */
    void fetchFacebookProfile() {
        GraphRequest request = GraphRequest.newMeRequest(
                AccessToken.getCurrentAccessToken(),
                new GraphRequest.GraphJSONObjectCallback() {

                    @Override
                    public void onCompleted(JSONObject me, GraphResponse response) {
                        try {
                            String name = me.getString("name");
                            String email = null;
                            if (me.has("email"))
                                email = me.getString("email");

                            String birthday = null;
                            if (me.has("birthday"))
                                birthday = me.getString("birthday");

                            // fetch user picture
                            String facebookId = me.getString("id");
                            // The avatar is a large Graph picture URL built from the Facebook id.
                            String imageURL = String.format("https://graph.facebook.com/%s/picture?type=large&return_ssl_resources=1", facebookId);

                            // update current user
                            ParseUser user = ParseUser.getCurrentUser();
                            user.put("picture_url", imageURL);
                            // The Parse username is replaced by the Facebook id.
                            user.setUsername(facebookId);
                            if (email != null)
                                user.setEmail(email);
                            if (birthday != null)
                                user.put("birthday", birthday);

                            // save user information
                            saveUserProfile(name, facebookId);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });


        // pass fields
        Bundle parameters = new Bundle();
        // Only these fields are asked for. email and birthday may be absent, which is why they are
        // checked with has() first.
        parameters.putString("fields", "id,name,email,birthday");
        request.setParameters(parameters);
        request.executeAsync();
    }



    public void loginWithTwitter() {
        ParseUser user = ParseUser.getCurrentUser();
        Twitter twitter = ParseTwitterUtils.getTwitter();

        // The Twitter user id becomes the Parse username, and the avatar URL is built from it as
        // well.
        user.setUsername(twitter.getUserId());

        // the twitter user picture is retrieved from the avatars.io web service
        user.put("picture_url", "https://avatars.io/twitter/" + twitter.getUserId());
        saveUserProfile(twitter.getScreenName(), twitter.getUserId());
        try {
            user.saveEventually();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    void saveUserProfile(String name, String uid) {
        ParseUser user = ParseUser.getCurrentUser();
        user.put("name", name);
        user.put("uid", uid); // social network user id or username
        user.put("deviceid", MainApplication.getAndroidId());
        user.put("devicename", MainApplication.getDeviceModel());
        user.put("country", Locale.getDefault().getCountry());
        // Points and kms come from local preferences, defaulting to 0, and overwrite the values on
        // the server. Rank is reset to 0.
        user.put("points", PreferencesHelper.getInt("USER_POINTS", 0));
        user.put("kms", PreferencesHelper.getInt("USER_KMS", 0));
        user.put("rank", new Integer(0));
        user.put("installationId", ParseInstallation.getCurrentInstallation().getInstallationId());
        // saveEventually queues the save, so the header below updates without waiting for it.
        user.saveEventually();

        usernameView.setText(name);
        if (user.get("picture_url") != null) {
            Glide.with(this).load(user.get("picture_url")).into(avatarView);
        }

        // The activity closes only when it was opened with the "asklogin" extra.
        if (finishOnLogin)
            finish();
    }


    public void onLogin(View view) {
        // The login screen is started for result, and its outcome comes back in onActivityResult.
        startActivityForResult(new ParseLoginBuilder(this)
                .setParseLoginEnabled(true)
                .setAppLogo(R.mipmap.ic_launcher)
                .setParseLoginButtonText("Login")
                .setParseSignupButtonText(getString(R.string.parse_signup))
                .setParseLoginHelpText(getString(R.string.password_reset_text))
                .setParseLoginInvalidCredentialsToastText(getString(R.string.parse_invalid_credential))
                .setParseLoginEmailAsUsername(true)
                .setParseSignupSubmitButtonText(getString(R.string.parse_signup))
                .setFacebookLoginEnabled(true)
                .setFacebookLoginButtonText(getString(R.string.facebook_login))
                .setFacebookLoginPermissions(Arrays.asList("user_status", "email"))
                .setTwitterLoginEnabled(true)
                .setTwitterLoginButtontext(getString(R.string.twitter_login))
                .build(), 0);
    }


    public void onExit(View view) {
        // Refreshing right after logout shows the logged-out state.
        ParseUser.logOut();
        refreshStats();
    }

    public void onBuy(View view) {
        Intent i = new Intent(this, PurchaseActivity.class);
        startActivity(i);
    }
}
