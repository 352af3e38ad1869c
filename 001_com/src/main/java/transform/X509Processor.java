/*
 * Reads the client certificate from the connection information of a CONNECT context and writes the
 * configured fields into variables. processVariables goes through the extractions, calls extract
 * for each field, and sets the named variable only when a value comes back. A field that fails to
 * parse is logged and skipped without stopping the others. The converter built in the constructor
 * from the entity's enclosing formats the subject alternative names.
 */
package transform;

import auth.SimpleAuthContext;

import placeholder.ClaimConverter;

import processing.VariableProcessor;

import placeholder.Enclosing;

import variables.Variable;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extensions.security.config.entity.preprocessor.x509.X509ExtractionEntity;
import com.hivemq.extensions.security.config.entity.preprocessor.x509.X509PreprocessorEntity;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes fields of the client's TLS certificate into variables: subject and issuer as RFC 2253
 * DNs, the subject's (most specific) common name, the serial number in hex, the subject
 * alternative names that are text (DNS, e-mail, URI, IP) enclosed and joined, and the whole
 * certificate as DER bytes. Without a client certificate, or for an absent field, the variable is
 * left unchanged.
 */
public class X509Processor implements VariableProcessor<SimpleAuthContext> {

    private static final @NotNull Logger log = LoggerFactory.getLogger(X509Processor.class);

    private final @NotNull List<X509ExtractionEntity> extractions;
    private final @NotNull ClaimConverter converter;

    public X509Processor(final @NotNull X509PreprocessorEntity entity) {
        this.extractions = entity.getExtractions();
        final Enclosing enclosing = entity.getEnclosing();
        // Built once per processor from the configured prefix and postfix. The third argument
        // names this preprocessor to the converter.
        this.converter = new ClaimConverter(enclosing.getPrefix(), enclosing.getPostfix(), "x509-preprocessor");
    }

    @Override
    @SuppressWarnings("unchecked")
    public @NotNull CompletableFuture<SimpleAuthContext> processVariables(final @NotNull SimpleAuthContext context) {
        // The processor is bound to SimpleAuthContext because the certificate comes from that
        // context's input connection information.
        final Optional<X509Certificate> certificate =
                context.getInput().getConnectionInformation().getClientCertificate();
        if (certificate.isEmpty()) {
            log.debug("Client {} sent no X.509 certificate, this does not influence the state of ESEVariables.",
                    context.getClientContext().clientId.getStringValue());
            return CompletableFuture.completedFuture(context);
        }
        for (final X509ExtractionEntity extraction : extractions) {
            final Object value;
            try {
                value = extract(certificate.get(), extraction.getField());
            } catch (final CertificateException | InvalidNameException e) {
                log.debug("Could not read X.509 field {} of the client certificate: {}", extraction.getField(), e.getMessage());
                continue;
            }
            // A null from extract, such as a subject with no CN or a certificate with no
            // alternative names, leaves the variable untouched instead of clearing it.
            if (value != null) {
                ((Variable) context.findByName(extraction.getVariable().getName())).setValue(value);
            }
        }
        return CompletableFuture.completedFuture(context);
    }

    private @Nullable Object extract(final @NotNull X509Certificate certificate,
                                     final @NotNull X509ExtractionEntity.X509Field field)
            throws CertificateException, InvalidNameException {
        switch (field) {
            case SUBJECT:
                return certificate.getSubjectX500Principal().getName();
            case SUBJECT_COMMON_NAME:
                // LdapName lists the RDNs right to left, so the last CN found is the leftmost one.
                String commonName = null;
                // For the subject "CN=a,OU=x,CN=b", the RDN list runs b, x, a, so the loop ends
                // holding "a". The type is matched regardless of case.
                for (final Rdn rdn : new LdapName(certificate.getSubjectX500Principal().getName()).getRdns()) {
                    if (rdn.getType().equalsIgnoreCase("CN")) {
                        commonName = rdn.getValue().toString();
                    }
                }
                return commonName;
            case SUBJECT_ALTERNATIVE_NAMES:
                final Collection<List<?>> names = certificate.getSubjectAlternativeNames();
                if (names == null) {
                    return null;
                }
                final List<String> values = new ArrayList<>();
                for (final List<?> name : names) {
                    // Each entry is a two-element list of type and value. Only values held as
                    // String are kept, which drops byte-encoded entries such as other names.
                    if (name.get(1) instanceof String) {
                        values.add((String) name.get(1));
                    }
                }
                // An empty list still reaches the converter, so a certificate whose names are all
                // non-text yields whatever the converter returns for no values.
                return converter.convert(values);
            case ISSUER:
                return certificate.getIssuerX500Principal().getName();
            case SERIAL:
                // Hexadecimal without prefix or padding, e.g. serial 255 becomes "ff".
                return certificate.getSerialNumber().toString(16);
            case CERTIFICATE:
                return certificate.getEncoded();
        }
        // Reached only by a field constant that has no case above.
        throw new IllegalStateException();
    }
}
