/*
 * Runs the home screen, which shows the last session's score and its relax and stress percentages
 * and lets the user share them or start a new session. On launch without a device it opens
 * ConnectActivity after a short delay. Results are derived from MainApplication's meditation
 * readings through BrainMath. They are read when the screen resumes or when a
 * BROADCAST_TEST_RESULTS broadcast arrives. A right-to-left swipe on the main container starts a
 * session, just like the start button.
 */
package com.calvazo.takeiteasy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.calvazo.takeiteasy.common.ActivitySwipeDetector;
import com.calvazo.takeiteasy.common.BrainMath;
import com.calvazo.takeiteasy.common.Constants;
import com.calvazo.takeiteasy.common.SekgActivity;
import com.calvazo.takeiteasy.common.SwipeInterface;

import java.util.HashMap;
import java.util.Map;

public class MainActivity extends SekgActivity  implements SwipeInterface {
    private BroadcastReceiver mReceiver;
    /**
     * score, relax and stress keep the last values computed in setSessionData so shareScore can
     * use them later. They stay 0 until a finished session has been shown.
     */
    private int score;
    private int relax;
    private int stress;
    private boolean isRegistered;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Applies only when no device exists and none is flagged connected. The one-second delay
        // lets the home screen appear before the connection screen slides over it.
        if (!((MainApplication)getApplication()).isDeviceConnected() && ((MainApplication)getApplication()).getTgDevice() == null) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    initActivity();
                }
            }, 1000);
        }

        // Swipe callbacks come back to this activity through SwipeInterface.
        ActivitySwipeDetector swipe = new ActivitySwipeDetector(this);
        RelativeLayout swipe_layout = (RelativeLayout)this.findViewById(R.id.main_container);
        swipe_layout .setOnTouchListener(swipe);
    }

    public void initActivity() {
        ((MainApplication) getApplication()).openConnectionActivity(this);
    }

    @Override
    public void onResume(){
        super.onResume();
        // Results are loaded on every resume because the receiver is unregistered while paused, so
        // a results broadcast sent in that time is missed.
        setSessionData();
        setBroadcastReceiver(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        setBroadcastReceiver(false);
    }

    @Override
    protected void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this, Constants.FLURRY_API_KEY);
        FlurryAgent.setUseHttps(true);
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ((MainApplication)getApplication()).stopDevice();
        setBroadcastReceiver(false);
    }

    //handler for button start
    public void startTest(View view){
        Intent intent = new Intent(this, SessionActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
    }

    public void shareScore(View view){
        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        String shareBody;
        String subject;
        // The text is chosen by comparing the two percentages: relax 60 and stress 40 pick the
        // interest text, relax 30 and stress 50 the boredom text, and both at 0 the zero variant.
        if (relax>stress) {
            shareBody = getString(R.string.share_txt_interest, relax, score);
            subject = getString(R.string.share_sub_interest);
        }
        else if (stress>0){
            shareBody = getString(R.string.share_txt_boredom, stress, score);
            subject = getString(R.string.share_sub_boredom);
        }
        else {
            shareBody = getString(R.string.share_txt_boredom_0, stress, score);
            subject = getString(R.string.share_sub_boredom_0);
        }
        // The link part carries the three values encoded by BrainMath.codifyScore.
        shareBody += " " + getString(R.string.share_url, BrainMath.codifyScore(score, relax, stress));

        //Share parameter passing
        sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        //Share parameter passing
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
        startActivity(Intent.createChooser(sharingIntent, "Share via"));
        // The same three values go to Flurry as string parameters.
        Map<String, String> params = new HashMap<String, String>();
        params.put("score", String.valueOf(score));
        params.put("relax", String.valueOf(relax));
        params.put("stress", String.valueOf(stress));
        FlurryAgent.logEvent(Constants.FLURRY_SHARE_SCORE, params);
    }

    private void setBroadcastReceiver(boolean set) {
        if (!set) {
            if (isRegistered) {
                unregisterReceiver(mReceiver);
                isRegistered = false;
                mReceiver = null;
            }
        }else {
            // Registration happens only when mReceiver is null, and unregistering clears it, so
            // each resume builds and registers a new receiver.
            if (mReceiver == null) {
                final MainActivity parent = this;
                mReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // Only the presence of this extra matters; its value is ignored, and other
                        // broadcasts on the shared action are skipped.
                        String msg = intent.getStringExtra(Constants.BROADCAST_MSG_TEST_RESULTS);
                        if (msg!=null) {
                            parent.setSessionData();
                        }
                    }
                };

                IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MAIN);
                registerReceiver(mReceiver, intentFilter);
                isRegistered = true;
            }
        }
    }

    private void setSessionData() {
        // showSessionStats is true only once per finished session (status 1 becomes 2). Results
        // are recomputed only on that first call, and the earlier values remain otherwise.
        if (((MainApplication)getApplication()).showSessionStats())
        {
            score = BrainMath.getScore(((MainApplication)getApplication()).getMeditation());
            relax = BrainMath.getRelax(((MainApplication)getApplication()).getMeditation());
            stress = BrainMath.getStress(((MainApplication)getApplication()).getMeditation());
            // A zero score leaves the score container in whatever visibility it already had.
            if (score>0) {
                findViewById(R.id.ma_score_container).setVisibility(View.VISIBLE);
                TextView tv = ((TextView) findViewById(R.id.ma_score_value));
                tv.setText(score+"");
                tv = ((TextView) findViewById(R.id.ma_interest_value));
                tv.setText(relax+"%");
                tv = ((TextView) findViewById(R.id.ma_boredom_value));
                tv.setText(stress+"%");
            }
        }
    }

    @Override
    public void left2right(View v) {

    }

    @Override
    public void right2left(View v) {
        // Only the main container has the swipe detector attached, so this is the one id handled.
        switch(v.getId()){
            case R.id.main_container:
                startTest(v);
                break;
        }
    }

    @Override
    public void bottom2top(View v) {

    }

    @Override
    public void top2bottom(View v) {

    }
}
