/*
 * Checks preprocessor configuration entities by running a type-specific check, with each failure
 * logged as a warning saying the containing pipeline is disabled. validate picks the check from
 * the entity's runtime type, and most checks stop at the first invalid element and return false.
 * The plain-preprocessor check instead repairs the entity in place: it drops some transformations,
 * clears or defaults encodings, and returns true. The class holds no state besides the static
 * logger, so the one injected instance can be shared.
 */
package security.config.validation;

import com.google.common.base.CaseFormat;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extensions.security.config.entity.ESEVariable;
import com.hivemq.extensions.security.config.entity.preprocessor.PreprocessorEntity;
import com.hivemq.extensions.security.config.entity.preprocessor.jwt.JwtExtractionEntity;
import com.hivemq.extensions.security.config.entity.preprocessor.jwt.JwtPreprocessorEntity;
import com.hivemq.extensions.security.config.entity.preprocessor.lettercase.LetterCase;
import com.hivemq.extensions.security.config.entity.preprocessor.lettercase.LetterCasePreprocessorEntity;
import com.hivemq.extensions.security.config.entity.preprocessor.lettercase.LetterCaseTransformationEntity;
import com.hivemq.extensions.security.config.entity.preprocessor.logging.LoggingPreprocessorEntity;
import com.hivemq.extensions.security.config.entity.preprocessor.plain.PlainPreprocessorEntity;
import com.hivemq.extensions.security.config.entity.preprocessor.plain.PlainTransformationEntity;
import com.hivemq.extensions.security.config.entity.preprocessor.regex.RegexPreprocessorEntity;
import com.hivemq.extensions.security.config.entity.preprocessor.util.ConcatenationPreprocessorEntity;
import com.hivemq.extensions.security.config.entity.preprocessor.util.SplitPreprocessorEntity;
import com.hivemq.extensions.security.config.entity.preprocessor.x509.X509ExtractionEntity;
import com.hivemq.extensions.security.config.entity.preprocessor.x509.X509PreprocessorEntity;
import com.hivemq.extensions.security.crypto.Codec;

import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class PreprocessorValidator {

    private static final @NotNull Logger LOG = LoggerFactory.getLogger(PreprocessorValidator.class);

    @Inject
    public PreprocessorValidator() {
    }

    /**
     * The first matching instanceof branch decides the result, so an entity of any type not listed
     * here yields false rather than an exception. The result is true only when that branch's own
     * check passes. The method is package-private, so only code in this package can call it.
     */
    boolean validate(final @NotNull PreprocessorEntity preprocessor) {
        if (preprocessor instanceof PlainPreprocessorEntity) {
            return validatePlain((PlainPreprocessorEntity) preprocessor);
        } else if (preprocessor instanceof RegexPreprocessorEntity) {
            return validateRegex((RegexPreprocessorEntity) preprocessor);
        } else if (preprocessor instanceof X509PreprocessorEntity) {
            return validateX509((X509PreprocessorEntity) preprocessor);

        } else if (preprocessor instanceof ConcatenationPreprocessorEntity) {
            return validateConcatenation((ConcatenationPreprocessorEntity) preprocessor);
        } else if (preprocessor instanceof SplitPreprocessorEntity) {
            return validateSplit((SplitPreprocessorEntity) preprocessor);
        } else if (preprocessor instanceof JwtPreprocessorEntity) {
            return validateJwt((JwtPreprocessorEntity) preprocessor);

        } else if (preprocessor instanceof LoggingPreprocessorEntity) {
            return validateLogging((LoggingPreprocessorEntity) preprocessor);
        } else if (preprocessor instanceof LetterCasePreprocessorEntity) {
            return validateLetterCase((LetterCasePreprocessorEntity) preprocessor);
        } else {
            return false; // Not all cases checked -> Defaults to false
        }
    }

    /**
     * Extractions are checked in list order and the method stops at the first bad one. Each
     * extraction's field type must equal its target variable's type, and the variable must not be
     * constant. An empty extraction list passes.
     */
    private boolean validateX509(final @NotNull X509PreprocessorEntity preprocessor) {
        for (final X509ExtractionEntity extraction : preprocessor.getExtractions()) {
            final X509ExtractionEntity.X509Field field = extraction.getField();
            final ESEVariable var = extraction.getVariable();

            // The type comparison comes before the constant check, so a constant variable whose
            // type also differs logs the type-mismatch message.
            if (field.getType() != var.getType()) {
                LOG.warn(
                        "Can not extract X.509 field {} of type {} to ESE-Variable {} of type {}. " +
                                "This disables the containing pipeline.",
                        field, field.getType(), var.getName(), var.getType());

                return false;
            }

            if (extraction.getVariable().isConstant()) {
                LOG.warn(
                        "Can not extract X.509 field {} to constant ESE-Variable {}. " +
                                "This disables the containing pipeline.",
                        field, var.getName());

                return false;
            }
        }

        return true;
    }

    /**
     * The pattern is compiled only to prove that it is valid, and the compiled result is
     * discarded. A null pattern surfaces as NullPointerException and is reported with the same
     * message as a syntax error. Only after the pattern passes are the target variables checked.
     */
    private boolean validateRegex(final @NotNull RegexPreprocessorEntity preprocessor) {
        try {
            Pattern.compile(preprocessor.getPattern());
        } catch (final PatternSyntaxException | NullPointerException e) {
            LOG.warn(
                    "Could not compile pattern \"{}\" for regex-preprocessor. " +
                            "This disables the containing pipeline.",
                    preprocessor.getPattern());

            return false;
        }

        // Each target variable must be non-constant and must not be BYTE. The constant test runs
        // first, so a constant BYTE variable reports the constant message.
        for (final ESEVariable variable : preprocessor.getVariables()) {
            if (variable.isConstant()) {
                LOG.warn(
                        "Constant ESE-Variable ${{}} configured in regex-preprocessor. " +
                                "This is not valid and disables the containing pipeline.",
                        variable.getName());

                return false;
            } else if (variable.getType() == ESEVariable.Type.BYTE) {
                LOG.warn(
                        "Byte ESE-Variable ${{}} configured in regex-preprocessor. " +
                                "This is not valid and disables the containing pipeline.",
                        variable.getName());

                return false;
            }
        }

        return true;
    }

    /**
     * This check never rejects; it mutates the entity's transformation list and encodings and then
     * returns true. An explicit Iterator is used so that offending transformations can be removed
     * while iterating, which is done through Iterator.remove on the list returned by
     * getTransformations.
     */
    private boolean validatePlain(final @NotNull PlainPreprocessorEntity preprocessor) {
        final Iterator<PlainTransformationEntity> transformationIterator =
                preprocessor.getTransformations().iterator();

        while (transformationIterator.hasNext()) {
            final PlainTransformationEntity transformation = transformationIterator.next();
            final Codec encoding = transformation.getEncoding();
            final ESEVariable in = transformation.getFrom();
            final ESEVariable out = transformation.getTo();

            // A transformation that writes to a constant is removed from the entity's list, so
            // anything reading the entity afterwards no longer sees it.
            if (out.isConstant()) {
                LOG.warn(
                        "Transformation from ${{}} to ${{}} writes to constant ESE-Variable ${{}}. " +
                                "Transformation is ignored.",
                        in.getName(), out.getName(), out.getName());

                transformationIterator.remove();
            } else {
                // When both sides have the same type there is nothing to convert, so any
                // configured encoding is cleared to null.
                if (in.getType() == out.getType()) {
                    if (encoding != null) {
                        LOG.warn(
                                "Encoding {} was set for transformation from ${{}} to ${{}}. " +
                                        "Both ESE-Variables are of type {}, encoding is ignored.",
                                encoding, in.getName(), out.getName(), in.getType());

                        transformation.setEncoding(null);
                    }
                } else if (in.getType() == ESEVariable.Type.STRING) {
                    if (encoding == null) {
                        LOG.warn(
                                "No encoding was set for transformation from ${{}} of type {} to ${{}} " +
                                        "of type {}. Encoding {} is used.",
                                in.getName(), in.getType(), out.getName(), out.getType(), Codec.UTF8);

                        transformation.setEncoding(Codec.UTF8);
                    }
                } else if (in.getType() == ESEVariable.Type.BYTE) {
                    if (encoding == null) {
                        LOG.warn(
                                "No encoding was set for transformation from ${{}} of type {} to ${{}} " +
                                        "of type {}. Encoding {} is used.",
                                in.getName(), in.getType(), out.getName(), out.getType(), Codec.BASE64);

                        transformation.setEncoding(Codec.BASE64);
                    }
                } else {
                    // This branch is reached when the types differ and the input is neither STRING
                    // nor BYTE. The exception propagates out of validate instead of producing
                    // false.
                    throw new IllegalStateException(); //Otherwise not all possible cases have been accounted for
                }
            }
        }

        return true;
    }

    /**
     * The target must be neither constant nor BYTE. Sources only have to be non-BYTE, so a
     * constant may serve as a source. The target is checked before any source, and an empty source
     * list passes.
     */
    private boolean validateConcatenation(final @NotNull ConcatenationPreprocessorEntity preprocessor) {
        final ESEVariable to = preprocessor.to();

        if (to.isConstant()) {
            LOG.warn(
                    "Constant ESE-Variable ${{}} configured in 'to' field of the concatenation-preprocessor. " +
                            "This is not valid and disables the containing pipeline.",
                    to.getName());

            return false;
        } else if (to.getType() == ESEVariable.Type.BYTE) {
            LOG.warn(
                    "Byte ESE-Variable ${{}} configured in 'to' field of the concatenation-preprocessor. " +
                            "This is not valid and disables the containing pipeline.",
                    to.getName());

            return false;
        }

        for (final ESEVariable variable : preprocessor.from()) {
            if (variable.getType() == ESEVariable.Type.BYTE) {
                LOG.warn(
                        "Byte ESE-Variable ${{}} configured in a 'from' field of the concatenation-preprocessor. " +
                                "This is not valid and disables the containing pipeline.",
                        variable.getName());

                return false;
            }
        }

        return true;
    }

    /**
     * The postfix is checked before the prefix, and each must be non-empty. The source may be
     * constant but not BYTE, and every target must be neither constant nor BYTE.
     */
    private boolean validateSplit(final @NotNull SplitPreprocessorEntity preprocessor) {
        if (preprocessor.getPostfix().isEmpty()) {
            LOG.warn(
                    "Empty String configured as split-processor postfix. This is not valid and disables the containing"
                            + " pipeline.");

            return false;
        }

        if (preprocessor.getPrefix().isEmpty()) {
            LOG.warn(
                    "Empty String configured as split-processor prefix. This is not valid and disables the containing"
                            + " pipeline.");

            return false;
        }

        final ESEVariable from = preprocessor.from();

        if (from.getType() == ESEVariable.Type.BYTE) {
            LOG.warn(
                    "Byte ESE-Variable ${{}} configured in 'from' field of the split-preprocessor. " +
                            "This is not valid and disables the containing pipeline.",
                    from.getName());

            return false;
        }

        for (final ESEVariable to : preprocessor.to()) {
            if (to.isConstant()) {
                LOG.warn(
                        "Constant ESE-Variable ${{}} configured in a 'to' field of the split-preprocessor. " +
                                "This is not valid and disables the containing pipeline.",
                        to.getName());

                return false;
            } else if (to.getType() == ESEVariable.Type.BYTE) {
                LOG.warn(
                        "Byte ESE-Variable ${{}} configured in a 'to' field of the split-preprocessor. " +
                                "This is not valid and disables the containing pipeline.",
                        to.getName());

                return false;
            }
        }

        return true;
    }

    /**
     * Only presence of the source is checked here, with no test of its type or constancy. Every
     * extraction target must be a non-constant STRING variable.
     */
    private boolean validateJwt(final @NotNull JwtPreprocessorEntity preprocessor) {
        if (preprocessor.getSource() == null) {
            LOG.warn(
                    "Source ESEVariable not configured in jwt-preprocessor. " +
                            "This is not valid and disables the containing pipeline.");

            return false;
        }

        for (final JwtExtractionEntity extraction : preprocessor.getExtractions()) {
            final ESEVariable extract = extraction.getVariable();

            if (extract.isConstant()) {
                LOG.warn(
                        "Constant ESE-Variable ${{}} configured in a target variable field of " +
                                "the jwt-preprocessor. This is not valid and disables the containing " +
                                "pipeline.",
                        extract.getName());

                return false;
            } else if (extract.getType() != ESEVariable.Type.STRING) {
                // The enum name is converted from UPPER_UNDERSCORE to UPPER_CAMEL for the message,
                // so type BYTE is logged as "Byte".
                LOG.warn(
                        "{} ESE-Variable ${{}} configured in a target variable field of the jwt-preprocessor. " +
                                "This is not valid and disables the containing pipeline.",
                        CaseFormat.UPPER_UNDERSCORE.to(CaseFormat.UPPER_CAMEL, extract.getType().name()),
                        extract.getName());

                return false;
            }
        }

        return true;
    }

    /**
     * Only nullness is tested, the logger name before the message, so empty strings pass this
     * check.
     */
    private boolean validateLogging(final @NotNull LoggingPreprocessorEntity preprocessor) {
        if (preprocessor.getName() == null) {
            LOG.warn(
                    "Logger name not configured in logging-preprocessor. " +
                            "This is not valid and disables the containing pipeline.");

            return false;
        }

        if (preprocessor.getMessage() == null) {
            LOG.warn(
                    "Log message not configured in logging-preprocessor. " +
                            "This is not valid and disables the containing pipeline.");

            return false;
        }

        return true;
    }

    /**
     * A null or empty transformation list is rejected up front. After that, each element must be
     * non-null, its variable must be present, non-constant and STRING, and its letter case must be
     * set. These tests run in that order, so the first failing one determines the logged message.
     */
    private boolean validateLetterCase(final @NotNull LetterCasePreprocessorEntity preprocessor) {
        List<LetterCaseTransformationEntity> transformations = preprocessor.getTransformations();

        if (transformations == null || transformations.isEmpty()) {
            LOG.warn("No transformations set for letter-case-preprocessor. " +
                    "This is not valid and disables the containing pipeline.");
            return false;
        }

        for (final LetterCaseTransformationEntity transformation : preprocessor.getTransformations()) {
            if (transformation == null) {
                LOG.warn("Empty transformation set for letter-case-preprocessor. " +
                        "This is not valid and disables the containing pipeline.");
                return false;
            }

            final ESEVariable variable = transformation.getVariable();
            final LetterCase letterCase = transformation.getLetterCase();

            if (variable == null) {
                LOG.warn("No variable set for transformation in letter-case-preprocessor. " +
                        "This is not valid and disables the containing pipeline.");
                return false;
            }

            if (variable.isConstant()) {
                LOG.warn(
                        "Constant ESE-Variable ${{}} configured in letter-case-preprocessor. " +
                                "This is not valid and disables the containing pipeline.",
                        variable.getName());

                return false;
            } else if (variable.getType() != ESEVariable.Type.STRING) {
                LOG.warn(
                        "Non-String ESE-Variable ${{}} configured in a variable field of the letter-case-preprocessor. " +
                                "This is not valid and disables the containing pipeline.",
                        variable.getName());

                return false;
            }

            // The letter case is read before the variable tests but checked only after them, so a
            // transformation missing both reports the variable problem.
            if (letterCase == null) {
                LOG.warn(
                        "No case set for transformation in letter-case-preprocessor. " +
                                "This is not valid and disables the containing pipeline.");

                return false;
            }
        }

        return true;
    }
}
