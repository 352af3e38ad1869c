/*
 * Turns an XML configuration source into a SecurityExtensionConfiguration with JAXB, validating it
 * against an XSD schema given by URL on each parse. The JAXB context and schema factory are built
 * once in the constructor and shared by all parse calls, while a new unmarshaller and compiled
 * schema are made per call. JAXB, SAX and schema-loading errors end as ConfigurationException.
 */
package security.config;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extensions.security.config.entity.SecurityExtensionConfiguration;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import javax.inject.Inject;
import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

public class ConfigurationParser {

    private static final @NotNull Logger log = LoggerFactory.getLogger(ConfigurationParser.class);

    private final @NotNull JAXBContext jaxbContext;
    private final @NotNull SchemaFactory schemaFactory;

    @Inject
    public ConfigurationParser() {
        try {
            // If the context cannot be built for the entity class, construction itself fails with
            // ConfigurationException, so no partly built parser exists.
            jaxbContext = JAXBContext.newInstance(SecurityExtensionConfiguration.class);
            schemaFactory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
        } catch (final JAXBException e) {

            log.error("The Enterprise Security Extension could not initialize XML parser.", e);
            throw new ConfigurationException("Could not initialize XML parser.");
        }
    }

    public @NotNull SecurityExtensionConfiguration parse(
            final @NotNull StreamSource source, final @NotNull URL url, final @NotNull String fileName) {
        try (final InputStream inputStream = openSchemaStream(url)) {
            // A fresh Unmarshaller per call because JAXB unmarshallers are not thread-safe,
            // whereas the shared JAXBContext is.
            final Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
            unmarshaller.setSchema(schemaFactory.newSchema(new StreamSource(inputStream)));
            return (SecurityExtensionConfiguration) unmarshaller.unmarshal(source);
        } catch (final JAXBException | SAXException e) {

            // Wrapped exceptions often carry the useful text in their cause, so the cause is
            // logged when present; when it has no message the throwable itself is logged so its
            // stack trace is kept.
            final Throwable cause = (e.getCause() != null) ? e.getCause() : e;

            if (cause.getMessage() != null) {

                log.error(
                        "The Enterprise Security Extension could not parse the configuration file {}. Reason: {}.",
                        fileName,
                        cause.getMessage());
            } else {

                log.error(
                        "The Enterprise Security Extension could not parse the configuration file {}.", fileName, cause);
            }
            throw new ConfigurationException("Could not parse the configuration file");
        } catch (final IOException e) {
            // Reached when the schema URL cannot be opened or read; the message names the URL
            // path.
            throw new ConfigurationException("Could not parse the configuration file, because the schema could not be loaded at '" + url.getPath() + "'");
        }
    }

    private @NotNull InputStream openSchemaStream(final @NotNull URL url) throws IOException {
        final URLConnection connection = url.openConnection();
        // Turns off connection caching so each parse reads the schema through a new connection
        // rather than a cached one.
        connection.setUseCaches(false);
        return connection.getInputStream();
    }
}
