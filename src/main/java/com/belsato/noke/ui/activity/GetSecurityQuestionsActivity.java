/*
 * Asks for an email address on a forgot-password screen, returns it to the caller as the EMAIL
 * extra with RESULT_OK, then closes.
 */
package com.belsato.noke.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.belsato.noke.R;

public class GetSecurityQuestionsActivity extends android.support.v7.app.AppCompatActivity {

    private EditText emailField;
    private String email;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getSupportActionBar is dereferenced directly, so the theme must supply an action bar.
        getSupportActionBar().setTitle("Forgot Password");

        setContentView(R.layout.activity_get_security_questions);

        //EditText for entering email address
        emailField = (EditText) findViewById(R.id.enteremail);

        //button to submit the email and return it to the calling activity
        Button sendResetButton = (Button) findViewById(R.id.submit);

        sendResetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The text is returned as typed, even when it is empty; nothing is checked before
                // finishing.
                email = emailField.getText().toString();
                Intent emailIntent = new Intent();
                emailIntent.putExtra("EMAIL", email);
                setResult(RESULT_OK, emailIntent);
                finish();
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                //go to the previous activity
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
