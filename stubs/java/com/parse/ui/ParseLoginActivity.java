// Stand-in for ParseUI's login screen: an e-mail and a password, logged in or signed up on the Parse server; it
// finishes with RESULT_OK once a user is logged in.
package com.parse.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.parse.ParseException;
import com.parse.ParseUser;

public class ParseLoginActivity extends Activity {
    static final String LOGIN_TEXT = "loginText";
    static final String SIGNUP_TEXT = "signupText";
    static final String INVALID_TEXT = "invalidText";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final EditText email = new EditText(this);
        email.setHint("E-mail");
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        final EditText password = new EditText(this);
        password.setHint("Password");
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        Button login = new Button(this);
        login.setText(text(LOGIN_TEXT, "Login"));
        Button signup = new Button(this);
        signup.setText(text(SIGNUP_TEXT, "Sign up"));
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(email);
        layout.addView(password);
        layout.addView(login);
        layout.addView(signup);
        setContentView(layout);

        login.setOnClickListener(v -> ParseUser.logInInBackground(email.getText().toString(), password.getText().toString(),
                (user, e) -> done(e, text(INVALID_TEXT, "Invalid credentials"))));
        // Signs up straight from the e-mail and password fields on this one screen, where ParseUI
        // opens a separate sign-up form that also asks for the password a second time.
        signup.setOnClickListener(v -> {
            ParseUser user = new ParseUser();
            user.setUsername(email.getText().toString());
            user.setEmail(email.getText().toString());
            user.setPassword(password.getText().toString());
            user.signUpInBackground(e -> done(e, e == null ? null : e.getMessage()));
        });
    }

    private CharSequence text(String key, String otherwise) {
        CharSequence text = getIntent().getCharSequenceExtra(key);
        return text != null ? text : otherwise;
    }

    private void done(ParseException e, CharSequence failure) {
        if (e != null) {
            Toast.makeText(this, failure, Toast.LENGTH_LONG).show();
            return;
        }
        setResult(RESULT_OK);
        finish();
    }
}
