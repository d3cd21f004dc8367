/*
 * Drives the headset connection screen: it checks that Bluetooth is on, schedules connection
 * attempts with a doubling delay, and shows a per-second countdown until the next try. Connection
 * progress arrives as broadcasts from MainApplication.handler, with a numeric state under
 * BROADCAST_STATUS_UPDATED. The receiver here maps each state to status text and colour, retries
 * on state 4 and finishes the screen on state 2. The TGDevice lives in MainApplication and is
 * shared with other screens, so this activity creates one only when none exists. The fields retry,
 * retrying and isBluetoothIntent carry state between lifecycle callbacks and the delayed
 * runnables.
 */
package com.calvazo.takeiteasy;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.obrozo.thinkgear.TGDevice;
import com.calvazo.takeiteasy.common.Constants;
import com.calvazo.takeiteasy.common.SekgActivity;
import com.calvazo.takeiteasy.managers.PreferencesManager;

public class ConnectActivity extends SekgActivity {

    /**
     * Holds only the most recent countdown handler from setRetryTime, so onPause can cancel the
     * pending tick.
     */
    Handler retryHandler;
    /**
     * Holds the delayed attempt from retryConnection, so onPause can cancel it too.
     */
    Handler attemptHandler;
    BluetoothAdapter bluetoothAdapter;
    private final static int REQUEST_ENABLE_BT = 1;
    private BroadcastReceiver mReceiver;
    boolean bluetoothChecking;
    TextView tvStatus;
    TextView tvRetry;
    /**
     * Delay in seconds for the next attempt; it doubles after each scheduled attempt and is not
     * reset here, so the waits grow 1, 2, 4, 8, 16 seconds while the screen lives.
     */
    private int retry = 1;
    /**
     * True while a delayed attempt is pending, so repeated calls to retryConnection do not stack
     * attempts.
     */
    private boolean retrying;
    /**
     * Seconds left in the on-screen countdown, decremented once per tick by setRetryTime.
     */
    private int cronTime;
    private boolean isRegistered;
    /**
     * Set when the enable-Bluetooth request is launched. It tells onPause to keep the disabled
     * message and onResume to skip its own retry, because onActivityResult handles the return.
     */
    private boolean isBluetoothIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.connect_activity);
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        FlurryAgent.logEvent(Constants.FLURRY_CONNECT_ACTIVITY);
        tvStatus = ((TextView) findViewById(R.id.text_connection_status));
        tvRetry = ((TextView) findViewById(R.id.text_connection_retry));
        // If the application already reports a connected device, the screen closes at once without
        // registering the receiver.
        if (((MainApplication)getApplication()).isDeviceConnected()) {
            finish();
            overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
        }else {
            setBroadcastReceiver(true);
            this.isBluetoothIntent = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        setBroadcastReceiver(true);
        // Returning from the enable request: Android delivers onActivityResult before onResume, so
        // the retry already started there and only the flag is cleared here.
        if (isBluetoothIntent) {
            isBluetoothIntent = false;
            tvRetry.setText("");
        }else {
            retryConnection();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Cancels the countdown ticks. The status reverts to a placeholder unless the pause came
        // from opening the enable request, whose disabled message should stay visible.
        if (retryHandler!=null) {
            retryHandler.removeCallbacksAndMessages(null);
            if (!isBluetoothIntent) {
                tvStatus.setText("...");
            }
        }
        // A pending attempt is dropped as well; onResume schedules the next one.
        if (retrying) {
            attemptHandler.removeCallbacksAndMessages(null);
            retrying = false;
        }
        setBroadcastReceiver(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        setBroadcastReceiver(false);
    }

    /**
     * Does nothing further if Bluetooth is missing or off; CheckBlueToothState then shows a
     * message or asks the user to enable it.
     */
    private void retryConnection() {
        if (CheckBlueToothState()) {
            if (!retrying) {
                retrying = true;
                attemptHandler = new Handler();
                attemptHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        retrying = false;
                        doConnection();
                    }
                }, retry * 1000);
                cronTime = retry;
                setRetryTime();
                // Trace: the first call waits 1 s and leaves retry at 2, the next waits 2 s and
                // leaves 4, then 4 s leaves 8.
                retry = retry * 2;
            }
            // Once retry passes 4 (after the third scheduled attempt) ca_ad_device appears, and
            // past 20 (after the fifth, retry 32) ca_device_enable appears too. This check runs
            // even while an attempt is already pending.
            if (retry > 4) {
                findViewById(R.id.ca_ad_device).setVisibility(View.VISIBLE);
                if (retry > 20) {
                    findViewById(R.id.ca_device_enable).setVisibility(View.VISIBLE);
                }
            }
        }
    }
    private void setRetryTime() {
        // Recursive one-second countdown: each tick decrements cronTime and re-posts itself until
        // it reaches 0, then clears the text. With cronTime 4 the text shows 4, 3, 2, 1 and is
        // cleared on the fifth call.
        if (cronTime>0) {
            tvRetry.setText(getString(R.string.st_retrying, cronTime));
            retryHandler = new Handler();
            retryHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    cronTime--;
                    setRetryTime();
                }
            }, 1000);
        }else {
            tvRetry.setText("");
        }
    }

    public void doConnection() {
        tvStatus.setText(R.string.st_connecting);
        tvStatus.setTextColor(getResources().getColor(R.color.ca_status_connecting));
        findViewById(R.id.ca_device_enable).setVisibility(View.INVISIBLE);
        // State is read from the shared TGDevice. States other than 1 and 2 trigger a fresh
        // connect using the raw_data preference, while state 2 means a connection is already up
        // and the screen can close.
        if (((MainApplication)getApplication()).getTgDevice() != null)
        {
            if (((MainApplication)getApplication()).getTgDevice().getState() != TGDevice.STATE_CONNECTING
                    && ((MainApplication)getApplication()).getTgDevice().getState() != TGDevice.STATE_CONNECTED)
            {
                ((MainApplication)getApplication()).getTgDevice().connect(PreferencesManager.getBoolean(this, PreferencesManager.RAW_DATA));
            }else if (((MainApplication)getApplication()).getTgDevice().getState() == TGDevice.STATE_CONNECTED) {
                setDeviceConnectedStatus();
            }
        } else {
            // No device yet: create one, then recurse once so the branch above connects it. This
            // path is reached only after CheckBlueToothState confirmed a non-null adapter, which
            // connectBluetoothDevice needs to create the device.
            connectBluetoothDevice();
            doConnection();
        }
    }

    /**
     * Registers or unregisters the status receiver. isRegistered guards unregisterReceiver, and
     * mReceiver is dropped on unregister so a fresh receiver is built on the next registration.
     */
    private void setBroadcastReceiver(boolean set) {
        if (!set) {
            if (isRegistered) {
                unregisterReceiver(mReceiver);
                isRegistered = false;
                mReceiver = null;
            }
        }else {
            if (mReceiver == null) {
                mReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // The value is the device state as a decimal string from
                        // MainApplication.broadcastUpdate. Broadcasts without this extra, such as
                        // data updates on the same action, are ignored.
                        String msg = intent.getStringExtra(Constants.BROADCAST_MSG_STATUS_UPDATED);
                        try {
                            if (msg!=null) {
                                // A non-numeric value is swallowed by the catch below and leaves
                                // the display unchanged.
                                int message = Integer.parseInt(msg);
                                switch (message) {
                                    case TGDevice.STATE_IDLE:
                                        tvStatus.setTextColor(getResources().getColor(R.color.ca_status_connected));
                                        break;
                                    case TGDevice.STATE_CONNECTING:
                                        tvStatus.setText(R.string.st_connecting);
                                        tvStatus.setTextColor(getResources().getColor(R.color.ca_status_connecting));
                                        break;
                                    case TGDevice.STATE_CONNECTED:
                                        setDeviceConnectedStatus();
                                        break;
                                    // State 4 shows the not-found text and schedules another
                                    // attempt with the current backoff delay.
                                    case TGDevice.STATE_NOT_FOUND:
                                        tvStatus.setText(R.string.st_notfound);
                                        tvStatus.setTextColor(getResources().getColor(R.color.ca_status_disconnected));
                                        retryConnection();
                                        break;
                                    case TGDevice.STATE_NOT_PAIRED:
                                        tvStatus.setText(R.string.st_notpaired);
                                        tvStatus.setTextColor(getResources().getColor(R.color.ca_status_disconnected));
                                        break;
                                    case TGDevice.STATE_DISCONNECTED:
                                        tvStatus.setText(R.string.st_disconnected);
                                        tvStatus.setTextColor(getResources().getColor(R.color.ca_status_disconnected));
                                        break;
                                }
                            }

                        }
                        catch (NumberFormatException nfe) {}
                    }
                };
            }

            // MainApplication.broadcastUpdate uses this same action for every message, so the
            // receiver tells them apart by the extra key.
            IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MAIN);
            registerReceiver(mReceiver, intentFilter);
            isRegistered = true;
        }
    }

    /**
     * Starts the device streaming and stops listening, so later status broadcasts don't touch this
     * closing screen. It finishes after one second so the connected text stays visible briefly.
     */
    private void setDeviceConnectedStatus() {
        tvStatus.setText(R.string.connected);
        ((MainApplication)getApplication()).getTgDevice().start();
        setBroadcastReceiver(false);
        tvStatus.setTextColor(getResources().getColor(R.color.ca_status_connected));
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
                overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
            }
        }, 1000);
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
    }

    /**
     * Only logs the event and closes the screen; no device is created on this path.
     */
    public void enableDemoMode(View view) {
        FlurryAgent.logEvent(Constants.FLURRY_ENABLE_DEMO_MODE);
        finish();
        overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
    }

    public void openAd(View view) {
        FlurryAgent.logEvent(Constants.FLURRY_OPEN_AD);
        String url = getString(R.string.neurodevice_url);
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }

    /**
     * Takes the same path as a retry: if Bluetooth is off, CheckBlueToothState launches the system
     * enable request.
     */
    public void openBluetoothSetting(View view) {
        retryConnection();
    }

    /**
     * The new TGDevice is given MainApplication.handler, so every state and data message from it
     * flows through that handler and comes back here as broadcasts.
     */
    public void connectBluetoothDevice() {
        if (bluetoothAdapter == null) {
            // Alert user that Bluetooth is not available
            Toast.makeText(this, "Bluetooth not available", Toast.LENGTH_LONG).show();
            findViewById(R.id.ca_bt_enable).setVisibility(View.VISIBLE);
        }else {
            findViewById(R.id.ca_device_enable).setVisibility(View.INVISIBLE);
            findViewById(R.id.ca_bt_enable).setVisibility(View.INVISIBLE);
            //create a new TGDevice object
            ((MainApplication)getApplication()).setTgDevice(new TGDevice(bluetoothAdapter, ((MainApplication) getApplication()).handler));

        }
    }

    /**
     * Returns true only when the adapter exists and is enabled. When it is off, the system enable
     * request is launched and isBluetoothIntent is set, so the answer arrives in onActivityResult.
     */
    private boolean CheckBlueToothState(){
        boolean bok;
        bluetoothChecking = true;
        if (bluetoothAdapter == null){
            tvStatus.setText(getString(R.string.bluetooth_unabailable));
            tvStatus.setTextColor(getResources().getColor(R.color.ca_status_disconnected));
            bok = false;
        }
        else {
            if (bluetoothAdapter.isEnabled()){
                bok = true;
                bluetoothChecking = false;
            }
            else {
                tvStatus.setText(getString(R.string.bluetooth_disabled));
                tvRetry.setText("");
                tvStatus.setTextColor(getResources().getColor(R.color.ca_status_disconnected));
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                isBluetoothIntent = true;
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                bok = false;
            }
        }
        return bok;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // If Bluetooth is now on, it restarts the backoff attempt and shows the device-enable
        // view. On refusal it shows the Bluetooth-enable and ad views instead.
        if (requestCode == REQUEST_ENABLE_BT) {
            if (bluetoothAdapter.isEnabled()) {
                retryConnection();
                bluetoothChecking = false;
                findViewById(R.id.ca_bt_enable).setVisibility(View.INVISIBLE);
                findViewById(R.id.ca_device_enable).setVisibility(View.VISIBLE);
            }else {
                findViewById(R.id.ca_device_enable).setVisibility(View.INVISIBLE);
                findViewById(R.id.ca_bt_enable).setVisibility(View.VISIBLE);
                findViewById(R.id.ca_ad_device).setVisibility(View.VISIBLE);
            }
        }
    }
}
