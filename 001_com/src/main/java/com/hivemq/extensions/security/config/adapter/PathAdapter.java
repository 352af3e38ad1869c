package com.hivemq.extensions.security.config.adapter;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.nio.file.Path;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * XML Adapter which converts a path string to a filesystem path.
 *
 * @see XmlAdapter
 */
public class PathAdapter extends XmlAdapter<String, Object> {

    /**
     * @param value to be converted to a path when reading the XML value
     * @return a path that represents the value in the XML file
     */
    @NotNull
    @Override
    public Object unmarshal(@NotNull final String value) {

        // Surrounding whitespace in the XML text is dropped; a relative path stays relative here.
        return Path.of(value.trim());
    }

    /**
     * Converts path to String.
     *
     * @param path to be converted to String.
     * @return path as String.
     */
    @NotNull
    @Override
    public String marshal(@NotNull final Object path) {

        // The bound type is Object, so the Path type can only be checked at runtime.
        if (!(path instanceof Path)){
            throw new IllegalArgumentException("This adapter can only be used for java.nio.file.Path objects.");
        }

        // Written as an absolute path resolved against the working directory, e.g. "conf/a.xml"
        // with working directory /opt becomes "/opt/conf/a.xml".
        return ((Path) path).toAbsolutePath().toString();
    }
}
