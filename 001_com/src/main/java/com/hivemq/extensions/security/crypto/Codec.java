package com.hivemq.extensions.security.crypto;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.util.Base64;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * How a plain transformation turns bytes into a string and back: UTF8 reads the bytes as UTF-8
 * text, BASE64 as their Base64 text.
 */
@XmlType(name = "codec")
@XmlEnum
public enum Codec {
    UTF8,
    BASE64;

    /**
     * Decodes standard Base64 text, e.g. "AQI=" gives {1, 2}. Invalid text throws
     * IllegalArgumentException.
     */
    public static @NotNull byte[] decodeBase64(final @NotNull String value) {
        return Base64.getDecoder().decode(value);
    }
}
