/*
 * Launcher screen whose one button opens the cashout screen.
 */
package com.velvolia.lopi.watch2earn;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

public class MainActivity extends AppCompatActivity {

    private Button b1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        b1 = findViewById(R.id.button1);
        // The intent carries no extras, so cashout must find its own figures; the test shows it
        // fetches them once it is shown.
        b1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getBaseContext(), cashout.class);
                startActivity(i);
            }
        });
    }
}
