package com.obrozo.thinkgear;

/*
 * Multi-channel raw samples (codes 0x90 and 0xB1), filled in by PacketParser.
 */
public class TGRawMulti {

    public short ch1;
    public short ch2;
    public short ch3;
    public short ch4;
    public short ch5;
    public short ch6;
    public short ch7;
    public short ch8;
    public int timeStamp1;
}
