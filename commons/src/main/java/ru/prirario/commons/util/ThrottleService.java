/*
 * Limits request rate with a Guava RateLimiter; a non-positive limit disables throttling.
 */
package ru.prirario.commons.util;

import com.google.common.util.concurrent.RateLimiter;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

public class ThrottleService {

    private RateLimiter rateLimiter = null;
    private Duration requestTimeout;

    public ThrottleService(long requestLimitPerSeconds, Duration requestTimeout) {
        this.requestTimeout = requestTimeout;
        // For zero or a negative limit no limiter is created, so throttler() always returns true.
        if (requestLimitPerSeconds > 0l)
            rateLimiter = RateLimiter.create(requestLimitPerSeconds);
    }

    public boolean throttler() {
        if (rateLimiter != null)
            return rateLimiter.tryAcquire(1, requestTimeout.toMillis() / 3, TimeUnit.MILLISECONDS);
        else
            return true;
    }
}
