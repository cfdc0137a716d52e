// Stand-in for the log-service client. No log server can be had, so the records stay local:
// they are kept in memory under their log id, behind the parameters registered for that id.
package com.ksy.statlibrary.log;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LogClient {
    private static LogClient instance;
    private final Map<String, LogParams> params = new HashMap<>();
    private final Map<String, List<String>> records = new HashMap<>();
    private boolean started;

    private LogClient() {
    }

    public static synchronized LogClient getInstance(Context context) {
        if (instance == null) {
            instance = new LogClient();
        }
        return instance;
    }

    public synchronized void addReportParam(LogParams logParams) {
        params.put(logParams.id, logParams);
    }

    public synchronized void start() {
        started = true;
    }

    public synchronized void put(String record, String id, boolean important) {
        List<String> list = records.get(id);
        if (list == null) {
            list = new ArrayList<>();
            records.put(id, list);
        }
        if (important) {
            list.add(0, record);
        } else {
            list.add(record);
        }
    }
}
