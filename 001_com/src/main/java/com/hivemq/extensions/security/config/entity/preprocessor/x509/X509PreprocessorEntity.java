/*
 * Binds the x509-preprocessor XML element to an object that holds placeholder delimiters and a
 * list of extraction entries. Only the annotated fields are read. Callers get the two delimiters
 * back together as one Enclosing value.
 */
package com.hivemq.extensions.security.config.entity.preprocessor.x509;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extensions.security.config.entity.preprocessor.PreprocessorEntity;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

import placeholder.Enclosing;

@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name = "x509-preprocessor")
public class X509PreprocessorEntity extends PreprocessorEntity {

    /**
     * Starts as "{{" and "}}" (see postfix below), and JAXB keeps these values whenever the
     * attribute is absent, because it only overwrites fields whose XML it finds.
     */
    @XmlAttribute(name = "prefix")
    private @NotNull String prefix = "{{";

    @XmlAttribute(name = "postfix")
    private @NotNull String postfix = "}}";

    /**
     * Each child of x509-extractions is matched by its own root element name through
     * XmlElementRef. The getter returns this field itself, so a caller that changes the list
     * changes the entity.
     */
    @XmlElementWrapper(name = "x509-extractions")
    @XmlElementRef
    private @NotNull List<X509ExtractionEntity> extractions = new ArrayList<>();

    public @NotNull List<X509ExtractionEntity> getExtractions() {
        return extractions;
    }

    /**
     * Builds a fresh Enclosing from the current prefix and postfix on every call, so later changes
     * to either field show up in the next result.
     */
    public @NotNull Enclosing getEnclosing() {
        return new Enclosing(this.prefix, this.postfix);
    }
}
