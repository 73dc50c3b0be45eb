// Stand-in for the platform's library: subscribes to the variables of a running application.
// The stand-in's running application is its file, read as Java properties in UTF-8:
//
//     Main.Speed=12.5               variable Speed of update thread Main
//     Level=3                       variable Level of every update thread
//     Main.Profile=1,2.5,4          a number array
//     Operator=Jane Smith           a string
//     Main.Modes=[Auto,Manual,Off]  a string array (in square brackets)
//
// "thread.variable" is looked up before "variable", ignoring case. A number is type 1, commas
// between numbers make a number array (3), square brackets a string array (4), anything else is a
// string (2); a variable the file does not hold is bad (0). From start() until close() the client
// reads the file every 500 ms, and when the application is refreshed (RuntimeApp), and hands each
// subscription's variables, in the order asked, to the subscriber for its thread, on a daemon
// thread of its own. While the file cannot be read nothing is handed on.
package com.norsavia.rtengine.remote;

import com.norsavia.design.runtime.ILiveDataSubscriber;
import com.norsavia.design.runtime.RuntimeApp;
import com.norsavia.design.runtime.data.ILiveData;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class LiveDataSubscriberClient {

    private static final long UPDATE_INTERVAL_MS = 500;

    private final File appFile;
    private final LiveDataSubscriptionInfo[] subscriptions;
    private final ILiveDataSubscriber subscriber;
    private final Object lock = new Object();
    private final Runnable refreshHandler = this::refresh;
    private volatile boolean running;
    private boolean refreshed;

    public LiveDataSubscriberClient(File appFile, LiveDataSubscriptionInfo[] subscriptions, ILiveDataSubscriber subscriber) {
        this.appFile = appFile;
        this.subscriptions = subscriptions;
        this.subscriber = subscriber;
    }

    public void start() throws IOException {
        if (!appFile.isFile()) {
            throw new FileNotFoundException("Application " + appFile + " not found");
        }
        running = true;
        RuntimeApp.addRefreshHandler(appFile, refreshHandler);
        Thread thread = new Thread(this::updateLoop, "LiveDataSubscriber-" + appFile.getName());
        thread.setDaemon(true);
        thread.start();
    }

    public void close() {
        running = false;
        RuntimeApp.removeRefreshHandler(appFile, refreshHandler);
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    private void refresh() {
        synchronized (lock) {
            refreshed = true;
            lock.notifyAll();
        }
    }

    private void updateLoop() {
        while (running) {
            publish();
            synchronized (lock) {
                try {
                    if (running && !refreshed) {
                        lock.wait(UPDATE_INTERVAL_MS);
                    }
                } catch (InterruptedException ex) {
                    return;
                }
                refreshed = false;
            }
        }
    }

    private void publish() {
        Map<String, String> values;
        try {
            values = readVariables();
        } catch (IOException ex) {
            return;
        }
        for (LiveDataSubscriptionInfo subscription : subscriptions) {
            if (!running) {
                return;
            }
            List<ILiveData> data = new ArrayList<>();
            for (String variable : subscription.getVariables()) {
                if (variable != null) {
                    String value = values.get((subscription.getThreadName() + "." + variable).toLowerCase());
                    data.add(toLiveData(variable, value != null ? value : values.get(variable.toLowerCase())));
                }
            }
            subscriber.dataUpdated(subscription.getThreadName(), data.toArray(new ILiveData[0]));
        }
    }

    /**
     * The file's properties with their keys in lower case.
     */
    private Map<String, String> readVariables() throws IOException {
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(appFile.toPath(), StandardCharsets.UTF_8)) {
            properties.load(reader);
        }
        Map<String, String> values = new HashMap<>();
        for (String key : properties.stringPropertyNames()) {
            values.put(key.toLowerCase(), properties.getProperty(key));
        }
        return values;
    }

    private static ILiveData toLiveData(String name, String text) {
        if (text == null) {
            return new LiveValue(name, ILiveData.TYPE_BAD, null);
        }
        String trimmed = text.trim();
        if (trimmed.startsWith("[") && trimmed.endsWith("]")) {
            String inner = trimmed.substring(1, trimmed.length() - 1);
            String[] items = inner.isBlank() ? new String[0] : inner.split(",", -1);
            for (int i = 0; i < items.length; i++) {
                items[i] = items[i].trim();
            }
            return new LiveValue(name, ILiveData.TYPE_STRING_ARRAY, items);
        }
        try {
            if (trimmed.contains(",")) {
                String[] items = trimmed.split(",", -1);
                double[] numbers = new double[items.length];
                for (int i = 0; i < items.length; i++) {
                    numbers[i] = Double.parseDouble(items[i].trim());
                }
                return new LiveValue(name, ILiveData.TYPE_NUMBER_ARRAY, numbers);
            }
            return new LiveValue(name, ILiveData.TYPE_NUMBER, Double.valueOf(trimmed));
        } catch (NumberFormatException ex) {
            return new LiveValue(name, ILiveData.TYPE_STRING, text);
        }
    }

    private static class LiveValue implements ILiveData {

        private final String name;
        private final int type;
        private final Object value;

        LiveValue(String name, int type, Object value) {
            this.name = name;
            this.type = type;
            this.value = value;
        }

        @Override
        public String getVariableName() {
            return name;
        }

        @Override
        public int getVariableType() {
            return type;
        }

        @Override
        public Object getValue() {
            return value;
        }
    }
}
