package com.belnenor.pangousa.utils;

/**
 * Base64 decoding of text, e.g. images sent by the server.
 */
public class Base64 {

    public static byte[] decode(String data) {
        return android.util.Base64.decode(data, android.util.Base64.DEFAULT);
    }
}
