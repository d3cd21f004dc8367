package com.obrozo.thinkgear;

/**
 * <P>
 * Detects blinks in the raw EEG signal. A blink is a swing above the upper threshold followed closely by a swing
 * below the lower threshold, or the other way round. The last 512 samples are kept in a sliding window.
 * </P>
 * 
 * <P>
 * process() returns the blink strength, or 0 when no blink was completed with this sample.
 * </P>
 */

final class BlinkDetector {

    private short i = 0;// scan index
    private short cnt = 0;// number of samples in the window

    private short data2[] = new short[512];
    private short data[] = new short[512];
    private int state = 0;
    private short startSampleIdx = -1;// first sample of the blink
    private short cycle = -1;// onset of the first swing
    private short returnToLineIdx = -1;// first swing returned inside the thresholds
    private short secondSwingIdx = -1;// onset of the opposite swing
    private short endSampleIdx = -1;// opposite swing returned inside the thresholds
    private short finalSampleIdx = -1;// last sample of the blink
    private short peak = 0;
    private short trough = 0;
    private short swing = 0;
    private double DC = 0;

    BlinkDetector( TGDevice tgDevice ) {

    }

    public final byte process( int poorVal, short sample ) {

        byte output = 0;

        if( poorVal < 51 ) {

            // shift the window left and append the new sample
            System.arraycopy( data, 1, data2, 0, 511 );
            data2[511] = sample;
            System.arraycopy( data2, 0, data, 0, 512 );

            if( cnt < 512 ) {
                cnt++;
            }

            // wait until the window is full
            if( cnt > 511 ) {

                switch( state ) {
                    case 0:
                        if( sample > 230 ) {
                            startSampleIdx = -1;
                            returnToLineIdx = -1;
                            secondSwingIdx = -1;
                            endSampleIdx = -1;
                            finalSampleIdx = -1;
                            cycle = 511;
                            peak = sample;
                            state = 1;// up swing, look for the down swing
                        }

                        if( sample < -200 ) {
                            startSampleIdx = -1;
                            returnToLineIdx = -1;
                            secondSwingIdx = -1;
                            endSampleIdx = -1;
                            finalSampleIdx = -1;
                            cycle = 511;
                            trough = sample;
                            state = 4;// down swing, look for the up swing
                        }
                        break;
    
                    case 1:// after up swing
                        if( ( 511 - cycle ) > 120 || cycle <= 0 ) {
                            state = 0;
                            break;
                        }
                        cycle--;

                        if( ( sample <= 230 ) && ( data[510] > 230 ) ) {
                            returnToLineIdx = 510;// up swing fell back below the threshold
                        } else {
                            returnToLineIdx--;
                        }
                        if( sample > peak ) {
                            peak = sample;
                        }

                        if( sample < -200 ) {// rapid down swing
                            secondSwingIdx = 511;
                            trough = sample;

                            // the down swing has to follow the up swing closely
                            if( ( secondSwingIdx - returnToLineIdx ) < 45 ) {
                                state = 2;
                            } else {
                                state = 0;
                            }
                        }

                        break;
                    case 2:// in down swing
                        cycle--;
                        returnToLineIdx--;
                        secondSwingIdx--;

                        // down swing came back above the threshold
                        if( ( sample >= -200 ) && ( data[510] < -200 ) ) {
                            endSampleIdx = 510;
                            state = 3;
                        } else {
                            endSampleIdx--;
                        }
                        if( sample < trough ) {
                            trough = sample;
                        }

                        // blink is getting too long
                        if( ( 511 - cycle ) > 120 ) {
                            endSampleIdx = 511;
                            state = 3;
                        }

                        break;
                    case 3:// down swing ended, wait for the signal to settle
                        cycle--;
                        returnToLineIdx--;
                        secondSwingIdx--;
                        if( sample < -200 ) {
                            state = 2;
                        } else {
                            endSampleIdx--;
                        }
                        if( ( 511 - endSampleIdx ) > 25 || sample > 33 ) {
                            finalSampleIdx = 511;
                        }
                        if( finalSampleIdx > 0 ) {
                            // scan back from the onset to find the start of the blink
                            i = 0;
                            while( i < 25 ) {
                                startSampleIdx = ( short ) ( cycle - i );
                                if( data[cycle - i] < 33 ) {
                                    break;
                                }
                                i++;
                            }

                            swing = ( short ) ( peak - trough );
                            if( swing < 500 ) {
                                // not big enough
                                state = 0;
                            } else {
                                // mean of the blink, which should stay near zero
                                DC = 0;
                                for( i = startSampleIdx; i < finalSampleIdx + 1; i++ ) {
                                    DC += data[i];
                                }
                                DC = DC / ( finalSampleIdx - startSampleIdx + 1 );
                                if( DC < 0 ) {
                                    DC = -DC;
                                }

                                if( DC > 200 ) {
                                    state = 0;
                                    break;
                                }

                                // too short
                                if( ( finalSampleIdx - startSampleIdx ) < 50 ) {
                                    state = 0;
                                    break;
                                }
                                // start and end must lie inside the thresholds
                                if( data[startSampleIdx] <= 230 && data[startSampleIdx] >= -200
                                        && data[finalSampleIdx] <= 230 && data[finalSampleIdx] >= -200 ) {
                                    output = ( byte ) ( swing >> 4 );
                                }
                                state = 0;
                            }
                        }
                        break;
                    case 4:// after down swing
                        if( ( 511 - cycle ) > 120 || cycle <= 0 ) {
                            state = 0;
                            break;
                        }
                        cycle--;

                        if( ( sample >= -200 ) && ( data[510] < -200 ) ) {
                            returnToLineIdx = 510;// down swing came back above the threshold
                        } else {
                            returnToLineIdx--;
                        }
                        if( sample < trough ) {
                            trough = sample;
                        }
                        if( sample > 230 ) {// rapid up swing
                            secondSwingIdx = 511;
                            peak = sample;

                            // the up swing has to follow the down swing closely
                            if( ( secondSwingIdx - returnToLineIdx ) < 45 ) {
                                state = 5;
                            } else {
                                state = 0;
                            }
                        }

                        break;

                    case 5:// in up swing
                        cycle--;
                        returnToLineIdx--;
                        secondSwingIdx--;

                        // up swing fell back below the threshold
                        if( ( sample <= 230 ) && ( data[510] > 230 ) ) {
                            endSampleIdx = 510;
                            state = 6;
                        } else {
                            endSampleIdx--;
                        }
                        if( sample > peak ) {
                            peak = sample;
                        }

                        // blink is getting too long
                        if( ( 511 - cycle ) > 120 ) {
                            endSampleIdx = 511;
                            state = 6;
                        }

                        break;
                    case 6:// up swing ended, wait for the signal to settle
                        cycle--;
                        returnToLineIdx--;
                        secondSwingIdx--;
                        if( sample > 230 ) {
                            state = 5;
                        } else {
                            endSampleIdx--;
                        }
                        if( ( 511 - endSampleIdx ) > 25 || sample < 33 ) {
                            finalSampleIdx = 511;
                        }
                        if( finalSampleIdx > 0 ) {
                            // scan back from the onset to find the start of the blink
                            i = 0;
                            while( i < 25 ) {
                                startSampleIdx = ( short ) ( cycle - i );
                                if( data[cycle - i] > 33 ) {
                                    break;
                                }
                                i++;
                            }

                            swing = ( short ) ( peak - trough );
                            if( swing < 500 ) {
                                // not big enough
                                state = 0;
                            } else {
                                // mean of the blink, which should stay near zero
                                DC = 0;
                                for( i = startSampleIdx; i < finalSampleIdx + 1; i++ ) {
                                    DC += data[i];
                                }
                                DC = DC / ( finalSampleIdx - startSampleIdx + 1 );
                                if( DC < 0 ) {
                                    DC = -DC;
                                }

                                if( DC > 200 ) {
                                    state = 0;
                                    break;
                                }

                                // too short
                                if( ( finalSampleIdx - startSampleIdx ) < 50 ) {
                                    state = 0;
                                    break;
                                }
                                // start and end must lie inside the thresholds
                                if( data[startSampleIdx] <= 230 && data[startSampleIdx] >= -200
                                        && data[finalSampleIdx] <= 230 && data[finalSampleIdx] >= -200 ) {
                                    output = ( byte ) ( swing >> 4 );
                                }
                                state = 0;
                            }
                        }
                        break;
                    default:
                        // reset
                        state = 0;
                        break;
                }// end switch
            }// count

        } else {
            // poor signal, reset the detector
            cnt = 0;
            cycle = -1;
            returnToLineIdx = -1;
            secondSwingIdx = -1;
            endSampleIdx = -1;
            state = 0;

        }
        return output;

    }// process
}
