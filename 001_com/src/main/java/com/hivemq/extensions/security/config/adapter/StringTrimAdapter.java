/*
 * Trims leading and trailing whitespace from string config values in both directions, so an XML
 * value of "  admin " is read and written as "admin".
 */
package com.hivemq.extensions.security.config.adapter;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Removes leading and trailing whitespace from the config value.
 */
public class StringTrimAdapter extends XmlAdapter<String, String> {

    @Override
    @NotNull
    public String unmarshal(@NotNull final String value) {
        return value.trim();
    }

    @Override
    @NotNull
    public String marshal(@NotNull final String value) {
        return value.trim();
    }
}
