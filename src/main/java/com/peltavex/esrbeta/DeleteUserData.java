/*
 * Lets the user pick one of two radio options and, for the first option, sends a data-delete
 * request to the server. The send button stays hidden until an option is checked. The radio
 * listener records the pick in agree, and the button either closes the screen or calls
 * deleteContent. deleteContent builds the URL from the API key and a MAC address, saves the pick,
 * and hands the URL to Json_Parser. The server's "Result" value then decides whether the screen
 * stays open or switches to ESR_Settings.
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
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeleteUserData extends AppCompatActivity {

    /**
     * Both con and context refer to this activity: con supplies the Context for the Intent, and
     * context is used to call finish from inside the anonymous listeners.
     */
    private Context con = this;
    private DeleteUserData context;
    private RadioGroup radioGroupDataDelete;
    private RadioButton radioButtonDataDeleteYes,radioButtonDataDeleteNo;
    private String agree;
    private Button next_btn;
    private TextView tv_delete_language;
    private View view_down_data_delete_activity;
    /**
     * The URL ends in "api-key=", so deleteContent appends the key directly and adds further
     * parameters with "&".
     */
    private String basic_url = "http://audio-portal.example/mobile-app/mobile-data-delete.php?api-key=";
    private String result;
    private RequestQueue mQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delete_user_data);

        context = this;
        mQueue = Volley.newRequestQueue(this);

        // SetActionBar customization
        getSupportActionBar().setTitle(R.string.user_data_delete_activity_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        // Arxikopoiisi
        view_down_data_delete_activity = findViewById(R.id.view_down_data_delete_activity);
        view_down_data_delete_activity.setBackgroundResource(R.drawable.graphics_14_small);
        tv_delete_language = findViewById(R.id.tv_delete_language);
        tv_delete_language.append("\n\n"+getString(R.string.delete_data_activity_body2));

        radioGroupDataDelete = findViewById(R.id.radioGroupDataDelete);
        radioButtonDataDeleteYes = findViewById(R.id.radioButtonDataDeleteYes);
        radioButtonDataDeleteNo = findViewById(R.id.radioButtonDataDeleteNo);
        next_btn = findViewById(R.id.button_send_data_delete);

        // agree stays null until an option is checked, so the button is kept hidden to stop
        // onClick from reading it before then.
        next_btn.setVisibility(View.GONE);

        radioGroupDataDelete.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                RadioButton checkedRadioButton = group.findViewById(checkedId);

                // The choice depends on the button's position in the group, not its id: the first
                // child (index 0) gives "no" and any other child gives "yes". For example, tapping
                // the first button sets agree to "no", and the next tap on the button runs
                // deleteContent.
                int index = group.indexOfChild(checkedRadioButton);

                if (index==0) {
                    agree = "no";
                } else {
                    agree = "yes";
                }

                next_btn.setVisibility(View.VISIBLE);

            }
        });

        next_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only "no" sends a request; "yes" closes the screen without contacting the server
                // or writing any preference.
                if (agree.contains("no")){
                    deleteContent();
                } else {
                    context.finish();
                }
            }
        });

    }

    /**
     * Sends a GET to url and expects a JSON array whose first object carries a "Result" string;
     * the outcome is written to the "Show_Delete_Message" preferences under "Delete".
     */
    void Json_Parser(String url) {

        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                url,
                new Response.Listener<String>(){

                    @Override
                    public void onResponse(String response) {

                        try{

                            JSONArray jar = new JSONArray(response);

                            // Fetching results
                            JSONObject obj = jar.getJSONObject(0);
                            result = obj.getString("Result");

                            // A result containing "1" stores Delete "no" and leaves the user on
                            // this screen. Any other value stores Delete "yes", opens ESR_Settings
                            // and closes this activity.
                            if (result.contains("1")){
                                SharedPreferences delete_message = getSharedPreferences("Show_Delete_Message",MODE_PRIVATE);
                                SharedPreferences.Editor editor = delete_message.edit();
                                editor.putString("Delete","no");
                                editor.apply();
                            } else {
                                SharedPreferences delete_message = getSharedPreferences("Show_Delete_Message",MODE_PRIVATE);
                                SharedPreferences.Editor editor = delete_message.edit();
                                editor.putString("Delete","yes");
                                editor.apply();
                                Intent intent = new Intent(con,ESR_Settings.class);
                                startActivity(intent);
                                context.finish();
                            }
                        } catch(JSONException e){
                            // An empty array or a missing "Result" key lands here, so nothing is
                            // saved and the screen stays as it is.
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    // Network errors are not acted on, so the button stays visible and another tap
                    // rebuilds and resends the request.
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                });

        mQueue.add(stringRequest);
    }

    void deleteContent(){
        String akey = getString(R.string.apikey);
        // built anew at each tap, so that a second try sends the same request
        String url = basic_url + akey;
        // wlan0 is preferred. Only when its address is empty is eth0 sent, and under a different
        // parameter name: with wlan "" the URL gains "&mac-lan=" followed by the eth0 value.
        String wlan = Utils.getMACAddress("wlan0");
        String eth = Utils.getMACAddress("eth0");
        if(wlan.isEmpty()){
            url+="&mac-lan="+eth;
        } else {
            url+="&mac-wlan="+wlan;
        }

        // Save user's choice
        SharedPreferences date_save = getSharedPreferences("Date_Save",MODE_PRIVATE);
        // The choice is written to "Date_Save" before the request goes out, so it is kept even if
        // the request never succeeds.
        SharedPreferences.Editor editor = date_save.edit();
        editor.putString("User_Agreement",agree);
        editor.apply();

        Json_Parser(url);
    }
}
