/*
 * Collects a name for a newly found fob and returns it as a LockRecord in the newfob extra with
 * RESULT_OK, together with the MAC and version passed in by the caller. The Done button is enabled
 * only while the name field is non-empty; updateDoneButton applies that rule on each text change
 * and once at the end of onCreate. The email field is looked up, but its text is not returned.
 */
package com.belsato.noke.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.belsato.noke.R;
import com.belsato.noke.lock.LockRecord;

public class NameFobActivity extends android.support.v7.app.AppCompatActivity {

    private Button doneButton;

    /**
     * One record per activity instance, filled only when Done is pressed.
     */
    LockRecord newFob = new LockRecord();

    String mac;
    String version;

    EditText nameField;
    EditText emailField;

    private void updateDoneButton() {
        // The text is compared without trimming, so a name made only of spaces counts as
        // non-empty.
        if (nameField.getText().toString().equals("")){
            // The disabled state uses a flat gray color, and the enabled state restores the
            // standard button drawable.
            doneButton.setBackgroundColor(getResources().getColor(R.color.wordgray));
            doneButton.setEnabled(false);
        } else {
            doneButton.setBackground(getResources().getDrawable(R.drawable.standardbutton));
            doneButton.setEnabled(true);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_name_fob);

        Intent intent = getIntent();
        mac = intent.getStringExtra("mac");
        version = intent.getStringExtra("version");

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.NewFob);

        nameField = (EditText) findViewById(R.id.fobname);
        nameField.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every text change, so the button follows the field even after the text
                // is cleared.
                updateDoneButton();
            }

        });

        emailField = (EditText) findViewById(R.id.useremail);

        doneButton = (Button) findViewById(R.id.clickdone);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newFob.name = nameField.getText().toString();
                newFob.mac = mac;
                newFob.version = version;
                Intent nameIntent = new Intent();
                nameIntent.putExtra("newfob",newFob);
                setResult(RESULT_OK, nameIntent);
                finish();
            }
        });
        // Sets the initial button state. It must follow the doneButton lookup, since
        // updateDoneButton uses that button.
        updateDoneButton();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                // Up behaves like back, with the same slide-back animation used elsewhere.
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
