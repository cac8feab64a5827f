// Stand-in for ParseUI's ParseLoginBuilder: builds the Intent of the plain e-mail and password login screen
// (ParseLoginActivity). Facebook and Twitter sign-in, the logo and the help text are not offered here.
package com.parse.ui;

import android.content.Context;
import android.content.Intent;

import java.util.Collection;

public class ParseLoginBuilder {
    private final Intent intent;

    public ParseLoginBuilder(Context context) {
        intent = new Intent(context, ParseLoginActivity.class);
    }

    /**
     * The argument is ignored in this stub, as it is for the logo, help text, sign-up submit text,
     * Facebook and Twitter setters below; ParseUI's builder keeps each such option for the login
     * screen it launches.
     */
    public ParseLoginBuilder setParseLoginEnabled(boolean enabled) {
        return this;
    }

    public ParseLoginBuilder setAppLogo(int logo) {
        return this;
    }

    public ParseLoginBuilder setParseLoginButtonText(CharSequence text) {
        intent.putExtra(ParseLoginActivity.LOGIN_TEXT, text);
        return this;
    }

    public ParseLoginBuilder setParseSignupButtonText(CharSequence text) {
        intent.putExtra(ParseLoginActivity.SIGNUP_TEXT, text);
        return this;
    }

    public ParseLoginBuilder setParseLoginHelpText(CharSequence text) {
        return this;
    }

    public ParseLoginBuilder setParseLoginInvalidCredentialsToastText(CharSequence text) {
        intent.putExtra(ParseLoginActivity.INVALID_TEXT, text);
        return this;
    }

    /** The e-mail address is always the username here. */
    public ParseLoginBuilder setParseLoginEmailAsUsername(boolean emailAsUsername) {
        return this;
    }

    public ParseLoginBuilder setParseSignupSubmitButtonText(CharSequence text) {
        return this;
    }

    public ParseLoginBuilder setFacebookLoginEnabled(boolean enabled) {
        return this;
    }

    public ParseLoginBuilder setFacebookLoginButtonText(CharSequence text) {
        return this;
    }

    public ParseLoginBuilder setFacebookLoginPermissions(Collection<String> permissions) {
        return this;
    }

    public ParseLoginBuilder setTwitterLoginEnabled(boolean enabled) {
        return this;
    }

    public ParseLoginBuilder setTwitterLoginButtontext(CharSequence text) {
        return this;
    }

    public Intent build() {
        return intent;
    }
}
