/*
 * Controller for queued updates: it posts updates tagged by code and IP, loads per-key string
 * queues, and can flush or clear them.
 */
package com.calbelix.mobileiq.app.controller;

import java.util.Map;
import java.util.Queue;

public interface QueueController extends Controller {
    public void clear();
    public void postUpdate(int what, String ip, Map<String, Object> params);

    public void loadQueue(Map<String, Queue<String>> tsMap);

    public void flush();
}
