// The broker stand-in (a stand-in for the host broker, which can't be had here): does the host's part for one
// extension and no more. It installs the broker's services (Services, EnterpriseServices), starts the extension's
// main class on an extension home, then runs one command a line and prints each outcome:
//   connect <listener> <clientId> [<username> [<password> [<certificate-file>]]]  ("-" = absent)
//       -> authenticated <clientId> [<filter>:<activity>:<qos>:<retain>:<shared>:<group>, ...] | failed <clientId> <reason>
//   cc-login <username> <password>  -> cc authenticated <username> [<sorted permissions>] | cc failed <username>
//   cc-redirect                     -> redirect <url> | cc failed
//   cc-callback <code> <state>      -> cc authenticated <user> [<sorted permissions>] | cc failed
//   disconnect <clientId>           -> disconnected <clientId> | not connected <clientId>
//   stop                            -> stopped
// A disconnect that the extension asks for through the ClientService prints "disconnect requested <clientId>".
// Usage: java -cp <stubs, extension and their dependencies> stubs.broker.BrokerStandIn <extension-home> [<main-class>]
// reads the commands from stdin; the end of input stops the extension as "stop" does.
package stubs.broker;

import com.codahale.metrics.MetricRegistry;
import com.hivemq.extension.sdk.api.ExtensionMain;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extension.sdk.api.auth.SimpleAuthenticator;
import com.hivemq.extension.sdk.api.auth.parameter.TopicPermission;
import com.hivemq.extension.sdk.api.events.client.ClientLifecycleEventListener;
import com.hivemq.extension.sdk.api.events.client.ClientLifecycleEventListenerProvider;
import com.hivemq.extension.sdk.api.parameter.ExtensionInformation;
import com.hivemq.extension.sdk.api.parameter.ExtensionStartInput;
import com.hivemq.extension.sdk.api.parameter.ExtensionStopInput;
import com.hivemq.extension.sdk.api.parameter.ExtensionStopOutput;
import com.hivemq.extension.sdk.api.parameter.ServerInformation;
import com.hivemq.extension.sdk.api.services.EnterpriseServices;
import com.hivemq.extension.sdk.api.services.Services;
import com.hivemq.extension.sdk.api.services.auth.provider.AuthenticatorProvider;
import com.hivemq.extension.sdk.api.services.controlcenter.ControlCenterAuthenticator;
import com.hivemq.extension.sdk.api.services.controlcenter.ControlCenterEnhancedAuthenticator;
import com.hivemq.extension.sdk.api.services.controlcenter.ControlCenterService;
import com.hivemq.extension.sdk.api.services.controlcenter.auth.enhanced.LoginHttpCallback;
import com.hivemq.extension.sdk.api.services.controlcenter.auth.enhanced.LoginHttpCallbackInput;
import com.hivemq.extension.sdk.api.services.controlcenter.auth.enhanced.LoginLoadInput;
import com.hivemq.extension.sdk.api.services.controlcenter.http.HttpQueryParameters;
import com.hivemq.extension.sdk.api.services.controlcenter.http.HttpRequest;
import com.hivemq.extension.sdk.api.services.controlcenter.parameter.ControlCenterAuthInput;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.stream.Collectors;

public class BrokerStandIn {

    public static final @NotNull String DEFAULT_MAIN = "com.hivemq.extensions.security.EnterpriseSecurityMain";
    public static final @NotNull String VERSION = "4.0.0-standin";
    /** Where the control center is reached; the login page and the callback requests go to it. */
    static final @NotNull String CONTROL_CENTER = "http://127.0.0.1:8080/";

    private final @NotNull File extensionHome;
    private final @NotNull File brokerHome;
    private final @NotNull PrintStream out;
    private final @NotNull ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(4);
    private final @NotNull Map<String, Client> connected = new ConcurrentHashMap<>();
    private volatile @Nullable AuthenticatorProvider authenticatorProvider;
    private volatile @Nullable ClientLifecycleEventListenerProvider lifecycleProvider;
    private volatile @Nullable ControlCenterAuthenticator ccAuthenticator;
    private volatile @Nullable ControlCenterEnhancedAuthenticator ccEnhancedAuthenticator;
    /** The started extension; null before a successful start and after stop. */
    private @Nullable ExtensionMain extension;
    private @Nullable LoginHttpCallback callback;
    private long callbackDeadline;

    /** brokerHome null means the extension home's parent; out gets what the extension's requests print. */
    public BrokerStandIn(final @NotNull File extensionHome, final @Nullable File brokerHome, final @NotNull PrintStream out) {
        this.extensionHome = extensionHome.getAbsoluteFile();
        this.brokerHome = brokerHome != null ? brokerHome.getAbsoluteFile() : this.extensionHome.getParentFile();
        this.out = out;
    }

    /** Installs the services, starts the extension; returns "started" or "start prevented: <reason>". */
    public @NotNull String start(final @NotNull String mainClass) throws ReflectiveOperationException {
        Services.metricRegistry = new MetricRegistry();
        Services.extensionExecutorService = executor;
        Services.clientService = this::disconnectClient;
        Services.eventRegistry = provider -> lifecycleProvider = provider;
        Services.securityRegistry = provider -> authenticatorProvider = provider;
        EnterpriseServices.controlCenterService = new ControlCenterService() {
            @Override
            public void setAuthenticator(final @NotNull ControlCenterAuthenticator authenticator) {
                ccAuthenticator = authenticator;
            }

            @Override
            public void setEnhancedAuthenticator(final @NotNull ControlCenterEnhancedAuthenticator authenticator) {
                ccEnhancedAuthenticator = authenticator;
            }
        };
        final ExtensionInformation extensionInformation = () -> extensionHome;
        final ServerInformation serverInformation = new ServerInformation() {
            @Override
            public @NotNull String getVersion() {
                return VERSION;
            }

            @Override
            public @NotNull File getHomeFolder() {
                return brokerHome;
            }
        };
        final ExtensionStartInput input = new ExtensionStartInput() {
            @Override
            public @NotNull ExtensionInformation getExtensionInformation() {
                return extensionInformation;
            }

            @Override
            public @NotNull ServerInformation getServerInformation() {
                return serverInformation;
            }
        };
        final String[] prevented = new String[1];
        final ExtensionMain main = (ExtensionMain) Class.forName(mainClass).getDeclaredConstructor().newInstance();
        main.extensionStart(input, reason -> prevented[0] = reason);
        if (prevented[0] != null) {
            return "start prevented: " + prevented[0];
        }
        extension = main;
        return "started";
    }

    /** Runs one command line and returns its outcome (see the top of this file). */
    public @NotNull String execute(final @NotNull String commandLine) throws Exception {
        final String[] a = commandLine.trim().split("\\s+");
        switch (a[0]) {
            case "connect":
                return connect(a[1], a[2], arg(a, 3), arg(a, 4), arg(a, 5));
            case "cc-login":
                return ccLogin(a[1], a[2]);
            case "cc-redirect":
                return ccRedirect();
            case "cc-callback":
                return ccCallback(a[1], a[2]);
            case "disconnect":
                return drop(a[1]) ? "disconnected " + a[1] : "not connected " + a[1];
            case "stop":
                return stop();
            default:
                return "unknown command: " + commandLine;
        }
    }

    private static @Nullable String arg(final @NotNull String[] a, final int i) {
        return i < a.length && !a[i].equals("-") ? a[i] : null;
    }

    private @NotNull String connect(final @NotNull String listener, final @NotNull String clientId, final @Nullable String username,
                                    final @Nullable String password, final @Nullable String certificateFile) throws Exception {
        X509Certificate certificate = null;
        if (certificateFile != null) {
            try (InputStream in = Files.newInputStream(Path.of(certificateFile))) {
                certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
            }
        }
        final Client client = new Client(listener, clientId, username, password, certificate);
        final AuthenticatorProvider provider = authenticatorProvider;
        // Only a SimpleAuthenticator runs here. The provider's result is cast to one, so an
        // EnhancedAuthenticator ends in a ClassCastException, which main prints as an "error"
        // line. The broker runs enhanced authenticators as well.
        final SimpleAuthenticator authenticator = provider == null ? null : (SimpleAuthenticator) provider.getAuthenticator(client);
        if (authenticator == null) {
            return "failed " + clientId + " no authenticator";
        }
        final Outcome.Connect output = new Outcome.Connect();
        authenticator.onConnect(client, output);
        if (!output.await()) {
            return "failed " + clientId + " " + output.reason;
        }
        // A new connection with a client id in use takes the place of the old one.
        drop(clientId);
        connected.put(clientId, client);
        return "authenticated " + clientId + " " + output.granted.stream().map(BrokerStandIn::describe)
                .collect(Collectors.joining(", ", "[", "]"));
    }

    private static @NotNull String describe(final @NotNull TopicPermission p) {
        return p.topicFilter + ":" + p.activity + ":" + p.qos + ":" + p.retain + ":" + p.sharedSubscription + ":" + p.sharedGroup;
    }

    private @NotNull String ccLogin(final @NotNull String username, final @NotNull String password) throws InterruptedException {
        final ControlCenterAuthenticator authenticator = ccAuthenticator;
        if (authenticator == null) {
            return "cc failed no authenticator";
        }
        final Outcome.Login output = new Outcome.Login();
        authenticator.onLogin(new ControlCenterAuthInput() {
            @Override
            public @NotNull String getUsername() {
                return username;
            }

            @Override
            public @NotNull String getPassword() {
                return password;
            }
        }, output);
        return output.await() ? "cc authenticated " + username + " " + new TreeSet<>(output.granted) : "cc failed " + username;
    }

    private @NotNull String ccRedirect() throws Exception {
        final ControlCenterEnhancedAuthenticator authenticator = ccEnhancedAuthenticator;
        if (authenticator == null) {
            return "cc failed no authenticator";
        }
        final Outcome.Redirect output = new Outcome.Redirect();
        final HttpRequest page = request(CONTROL_CENTER);
        authenticator.onLoginLoad(() -> page, output);
        if (!output.await()) {
            return "cc failed";
        }
        callback = output.callback;
        callbackDeadline = System.nanoTime() + output.callbackTimeout.toNanos();
        return "redirect " + output.url;
    }

    private @NotNull String ccCallback(final @NotNull String code, final @NotNull String state) throws InterruptedException {
        final LoginHttpCallback kept = callback;
        callback = null;
        if (kept == null || System.nanoTime() > callbackDeadline) {
            return "cc failed";
        }
        final HttpRequest request = request(CONTROL_CENTER + "callback?code=" + URLEncoder.encode(code, StandardCharsets.UTF_8)
                + "&state=" + URLEncoder.encode(state, StandardCharsets.UTF_8));
        final LoginHttpCallbackInput input = () -> request;
        final Outcome.Callback output = new Outcome.Callback();
        kept.onRequest(input, output);
        return output.await() ? "cc authenticated " + output.reason + " " + new TreeSet<>(output.granted) : "cc failed";
    }

    /** A control-center request from 127.0.0.1 to url, its query parameters parsed from the url. */
    private static @NotNull HttpRequest request(final @NotNull String url) {
        final Map<String, String> query = new HashMap<>();
        final String raw = URI.create(url).getRawQuery();
        if (raw != null) {
            for (final String pair : raw.split("&")) {
                final String[] kv = pair.split("=", 2);
                query.putIfAbsent(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        final HttpQueryParameters parameters = name -> Optional.ofNullable(query.get(name));
        return new HttpRequest() {
            @Override
            public @NotNull String getUrl() {
                return url;
            }

            @Override
            public @NotNull String getSourceIp() {
                return "127.0.0.1";
            }

            @Override
            public @NotNull HttpQueryParameters getQueryParameters() {
                return parameters;
            }
        };
    }

    /** The ClientService: a disconnect the extension asks for. */
    private @NotNull CompletableFuture<Boolean> disconnectClient(final @NotNull String clientId) {
        out.println("disconnect requested " + clientId);
        return CompletableFuture.completedFuture(drop(clientId));
    }

    /** Ends a connected client's connection and tells its lifecycle listener; false when it wasn't connected. */
    private boolean drop(final @NotNull String clientId) {
        final Client client = connected.remove(clientId);
        if (client == null) {
            return false;
        }
        final ClientLifecycleEventListenerProvider provider = lifecycleProvider;
        final ClientLifecycleEventListener listener = provider == null ? null : provider.getClientLifecycleEventListener(client);
        if (listener != null) {
            // The lifecycle listener hears only of disconnects here, always through onDisconnect,
            // whether the cause is a takeover, a disconnect command or a ClientService request.
            // The broker also calls onMqttConnectionStart and onAuthenticationSuccessful when a
            // client connects. It reports a disconnect through the callback for its cause, such as
            // a server-initiated disconnect or a lost connection.
            listener.onDisconnect(client);
        }
        return true;
    }

    /** Stops the extension (when it started) and shuts the executor down. */
    private @NotNull String stop() {
        final ExtensionMain started = extension;
        extension = null;
        if (started != null) {
            started.extensionStop(new ExtensionStopInput() {
            }, new ExtensionStopOutput() {
            });
        }
        executor.shutdownNow();
        return "stopped";
    }

    public static void main(final @NotNull String[] args) throws Exception {
        final BrokerStandIn broker = new BrokerStandIn(new File(args[0]), null, System.out);
        System.out.println(broker.start(args.length > 1 ? args[1] : DEFAULT_MAIN));
        final BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (broker.extension != null && (line = in.readLine()) != null) {
            if (!line.isBlank()) {
                try {
                    System.out.println(broker.execute(line));
                } catch (final Exception e) {
                    System.out.println("error " + e);
                }
            }
        }
        broker.stop();
    }
}
