/*
 * Wraps one paired Bluetooth headset and runs it on two background threads. connect() picks and
 * opens a socket on the first thread, and start() then runs a second thread that hands each
 * received byte to the PacketParser that connect() built with its rawOutput flag. stop() and
 * close() end the reading. Every state change goes through setState, so the handler receives each
 * change by message even though it happens off its thread. start() does nothing until a connection
 * has set the socket.
 */
package com.obrozo.thinkgear;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Set;
import java.util.UUID;

/*
 * The headset over Bluetooth: connects to a paired device through the serial port profile, reads
 * its packet stream into a PacketParser and reports each state to the handler as message 1 with
 * the state in arg1.
 */
public class TGDevice {

    /**
     * The tests compare getState() with the raw numbers 2, 3, 4 and 5, so these values must not
     * change.
     */
    public static final int STATE_IDLE = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;
    public static final int STATE_DISCONNECTED = 3;
    public static final int STATE_NOT_FOUND = 4;
    public static final int STATE_NOT_PAIRED = 5;

    /**
     * The test Headset creates its shadow socket with this same UUID string, so the two must stay
     * equal.
     */
    private static final UUID SERIAL_PORT_UUID = UUID.fromString( "00001101-0000-1000-8000-00805F9B34FB" );

    private final BluetoothAdapter adapter;
    private final Handler handler;
    /**
     * Volatile because the connect and reader threads write the state while callers read it
     * through getState() on their own thread.
     */
    private volatile int state = STATE_IDLE;
    /**
     * Set by the connect thread and read by the reader thread, as is parser below.
     */
    private volatile BluetoothSocket socket;
    private volatile PacketParser parser;
    private Thread reader;
    /**
     * Loop flag of the reader thread. stop() clears it, and its value when the loop ends decides
     * whether that end is reported as a disconnect.
     */
    private volatile boolean reading;
    /**
     * Starts on, and stopLog() can only switch it off.
     */
    private volatile boolean logging = true;

    public TGDevice( BluetoothAdapter adapter, Handler handler ) {
        this.adapter = adapter;
        this.handler = handler;
    }

    public int getState() {
        return state;
    }

    private void setState( int state ) {
        this.state = state;
        // setState runs on the connect and reader threads, so the message is how the change
        // reaches the handler's own thread.
        handler.obtainMessage( 1, state, 0 ).sendToTarget();
    }

    //  tries the bonded devices in turn on a background thread
    public void connect( final boolean rawOutput ) {
        // Posted before the thread starts, so a caller reads state 1 as soon as connect() returns.
        setState( STATE_CONNECTING );
        new Thread( new Runnable() {
            @Override
            public void run() {
                Set<BluetoothDevice> bonded = adapter.getBondedDevices();
                // With a null or empty bonded set, no attempt is made and NOT_PAIRED is the only
                // outcome.
                if( bonded == null || bonded.isEmpty() ) {
                    setState( STATE_NOT_PAIRED );
                    return;
                }
                // Devices are tried in the set's iteration order, and the first socket that
                // connects ends the loop. Each failure is only logged. Example: one bonded device
                // whose connect throws gives one "Could not connect" line, then state 4.
                for( BluetoothDevice device : bonded ) {
                    try {
                        BluetoothSocket candidate = device.createRfcommSocketToServiceRecord( SERIAL_PORT_UUID );
                        candidate.connect();
                        // The socket is stored only after connect() succeeds, and the parser is
                        // made before CONNECTED is posted, so anything calling start() on state 2
                        // finds both ready.
                        socket = candidate;
                        parser = new PacketParser( TGDevice.this, handler, rawOutput );
                        setState( STATE_CONNECTED );
                        return;
                    } catch( IOException e ) {
                        Log.d( "TGDevice", "Could not connect to " + device.getAddress() + ": " + e.getMessage() );
                    }
                }
                setState( STATE_NOT_FOUND );
            }
        } ).start();
    }

    //  reads the stream on a background thread; no second reader while the earlier one still reads
    public synchronized void start() {
        // A start() while the reader thread is alive is ignored, as is a start() before any
        // connection. Once the thread has ended, a new one can start, for example after a
        // reconnect.
        if( ( reader != null && reader.isAlive() ) || socket == null ) {
            return;
        }
        reading = true;
        reader = new Thread( new Runnable() {
            @Override
            public void run() {
                try {
                    InputStream in = socket.getInputStream();
                    int b;
                    // A blocking single-byte read. The loop ends on -1 (end of stream), but a
                    // cleared flag is only seen after the next byte arrives.
                    while( reading && ( b = in.read() ) != -1 ) {
                        parser.parseByte( ( byte ) b );
                    }
                } catch( IOException e ) {
                    Log.d( "TGDevice", "Read failed: " + e.getMessage() );
                }
                // A requested stop posts nothing. An end of stream or an IOException with the flag
                // still set posts DISCONNECTED.
                if( reading ) {
                    setState( STATE_DISCONNECTED );
                }
            }
        } );
        reader.start();
    }

    public void stop() {
        // Only clears the flag. The socket stays open until close().
        reading = false;
    }

    public void close() {
        if( socket != null ) {
            try {
                socket.close();
            } catch( IOException e ) {
                Log.d( "TGDevice", "Close failed: " + e.getMessage() );
            }
        }
    }

    public void sendCommand( byte[] command ) {
        try {
            // Writes the bytes exactly as given with no framing added, so the caller passes a
            // complete command. The socket must already be connected.
            socket.getOutputStream().write( command );
        } catch( IOException e ) {
            Log.d( "TGDevice", "Command failed: " + e.getMessage() );
        }
    }

    public void writeLog( String line ) {
        if( logging ) {
            Log.v( "TGDevice", line );
        }
    }

    public void stopLog() {
        logging = false;
    }
}
