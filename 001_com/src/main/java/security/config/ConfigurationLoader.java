/*
 * Finds the extension's XML configuration file under the extension home, substitutes placeholders
 * in its text, then gives it and the bundled XSD schema to ConfigurationParser and returns what
 * ConfigurationValidator makes of the parsed result. Failures to find, read or parse the file
 * surface as ConfigurationException. The EnvVariableResolver is created here rather than injected.
 */
package security.config;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extensions.security.config.entity.SecurityExtensionConfiguration;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;
import javax.xml.transform.stream.StreamSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.auth.util.EnvVariableResolver;
import security.config.validation.ConfigurationValidator;

@Singleton
public class ConfigurationLoader {

    private static final @NotNull Logger log = LoggerFactory.getLogger(ConfigurationLoader.class);

    private final @NotNull ConfigurationParser parser;
    private final @NotNull File extensionHome;
    private final @NotNull ConfigurationValidator validator;
    private final @NotNull EnvVariableResolver resolver;

    @Inject
    ConfigurationLoader(
            final @NotNull ConfigurationParser parser,
            final @NotNull @Named("extension-home") File extensionHome,
            final @NotNull ConfigurationValidator validator) {
        this.parser = parser;
        this.extensionHome = extensionHome;
        this.validator = validator;
        this.resolver = new EnvVariableResolver();
    }

    /**
     * The legacy path directly under the extension home is checked before the conf subfolder, so
     * if both exist the legacy file wins, with a warning. If neither exists it throws before any
     * parsing. With home /opt/ext it tries /opt/ext/enterprise-security-extension.xml, then
     * /opt/ext/conf/enterprise-security-extension.xml.
     */
    public @NotNull SecurityExtensionConfiguration loadConfiguration() {

        final Path legacyConfigFile = Path.of(extensionHome.getAbsolutePath(), "enterprise-security-extension.xml");
        final Path newConfigFile =
                Path.of(extensionHome.getAbsolutePath(), "conf", "enterprise-security-extension.xml");

        File configurationFile;

        if (legacyConfigFile.toFile().exists()) {

            log.warn(
                    "Using Enterprise Security Extension configuration file at the legacy location ({}). This is deprecated and will be removed in a future release. Please change the new location ({}).",
                    legacyConfigFile,
                    newConfigFile);
            configurationFile = legacyConfigFile.toFile();
        } else if (newConfigFile.toFile().exists()) {

            configurationFile = newConfigFile.toFile();
        } else {

            log.debug("The Enterprise Security Extension configuration file could not be located ({}).", newConfigFile);
            throw new ConfigurationException(
                    "The Enterprise Security Extension configuration file was not found (" + newConfigFile + ")");
        }

        // The schema is looked up at the classpath root, so it must be packaged with the
        // extension; the parser opens it anew on each parse.
        final URL schema = getClass().getResource("/enterprise-security-extension.xsd");

        try {
            final StreamSource streamSource = readSource(configurationFile);
            final SecurityExtensionConfiguration configuration =
                    parser.parse(streamSource, schema, configurationFile.getAbsolutePath());
            log.debug("Reading ESE configuration file {}", newConfigFile);
            // Validation runs only on a configuration that parsed, and its return value, not the
            // parsed object, is what callers receive.
            return validator.validate(configuration);
        } catch (final IOException e) {

            // Only read errors land here; parse errors are already turned into
            // ConfigurationException inside the parser and pass through unchanged.
            log.error("Could not read the configuration file. ", e);
            throw new ConfigurationException(
                    "The Enterprise Security Extension configuration file is not readable (" + configurationFile + ")");
        }
    }

    // Reads the file and resolves its placeholders before it is handed to the XML parser.
    @NotNull
    private StreamSource readSource(final @NotNull File configurationFile) throws IOException {

        // Reading and re-encoding both use UTF-8 so characters survive the round trip; because
        // substitution works on raw text, schema validation later checks the substituted values,
        // not the placeholders.
        final String fileContent = Files.readString(configurationFile.toPath(), StandardCharsets.UTF_8);
        final String resolved = resolver.resolvePlaceholders(fileContent);
        final ByteArrayInputStream inputStream = new ByteArrayInputStream(resolved.getBytes(StandardCharsets.UTF_8));
        return new StreamSource(inputStream);
    }
}
