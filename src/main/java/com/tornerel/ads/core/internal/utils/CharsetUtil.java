package com.tornerel.ads.core.internal.utils;

import java.io.UnsupportedEncodingException;

public class CharsetUtil {

    /**
     * Falls back to the platform charset when the given one is unknown.
     */
    public static byte[] encode(String text, String charset) {
        try {
            // A null text or a null charset name is not caught here and throws.
            return text.getBytes(charset);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return text.getBytes();
        }
    }
}
