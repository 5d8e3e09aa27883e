/*
 * Fragment holding a handler, a timer slot, a graph series, a starting x of 5 and a random
 * generator; it declares no methods.
 */
package com.ralroren.e.emfdetector;

import android.app.Fragment;
import android.os.Handler;

import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;

import java.util.Random;

public class RealtimeUpdates extends Fragment {
    private final Handler mHandler = new Handler();
    private Runnable mTimer1;

    private LineGraphSeries<DataPoint> mSeries1;
    private double graph2LastXValue = 5d;
    Random mRand = new Random();
}
