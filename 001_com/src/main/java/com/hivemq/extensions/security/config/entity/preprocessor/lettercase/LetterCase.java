/*
 * Lists the two letter cases, UPPER and LOWER, that the case element of a transformation accepts.
 */
package com.hivemq.extensions.security.config.entity.preprocessor.lettercase;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "case")
@XmlEnum
public enum LetterCase {
    @XmlEnumValue("UPPER") UPPER,
    @XmlEnumValue("LOWER") LOWER
}
