/*
 * Plain holder of the eight band powers of one EEG power packet, set through the constructor in
 * parameter order. The HeadsetTest payload of 24 bytes, three per value, gives theta 0x010002 from
 * the bytes 01 00 02.
 */
package com.obrozo.thinkgear;

/*
 * EEG band powers of one ASIC_EEG_POWER packet (code 0x83), as PacketParser reads them.
 */
public class TGEegPower {

    public int theta;
    public int lowAlpha;
    public int highAlpha;
    public int lowBeta;
    public int highBeta;
    public int lowGamma;
    public int highGamma;
    public int delta;

    public TGEegPower( int theta, int lowAlpha, int highAlpha, int lowBeta, int highBeta, int lowGamma,
            int highGamma, int delta ) {
        this.theta = theta;
        this.lowAlpha = lowAlpha;
        this.highAlpha = highAlpha;
        this.lowBeta = lowBeta;
        this.highBeta = highBeta;
        this.lowGamma = lowGamma;
        this.highGamma = highGamma;
        this.delta = delta;
    }
}
