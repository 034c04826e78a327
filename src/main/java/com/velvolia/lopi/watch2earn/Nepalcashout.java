/*
 * Shows the device's earned and referral point balances with their dollar values, and sends a
 * cashout request that also carries an email, name and phone number typed on the screen. On start,
 * LoadPoints posts the device's Android ID to the data endpoint and fills the five balance views.
 * Tapping the button runs SendCashout, which reads the point counts back out of those same views,
 * posts them with the form fields, and shows the server's result in a dialog that can lead to
 * MainActivity. Both tasks assign the shared jsonParser in onPreExecute, before their background
 * request uses it.
 */
package com.velvolia.lopi.watch2earn;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Nepalcashout extends AppCompatActivity {
    /**
     * Shared by both tasks; each task stores a new parser here in its onPreExecute, so the field
     * is set before that task's doInBackground runs.
     */
    private JSONParser jsonParser;
    /**
     * Both endpoints are called with POST: getDataURL answers LoadPoints and checkoutURL answers
     * SendCashout.
     */
    private static String getDataURL = "https://api.example/backend/Earn/getdata.php";
    private static String checkoutURL = "https://api.example/backend/Earn/checkout1.php";
    /**
     * The cashout button is disabled on tap and only re-enabled in SendCashout.onPostExecute, so a
     * second request cannot start while one is pending.
     */
    private Button b1;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nepalcashout);
        b1=findViewById(R.id.button2);
        b1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                b1.setEnabled(false);
                new SendCashout().execute();

            }
        });

        // Balances load once per creation; until this task's onPostExecute runs, the views keep
        // their layout text.
        new LoadPoints().execute();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_cashout, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed here without any further action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
    /**
     * The field initialisers run when the task object is built inside the click handler on the UI
     * thread, so the views and typed text are captured at tap time, before execute is called.
     */
    private class SendCashout extends AsyncTask<String, String, JSONObject> {
        private ProgressDialog pDialog;

        TextView credit1 = findViewById(R.id.credit1);
        TextView creditdo = findViewById(R.id.dollar1);
        TextView creditref1 = findViewById(R.id.creditref1);
        TextView creditrefdo = findViewById(R.id.dollarref1);
        TextView totaldo = findViewById(R.id.dollartotal1);
        EditText edittext = findViewById(R.id.emailn);
        EditText edittext2 = findViewById(R.id.namen);
        EditText edittext3 = findViewById(R.id.numbern);
        /**
         * Strips the label that LoadPoints appended, e.g. "1500points" becomes "1500", and that
         * string is what gets sent as rwrdpnt.
         */
        String rwrdpnt = credit1.getText().toString().replace("points", "");
        /**
         * The referral view reads e.g. "12 refer points", which becomes "12" and is sent as
         * refpnt.
         */
        String rwrdpntre = creditref1.getText().toString().replace(" refer points", "");
        int number = 0;
        int number2 = 0;
        String email = edittext.getText().toString();
        String name = edittext2.getText().toString();
        String phnum = edittext3.getText().toString();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            jsonParser = new JSONParser();
            try
            {
                // Text that is not a whole number makes parseInt throw; the exception is only
                // printed and the values stay 0.
                number = Integer.parseInt(rwrdpnt);
                number2 = Integer.parseInt(rwrdpntre);
            }
            catch(NumberFormatException nfe)
            {
                System.out.println("parse value is not valid : "+nfe);
            }

        }

        @Override
        protected JSONObject doInBackground(String... args) {
            // The ANDROID_ID identifies the user to the server; this request uses the key userid,
            // while LoadPoints sends user_id.
            String id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            HashMap<String, String> params = new HashMap<>();
            params.put("userid", id);
            params.put("rwrdpnt", rwrdpnt);
            params.put("refpnt", rwrdpntre);
            params.put("email" ,email);
            params.put("name" ,name);
            params.put("phnumbr" ,phnum);
            JSONObject json = jsonParser.makeHttpRequest(checkoutURL , "POST" , params);
            return json;
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            // Re-enabled before the result is read, so the button works again even if reading the
            // result throws.
            b1.setEnabled(true);
            try
            {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Nepalcashout.this);
                alertDialogBuilder.setTitle("RESULT:");
                // A missing result key throws JSONException, which is only printed, so in that
                // case no dialog appears.
                alertDialogBuilder.setMessage(json.getString("result") + " !! Go to mainpage ")
                        .setCancelable(false)
                        .setPositiveButton("Yes",new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                // Starts MainActivity without calling finish, so this screen stays
                                // on the back stack beneath it.
                                Intent i = new Intent(getBaseContext(), MainActivity.class);
                                startActivity(i);
                            }
                        });

                //creating the dialogbox
                AlertDialog alertDialog = alertDialogBuilder.create();

                //starting the dialog box
                alertDialog.show();
            }catch(JSONException e){
                e.printStackTrace();}
        }
    }
    /**
     * Fetches the balances in the background and formats them into the five views that SendCashout
     * later reads back.
     */
    private class LoadPoints extends AsyncTask<String, String, JSONObject> {
        private ProgressDialog pDialog;

        TextView credit1 = findViewById(R.id.credit1);
        TextView creditdo = findViewById(R.id.dollar1);
        TextView creditref1 = findViewById(R.id.creditref1);
        TextView creditrefdo = findViewById(R.id.dollarref1);
        TextView totaldo = findViewById(R.id.dollartotal1);
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            jsonParser = new JSONParser();

        }

        @Override
        protected JSONObject doInBackground(String... args) {
            String id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            HashMap<String, String> params = new HashMap<>();
            params.put("user_id", id);
            // Runs on the worker thread; onPostExecute receives the returned object on the UI
            // thread.
            JSONObject json = jsonParser.makeHttpRequest(getDataURL , "POST" , params);
            return json;
        }

        @Override
        protected void onPostExecute(JSONObject json) {

            try
            {   String points = json.getString("point");
                String pointsLabel="points";
                String dollarSign="$";
                String referPoints=json.getString("videobyref");
                String referLabel="refer points";
                float number = 0;
                float number2 = 0;
                String refto=json.getString("refby");
                try
                {
                    // If either string fails to parse, that value stays 0, so its dollar amount
                    // shows 0.0000 while the raw string is still displayed.
                    number = Float.parseFloat(points);
                    number2 = Float.parseFloat(referPoints);
                }
                catch(NumberFormatException nfe)
                {
                    System.out.println("parse value is not valid : "+nfe);
                }
                // Each dollar value is points divided by 1000: point 2500 and videobyref 12000
                // give er 2.5, er2 12.0 and total 14.5, formatted to four decimals as "2.5000",
                // "12.0000" and "14.5000".
                float er = number/1000;
                float er2 = number2/1000;
                float total=er+er2;
                String dollars= String.format("%.4f", er);
                String referDollars= String.format("%.4f", er2);
                String totalDollars=String.format("%.4f", total);

                // Span sizes are absolute pixels: the counts and dollar signs use 44, the labels
                // 10, and the earned dollar amount 33.
                SpannableString spn1=new SpannableString(points);
                spn1.setSpan(new AbsoluteSizeSpan(44), 0, points.length(), 0);
                SpannableString spn2=new SpannableString(pointsLabel);
                spn2.setSpan(new AbsoluteSizeSpan(10), 0, pointsLabel.length(), 0);
                SpannableString spn10=new SpannableString(dollars);
                spn10.setSpan(new AbsoluteSizeSpan(33), 0, dollars.length(), 0);
                SpannableString spn11=new SpannableString(dollarSign);
                spn11.setSpan(new AbsoluteSizeSpan(44), 0, dollarSign.length(), 0);
                CharSequence finalText1 = TextUtils.concat(spn11," ",spn10);

                SpannableString spn3=new SpannableString(referPoints);
                spn3.setSpan(new AbsoluteSizeSpan(44), 0, referPoints.length(), 0);

                SpannableString spn4=new SpannableString(referLabel);
                spn4.setSpan(new AbsoluteSizeSpan(10), 0, referLabel.length(), 0);

                SpannableString spn20=new SpannableString(referDollars);
                spn20.setSpan(new AbsoluteSizeSpan(44), 0, referDollars.length(), 0);
                SpannableString spn21=new SpannableString(dollarSign);
                spn21.setSpan(new AbsoluteSizeSpan(44), 0, dollarSign.length(), 0);

                SpannableString spn30=new SpannableString(totalDollars);
                spn30.setSpan(new AbsoluteSizeSpan(44), 0, totalDollars.length(), 0);
                SpannableString spn31=new SpannableString(dollarSign);
                spn31.setSpan(new AbsoluteSizeSpan(44), 0, dollarSign.length(), 0);

                // Count and label are joined with no space, e.g. "2500points"; SendCashout depends
                // on this exact text when it removes "points".
                CharSequence finalText = TextUtils.concat(spn1,"",spn2);
                CharSequence finalText3 = TextUtils.concat(spn3," ",spn4);
                CharSequence finalText4 = TextUtils.concat("",spn21," ",spn20);
                CharSequence finalText5 = TextUtils.concat("",spn31," ",spn30);
                credit1.setText(finalText);
                creditdo.setText(finalText1);
                creditref1.setText(finalText3);
                creditrefdo.setText(finalText4);
                totaldo.setText(finalText5);


                LinearLayout lLayout = findViewById(R.id.andro);
                // Red when the combined dollar total is below 10, green at 10 or more; a total of
                // 14.5 turns the layout green.
                if (total<10) {
                    // make Red
                    lLayout.setBackgroundColor(Color.parseColor("#FF0000"));
                }
                else {
                    lLayout.setBackgroundColor(Color.parseColor("#00FF00"));
                }
            } catch(JSONException e)
            {
                e.printStackTrace();
            }
        }
    }
}
