// The host's part of a rate download: the bank's replacement server on localhost, the network route to it, and WorkManager running its work inline.
package com.garlatro.homefinance;

import android.content.Context;
import android.net.ConnectivityManager;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.SerialExecutor;
import androidx.work.impl.utils.taskexecutor.TaskExecutor;

import com.garlatro.homefinance.main.AppContext;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.concurrent.Executor;

import bank.RatesServer;

import static org.robolectric.Shadows.shadowOf;

final class BankHost {

    /** The hosts the app's rate code names: the bank and the retired quote service. */
    private static final String[] ROUTED = {"www.cbr.ru", "query.yahooapis.com"};
    private static final String PORT = "homefinance.test.bank.port";

    private BankHost() {
    }

    /** Starts the bank's replacement on the rates data file and routes the bank's hosts to it, as the phone's network reaches the bank. */
    static RatesServer start(String dataFile) throws IOException {
        RatesServer server;
        try (InputStream data = BankHost.class.getResourceAsStream(dataFile)) {
            server = new RatesServer(data);
        }
        route();
        System.setProperty(PORT, String.valueOf(server.getPort()));
        // Android has allowed background data since 4.0; Robolectric's default says no.
        shadowOf((ConnectivityManager) AppContext.get().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setBackgroundDataSetting(true);
        return server;
    }

    /** Once per JVM: https to the routed hosts goes to the local server (plain http), any other host as before. */
    private static void route() throws IOException {
        if (System.getProperty(PORT) != null)
            return;
        final URL plainHttps = new URL("https://localhost/");
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) throws IOException {
                for (String host : ROUTED)
                    if (host.equalsIgnoreCase(u.getHost()))
                        return new URL("http", "localhost", Integer.parseInt(System.getProperty(PORT)), u.getFile()).openConnection();
                return new URL(plainHttps, u.toExternalForm()).openConnection();
            }
        });
    }

    /** WorkManager runs enqueued work at once on the calling thread, as the phone's job scheduler would run it later. */
    static void runWorkInline(Context context) {
        Executor inline = Runnable::run;
        SerialExecutor background = new SerialExecutor(inline);
        TaskExecutor tasks = new TaskExecutor() {
            @Override
            public void postToMainThread(Runnable runnable) {
                runnable.run();
            }

            @Override
            public Executor getMainThreadExecutor() {
                return inline;
            }

            @Override
            public void executeOnBackgroundThread(Runnable runnable) {
                runnable.run();
            }

            @Override
            public SerialExecutor getBackgroundExecutor() {
                return background;
            }
        };
        Configuration configuration = new Configuration.Builder()
                .setExecutor(inline)
                .setTaskExecutor(inline)
                .setDefaultProcessName(context.getPackageName())
                .build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(context, configuration, tasks, true));
    }

    /** An application whose WorkManager runs work inline, set up before the app's own onCreate asks for it. */
    public static class InlineWorkApp extends AppContext {
        @Override
        public void onCreate() {
            runWorkInline(this);
            super.onCreate();
        }
    }
}
