/*
 * Records the user's yes/no answer on data usage and then leaves the setup flow. The send button
 * stays hidden until a radio choice sets agree, so agree is set before any click can store it
 * under User_Agreement in the Date_Save preferences. The click then reads Return from the
 * EnableAgreement preferences. If it contains "yes", ESR_Settings opens on top of this screen;
 * otherwise openNextStep writes the startup flags, opens Menu and finishes.
 */
package com.peltavex.esrbeta;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;

public class Wizard_Activity_Data_Usage extends AppCompatActivity {

    private View view_icon_background;
    private RadioButton radioButtonDataYes, radioButtonDataNo;
    private Button send_btn;
    private RadioGroup radioGroupData;
    private Context con = this;
    private  String agree;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wizard___data__usage);

        // SET ACTION BAR TITLE
        getSupportActionBar().setTitle(R.string.user_agreement_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        view_icon_background = findViewById(R.id.view_down_data_usage_activity);
        view_icon_background.setBackgroundResource(R.drawable.graphics_14_small);

        radioGroupData = findViewById(R.id.radioGroupData);
        radioButtonDataYes = findViewById(R.id.radioButtonDataYes);
        radioButtonDataNo = findViewById(R.id.radioButtonDataNo);

        send_btn = findViewById(R.id.button_send_data_usage);
        // Hidden until onCheckedChanged sets agree, so a click never stores a null answer.
        send_btn.setVisibility(View.GONE);

        send_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                /** GET SHARED PREFERENCES MODE PRIVATE AND INSERT THE KEY-VALUE PAIRS INTO THE PREFERENCES FILE **/
                SharedPreferences prefs = getSharedPreferences("Date_Save", MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("User_Agreement", agree);
                editor.apply();

                SharedPreferences enable_agreement = getSharedPreferences("EnableAgreement", MODE_PRIVATE);
                // An absent Return key yields "", which does not contain "yes" and so takes the
                // openNextStep branch.
                String Result_return = enable_agreement.getString("Return","");

                if(Result_return.contains("yes"))
                {
                    // This activity is not finished here, so it stays in the back stack below the
                    // settings screen.
                    openSetting();
                }

                else
                {
                    openNextStep();
                }
            }
        });

        radioGroupData.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton checkedRadioButton = group.findViewById(checkedId);

                // The answer depends on the child's position, not on the checked id. The first
                // child gives "yes" and any other index gives "no", so reordering the layout flips
                // the meaning.
                int index = group.indexOfChild(checkedRadioButton);

                if (index == 0) {
                    agree = "yes";
                } else {
                    agree = "no";
                }
                send_btn.setVisibility(View.VISIBLE);
            }
        });
    }

    void openNextStep() {

        // Asks for the startup message to be shown, then clears firstStart below before moving on
        // to Menu.
        SharedPreferences ShowStartUpMessage = getSharedPreferences("ShowStartUpMessage", MODE_PRIVATE);
        SharedPreferences.Editor ShowStartUpMessageEditor = ShowStartUpMessage.edit();
        ShowStartUpMessageEditor.putString("Show", "yes");
        ShowStartUpMessageEditor.apply();

        SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putBoolean("firstStart", false);
        prefsEditor.apply(); // MARK THE APPLICATION AS ALREADY STARTED

        Intent intent = new Intent(con, Menu.class);
        startActivity(intent);
        // finish() removes this wizard step, so pressing back from Menu does not return here.
        finish();
    }

    void openSetting()
    {
        Intent i = new Intent(con, ESR_Settings.class);
        startActivity(i);
    }
}
