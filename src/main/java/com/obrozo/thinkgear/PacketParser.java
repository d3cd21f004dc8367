/*
 * Reads a ThinkGear byte stream one byte at a time, frames it into packets, checks each packet's
 * checksum and turns every data row of a good packet into Handler messages with integer codes,
 * also writing text lines to the device log. The caller feeds bytes in stream order to parseByte,
 * whose state survives between calls; when a packet ends with a matching checksum and a handler is
 * set, parsePayload walks its rows. The latest poor-signal value is kept and handed to the blink
 * detector with every raw sample. Raw samples also drive the sample rate counter and, once a rate
 * is known, the timed byte sequencer, and they are counted between poor-signal packets.
 */
package com.obrozo.thinkgear;

import android.os.Handler;
import android.util.Log;

/*
 * ThinkGear packet: <SYNC 0xAA><SYNC 0xAA><payload length><payload bytes><checksum>
 */

final class PacketParser {

    /**
     * Holds the bytes of one packet; parseByte accepts only lengths 0 to 169, so 256 bytes always
     * hold a whole payload.
     */
    private byte payload[];//  allow some buffer for future codes
    /**
     * Starting at 255 keeps the blink detector resetting on every raw sample until a 0x02 row
     * reports a value below 51.
     */
    private int poorSignal = 255; //  0-255, 0 = good signal, assume poor to start
    /**
     * Stays 0 until rateCounter.update returns 256 or 512; while 0, every raw sample calls the
     * counter again.
     */
    private int sampleRate = 0; // full EEG sample rate

    private Handler handler;
    private boolean rawOutput = true;

    /**
     * One of the states 1 to 5 described above parseByte; it persists between calls, so a packet
     * may arrive spread over many calls.
     */
    private int parseState;
    private int payloadLength;
    private int payloadPos;
    private int checksum;
    private int checksumSum;

    private boolean sendStats = true;
    private boolean sendRaw = false;
    private int rawSamples[];
    private int count = 0;// raw samples since the last poor signal packet
    private boolean trimSent = false; //  trim byte sent to the headset
    private boolean blinkEnabled = true; //  blink detection enabled
    private boolean sequenceEnabled = true;

    private BlinkDetector blinkDetector;
    /**
     * Stays null until the sample rate is known, which is why the raw sample case checks for null
     * before calling it.
     */
    private TimedByteSequencer sequencer;
    private SampleRateCounter rateCounter;
    private TGDevice device;

    //  constructor
    public PacketParser(
            TGDevice device, 
            Handler handler, 
            boolean rawOutput )
    {
        this.device = device;
        sendStats = true;
        sendRaw = false;
        trimSent = false;
        blinkEnabled = true; //  blink detection enabled
        sequenceEnabled = true;
        count=0;

        payload = new byte[256];//  allow some buffer for future codes
        rawSamples = new int[512];
        poorSignal = 255; //  0-255, 0 = good signal, assume poor to start
        sampleRate = 0; // full EEG sample rate
        this.handler = handler;
        this.rawOutput = rawOutput;
        // Start by searching for the first sync byte.
        this.parseState = 1;
        blinkDetector=new BlinkDetector( device );

        rateCounter = new SampleRateCounter( device );//  module for sample by sample rate calculations

    } //  constructor

    //  big endian 3 byte unsigned integer
    private static int combine3Bytes( byte lsb, byte second, byte msb ) {

        // The first argument becomes the top byte: bytes 0x01, 0x02, 0x03 give 0x010203, which is
        // 66051; masking each byte with 0xFF stops negative bytes from sign extending.
        int result = ( ( lsb & 0xFF ) << 16 ) + ( ( second & 0xFF ) << 8 ) + ( msb & 0xFF );
        result = result & 0x00FFFFFF;

        return result;

    }

    /**
     * Walks payloadLength bytes as rows of optional 0x55 bytes, a code, a length byte for codes
     * above 0x7F, then the value bytes; each case reads from payload[i] onward without moving i.
     */
    private void parsePayload() {

        for( int i = 0; i < payloadLength; ) {
            while( payload[i] == ( byte ) 0x55 ) {
                i++;// skip over EXCODE bytes
            }

            int valueLength = 0;
            // Masked so codes such as 0x80 compare as 0 to 255 instead of as negative bytes.
            int code = payload[i++] & 0xFF;

            //  codes above 0x7F carry their own length byte
            if( code > 0x7F ) {
                valueLength = payload[i++] & 0xFF;
            } else {
                // Codes 0x01 to 0x7F have no length byte and always one value byte.
                valueLength = 1;
            }

            switch( code ) {
            case( 0x01 ):
                //  low battery; its value byte is skipped below
                handler.obtainMessage( 20 ).sendToTarget();
                break;
            case ( 0x02 ):
                if( sendStats ) {
                    // Reports how many raw samples arrived since the previous 0x02 row and starts
                    // a new interval, e.g. 512 raw rows between two poor-signal rows give arg1
                    // 512.
                    handler.obtainMessage( 19, count, 0 ).sendToTarget();
                    count = 0; 
                }

                // Kept for the blink detector, which only processes samples while this value is
                // below 51.
                poorSignal = payload[i] & 0xFF;
                handler.obtainMessage( 2, poorSignal, 0 ).sendToTarget();
                device.writeLog( "02 01 " + String.format( "%02X", payload[i] & 0xFF ) + " PoorSignal: " + poorSignal
                        );
                break;
            case ( 0x03 ):
                //  heart rate
                handler.obtainMessage( 3, payload[i] & 0xFF, 0 ).sendToTarget();
                device.writeLog( "03 01 " + String.format( "%02X", payload[i] & 0xFF ) + " Heart rate: "
                        + ( payload[i] & 0xFF ) );
                break;
            case ( 0x04 ):
                handler.obtainMessage( 4, payload[i] & 0xFF, 0 ).sendToTarget();
                device.writeLog( "04 01 " + String.format( "%02X", payload[i] & 0xFF ) + " Attention: "
                        + ( payload[i] & 0xFF ) );
                break;
            case ( 0x05 ):
                handler.obtainMessage( 5, payload[i] & 0xFF, 0 ).sendToTarget();
                device.writeLog( "05 01 " + String.format( "%02X", payload[i] & 0xFF ) + " Meditation: "
                        + ( payload[i] & 0xFF ) );
                break;
            case ( 0x08 ):
                //  send the trim byte back to the headset once; blink detection stops
                if( !trimSent ) {
                    byte trimCommand[] = { ( byte ) 0xAA, ( byte ) 0xAA, 0x04, 0x03, 0x40, ( byte ) 0xF9, 0x00,
                            payload[i] };
                    device.sendCommand( trimCommand );
                    Log.v( "TGDevice", "Sent trim byte: " + payload[i] );
                    trimSent = true;
                }
                blinkEnabled = false;
                break;
            case ( 0x80 ):
        
                //  raw EEG value, signed 16 bits, big endian
                int rawSignal = ( payload[i] << 8 ) + ( payload[i + 1] & 0xFF );
                if( rawSignal > 32768 ) {
                    rawSignal = rawSignal - 65536;
                }
    
                // The counter is fed one sample per raw row until it reports a rate; the sequencer
                // is then created once with that rate.
                if( sampleRate == 0 ) {
            
                    sampleRate = rateCounter.update();
                    if( sampleRate != 0 ) {
                        sequencer = new TimedByteSequencer( device, sampleRate );
                    }
                }

                if( blinkEnabled ) {
                    // The detector returns the swing shifted right by 4, or 0 when no blink ends
                    // with this sample; only positive results are sent as message 22.
                    byte bv = blinkDetector.process( poorSignal, ( short ) rawSignal );
                    if( bv > 0 ) {
                        handler.obtainMessage( 22, bv, 0 ).sendToTarget();
                    }

                }

                if(  sequenceEnabled && (sequencer != null) ) {
                    byte bv = sequencer.next();
                    // The sequencer returns -1 between its timed emissions, so only real table
                    // entries are sent as message 178.
                    if( bv >= 0 ) {
                        handler.obtainMessage( 178, bv, 0 ).sendToTarget();
                    }
                }
                if( rawOutput ) {
                    handler.obtainMessage( 128, rawSignal, 0 ).sendToTarget();
                    device.writeLog( "80 02 " + String.format( "%02X", payload[i] & 0xFF ) + " "
                            + String.format( "%02X", payload[i + 1] & 0xFF ) + " Raw: " + rawSignal );
                }
                if( sendStats ) {
                    // Feeds the raw sample count reported with the next 0x02 row.
                    count++;
                }

                break;
    
            case ( 0x83 ):
                // Only a 24-byte value is decoded, as eight 3-byte band powers; other lengths send
                // nothing, and their bytes are still skipped below.
                if( valueLength == 24 ) {

                    //  ASIC_EEG_POWER int: big endian,  3 byte unsigned integer,

                    int theta = combine3Bytes( payload[i], payload[i + 1], payload[i + 2] );
                    int lowAlpha = combine3Bytes( payload[i + 3], payload[i + 4], payload[i + 5] );
                    int highAlpha = combine3Bytes( payload[i + 6], payload[i + 7], payload[i + 8] );
                    int lowBeta = combine3Bytes( payload[i + 9], payload[i + 10], payload[i + 11] );
                    int highBeta = combine3Bytes( payload[i + 12], payload[i + 13], payload[i + 14] );
                    int lowGamma = combine3Bytes( payload[i + 15], payload[i + 16], payload[i + 17] );
                    int highGamma = combine3Bytes( payload[i + 18], payload[i + 19], payload[i + 20] );
                    int delta = combine3Bytes( payload[i + 21], payload[i + 22], payload[i + 23] );

                    TGEegPower eegPower = new TGEegPower( theta, lowAlpha, highAlpha, lowBeta, highBeta, lowGamma,
                            highGamma, delta );

                    handler.obtainMessage( 131, eegPower ).sendToTarget();
                    device.writeLog( "83 18 "
                            + String.format(
                                    "%02X %02X %02X %02X %02X %02X %02X %02X %02X %02X %02X %02X %02X %02X %02X %02X %02X %02X %02X %02X %02X %02X %02X %02X",
                                    payload[i], payload[i + 1], payload[i + 2], payload[i + 3], payload[i + 4],
                                    payload[i + 5], payload[i + 6], payload[i + 7], payload[i + 8], payload[i + 9],
                                    payload[i + 10], payload[i + 11], payload[i + 12], payload[i + 13], payload[i + 14],
                                    payload[i + 15], payload[i + 16], payload[i + 17], payload[i + 18], payload[i + 19],
                                    payload[i + 20], payload[i + 21], payload[i + 22], payload[i + 23] ) );
                }
                break;
    
                // These codes are ignored; their value bytes are skipped by valueLength below.
                case ( 0x84 ):
                case ( 0x85 ):
                    break;
                    case ( 0x90 ):
                        TGRawMulti tmp90 = new TGRawMulti();

                        // Channels start 3 bytes apart and only the first two bytes of each are
                        // read; each nested check adds a channel, e.g. valueLength 9 gives ch1 to
                        // ch3.
                        tmp90.ch1 = ( short ) ( ( payload[i] << 8 ) + ( payload[i + 1] & 0xFF ) );
                        if( valueLength > 3 ) {
                            tmp90.ch2 = ( short ) ( ( payload[i + 3] << 8 ) + ( payload[i + 4] & 0xFF ) );
                            if( valueLength > 6 ) {
                                tmp90.ch3 = ( short ) ( ( payload[i + 6] << 8 ) + ( payload[i + 7] & 0xFF ) );
                                if( valueLength > 9 ) {
                                    tmp90.ch4 = ( short ) ( ( payload[i + 9] << 8 ) + ( payload[i + 10] & 0xFF ) );
                                    if( valueLength > 12 ) {
                                        tmp90.ch5 = ( short ) ( ( payload[i + 12] << 8 ) + ( payload[i + 13] & 0xFF ) );
                                        if( valueLength > 15 ) {
                                            tmp90.ch6 = ( short ) ( ( payload[i + 15] << 8 ) + ( payload[i + 16] & 0xFF ) );
                                            if( valueLength > 18 ) {
                                                tmp90.ch7 = ( short ) ( ( payload[i + 18] << 8 ) + ( payload[i + 19] & 0xFF ) );
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        handler.obtainMessage( 145, tmp90 ).sendToTarget();
                        break;
                    case ( 0xB1 ):
                        TGRawMulti tmpb1 = new TGRawMulti();
                        // One time stamp byte is followed by eight 2-byte channels, 17 bytes read
                        // whatever valueLength says.
                        tmpb1.timeStamp1 = payload[i] & 0xFF;
                        tmpb1.ch1 = ( short ) ( ( payload[i + 1] << 8 ) + ( payload[i + 2] & 0xFF ) );
                        tmpb1.ch2 = ( short ) ( ( payload[i + 3] << 8 ) + ( payload[i + 4] & 0xFF ) );
                        tmpb1.ch3 = ( short ) ( ( payload[i + 5] << 8 ) + ( payload[i + 6] & 0xFF ) );
                        tmpb1.ch4 = ( short ) ( ( payload[i + 7] << 8 ) + ( payload[i + 8] & 0xFF ) );
                        tmpb1.ch5 = ( short ) ( ( payload[i + 9] << 8 ) + ( payload[i + 10] & 0xFF ) );
                        tmpb1.ch6 = ( short ) ( ( payload[i + 11] << 8 ) + ( payload[i + 12] & 0xFF ) );
                        tmpb1.ch7 = ( short ) ( ( payload[i + 13] << 8 ) + ( payload[i + 14] & 0xFF ) );
                        tmpb1.ch8 = ( short ) ( ( payload[i + 15] << 8 ) + ( payload[i + 16] & 0xFF ) );
                        handler.obtainMessage( 177, tmpb1 ).sendToTarget();
                        break;
                default:
                    //  unknown codes: their data bytes are skipped below
                    Log.v( "TGParser", "Unknown code: " + code );
                    break;
            } //  switch

            // Every code, handled or not, moves i past its value bytes, so the next row starts at
            // its EXCODE bytes or code.
            i += valueLength;
        } //  for

        parseState = 1;

    } //  parsePayload

    /*
       parse state machine
       parseState 1 = looking for the first SYNC byte
       2 = looking for the second SYNC byte
       3 = reading the payload length
       4 = reading payload bytes and summing the checksum
       5 = comparing the checksum
    */

    //  returns -2 on checksum mismatch, 1 when a packet is complete, otherwise the next parse state
    public final int parseByte( byte theByte ) {

        switch( parseState ) {
        //  look for the first sync byte
        case( 1 ):
            if( ( theByte & 0xFF ) == 0xAA ) {
                parseState = 2;
            } else {
                parseState = 1;
            }
            break;

        case 2:
            //  look for the second sync byte
            if( ( theByte & 0xFF ) == 0xAA ) {
                parseState = 3;
            } else {
                parseState = 1;
            }
            break;

        //  obtain payload length
        case 3:
            // Lengths of 0xAA and above drop the packet and send the parser back to searching for
            // sync bytes.
            payloadLength = ( theByte & 0xFF );
            payloadPos = 0;
            checksumSum = 0;
            if( payloadLength < 0xAA ) {
                parseState = 4;
            } else {
                parseState = 1; //  reset
            }
    
            break;

            //  get next byte
            case 4:
                payload[payloadPos++] = theByte;
                //  keep running checksum over all payload bytes
                checksumSum += ( theByte & 0xFF );
                if( payloadPos >= payloadLength ) {
                parseState = 5;
            } else {
                parseState = 4;
            }
            break;

            //  get checksum and compare now
            case 5:
                checksum = ( theByte & 0xFF );
                parseState = 1; //  reset
                // The checksum is the inverted low 8 bits of the sum: payload bytes 0x02 and 0x20
                // sum to 0x22, giving 0xDD.
                int calculated_checksum = ( ~checksumSum & 0xFF );
            //  invert the checksum
                if( checksum == calculated_checksum ) {

                    // A good packet with no handler still returns 1, but its rows are not parsed
                    // and no state such as poorSignal changes.
                    if( handler != null ) {
                        parsePayload(); //  only if handler is registered    
                    }

                    return 1;

                } else {
                    //  drop the bad packet
                    Log.d( "TGDevice", "Checksum failed. Recieved: " + checksum + ". Calculated: "
                            + calculated_checksum );
                    // The state is already back to 1, so the byte after a bad packet starts a new
                    // sync search.
                    return -2;
                }

                default:
                    break;
        }

        return parseState;

    } //  parseByte
}
