package com.obrozo.thinkgear;

final class SampleRateCounter {

    int count = 0;
    int cyclesPerSecond = 0;
    long startTime;

    public SampleRateCounter( TGDevice tgDevice ) {

        startTime = System.currentTimeMillis();
    }

    /**
     * adds a sample to the EEG sample counter and calculates a new sample rate every two seconds
     * @return 512, 256, or 0. zero for undefined rate
     */
    int update() {

        int retval = 0; // sample rate not set. return this
        count++;
        if( ( System.currentTimeMillis() - startTime ) >= 2000 ) {

            cyclesPerSecond = ( int ) ( count / ( ( System.currentTimeMillis() - startTime ) / 1000.0 ) );

            if( cyclesPerSecond > 156 && cyclesPerSecond < 356 ) {
                cyclesPerSecond = 256;
                retval = cyclesPerSecond;
            } else if( cyclesPerSecond > 412 && cyclesPerSecond < 612 ) {
                cyclesPerSecond = 512;
                retval = cyclesPerSecond;
            }

        }

        return retval;
    }

}
