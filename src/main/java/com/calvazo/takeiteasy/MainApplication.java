/*
 * Keeps the app-wide headset state: the shared TGDevice, the readings collected during a session
 * and a small session status. TGDevice messages reach the handler. It stores readings in maps
 * keyed by arrival time and rebroadcasts state changes to activities on the MAIN action. Attention
 * and meditation readings are dropped while the last signal-quality value is non-zero. Activities
 * read the maps and status through getters, and call resetSession and stopDevice to clear them.
 */
package com.calvazo.takeiteasy;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.calvazo.takeiteasy.common.Constants;
import com.obrozo.thinkgear.TGDevice;
import com.obrozo.thinkgear.TGEegPower;

import java.util.HashMap;

public class MainApplication extends Application {
    private boolean deviceConnected;
    private TGDevice tgDevice;
    private HashMap<Long, TGEegPower> eegPower;
    private HashMap<Long, Integer> attention;
    private HashMap<Long, Integer> meditation;
    private HashMap<Long, Integer> blinks;
    private int sessionStatus; // 0 -> no session, 1 -> session finished, 2 -> session shown
    /**
     * Last signal-quality value from message 2; a value of 0 lets attention and meditation be
     * recorded.
     */
    private int poorData;

    @Override
    public void onCreate() {
        // Creates the empty maps before any device message can arrive, since the handler writes
        // into them without null checks.
        resetSession();
        sessionStatus=0;
        setDeviceConnected(false);
    }

    @Override
    public void onTerminate() {
        stopDevice();
        super.onTerminate();

    }

    /**
     * Receives messages from the TGDevice built in ConnectActivity; msg.what selects the kind of
     * message and arg1 carries its value.
     */
    public final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: // device state changed
                    // Every state change is forwarded as a string so ConnectActivity can parse it;
                    // Flurry logs only the connect and disconnect states.
                    broadcastUpdate(Constants.BROADCAST_MSG_STATUS_UPDATED, String.valueOf(msg.arg1));
                    switch (msg.arg1) {
                        case TGDevice.STATE_CONNECTED:
                            FlurryAgent.logEvent(Constants.FLURRY_DEVICE_CONNECTED);
                            break;
                        case TGDevice.STATE_DISCONNECTED:
                            FlurryAgent.logEvent(Constants.FLURRY_DEVICE_DISCONNECTED);
                            // Reopens the connection screen only if the app is flagged as
                            // connected.
                            if(deviceConnected){
                                openConnectionActivity(getBaseContext());
                            }
                            break;
                    }

                    break;
                case 2: // signal quality
                    poorData=msg.arg1;
                    break;
                case 4: // attention
                    if (poorData == 0) {
                        // Readings are keyed by System.currentTimeMillis, so two in the same
                        // millisecond overwrite each other. Attention is broadcast for live
                        // display even when it is not stored.
                        attention.put(System.currentTimeMillis(), msg.arg1);
                    }
                    broadcastUpdate(Constants.BROADCAST_MSG_DATA_UPDATE, String.valueOf(msg.arg1));
                    break;
                case 5: // meditation
                    if(poorData == 0) {
                        meditation.put(System.currentTimeMillis(), msg.arg1);
                    }
                    break;
                case 22: // blink
                    // Blinks and EEG power are stored whatever the signal quality.
                    blinks.put(System.currentTimeMillis(), msg.arg1);
                    break;
                case 131: // EEG power
                    eegPower.put(System.currentTimeMillis(), (TGEegPower)msg.obj);
                    break;
                case 20: // low battery
                    Toast.makeText(getApplicationContext(), "Low battery!", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    /**
     * An Activity starts the intent and sets the transition. Any other context, such as the base
     * context the handler passes on a disconnect, has the application start it in a new task.
     */
    public void launchActivity(Object context, Class activity, int animationIn, int animationOut) {
        Intent intent = new Intent(this, activity);
        if (!(context instanceof Activity)) {
            startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return;
        }
        ((Activity) context).startActivity(intent);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        ((Activity) context).overridePendingTransition(animationIn, animationOut);
    }

    public void openConnectionActivity(Context context) {
        if (context!=null)
            launchActivity(context, ConnectActivity.class, R.anim.slide_in_down, R.anim.slide_out_down);
    }

    /**
     * All broadcasts share one action, and the extra key tells receivers which kind of update this
     * is.
     */
    private void broadcastUpdate(String broadcastMessage, String data) {
        final Intent i = new Intent(Intent.ACTION_MAIN);
        i.putExtra(broadcastMessage, data);
        getBaseContext().sendBroadcast(i);
    }

    public boolean isDeviceConnected() {
        return deviceConnected;
    }

    public void setDeviceConnected(boolean deviceConnected) {
        this.deviceConnected = deviceConnected;
    }

    public TGDevice getTgDevice() {
        return tgDevice;
    }

    public void setTgDevice(TGDevice tgDevice) {
        this.tgDevice = tgDevice;
    }

    public HashMap<Long, TGEegPower> getEegPower() {
        return eegPower;
    }

    public void setEegPower(HashMap<Long, TGEegPower> eegPower) {
        this.eegPower = eegPower;
    }

    public HashMap<Long, Integer> getAttention() {
        return attention;
    }

    public void setAttention(HashMap<Long, Integer> attention) {
        this.attention = attention;
    }

    public HashMap<Long, Integer> getMeditation() {
        return meditation;
    }

    public void setMeditation(HashMap<Long, Integer> meditation) {
        this.meditation = meditation;
    }

    public HashMap<Long, Integer> getBlinks() {
        return blinks;
    }

    public void setBlinks(HashMap<Long, Integer> blinks) {
        this.blinks = blinks;
    }

    /**
     * Replaces the maps instead of clearing them, so references taken earlier through the getters
     * keep the old readings.
     */
    public void resetSession() {
        eegPower = new HashMap<>();
        attention = new HashMap<>();
        meditation = new HashMap<>();
        blinks = new HashMap<>();
    }

    /**
     * Does nothing without a device. Otherwise it clears the connected flag, stops and closes the
     * device, and drops it so the next connection creates a new one.
     */
    public void stopDevice(){
        if (tgDevice != null) {
            deviceConnected = false;
            tgDevice.stop();
            tgDevice.close();
            tgDevice=null;
        }
    }

    public int getSessionStatus() {
        return sessionStatus;
    }

    public void setSessionStatus(int ss) {
        sessionStatus = ss;
    }

    /**
     * One-shot check: returns true the first time after a session is marked finished (1) and moves
     * the status to shown (2). Later calls return false until the status is set to 1 again.
     */
    public boolean showSessionStats() {
        boolean shown;
        if (sessionStatus==1) {
            sessionStatus=2;
            shown=true;

        }else {
            shown=false;
        }
        return shown;
    }

    public int getPoorData() {
        return poorData;
    }

}
