package filerealm;

import com.codahale.metrics.Timer;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Path;

import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

import realm.config.FileRealmConfig;
import security.config.ConfigurationException;

/**
 * Parse a .xml file and create a model. The parser uses an XSD (XML schema definition) to validate the input.
 */
public class AuthFileParser {

    private static final @NotNull Logger LOG = LoggerFactory.getLogger(AuthFileParser.class);
    private final @NotNull Unmarshaller unmarshaller;
    private final @NotNull XMLInputFactory inputFactory;

    private final @NotNull FileRealm realm;
    private final @NotNull Timer parseTimer;

    /**
     * Prepares the parser for use. Requires that an XSD schema definition is present on the class path.
     *
     * @param realm      the file realm
     * @param parseTimer A timer for the time it takes to parse the config
     * @throws ConfigurationException the XSD file definition cannot be loaded.
     * @throws ConfigurationException the XML parser can not be initialized
     */
    public AuthFileParser(final @NotNull FileRealm realm, final @NotNull Timer parseTimer) {
        this.realm = realm;
        this.parseTimer = parseTimer;

        // DTDs and external entities are not resolved when reading auth files
        inputFactory = XMLInputFactory.newFactory();
        inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);

        // The schema must sit at the class path root. The assert is checked only when the JVM runs
        // with assertions enabled.
        final URL xsdUrl = getClass().getResource("/ese-file-realm.xsd");
        assert xsdUrl != null;

        try (final InputStream schemaInputStream = openStream(xsdUrl)) {
            final SchemaFactory sf = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);

            final JAXBContext jaxbContext = JAXBContext.newInstance(FileRealmConfig.class);

            final Schema schema = sf.newSchema(new StreamSource(schemaInputStream));

            final Unmarshaller tmpUnmarshaller = jaxbContext.createUnmarshaller();
            // With the schema set, every unmarshal validates against the XSD. A non-conforming
            // document fails with JAXBException instead of yielding a partial model.
            tmpUnmarshaller.setSchema(schema);

            unmarshaller = tmpUnmarshaller;
        } catch (final JAXBException | SAXException e) {
            LOG.error("FileRealm {} could not initialize auth file XML parser: {}", realm.getName(), e);
            // FileRealm.start catches this and leaves the realm unstarted.
            throw new ConfigurationException("Could not initialize file realm XML parser.");
        } catch (final IOException e) {
            throw new ConfigurationException("Could not initialize file realm XML parser, because the schema could not be loaded at '" +
                    xsdUrl.getPath() + "'");
        }
    }

    /**
     * Parse a FileRealmConfig from file.
     *
     * @param inputStream the input stream for the file
     * @param file        the file from which the input stream was made (used for log messages only)
     * @return a FileRealmConfig. Returns null in case parsing the file fails.
     */
    public @Nullable FileRealmConfig parse(final @NotNull InputStream inputStream, final @NotNull Path file) {
        // The timer context closes on every exit, so failed parses are timed too. The input stream
        // is not closed here; the caller owns it.
        try (final Timer.Context time = parseTimer.time()) {
            // Reading goes through inputFactory, so the DTD and external-entity settings apply.
            // The root element must map to FileRealmConfig.
            return (FileRealmConfig) unmarshaller.unmarshal(inputFactory.createXMLStreamReader(inputStream));
        } catch (final JAXBException e) {
            // JAXB wraps schema violations. When a cause is present, the cause is logged instead
            // of the wrapper.
            Throwable realException = e;
            if (e.getCause() != null) {
                realException = e.getCause();
            }
            if (realException.getMessage() != null) {
                LOG.error("FileRealm {} could not parse the configured auth file {}. Reason: {}",
                        realm.getName(),
                        file,
                        realException.getMessage());
            } else {
                // With no message, the throwable is the extra last argument, so SLF4J logs its
                // stack trace.
                LOG.error("FileRealm {} could not parse the configured auth file {}.",
                        realm.getName(),
                        file,
                        realException);
            }
            return null;
        } catch (final XMLStreamException e) {
            LOG.error("FileRealm {} could not parse the configured auth file {}.",
                    realm.getName(),
                    file,
                    e);
            return null;
        }
    }

    private @NotNull InputStream openStream(final @NotNull URL url) throws IOException {
        //closing the input stream is the responsibility of the caller.
        final URLConnection connection = url.openConnection();
        // Each call opens a fresh connection without the URLConnection cache.
        connection.setUseCaches(false);
        return connection.getInputStream();
    }
}
