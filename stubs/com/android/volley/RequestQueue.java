// Stand-in for VolleyPlus's RequestQueue: sends requests over HTTP on a worker thread, answers on the main thread.
package com.android.volley;

import android.os.Handler;
import android.os.Looper;

import com.android.volley.error.VolleyError;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs each request at once on a shared daemon thread pool, with no start() step, cache or retry,
 * and posts its answer or error to the main thread unless it was canceled; unlike Volley, every
 * error is a plain VolleyError and every body is read as UTF-8.
 */
public class RequestQueue {

    // The requests added to this queue and not yet answered, which cancelAll looks through.
    private final Set<Request<?>> mCurrentRequests = Collections.synchronizedSet(new HashSet<Request<?>>());
    private static final ExecutorService sExecutor = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "volley-network");
            t.setDaemon(true);
            return t;
        }
    });

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public <T> Request<T> add(final Request<T> request) {
        mCurrentRequests.add(request);
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (request.isCanceled()) {
                    mCurrentRequests.remove(request);
                    return;
                }
                T response = null;
                VolleyError error = null;
                try {
                    response = request.parseResponse(perform(request));
                } catch (VolleyError e) {
                    error = e;
                } catch (Exception e) {
                    error = new VolleyError(e);
                }
                final T result = response;
                final VolleyError failure = error;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mCurrentRequests.remove(request);
                        if (request.isCanceled()) return;
                        if (failure == null) {
                            request.deliverResponse(result);
                        } else {
                            request.deliverError(failure);
                        }
                    }
                });
            }
        });
        return request;
    }

    public void cancelAll(Object tag) {
        synchronized (mCurrentRequests) {
            for (Request<?> request : mCurrentRequests) {
                if (request.getTag() == tag) request.cancel();
            }
        }
    }

    private static String perform(Request<?> request) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(request.getUrl()).openConnection();
        try {
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            // Methods other than POST go out as GET here, while Volley sends PUT, DELETE and the
            // rest as named.
            conn.setRequestMethod(request.getMethod() == Request.Method.POST ? "POST" : "GET");
            for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                conn.setRequestProperty(header.getKey(), header.getValue());
            }
            byte[] body = request.getMethod() == Request.Method.POST ? request.getBody() : null;
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", request.getBodyContentType());
                conn.setFixedLengthStreamingMode(body.length);
                OutputStream out = conn.getOutputStream();
                out.write(body);
                out.close();
            }
            int status = conn.getResponseCode();
            InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) != -1; ) bytes.write(buf, 0, n);
                in.close();
            }
            if (status < 200 || status > 299) {
                throw new VolleyError("Server error " + status + " " + conn.getResponseMessage());
            }
            return bytes.toString("UTF-8");
        } finally {
            conn.disconnect();
        }
    }
}
