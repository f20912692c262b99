/*
 * Runs network calls for two kinds of targets. Cloud requests go on a shared normal list and a
 * priority list, which three pooled threads drain. Device commands go on a per-device
 * LightpadWorker that owns one thread plus the URL and token looked up when it was created.
 * Callers either block on sendCloud or sendLightpad for a (code, body) pair, or enqueue a
 * QueuedRequest whose ResponseCallback runs on the thread that executed it. Every call goes
 * through the one PlumRequest built in the constructor, and every worker loop runs only while
 * running is true.
 */
package com.syvotro.lightpad.provider;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;

import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Class that manages calls to the Plum APIs (Plum Cloud and local Lightpad Web APIs).  This is
 * a front-end utility class for PlumRequest with methods for managing request queues.
 */
class ApiClient {
    /**
     * Per-device workers keyed by lightpadId. Lookups and inserts happen under a lock on this
     * array, so two concurrent enqueues for a new id create only one worker.
     */
    private final SparseArray<LightpadWorker> workers = new SparseArray<>();
    private SQLiteDatabase database;
    private PlumProvider provider = null;
    private PlumRequest request = null;
    /**
     * Set by the constructor; constructing a second client throws, so only one client and one set
     * of pool threads exist at a time.
     */
    private static ApiClient instance = null;
    /**
     * Checked by every worker loop; volatile so a change made on another thread is seen without
     * holding queueLock.
     */
    private volatile boolean running = false;
    private int lastId = -1;
    /**
     * Both lists are touched only while holding queueLock. Requests leave from index 0, so each
     * list runs first in, first out.
     */
    private final ArrayList<QueuedRequest> normalQueue = new ArrayList<>();
    private final ArrayList<QueuedRequest> priorityQueue = new ArrayList<>();
    private final Object queueLock = new Object();

    interface ResponseCallback {
        void onResponse(int result, final String data);
    }

    ApiClient(final PlumProvider provider, final SQLiteDatabase database) {
        if (instance != null) {
            throw new RuntimeException("New instance of PlumConnectivity created while one already exists");
        }
        instance = this;
        this.provider = provider;
        this.database = database;
        request = new PlumRequest(this.provider);

        // Threads start last, after request is assigned, because they call request as soon as a
        // cloud request is queued.
        startThreads();
    }

    private void startThreads() {
        running = true;

        // Threads 0 and 1 take priority and normal requests; thread 2 takes only priority
        // requests, so a backlog of normal requests never occupies all three threads.
        for (int i = 0; i < 3; ++i) {
            final boolean priority = (i >= 2);  // The last thread only processes priority requests
            Thread thread = new Thread(new RequestWorker(priority));
            thread.start();
        }
    }

    private class RequestWorker implements Runnable {
        private boolean priority;

        RequestWorker(final boolean priority) {
            this.priority = priority;
        }

        /**
         * Returns the head of the priority list if it is not empty, else the head of the normal
         * list for a thread not limited to priority. Priority requests are taken first even by
         * normal threads. Returns null only once running is false.
         */
        private QueuedRequest nextRequest(final boolean priority) {
            QueuedRequest request = null;
            while (running) {
                synchronized (queueLock) {
                    if (priorityQueue.size() > 0) {
                        request = priorityQueue.remove(0);
                        break;
                    } else if (!priority && normalQueue.size() > 0) {
                        request = normalQueue.remove(0);
                        break;
                    } else {
                        try {
                            // The wait releases queueLock and times out after two seconds, so the
                            // loop rechecks running and both lists even when no notify arrives.
                            queueLock.wait(2000);
                        } catch (InterruptedException ie) {
                            // Wait was interrupted - no problem
                        }
                    }
                }
            }

            return request;
        }

        @Override
        public void run() {
            Log.d("PlumConnectivity", "Requester thread started (" + priority + ")");
            while (running) {
                final QueuedRequest request = nextRequest(this.priority);
                if (request != null) {
                    // Runs outside queueLock, so other threads can enqueue and dequeue during the
                    // network call.
                    request.execute();
                }
            }
        }
    }

    /**
     * For making synchronous calls to Cloud APIs.
     */
    Pair<Integer, String> sendCloud(final PlumRequest.CloudEndpoint endpoint, final JSONObject params) {
        return request.sendCloudRequest(endpoint, params);
    }

    Pair<Integer, String> sendLightpad(final PlumRequest.LightpadCommand action, final int houseId,
                                       final String ipAddress, final int port, final JSONObject params) {
        // This overload targets an explicit address with the house access token rather than a
        // stored device address. It returns null for a port below 1024 (for example 80), for a
        // house without a token, or when createHubUrl gives null.
        final String accessToken = LightpadQueries.getHouseAccessToken(database, houseId);
        if (port < 1024 || accessToken == null) {
            return null;
        }

        final Pair<URL, String> urlPair = LightpadQueries.createHubUrl(ipAddress, port, accessToken);
        if (urlPair == null) {
            return null;
        }
        return request.sendLightpadRequest(action, urlPair.first, urlPair.second, params);
    }

    /**
     * For making synchronous calls to the Lightpad APIs
     */
    Pair<Integer, String> sendLightpad(final PlumRequest.LightpadCommand action, final int lightpadId, final JSONObject params) {
        // The address and token are looked up on every call, so a changed stored address takes
        // effect on the next request; an unknown id gives null.
        final Pair<URL, String> addressPair = LightpadQueries.getLightpadAddress(database, lightpadId);

        return addressPair == null ? null :
                request.sendLightpadRequest(action, addressPair.first, addressPair.second, params);
    }

    final String getEnvironment() {
        return request.getEnvironment();
    }
    void setEnvironment(final String environment) {
        request.setEnvironment(environment);
    }

    boolean cancelCloud(final PlumRequest.CloudEndpoint endpoint) {
        // Removes every queued cloud request with a matching endpoint from both lists and returns
        // true if any was removed. A request a thread has already taken still runs and calls back,
        // and requests on device workers are not searched.
        boolean result = false;
        synchronized (queueLock) {
            for (final Iterator<QueuedRequest> iterator = priorityQueue.iterator(); iterator.hasNext(); ) {
                final QueuedRequest request = iterator.next();
                if (request.cloudEndpoint == endpoint) {
                    iterator.remove();
                    result = true;
                }
            }

            for (final Iterator<QueuedRequest> iterator = normalQueue.iterator(); iterator.hasNext(); ) {
                final QueuedRequest request = iterator.next();
                if (request.cloudEndpoint == endpoint) {
                    iterator.remove();
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Queues a request on the dedicated worker of the Lightpad, creating the worker if needed.
     * Returns false if the Lightpad's address is not known.
     */
    boolean enqueueLightpad(final PlumRequest.LightpadCommand command, final int lightpadId,
                            final JSONObject params, final ResponseCallback callback) {
        final QueuedRequest queuedRequest = new QueuedRequest(command, lightpadId, params, callback);
        synchronized (workers) {
            // A worker is created once per id, and the address lookup happens only then. Later
            // requests reuse the URL and token stored in that worker even if the database row
            // changes. False is returned only when no worker exists yet and no address is found.
            LightpadWorker worker = workers.get(lightpadId);
            if (worker == null) {
                final Pair<URL, String> addressPair = LightpadQueries.getLightpadAddress(database, lightpadId);
                if (addressPair == null) {
                    return false;
                }
                worker = new LightpadWorker(addressPair.first, addressPair.second);
                // The thread starts while the workers lock is held, and the worker is stored
                // before the lock is released, so a concurrent enqueue for the same id finds it.
                new Thread(worker).start();
                workers.put(lightpadId, worker);
            }
            worker.enqueue(queuedRequest);
            return true;
        }
    }

    /**
     * Queues a Cloud API request on the priority or the normal queue.
     */
    boolean enqueueCloud(final boolean priority, final PlumRequest.CloudEndpoint endpoint,
                         final JSONObject params, final ResponseCallback callback) {
        final QueuedRequest queuedRequest = new QueuedRequest(endpoint, params, callback);
        synchronized (queueLock) {
            if (priority) {
                priorityQueue.add(queuedRequest);
            }
            else {
                normalQueue.add(queuedRequest);
            }
            // The request is added before notify under the same lock, so the one woken pool thread
            // finds it at the head. The method always returns true.
            queueLock.notify();
            return true;
        }
    }

    /**
     * One unit of queued work. lightpadId stays -1 for cloud requests, and execute() uses that to
     * choose the cloud or the device path.
     */
    private class QueuedRequest {
        PlumRequest.CloudEndpoint cloudEndpoint;
        PlumRequest.LightpadCommand command;
        private JSONObject params;
        private ResponseCallback callback;
        private int lightpadId = -1;

        QueuedRequest(final PlumRequest.CloudEndpoint endpoint, final JSONObject params, final ResponseCallback callback) {
            this.cloudEndpoint = endpoint;
            this.params = params;
            this.callback = callback;
        }

        QueuedRequest(final PlumRequest.LightpadCommand command, int lightpadId, final JSONObject params, final ResponseCallback callback) {
            this.lightpadId = lightpadId;
            this.command = command;
            this.params = params;
            this.callback = callback;
        }

        void execute() {
            final Pair<Integer, String> result;
            if (lightpadId < 0) {
                result = request.sendCloudRequest(cloudEndpoint, params);
            }
            else {
                final Pair<URL, String> pair = LightpadQueries.getLightpadAddress(database, lightpadId);
                if (pair != null) {
                    result = request.sendLightpadRequest(command, pair.first, pair.second, params);
                } else {
                    result = null;
                }
            }
            // When a callback is set it runs exactly once per execution: with the response code
            // and body, or with -1 and null when no result pair was produced.
            if (callback != null) {
                if (result != null) {
                    callback.onResponse(result.first, result.second);
                }
                else {
                    callback.onResponse(-1, null);
                }
            }
        }

        /**
         * Used by LightpadWorker: sends to the worker's fixed URL and token instead of looking the
         * address up again.
         */
        void execute(final URL url, final String token) {
            final Pair<Integer, String> result = request.sendLightpadRequest(command, url, token, params);
            if (callback != null) {
                if (result != null) {
                    callback.onResponse(result.first, result.second);
                }
                else {
                    callback.onResponse(-1, null);
                }
            }
        }

        PlumRequest.LightpadCommand getCommand() { return command; }
    }

    /**
     * An API Client for using Lightpad API calls that uses a dedicated thread for each Lightpad.
     */
    private class LightpadWorker implements Runnable {
        /**
         * Guarded by its own monitor. Priority commands form a block at the front, in arrival
         * order, followed by the rest.
         */
        private final ArrayList<QueuedRequest> queue = new ArrayList<>();
        private final URL url;
        private final String token;

        LightpadWorker(final URL url, final String token) {
            Log.d("PlumConnectivity", "Dedicated Lightpad Thread created: " + url.toString());
            this.url = url;
            this.token = token;
        }

        @SuppressWarnings("fallthrough")
        private void removeDuplicates(final QueuedRequest request) {
            boolean dropDuplicates = false;
            switch (request.getCommand()) {
                case setLogicalLoadLevel:
                case setLightpadGlow:
                case setLogicalLoadGlow:
                case getLogicalLoadConfig:
                case getLogicalLoadMetrics:
                case getLightpadLogsGzipped:
                case getLightpadMetrics:
                case getLightpadWifi:
                    dropDuplicates = true;
                    break;
            }

            if (dropDuplicates) {
                for (final Iterator<QueuedRequest> iterator = queue.iterator(); iterator.hasNext(); ) {
                    final QueuedRequest item = iterator.next();
                    if (item.getCommand() == request.getCommand()) {
                        iterator.remove();
                    }
                }
            }
        }

        /**
         * Only the four set commands count as priority, so writes jump ahead of queued reads and
         * log or metrics fetches.
         */
        private boolean isPriority(final QueuedRequest request) {
            boolean priority = false;
            switch (request.getCommand()) {
                case setLogicalLoadConfig:
                case setLightpadGlow:
                case setLogicalLoadGlow:
                case setLogicalLoadLevel:
                    priority = true;
                    break;
            }
            return priority;
        }

        public void enqueue(final QueuedRequest request) {
            synchronized (queue) {
                if (request.getCommand() == PlumRequest.LightpadCommand.setLogicalLoadLevel
                        || request.getCommand() == PlumRequest.LightpadCommand.setLogicalLoadGlow) {

                    // A newer level or glow value replaces any older one still waiting, so only
                    // the latest value is sent.
                    for (final Iterator<QueuedRequest> iterator = queue.iterator(); iterator.hasNext(); ) {
                        final QueuedRequest item = iterator.next();
                        if (item.getCommand() == request.getCommand()) {
                            iterator.remove();
                        }
                    }
                }

                removeDuplicates(request);

                // Priority requests go ahead of the others, after the priority requests already
                // queued, so they run in the order they were queued.
                if (isPriority(request)) {
                    // Finds the end of the leading priority block. Example: with queue [P1, P2,
                    // N1] and a new priority P3 the scan stops at index 2, giving [P1, P2, P3,
                    // N1]; a non-priority request is simply appended.
                    int index = 0;
                    while (index < queue.size() && isPriority(queue.get(index))) {
                        index++;
                    }
                    queue.add(index, request);
                }
                else {
                    queue.add(request);
                }
                // Wakes this worker's thread if it is waiting on an empty queue.
                queue.notify();
            }
        }

        @Override
        public void run() {
            // Handles one request at a time, so commands to the same device never overlap and run
            // in queue order. The timed wait makes it recheck running every two seconds.
            while (running) {
                QueuedRequest request = null;
                synchronized (queue) {
                    if (queue.size() > 0) {
                        request = queue.remove(0);
                    }
                    else {
                        try {
                            queue.wait(2000);
                        } catch (InterruptedException ie) {}
                    }
                }

                if (request != null) {
                    // Executed after leaving the queue lock, so enqueue is not blocked while the
                    // request is on the network.
                    request.execute(url, token);
                }
            }
        }
    }
}
