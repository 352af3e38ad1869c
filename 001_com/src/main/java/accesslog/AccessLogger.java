/*
 * Writes client authentication and authorization outcomes to access-log loggers and keeps
 * Dropwizard counters for MQTT client results, while Control Center outcomes go only to the
 * general class logger and are never counted. The constructor registers counters and plain SLF4J
 * loggers under fixed names. applyConfiguration then swaps the three access loggers, depending on
 * the configuration, for logback loggers with a shared rolling file appender, for loggers that
 * only pass events to their parents, or for the no-operation logger. Every log method ends in
 * logDebug, so access entries are emitted at debug level.
 */
package accesslog;

import auth.model.ControlCenterPermission;
import auth.model.MqttClientPermission;

import app.auth.manager.AuthResultCodes.AuthFailureReason;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy;

import com.codahale.metrics.Counter;
import com.codahale.metrics.MetricRegistry;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extension.sdk.api.auth.parameter.SimpleAuthInput;
import com.hivemq.extension.sdk.api.client.parameter.ConnectionInformation;
import com.hivemq.extension.sdk.api.services.controlcenter.auth.enhanced.LoginHttpCallbackInput;
import com.hivemq.extension.sdk.api.services.controlcenter.parameter.ControlCenterAuthInput;
import com.hivemq.extensions.security.config.entity.SecurityExtensionConfiguration;
import com.hivemq.extensions.security.config.entity.accesslog.AccessLogEntity;

import java.io.File;
import java.net.InetAddress;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.helpers.NOPLogger;

/**
 * Class provides methods to log authentication/authorization attempts in an access log.
 * All log output is done in a thread safe manner since the underlying {@link Logger} instances are thread safe and are only exchanged
 * in a thread-safe manner.
 *
 */
@Singleton
public class AccessLogger {

    /**
     * Never reassigned, so Control Center messages and configuration notices keep going to this
     * logger whatever applyConfiguration chooses.
     */
    private static final @NotNull Logger generalLogger = LoggerFactory.getLogger(AccessLogger.class);

    /**
     * One counter per failure reason; recordAuthenticationFailure increments exactly one of these
     * for each failure, next to the total in authenticationFailedCounter.
     */
    private final @NotNull Counter unknownKeyCounter;
    private final @NotNull Counter wrongSecretCounter;
    private final @NotNull Counter validationFailedCounter;
    private final @NotNull Counter authenticationTimeoutCounter;
    private final @NotNull Counter authorizationTimeoutCounter;
    private final @NotNull Counter otherFailureCounter;
    private final @NotNull Counter authenticationFailedCounter;
    private final @NotNull Counter authenticationSucceededCounter;
    private final @NotNull Counter authorizationSucceededCounter;

    /**
     * Volatile because applyConfiguration replaces these loggers while other threads may be
     * logging, and the new reference must become visible to them without locking.
     */
    private volatile @NotNull Logger authenticationFailedLogger;
    private volatile @NotNull Logger authenticationSucceededLogger;
    private volatile @NotNull Logger authorizationSucceededLogger;

    /**
     * Base directory for the access log folder, which applyConfiguration builds as
     * home/log/subFolder.
     */
    private final @NotNull File hivemqHome;


    /**
     * MetricRegistry.counter returns the existing counter when the name is already registered, so
     * building the logger more than once with the same registry shares the counters. The loggers
     * set here stay in use until applyConfiguration first runs.
     */
    @Inject
    public AccessLogger(final @NotNull MetricRegistry metricRegistry,
                        final @Named("hivemq-home") @NotNull File hivemqHome) {

        this.hivemqHome = hivemqHome;

        this.authenticationFailedCounter = metricRegistry.counter("com.hivemq.extensions.ese.access.authentication-failed");
        this.unknownKeyCounter = metricRegistry.counter("com.hivemq.extensions.ese.access.authentication-failed.unknown-key");
        this.wrongSecretCounter = metricRegistry.counter("com.hivemq.extensions.ese.access.authentication-failed.wrong-secret");
        this.validationFailedCounter = metricRegistry.counter("com.hivemq.extensions.ese.access.authentication-failed.validation");
        this.authenticationTimeoutCounter = metricRegistry.counter("com.hivemq.extensions.ese.access.authentication-failed.authentication-timeout");
        this.authorizationTimeoutCounter = metricRegistry.counter("com.hivemq.extensions.ese.access.authentication-failed.authorization-timeout");
        this.otherFailureCounter = metricRegistry.counter("com.hivemq.extensions.ese.access.authentication-failed.other");
        this.authenticationSucceededCounter = metricRegistry.counter("com.hivemq.extensions.ese.access.authentication-succeeded");
        this.authorizationSucceededCounter = metricRegistry.counter("com.hivemq.extensions.ese.access.authorization-succeeded");

        this.authenticationFailedLogger = LoggerFactory.getLogger("com.hivemq.extensions.ese.access.authentication-failed");
        this.authenticationSucceededLogger = LoggerFactory.getLogger("com.hivemq.extensions.ese.access.authentication-succeeded");
        this.authorizationSucceededLogger = LoggerFactory.getLogger("com.hivemq.extensions.ese.access.authorization-succeeded");
    }


    /**
     * MQTT client failure: logs client ID, address and reason text, then updates the total and one
     * per-reason counter, even when the logger is the no-operation logger.
     */
    public void logFailure(final @NotNull SimpleAuthInput authInput,
                                              final @NotNull AuthFailureReason reason) {

        logDebug(this.authenticationFailedLogger,
                "Client failed authentication: ID {}, IP {}, reason \"{}\".",
                authInput.getConnectPacket().getClientId(),
                describeClientAddress(authInput.getConnectionInformation()),
                describeFailureReason(reason));

        recordAuthenticationFailure(reason);
    }

    /**
     * Control Center login failures are logged only to the general logger and update no counter.
     */
    public void logFailure(final @NotNull ControlCenterAuthInput input,
                                                     final @NotNull AuthFailureReason reason) {

        logDebug(generalLogger,
                "Control Center user failed authentication: username {}, reason \"{}\".",
                input.getUsername(),
                describeFailureReason(reason));
    }

    /**
     * Logs the request URL and source IP of the enhanced login callback; no counter is touched.
     */
    public void logFailure(final @NotNull LoginHttpCallbackInput input,
                                                final @NotNull AuthFailureReason reason) {

        logDebug(generalLogger,
                "Control center enhanced authentication failed: redirect-url {}, IP {}, reason \"{}\".",
                input.getRequest().getUrl(),
                input.getRequest().getSourceIp(),
                describeFailureReason(reason));
    }

    /**
     * Same fields as the enhanced authentication failure, with a different message, and also
     * without counters.
     */
    public void logAuthorizationFailure(final @NotNull LoginHttpCallbackInput input,
                                               final @NotNull AuthFailureReason reason) {

        logDebug(generalLogger,
                "Control center enhanced authorization failed: redirect-url {}, IP {}, reason \"{}\".",
                input.getRequest().getUrl(),
                input.getRequest().getSourceIp(),
                describeFailureReason(reason));
    }

    /**
     * The counter is incremented whatever logger is active, so metrics keep counting with the
     * access log disabled.
     */
    public void logAuthenticationSuccess(final @NotNull SimpleAuthInput authInput) {

        logDebug(this.authenticationSucceededLogger,
                "Client succeeded authentication: ID {}, IP {}.",
                authInput.getConnectPacket().getClientId(),
                describeClientAddress(authInput.getConnectionInformation()));

        this.authenticationSucceededCounter.inc();
    }

    public void logAuthenticationSuccess(final @NotNull ControlCenterAuthInput input) {

        logDebug(generalLogger,
                "Control Center user succeeded authentication: username {}.",
                input.getUsername());
    }

    /**
     * A null subject selects the shorter message, so no "null" subject appears in the log.
     */
    public void logAuthenticationSuccess(final @NotNull LoginHttpCallbackInput input,
                                                   final @Nullable String subject) {
        if (subject != null) {
            logDebug(generalLogger,
                    "Control Center enhanced authentication succeeded: IP {}, OAuth-subject: {}.",
                    input.getRequest().getSourceIp(),
                    subject);
        } else {
            logDebug(generalLogger,
                    "Control Center enhanced authentication succeeded: IP {}.",
                    input.getRequest().getSourceIp());
        }
    }

    /**
     * Permissions are joined as "[p1, p2]"; an empty list gives "[]". The list is formatted before
     * the debug check, so the cost is paid even when debug is off.
     */
    public void logAuthorizationSuccess(final @NotNull SimpleAuthInput authInput,
                                                final @NotNull List<MqttClientPermission> permissions) {

        logDebug(this.authorizationSucceededLogger,
                "Client succeeded authorization: ID {}, IP {}, permissions {}.",
                authInput.getConnectPacket().getClientId(),
                describeClientAddress(authInput.getConnectionInformation()),
                permissions.stream().map(PermissionFormatter::describePermission).collect(Collectors.joining(", ", "[", "]")));

        this.authorizationSucceededCounter.inc();
    }

    public void logAuthorizationSuccess(final @NotNull ControlCenterAuthInput input,
                                                       final @NotNull List<ControlCenterPermission> permissions) {

        logDebug(generalLogger,
                "Control Center user succeeded authorization: username {}, permissions {}.",
                input.getUsername(),
                permissions.stream().map(PermissionFormatter::describePermission).collect(Collectors.joining(", ", "[", "]")));
    }

    /**
     * Variant for callers holding only the username; the output matches the ControlCenterAuthInput
     * overload.
     */
    public void logAuthorizationSuccess(final @NotNull String username,
                                                             final @NotNull List<ControlCenterPermission> permissions) {

        logDebug(generalLogger,
                "Control Center user succeeded authorization: username {}, permissions {}.",
                username,
                permissions.stream().map(PermissionFormatter::describePermission).collect(Collectors.joining(", ", "[", "]")));
    }

    /**
     * SLF4J fills the {} placeholders only if debug is enabled for that logger, but the arguments
     * have already been computed by the caller.
     */
    private void logDebug(final @NotNull Logger logger, final @NotNull String format, final @NotNull Object... arguments) {
        logger.debug(format, arguments);
    }

    /**
     * Proxy information, when present, takes precedence, so the logged IP is the proxy's reported
     * source address rather than the socket peer.
     */
    private @NotNull String describeClientAddress(final @NotNull ConnectionInformation connectionInformation) {
        if (connectionInformation.getProxyInformation().isPresent()) {
            return connectionInformation.getProxyInformation().get().getSourceAddress().getHostAddress();
        }
        return describeAddress(connectionInformation.getInetAddress());
    }

    /**
     * A missing address yields the literal "UNKNOWN" instead of an empty field.
     */
    private @NotNull String describeAddress(final @NotNull Optional<InetAddress> optionalInetAddress) {
        if (optionalInetAddress.isPresent()) {
            return optionalInetAddress.get().getHostAddress();
        }
        return "UNKNOWN";
    }

    /**
     * Example: WRONG_SECRET adds one to authentication-failed and one to
     * authentication-failed.wrong-secret. Any reason not listed falls to the other counter.
     */
    private void recordAuthenticationFailure(final @NotNull AuthFailureReason reason) {
        authenticationFailedCounter.inc();
        switch (reason) {
            case UNKNOWN_KEY:
                unknownKeyCounter.inc();
                return;
            case WRONG_SECRET:
                wrongSecretCounter.inc();
                return;
            case VALIDATION_FAILED:
                validationFailedCounter.inc();
                return;
            case AUTHENTICATION_TIMED_OUT:
                authenticationTimeoutCounter.inc();
                return;
            case AUTHORIZATION_TIMED_OUT:
                authorizationTimeoutCounter.inc();
                return;
            default:
                otherFailureCounter.inc();
        }
    }

    /**
     * UNKNOWN_KEY and WRONG_SECRET share one text, so log lines do not tell them apart, while the
     * counters do.
     */
    public static @NotNull String describeFailureReason(final @NotNull AuthFailureReason reason) {

        switch (reason) {
            case UNKNOWN_KEY:
            case WRONG_SECRET:
                return "unknown authentication key or wrong authentication secret";
            case VALIDATION_FAILED:
                return "validation failed";
            case AUTHENTICATION_TIMED_OUT:
                return "authentication timed out";
            case AUTHORIZATION_TIMED_OUT:
                return "authorization timed out";
            default:
                return "other";
        }
    }

    /**
     * Builds one encoder, one rolling file appender and one daily policy and attaches that single
     * appender to all three access loggers, so all entries share one file.
     */
    private void configureFileLogging(final @NotNull File logFolder, final @NotNull String fileName, final boolean writeThrough) {

        final LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();

        final PatternLayoutEncoder encoder = new PatternLayoutEncoder();
        // %logger{0} keeps only the last name segment, so an entry shows "authentication-failed"
        // rather than the full dotted logger name.
        encoder.setPattern("%date{ISO8601, UTC} UTC - %logger{0} - %msg%n");
        encoder.setContext(loggerContext);

        final RollingFileAppender<ILoggingEvent> fileAppender = new RollingFileAppender<>();
        // With fileName "access" the active file is logFolder/access.log.
        fileAppender.setFile(new File(logFolder, fileName + ".log").getAbsolutePath());
        // The class name is the appender's lookup key; prepareLogger finds and removes it by this
        // name on a later reconfiguration.
        fileAppender.setName(getClass().getName());
        fileAppender.setEncoder(encoder);
        fileAppender.setContext(loggerContext);

        final TimeBasedRollingPolicy<ILoggingEvent> rollingPolicy = new TimeBasedRollingPolicy<>();
        // Rolls over daily, to names such as access.yyyy-MM-dd.log.gz; the .gz suffix makes
        // logback compress the rolled file.
        rollingPolicy.setFileNamePattern(logFolder.getAbsolutePath() + File.separator + fileName + ".%d{yyyy-MM-dd}.log.gz");
        rollingPolicy.setContext(loggerContext);
        rollingPolicy.setParent(fileAppender);
        fileAppender.setRollingPolicy(rollingPolicy);

        // Each call first removes any appender from an earlier configuration, so reapplying does
        // not stack appenders.
        authenticationFailedLogger = attachFileAppender(fileAppender, "com.hivemq.extensions.ese.access.authentication-failed", writeThrough);
        authenticationSucceededLogger = attachFileAppender(fileAppender, "com.hivemq.extensions.ese.access.authentication-succeeded", writeThrough);
        authorizationSucceededLogger = attachFileAppender(fileAppender, "com.hivemq.extensions.ese.access.authorization-succeeded", writeThrough);

        // Components start only after wiring, the appender last, since it depends on the started
        // encoder and rolling policy.
        encoder.start();
        rollingPolicy.start();
        fileAppender.start();
    }

    /**
     * DEBUG level is required because every access entry is written with debug. Additivity equal
     * to writeThrough decides whether entries also reach parent appenders such as the main log.
     */
    private @NotNull Logger attachFileAppender(final @NotNull RollingFileAppender<ILoggingEvent> appender,
                                               final @NotNull String name,
                                               final boolean writeThrough) {

        final ch.qos.logback.classic.Logger fileLogger = prepareLogger(name);
        fileLogger.addAppender(appender);
        fileLogger.setLevel(Level.DEBUG);
        fileLogger.setAdditive(writeThrough);
        return fileLogger;
    }

    /**
     * The cast requires logback to be the SLF4J binding; another binding would make it fail with a
     * ClassCastException.
     */
    private @NotNull ch.qos.logback.classic.Logger prepareLogger(final @NotNull String name) {

        final ch.qos.logback.classic.Logger logger = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(name);
        final Appender<ILoggingEvent> formerAppender = logger.getAppender(getClass().getName());
        if (formerAppender != null) {
            formerAppender.stop();
            logger.detachAppender(formerAppender);
        }
        // Additivity is reset to true so the logger passes events to its parents again unless
        // attachFileAppender overrides it; the level is not changed here.
        logger.setAdditive(true);
        return logger;
    }

    /**
     * The work is done synchronously, and the returned future is already complete.
     */
    public @NotNull CompletableFuture<Void> applyConfiguration(final @NotNull SecurityExtensionConfiguration configuration) {

        final AccessLogEntity config = configuration.getAccessLogEntity();
        if (config.isEnabled()) {
            // Example: subFolder "access" and fileName "access" give home/log/access/access.log.
            final File logFolder = new File(new File(this.hivemqHome, "log"), config.getSubFolder());

            generalLogger.info("Access log is written to {}.", new File(logFolder, config.getFileName() + ".log").getAbsolutePath());

            configureFileLogging(logFolder, config.getFileName(), config.isWriteThrough());
        } else if (config.isWriteThrough()) {
            generalLogger.info("Access log is written to hivemq.log.");

            // No file appender is attached; entries reach parent appenders only through
            // additivity, and whether debug passes depends on the logger's existing level.
            this.authenticationFailedLogger = prepareLogger("com.hivemq.extensions.ese.access.authentication-failed");
            this.authenticationSucceededLogger = prepareLogger("com.hivemq.extensions.ese.access.authentication-succeeded");
            this.authorizationSucceededLogger = prepareLogger("com.hivemq.extensions.ese.access.authorization-succeeded");
        } else {
            generalLogger.warn("Access log was explicitly disabled in the Enterprise Security Extension configuration.");

            // Any file appender from an earlier configuration is stopped and detached.
            prepareLogger("com.hivemq.extensions.ese.access.authentication-failed");
            prepareLogger("com.hivemq.extensions.ese.access.authentication-succeeded");
            prepareLogger("com.hivemq.extensions.ese.access.authorization-succeeded");
            // The no-operation logger drops all output, but logFailure and the success methods
            // still increment their counters.
            this.authenticationFailedLogger = NOPLogger.NOP_LOGGER;
            this.authenticationSucceededLogger = NOPLogger.NOP_LOGGER;
            this.authorizationSucceededLogger = NOPLogger.NOP_LOGGER;
        }
        return CompletableFuture.completedFuture(null);
    }
}
