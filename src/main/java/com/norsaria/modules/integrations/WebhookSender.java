package com.norsaria.modules.integrations;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

/**
 * Minimal Discord webhook POST sender with a per-webhook queue.
 *
 * <p>HTTP 429 responses are honoured using the retry hint Discord returns.
 * Messages are sent from a single daemon thread, never Bukkit's main thread.
 */
final class WebhookSender {

    private static final int MAX_ATTEMPTS = 3;

    private static final class Job {
        final String json;
        int attempts;

        Job(String json) {
            this.json = json;
        }
    }

    private final Logger logger;
    private final HttpClient client;
    private final Duration timeout;
    private final long gapMillis;
    private final int maxQueue;
    private final String userAgent;

    /** Webhook URL to its pending messages, in order. */
    private final Map<String, Deque<Job>> queues = new HashMap<>();
    /** Webhook URL to the earliest millisecond it may be called again. */
    private final Map<String, Long> nextAllowed = new HashMap<>();
    /** Webhook URL to the last time we warned about it, for warning throttle. */
    private final Map<String, Long> lastWarning = new HashMap<>();

    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "NorsaRia-Discord");
        thread.setDaemon(true);
        return thread;
    });

    WebhookSender(Logger logger, String userAgent, Duration timeout, long gapMillis, int maxQueue) {
        this.logger = logger;
        this.userAgent = userAgent;
        this.timeout = timeout;
        // Never less than 100 ms between sends to one webhook, for example a configured 0 becomes
        // 100.
        this.gapMillis = Math.max(100, gapMillis);
        // At least 1, so submit always keeps the newest message.
        this.maxQueue = Math.max(1, maxQueue);
        this.client = HttpClient.newBuilder()
            .connectTimeout(timeout)
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();
        // With a fixed delay, a slow send postpones the next tick instead of overlapping it. Each
        // tick sends at most one message per webhook.
        executor.scheduleWithFixedDelay(this::tick, 250, 100, TimeUnit.MILLISECONDS);
    }

    /** Queues a JSON payload for delivery. Safe to call from any thread. */
    void submit(String webhookUrl, String json) {
        // This lock guards both queues and nextAllowed; lastWarning has its own lock.
        synchronized (queues) {
            Deque<Job> queue = queues.computeIfAbsent(webhookUrl, url -> new ArrayDeque<>());
            // A loop rather than a single poll, because requeue adds to the front without checking
            // maxQueue and can leave a queue above the limit.
            while (queue.size() >= maxQueue) {
                queue.pollFirst(); // drop the oldest to stay within memory bounds
            }
            queue.addLast(new Job(json));
        }
    }

    /** Best-effort graceful flush for shutdown, never exceeding {@code maxMillis}. */
    void shutdown(long maxMillis) {
        // shutdownNow also drops pending ticks, so after the wait below only this thread touches
        // the queues and jobs.
        executor.shutdownNow(); // interrupts an in-flight send so it cannot run past the deadline
        try {
            executor.awaitTermination(Math.min(2000, maxMillis), TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return;
        }
        // The drain deadline is counted from here, after the executor wait.
        long deadline = System.currentTimeMillis() + maxMillis;
        while (System.currentTimeMillis() < deadline && sendNext(deadline)) {
            // keep draining in the foreground for a bit, then give up
        }
        synchronized (queues) {
            // Anything still queued at the deadline is discarded.
            queues.clear();
        }
        client.shutdownNow();
    }

    private void tick() {
        // Catches Throwable because an exception escaping a scheduleWithFixedDelay task cancels
        // every later run, which would stop all delivery.
        try {
            sendNext(0);
        } catch (Throwable t) {
            logger.warning("[Discord] Webhook worker error: " + t);
        }
    }

    /**
     * Sends at most one queued message from each webhook whose rate-limit window
     * has elapsed. Returns true if any queue still has messages.
     */
    private boolean sendNext(long deadline) {
        // Keyed by URL, so each webhook contributes at most one job per pass.
        Map<String, Job> batch = new HashMap<>();
        boolean anyLeft = false;
        long now = System.currentTimeMillis();

        synchronized (queues) {
            for (Map.Entry<String, Deque<Job>> entry : queues.entrySet()) {
                if (entry.getValue().isEmpty()) {
                    continue;
                }
                anyLeft = true;
                // A webhook never sent to has no entry and may be called at once.
                long allowed = nextAllowed.getOrDefault(entry.getKey(), 0L);
                if (allowed > now) {
                    continue;
                }
                // The job is removed before sending; every retry path puts it back at the front so
                // it stays ahead of newer messages.
                batch.put(entry.getKey(), entry.getValue().pollFirst());
            }
        }

        if (!anyLeft) {
            return false;
        }
        // Only a shutdown flush passes a deadline. There it sleeps 50 ms while every queue is
        // rate-limited; ticks rely on the 100 ms schedule instead.
        if (batch.isEmpty() && deadline > 0) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
            return true;
        }

        // During a shutdown flush, cap each request at the time left before the
        // deadline, with a 250 ms floor so a send still has a chance to finish.
        Duration requestTimeout = timeout;
        if (deadline > 0) {
            requestTimeout = Duration.ofMillis(
                    Math.max(250, Math.min(timeout.toMillis(), deadline - now)));
        }

        Duration limit = requestTimeout;
        // Sends run one after another on the calling thread.
        batch.forEach((url, job) -> send(url, job, limit));
        return true;
    }

    private void send(String url, Job job, Duration timeoutLimit) {
        HttpResponse<String> response;
        // Taken before the request, so rate-limit waits are measured from when the send started.
        long now = System.currentTimeMillis();
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                .timeout(timeoutLimit)
                .header("Content-Type", "application/json")
                .header("User-Agent", userAgent)
                .POST(HttpRequest.BodyPublishers.ofString(job.json, StandardCharsets.UTF_8))
                .build();
            response = client.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            requeue(url, job);
            return;
        } catch (Exception e) {
            // Network failure: back off a bit and retry a few times.
            retry(url, job, 5000, "network error: " + e.getMessage());
            return;
        }

        int status = response.statusCode();
        // A 429 does not count toward MAX_ATTEMPTS, so a rate-limited message is requeued until it
        // goes through or shutdown clears it.
        if (status == 429) {
            long wait = retryAfter(response);
            synchronized (queues) {
                nextAllowed.put(url, now + wait);
            }
            requeue(url, job);
            return;
        }
        if (status >= 500) {
            retry(url, job, 5000, "Discord returned HTTP " + status);
            return;
        }

        // Not retried. Honour the standard rate-limit headers when present.
        long next = now + gapMillis;
        String remaining = response.headers().firstValue("X-RateLimit-Remaining").orElse(null);
        // Only when the bucket is exhausted. For example, a Reset-After of "1.5" with a 300 ms gap
        // gives next = now + 1500.
        if ("0".equals(remaining)) {
            next = Math.max(next, now + secondsHeader(response, "X-RateLimit-Reset-After", gapMillis));
        }
        synchronized (queues) {
            nextAllowed.put(url, next);
        }

        if (status >= 400) {
            warn(url, "Discord rejected a webhook message (HTTP " + status + "): "
                + shorten(response.body())
                + (status == 401 || status == 404 ? " – check the webhook URL." : ""));
        }
    }

    /**
     * With MAX_ATTEMPTS 3, the first two failures requeue after the delay and the third drops the
     * message, so a message is tried at most three times.
     */
    private void retry(String url, Job job, long delay, String reason) {
        job.attempts++;
        if (job.attempts >= MAX_ATTEMPTS) {
            warn(url, "Dropped a webhook message after " + MAX_ATTEMPTS + " tries (" + reason + ")");
            return;
        }
        synchronized (queues) {
            // This replaces any wait set earlier by rate-limit headers.
            nextAllowed.put(url, System.currentTimeMillis() + delay);
        }
        requeue(url, job);
    }

    private void requeue(String url, Job job) {
        synchronized (queues) {
            queues.computeIfAbsent(url, key -> new ArrayDeque<>()).addFirst(job);
        }
    }

    private static long retryAfter(HttpResponse<String> response) {
        try {
            JsonObject body = JsonParser.parseString(response.body()).getAsJsonObject();
            if (body.has("retry_after")) {
                // retry_after is in seconds as a decimal. 0.4 gives 400 ms, and anything under 250
                // ms is raised to 250.
                return Math.max(250, (long) (body.get("retry_after").getAsDouble() * 1000));
            }
        } catch (Exception ignored) {
            // fall through to the Retry-After header
        }
        // Used when the body is not JSON or has no retry_after; a missing header means 2000 ms.
        return Math.max(250, secondsHeader(response, "Retry-After", 2000));
    }

    private static long secondsHeader(HttpResponse<String> response, String header, long fallback) {
        String value = response.headers().firstValue(header).orElse(null);
        if (value == null) {
            return fallback;
        }
        try {
            // Seconds, fractions allowed: "2" gives 2000 ms, "0.75" gives 750.
            return (long) (Double.parseDouble(value) * 1000);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private void warn(String url, String message) {
        long now = System.currentTimeMillis();
        synchronized (lastWarning) {
            Long last = lastWarning.get(url);
            // At most one warning per webhook per minute; the others are dropped silently.
            if (last != null && now - last < 60_000) {
                return;
            }
            lastWarning.put(url, now);
        }
        logger.warning("[Discord] " + message);
    }

    private static String shorten(String body) {
        if (body == null) {
            return "";
        }
        String flat = body.replace('\n', ' ');
        // Newlines are flattened to keep the log entry on one line; bodies over 200 chars are cut
        // and end in "...".
        return flat.length() > 200 ? flat.substring(0, 200) + "..." : flat;
    }
}
