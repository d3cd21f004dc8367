/*
 * Runs a meditation session screen. One second after creation it starts the headset, or opens the
 * connection screen if the headset is not connected. On each data-update broadcast it recolours
 * the background and shows the recent mean meditation percentage. If the device is not connected
 * or data is poor, it shows a bad-connection message instead. Low readings drive a small boredom
 * state that plays a random ambient clip, and a soundAllowed flag, reset by delayed handler posts,
 * spaces the clips out. A back press or a left-to-right swipe sets session status 1 and finishes
 * the screen.
 */
package com.calvazo.takeiteasy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.calvazo.takeiteasy.common.ActivitySwipeDetector;
import com.calvazo.takeiteasy.common.BrainMath;
import com.calvazo.takeiteasy.common.Constants;
import com.calvazo.takeiteasy.common.SekgActivity;
import com.calvazo.takeiteasy.common.SwipeInterface;
import com.obrozo.thinkgear.TGDevice;

import java.util.HashMap;
import java.util.Map;

public class SessionActivity extends SekgActivity implements SwipeInterface {

	/**
	 * 0 means the last reading was at or above MAX_STRESS, and 1 means a low reading followed and
	 * sounds may play. 2 is set by initSession and by the first touch while at 1, and silences
	 * sounds until a high reading resets the state to 0.
	 */
	private int boredomStatus;
	final MediaPlayer mediaPlayer = new MediaPlayer();
	final int[] audio= {
		    R.raw.lake,
		    R.raw.rain,
		    R.raw.wind
		};
	/**
	 * Cleared by pauseSound and set again by a delayed post; makeSound does nothing while it is
	 * false.
	 */
	private boolean soundAllowed;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_session);
		FlurryAgent.logEvent(Constants.FLURRY_SESSION_ACTIVITY);	
			
		Handler handler = new Handler();
		// Swipe detection and the device start are deferred along with initSession, so neither is
		// active during the first second.
		handler.postDelayed(new Runnable(){
			@Override
			public void run() {			
				initSession();
			}
		}, 1000);
		((MainApplication)getApplication()).setSessionStatus(0);
		mediaPlayer.setVolume(0.2f, 0.2f);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The event still reaches views, including the swipe listener, but true is always returned
		// regardless of what they did.
		super.dispatchTouchEvent(ev);
		if(boredomStatus==1){
			boredomStatus = 2; //Dismisses the first touch after the call of attention
		}
		return true;
	}
		
	@Override
	public void onResume(){
		super.onResume();
		// Fills the display at once from stored data rather than waiting for the next broadcast.
		setSessionData();
		setBroadcastReceiver(true);
		
		//Keeps sounds off for a few seconds after resuming
		pauseSound(5000);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if(((MainApplication) getApplication()).getTgDevice() != null){
			((MainApplication) getApplication()).getTgDevice().stopLog();
		}
		Map<String,String> params = new HashMap<String, String>();
		params.put("time", String.valueOf((BrainMath.getSessionTime (((MainApplication)getApplication()).getMeditation()))));
		FlurryAgent.logEvent(Constants.FLURRY_SESSION_STOP, params);
		// Pairs with registration in onResume, so updates are handled only while the screen is in
		// front.
		setBroadcastReceiver(false);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
		
	public void initSession(){
		// Starting at 2 means no sound plays until a reading at or above MAX_STRESS first resets
		// the state to 0.
		boredomStatus = 2;		
		if(((MainApplication) getApplication()).getTgDevice() != null && 
				((MainApplication) getApplication()).getTgDevice().getState() == TGDevice.STATE_CONNECTED) {
			((MainApplication) getApplication()).getTgDevice().start();
		}
		else{
			((MainApplication)getApplication()).openConnectionActivity(this);
		}
		
		ActivitySwipeDetector swipe = new ActivitySwipeDetector (this);
		RelativeLayout swipe_layout = (RelativeLayout) findViewById(R.id.sa_bck_session);
		swipe_layout.setOnTouchListener(swipe);
		
		((MainApplication)getApplication()).resetSession();
	}

	private boolean isRegistered;
	private BroadcastReceiver mReceiver;
	/**
	 * isRegistered stops a second unregister, and a receiver is only built and registered when
	 * mReceiver is null, so repeated on calls register once.
	 */
	private void setBroadcastReceiver(boolean on){
        if (!on) {
        	if (isRegistered) {
        		unregisterReceiver(mReceiver);
        		isRegistered = false;
        		mReceiver = null;
        	}
        } else {
        	if (mReceiver == null) {
	        	mReceiver = new BroadcastReceiver() {
				
				@Override
				public void onReceive(Context context, Intent intent) {
					String msg = intent.getStringExtra(Constants.BROADCAST_MSG_DATA_UPDATE);
					// Broadcasts on the ACTION_MAIN filter without the data-update extra are
					// ignored.
					if(msg!=null) {
						if (((MainApplication) getApplication()).getTgDevice().getState() == TGDevice.STATE_CONNECTED 
								&& ((MainApplication)getApplication()).getPoorData() == 0){
							setSessionData();
						}
						else{
							setBadConnection();
						}
					}
				}
			};
        	IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MAIN);
            registerReceiver(mReceiver , intentFilter);
            isRegistered = true;
        	}
        }
    }
	
	private void setBadConnection(){
		TextView tv = (TextView) findViewById(R.id.attention_now);
		tv.setText(getString(R.string.sa_bad_connection));
	}
	
	private void setSessionData(){

		RelativeLayout rl = (RelativeLayout) findViewById(R.id.sa_bck_session);
		// Mean meditation of the last 30 seconds; 0 is logged below as the no-data case.
		int med = BrainMath.getLastMean(((MainApplication)getApplication()).getMeditation(), Constants.AVG_SESSION_TIME);
		rl.setBackgroundColor(BrainMath.getVColorFor(med));
		
		if(med==0){
			Log.d("RSK", "No Med");
			if (((MainApplication) getApplication()).getTgDevice() != null)
				Log.d("RSK", "TgDevice: "+ ((MainApplication) getApplication()).getTgDevice().getState());
		}
		
		TextView tv = (TextView) findViewById(R.id.attention_now);
		tv.setText(med+" %");
		
		
		//Check for boredom
		if(med<Constants.MAX_STRESS && ((MainApplication)getApplication()).getMeditation().size()>0){
			switch (boredomStatus){
			case 0: boredomStatus=1;
					break;
			case 1: break;
			default: return;
			}

			makeSound();
		}
		else{
			boredomStatus = 0;
		}
		
	}
	
	public void stopSession(){
		((MainApplication)getApplication()).setSessionStatus(1);
		finish();
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
	}

	@Override
	public void onBackPressed() {
		stopSession();
	}
	
	@Override
	public void left2right(View v) {
		switch (v.getId()) {
		case R.id.sa_bck_session:
			// Only swipes on the session background end the session.
			stopSession(v);
			break;
		}
	}

	@Override
	public void right2left(View v) {
	}

	@Override
	public void bottom2top(View v) {
	}

	@Override
	public void top2bottom(View v) {
	}
	
	public void stopSession(View view) {
		stopSession();
	}
	
	public void makeSound(){
		if(soundAllowed){
			try {
				// Blocks further clips for 18 seconds from this one's start, so repeated low
				// readings play at most one clip per interval.
				pauseSound(18000);
				// Math.random() is below 1, so the index is always 0, 1 or 2.
				MediaPlayer mp = MediaPlayer.create(this, audio[(int)(Math.random()*audio.length)]);
				
				mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer mp) {
						mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							public void onCompletion(MediaPlayer mp) {
							    // Each clip's player is released once it finishes.
							    mp.release();
							}
						});
						mp.start();
					}
				});
			}
			catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void pauseSound(int time){
		soundAllowed=false;
		// Posts are never cancelled, so whichever pending post fires first sets the flag true.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable(){
			@Override
			public void run() {			
				soundAllowed=true;
			}
		}, time);
	}	

}
