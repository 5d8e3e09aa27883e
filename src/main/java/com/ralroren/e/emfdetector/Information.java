/*
 * Shows the information screen: inflates its layout, makes the layout's toolbar the action bar and
 * paints the window background the same colour the main screen uses.
 */
package com.ralroren.e.emfdetector;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

public class Information extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_information);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        this.getWindow().getDecorView().setBackgroundColor(Color.parseColor("#1E1D1E"));
    }

}
