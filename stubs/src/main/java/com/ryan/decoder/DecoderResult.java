/*
 * Stand-in for the software H.264 decoder library com.ryan.decoder (outside code), written for this
 * project from its call sites: the result of one Decoder.decode call.
 */
package com.ryan.decoder;

/**
 * One decoded picture as planar I420: bufferY holds width*height bytes, bufferU and bufferV hold
 * width*height/4 bytes each, every sample 0-255. width and height are even. When valid is false
 * nothing was decoded and the other fields are unset.
 */
public class DecoderResult {
    public byte[] bufferY;
    public byte[] bufferU;
    public byte[] bufferV;
    public int width;
    public int height;
    public boolean valid;
}
