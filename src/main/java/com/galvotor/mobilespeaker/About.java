/*
 * Shows the about screen by inflating activity_about; the activity holds no other behavior or
 * state.
 */
package com.galvotor.mobilespeaker;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class About extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about);
    }

}
