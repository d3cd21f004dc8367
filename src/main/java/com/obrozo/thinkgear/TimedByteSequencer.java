/*
 * Hands out the entries of a fixed byte table one at a time, one every 30 seconds of samples,
 * starting again at the first entry after the last. The parser calls next once per raw sample, so
 * time is measured in samples using the rate given at construction, and every call between
 * emissions returns -1.
 */
package com.obrozo.thinkgear;

final class TimedByteSequencer {

    private final byte table[] = { 4, 4, 4, 2, 1, 1, 1, 1, 1, 1,
            1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
            0, 1, 1, 1, 1, 1, 1, 1, 1, 1,
            1, 1, 1, 1, 1, 1, 1, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 1, 0, 1,
            0, 0, 0, 0, 0, 0, 0, 1, 1, 1,
            1, 0, 1, 1, 1, 1, 1, 1, 1, 1,
            1, 1, 3, 3, 1, 1, 1, 1, 1, 1,
            1, 3, 3, 3, 3, 3, 3, 3, 3, 3,
            3, 3, 3, 4, 3, 3, 3, 3, 3, 3,
            3, 4, 3, 3, 3, 3, 3, 3, 3, 3,
            3, 3, 3, 3, 3, 3 };
    private short tick = 0;
    private short index = -1;
    private int sampleRate;
    private final int period;

    public TimedByteSequencer( TGDevice tgDevice, int sampleRate ) {
        this.sampleRate = sampleRate;
        // Period in samples: 512 times 30 gives 15360 and 256 times 30 gives 7680, both within the
        // short range of tick.
        this.period = this.sampleRate * 30;
    }

    // returns the next table entry once every 30 seconds of samples, otherwise -1
    public byte next() {
        byte next = -1;
        tick = ( short ) ( tick + 1 );
        if( tick == period ) {
            index = ( short ) ( index + 1 );
            tick = 0;
            // index starts at -1 so the first emission is table[0]; past the last entry it wraps
            // to 0.
            if( index < table.length ) {
                next = table[index];
            } else {
                index = 0;
                next = table[index];
            }
        }
        return next;
    }

}
