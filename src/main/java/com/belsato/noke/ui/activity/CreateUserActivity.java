/*
 * Builds a KeyRecord from a required nickname and an optional e-mail and returns it to the caller
 * under "newuser" with RESULT_OK. A text watcher on the name field calls updateDoneButton on every
 * change, so Done is greyed out and disabled whenever the name is empty. The e-mail is not
 * checked. Leaving by up or back returns no record.
 */
package com.belsato.noke.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.belsato.noke.R;
import com.belsato.noke.lock.KeyRecord;

/**
 * Makes a new friend from a name (nickname) and an e-mail address and returns it as a KeyRecord
 * under "newuser".
 */
public class CreateUserActivity extends android.support.v7.app.AppCompatActivity {

    private Button doneButton;

    /**
     * One instance per screen, filled only when Done is tapped.
     */
    KeyRecord newUser = new KeyRecord();

    EditText nameField;
    EditText emailField;

    /**
     * Done is enabled only while the name is not empty.
     */
    private void updateDoneButton() {
        // Only a truly empty field counts as empty, so a name made only of spaces still enables
        // Done.
        if (nameField.getText().toString().equals("")){
            // The disabled look is a flat gray color; the enabled branch restores the standard
            // button drawable.
            doneButton.setBackgroundColor(getResources().getColor(R.color.wordgray));
            doneButton.setEnabled(false);
        } else {
            doneButton.setBackground(getResources().getDrawable(R.drawable.standardbutton));
            doneButton.setEnabled(true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_create_user);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.NewUser);

        nameField = (EditText) findViewById(R.id.nickname);
        nameField.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on each keystroke, so the button state follows the field as it is typed.
                updateDoneButton();
            }

        });

        emailField = (EditText) findViewById(R.id.useremail);

        doneButton = (Button) findViewById(R.id.clickdone);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newUser.nickname = nameField.getText().toString();
                newUser.email = emailField.getText().toString();
                Intent userIntent = new Intent();
                userIntent.putExtra("newuser", newUser);
                setResult(RESULT_OK, userIntent);
                finish();
            }
        });
        // Called once after setup so the button matches the field before any typing happens.
        updateDoneButton();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
