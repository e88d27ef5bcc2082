/*
 * Holds one lazily created, process-wide Jardis debug server that is shared through static fields.
 * Port, shutdown port and shutdown password are read only when the server is first built, so
 * setJardisConfiguration must run before the first getInstance call to have any effect. For each
 * debug session the server asks a session factory for a debuggee context, which builds an
 * ExecutionContext from the session's user and env and wraps it in a ProgramCaller. The default
 * callback handlers reload the configuration when a DAP run or LSP session starts.
 */
package com.telbetix.kokos.sdk.rpgle;

import com.telbetix.jardis.core.JardisConsts;
import com.telbetix.jardis.core.JardisSession;
import com.telbetix.jardis.endpoint.JardisServer;
import com.telbetix.jardis.endpoint.JardisServerConfiguration;
import com.telbetix.jardis.jariko.commons.JardisCallbackHandlers;
import com.telbetix.jardis.jariko.commons.OnStartDapSessionResult;
import com.telbetix.jardis.jariko.commons.OnStartLspSessionResult;
import com.telbetix.jardis.jariko.endpoint.Jardis;
import com.telbetix.kokos.sdk.configuration.MicroExecutorBaseConfiguration;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.App;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.KokosUser;
import com.telbetix.kokos.sdk.rpgle.caller.ProgramCaller;
import com.telbetix.kokos.sdk.rpgle.configuration.ConfigurationUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

public class JardisService {

    /**
     * Default port, used unless setJardisConfiguration replaces it before the server is created.
     */
    private static int port = 9091;

    private static int shutdownPort = 9092;

    private static String shutdownPassword = "";

    /**
     * Stays null until the first getInstance call; isJardisCreated and shutdown both test it.
     */
    private static Jardis jardis = null;

    /**
     * Defines how detect the jariko "debuggable" folder of language:
     * - RPG: JASRC
     * Other languages are not supported yet.
     * @see com.telbetix.jardis.core.JardisConsts.LanguageId
     */
    static final Function<JardisConsts.LanguageId, String> PATH_BY_LANGUAGE_ID = languageId -> {
        // RPG is the only language mapped, to the JASRC folder; any other language id throws.
        if (languageId == JardisConsts.LanguageId.RPG) {
            return "JASRC";
        } else {
            throw new IllegalArgumentException(languageId + " not supported yet");
        }
    };

    public static Jardis getInstance(JardisCallbackHandlers jardisCallbackHandlers) throws Exception {
        // The server is built only once; later calls return the same instance and ignore the
        // handlers argument they pass.
        if (jardis == null) {
            JardisServerConfiguration jardisServerConfiguration = new JardisServerConfiguration();
            jardisServerConfiguration.setPort(port);
            jardisServerConfiguration.setShutdownPort(shutdownPort);
            jardisServerConfiguration.setShutdownPassword(shutdownPassword);
            JardisServer jardisServer = new JardisServer(jardisServerConfiguration);
            jardis = new Jardis(
                    jardisServer,
                    (jardisSession) -> {
                        jardisSession.setPathByLanguageId(PATH_BY_LANGUAGE_ID);
                        var context = createDefaultExecutionContext(jardisSession);
                        return JarikoCaller.createJarikoDebugeeContext(new ProgramCaller(new Fun(), context, System.out, null));
                    },
                    null,
                    jardisConfig -> {
                        // A null handlers argument leaves the Jardis configuration with whatever
                        // handlers it already has.
                        if (jardisCallbackHandlers != null) {
                            jardisConfig.setJardisCallbackHandlers(jardisCallbackHandlers);
                        }
                    }
            );
        }
        return jardis;
    }

    private static ExecutionContext createDefaultExecutionContext(JardisSession jardisSession) {
        var kokosUser = new KokosUser();
        kokosUser.setUsername(jardisSession.getUser());
        // A blank env is stored on the user as a null app, but the lookup below still uses the raw
        // env string, so a blank env fails unless the apps map has that key.
        kokosUser.setApp(jardisSession.getEnv().isBlank() ? null : jardisSession.getEnv());

        // An unknown env makes requireNonNull throw a NullPointerException whose message tells the
        // user to fix the env setting in the editor.
        App env = Objects.requireNonNull(
                MicroExecutorBaseConfiguration.getInstance().getApps().get(jardisSession.getEnv()),
                "Environment: " + jardisSession.getEnv() + " does not exist, change Jardis: Env property in in your vscode jardis configuration settings and restart vscode"
        );

        var context = new ExecutionContext();
        context.setUser(kokosUser);
        context.setApp(env);
        return context;
    }

    private static JardisCallbackHandlers createDefaultJardisCallbackHandlers() {
        var jardisCallbackHandlers = new JardisCallbackHandlers();
        jardisCallbackHandlers.onStartDapSession((jardisSession) -> {
            // Only dapRun sessions refresh the reload configuration; other DAP session types just
            // get an empty result.
            if (jardisSession.getSessionType() == JardisSession.SessionType.dapRun) {
                try {
                    ConfigurationUtils.refreshReloadConfiguration(createDefaultExecutionContext(jardisSession));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
            return new OnStartDapSessionResult();
        });
        // Every LSP start refreshes the reload configuration, then returns the micro executor id
        // and the names of all configured environments to the client.
        jardisCallbackHandlers.onStartLspSession((jardisSession) -> {
            try {
                ConfigurationUtils.refreshReloadConfiguration(createDefaultExecutionContext(jardisSession));
                Map<String, Object> data = new HashMap<>();
                data.put("microExecutorId", MicroExecutorBaseConfiguration.getInstance().getMicroExecutorId());
                data.put("environments", MicroExecutorBaseConfiguration.getInstance().getApps().keySet());
                return new OnStartLspSessionResult("", data);
            } catch (Exception e) {
                // Checked exceptions are wrapped, because the callback lambda cannot throw them.
                throw new RuntimeException(e);
            }
        });
        return jardisCallbackHandlers;
    }

    public static Jardis getInstance() throws Exception {
        return getInstance(createDefaultJardisCallbackHandlers());
    }

    /**
     * Does nothing if the server was never created; jardis is not reset to null afterwards.
     */
    public static void shutdown() {
        if (jardis != null) {
            jardis.shutdown();
        }
    }

    public static boolean isJardisCreated() {
        return jardis != null;
    }

    /**
     * Changes only the static values, so an already created server keeps its old ports and
     * password.
     */
    public static void setJardisConfiguration(int port, int shutdownPort, String shutdownPassword) {
        JardisService.port = port;
        JardisService.shutdownPort = shutdownPort;
        JardisService.shutdownPassword = shutdownPassword;
    }
}
