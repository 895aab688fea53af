package com.zoho.logs.common.util.http;

import com.zoho.logs.shaded.org.apache.hc.client5.http.ConnectTimeoutException;
import com.zoho.logs.shaded.org.apache.hc.core5.http.ConnectionClosedException;
import com.zoho.logs.shaded.org.apache.hc.core5.http.NoHttpResponseException;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Retry Policy Configuration
 * 
 * Configures retry behavior for transient failures (network errors, timeouts).
 * Implements exponential backoff with jitter to avoid thundering herd problems.
 * Supports deadline-aware budget checking to prevent retries when time budget is exhausted.
 * 
 */
public class RetryPolicy {
    
    private static final Logger LOGGER = Logger.getLogger(RetryPolicy.class.getName());
    
    // Thread-safe random for jitter calculation (SecureRandom is thread-safe)
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();
    
    // Default configuration
    private static final int DEFAULT_MAX_RETRIES = 3;
    private static final long DEFAULT_INITIAL_DELAY_MS = 100;
    private static final long DEFAULT_MAX_DELAY_MS = 10_000; // 10 seconds
    private static final double DEFAULT_BACKOFF_MULTIPLIER = 2.0;
    private static final double DEFAULT_JITTER_FACTOR = 0.1; // 10% jitter
    /**
     * Immutable; the builder copies it into a HashSet so add and clear work on the copy.
     */
    private static final Set<Integer> DEFAULT_RETRYABLE_STATUS_CODES = 
            Set.of(408, 429, 500, 502, 503, 504);
    private static final long DEFAULT_MIN_BUDGET_MS = 100; // 100ms min for retry attempt
    
    // Configuration
    private final int maxRetries;
    private final long initialDelayMs;
    private final long maxDelayMs;
    private final double backoffMultiplier;
    private final double jitterFactor;
    private final Set<Integer> retryableStatusCodes;
    private final Set<Class<? extends Exception>> retryableExceptions;
    private final boolean retryOnConnectionError;
    private final boolean retryOnTimeout;
    private final long minBudgetMs;
    
    private RetryPolicy(Builder builder) {
        this.maxRetries = builder.maxRetries;
        this.initialDelayMs = builder.initialDelayMs;
        this.maxDelayMs = builder.maxDelayMs;
        this.backoffMultiplier = builder.backoffMultiplier;
        this.jitterFactor = builder.jitterFactor;
        // Copies keep this policy unaffected by later changes to the builder it was built from.
        this.retryableStatusCodes = new HashSet<>(builder.retryableStatusCodes);
        this.retryableExceptions = new HashSet<>(builder.retryableExceptions);
        this.retryOnConnectionError = builder.retryOnConnectionError;
        this.retryOnTimeout = builder.retryOnTimeout;
        this.minBudgetMs = builder.minBudgetMs;
    }
    
    public static Builder builder() {
        return new Builder();
    }
    
    /**
     * Create default retry policy (3 retries, exponential backoff)
     */
    public static RetryPolicy defaultPolicy() {
        return builder().build();
    }
    
    /**
     * Create policy with no retries
     */
    public static RetryPolicy noRetry() {
        // With maxRetries 0, every shouldRetry call with attempt 1 or more returns false.
        return builder().maxRetries(0).build();
    }
    
    /**
     * Create a copy with different max retries
     */
    public RetryPolicy withMaxRetries(int newMaxRetries) {
        // All other settings carry over, and this policy itself is left unchanged.
        return new Builder(this)
                .maxRetries(newMaxRetries)
                .build();
    }
    
    /**
     * Check if an exception is retryable
     */
    public boolean shouldRetry(Exception exception, int currentAttempt) {
        // Attempts are 1-based: with maxRetries 3, failures on attempts 1 to 3 may retry and
        // attempt 4 is final.
        if (currentAttempt > maxRetries) {
            LOGGER.log(Level.FINE, "Max retries ({0}) exceeded", maxRetries);
            return false;
        }
        
        // A null exception is never retryable.
        return isRetryableException(exception);
    }
    
    /**
     * Check if an exception is retryable with deadline awareness
     * Returns false if retry would exceed deadline budget.
     * 
     * @param exception Exception that occurred
     * @param currentAttempt Current attempt number (1-based)
     * @param deadlineMillis Absolute deadline timestamp (0 or negative = no deadline)
     * @return true if retry should be attempted within budget
     */
    public boolean shouldRetry(Exception exception, int currentAttempt, long deadlineMillis) {
        if (!shouldRetry(exception, currentAttempt)) {
            return false;
        }
        // The deadline is checked only after the retry limit and the failure type both allow a
        // retry.
        return hasTimeForRetry(currentAttempt, deadlineMillis);
    }
    
    /**
     * Check if there's enough time budget for another retry attempt.
     * Validates both min budget for the attempt and backoff delay fit.
     * 
     * @param currentAttempt Current attempt number (used for backoff calculation)
     * @param deadlineMillis Absolute deadline timestamp (0 or negative = no deadline)
     * @return true if enough time for retry attempt within deadline
     */
    public boolean hasTimeForRetry(int currentAttempt, long deadlineMillis) {
        // Zero or negative means no deadline, so only the retry limit and the failure type decide.
        if (deadlineMillis <= 0) {
            return true;
        }
        
        // Negative once the deadline has passed, which always fails the check below.
        long remaining = deadlineMillis - System.currentTimeMillis();
        // This draws its own jitter, so the delay checked here is not the one waitBeforeRetry
        // sleeps. The two can differ by at most 2 * jitterFactor * the capped delay.
        long backoffDelay = calculateDelay(currentAttempt);
        // Need time for backoff + min budget for the actual attempt
        long requiredBudget = backoffDelay + minBudgetMs;
        
        // Example with defaults: attempt 2 needs 180 to 220ms of backoff plus 100ms, so 250ms
        // remaining is always refused.
        if (remaining < requiredBudget) {
            LOGGER.log(Level.FINE, 
                    "Insufficient time budget: remaining={0}ms, required={1}ms (backoff={2}ms + minBudget={3}ms)", 
                    new Object[]{remaining, requiredBudget, backoffDelay, minBudgetMs});
            return false;
        }
        return true;
    }
    
    /**
     * Check if an HTTP status code is retryable
     */
    public boolean shouldRetry(int statusCode, int currentAttempt) {
        // Same attempt limit as the exception variant. Only codes in the configured set are
        // retried.
        if (currentAttempt > maxRetries) {
            LOGGER.log(Level.FINE, "Max retries ({0}) exceeded", maxRetries);
            return false;
        }
        
        return retryableStatusCodes.contains(statusCode);
    }
    
    /**
     * Check if an HTTP status code is retryable with deadline awareness
     * Returns false if retry would exceed deadline budget.
     * 
     * @param statusCode HTTP status code
     * @param currentAttempt Current attempt number (1-based)
     * @param deadlineMillis Absolute deadline timestamp (0 or negative = no deadline)
     * @return true if retry should be attempted within budget
     */
    public boolean shouldRetry(int statusCode, int currentAttempt, long deadlineMillis) {
        if (!shouldRetry(statusCode, currentAttempt)) {
            return false;
        }
        return hasTimeForRetry(currentAttempt, deadlineMillis);
    }
    
    /**
     * Calculate delay before next retry attempt.
     * Uses exponential backoff with jitter to prevent thundering herd.
     */
    public long calculateDelay(int attemptNumber) {
        // Calculate exponential backoff
        double delay = initialDelayMs * Math.pow(backoffMultiplier, attemptNumber - 1);
        
        // Cap at max delay
        delay = Math.min(delay, maxDelayMs);
        
        // Add jitter: delay * (1 + random(-jitterFactor, jitterFactor))
        double jitter = delay * jitterFactor * (SECURE_RANDOM.nextDouble() * 2 - 1);
        // Jitter is added after the cap, so the result can exceed maxDelayMs by up to
        // jitterFactor. With defaults, attempt 1 gives 90 to 110ms and attempt 3 gives 400ms, then
        // 360 to 440ms. Attempt 8 gives 12800ms, capped to 10000, then 9000 to 11000ms.
        delay += jitter;
        
        // The cast truncates, and the floor keeps the result non-negative because Thread.sleep
        // rejects negative delays.
        return Math.max(0, (long) delay);
    }
    
    /**
     * Wait before retry attempt.
     * Blocks the current thread for the calculated delay period.
     * 
     * @param attemptNumber The attempt number (1-based)
     */
    public void waitBeforeRetry(int attemptNumber) throws InterruptedException {
        // A fresh jitter is drawn on every call.
        long delayMs = calculateDelay(attemptNumber);
        LOGGER.log(Level.FINE, "Retry attempt {0}, waiting {1}ms", new Object[]{attemptNumber, delayMs});
        // InterruptedException propagates, and Thread.sleep clears the thread's interrupt status
        // when it throws.
        Thread.sleep(delayMs);
    }
    
    /**
     * Check if exception type is retryable.
     * Returns true for connection errors, timeouts, and explicitly configured exception types.
     */
    private boolean isRetryableException(Exception exception) {
        if (exception == null) {
            return false;
        }
        
        // Check connection errors
        if (retryOnConnectionError && isConnectionError(exception)) {
            LOGGER.log(Level.FINE, "Connection error, retryable: {0}", exception.getClass().getSimpleName());
            return true;
        }
        
        // Check timeout errors
        if (retryOnTimeout && isTimeoutError(exception)) {
            LOGGER.log(Level.FINE, "Timeout error, retryable: {0}", exception.getClass().getSimpleName());
            return true;
        }
        
        // A switched-off category is not retried through the configured types either
        if ((!retryOnConnectionError && isConnectionError(exception))
                || (!retryOnTimeout && isTimeoutError(exception))) {
            return false;
        }
        
        // Check explicitly configured exceptions
        for (Class<? extends Exception> retryableType : retryableExceptions) {
            // This set always holds the four Builder defaults. Connection and timeout errors
            // reach this loop only while their switch is on.
            if (retryableType.isInstance(exception)) {
                return true;
            }
        }
        
        // Check cause
        Throwable cause = exception.getCause();
        // Only Exception causes are followed, and an Error cause ends the search. Each level of
        // the chain is tested with the same rules.
        if (cause instanceof Exception) {
            return isRetryableException((Exception) cause);
        }
        
        return false;
    }
    
    /**
     * Check if exception is a connection error
     */
    private boolean isConnectionError(Exception exception) {
        // ConnectException is a SocketException subclass, so the SocketException test covers it as
        // well. The message checks are case-sensitive and catch other IOException types.
        return exception instanceof ConnectException
                || exception instanceof ConnectionClosedException
                || exception instanceof NoHttpResponseException
                || exception instanceof SocketException
                || (exception instanceof IOException && exception.getMessage() != null &&
                    (exception.getMessage().contains("Connection reset") ||
                     exception.getMessage().contains("Connection refused") ||
                     exception.getMessage().contains("Broken pipe")));
    }
    
    /**
     * Check if exception is a timeout error
     */
    private boolean isTimeoutError(Exception exception) {
        // The message match is case-sensitive: "timed out" matches and "Timed out" does not.
        return exception instanceof SocketTimeoutException
                || exception instanceof ConnectTimeoutException
                || (exception instanceof IOException && exception.getMessage() != null &&
                    exception.getMessage().contains("timed out"));
    }
    
    // Getters
    public int getMaxRetries() { return maxRetries; }
    public long getInitialDelayMs() { return initialDelayMs; }
    public long getMaxDelayMs() { return maxDelayMs; }
    public double getBackoffMultiplier() { return backoffMultiplier; }
    /**
     * Returns an immutable copy, so changes to it cannot reach the policy.
     */
    public Set<Integer> getRetryableStatusCodes() { return Set.copyOf(retryableStatusCodes); }
    public long getMinBudgetMs() { return minBudgetMs; }
    
    @Override
    public String toString() {
        return "RetryPolicy{" +
                "maxRetries=" + maxRetries +
                ", initialDelayMs=" + initialDelayMs +
                ", maxDelayMs=" + maxDelayMs +
                ", backoffMultiplier=" + backoffMultiplier +
                ", jitterFactor=" + jitterFactor +
                '}';
    }
    
    /**
     * Builder for RetryPolicy
     */
    public static class Builder {
        private int maxRetries = DEFAULT_MAX_RETRIES;
        private long initialDelayMs = DEFAULT_INITIAL_DELAY_MS;
        private long maxDelayMs = DEFAULT_MAX_DELAY_MS;
        private double backoffMultiplier = DEFAULT_BACKOFF_MULTIPLIER;
        private double jitterFactor = DEFAULT_JITTER_FACTOR;
        private Set<Integer> retryableStatusCodes = new HashSet<>(DEFAULT_RETRYABLE_STATUS_CODES);
        private Set<Class<? extends Exception>> retryableExceptions = new HashSet<>();
        private boolean retryOnConnectionError = true;
        private boolean retryOnTimeout = true;
        private long minBudgetMs = DEFAULT_MIN_BUDGET_MS;
        
        /**
         * Every builder starts with these four types. No method removes entries; they are
         * retryable while the matching connection or timeout switch is on.
         */
        public Builder() {
            // Default retryable exceptions
            this.retryableExceptions.add(ConnectException.class);
            this.retryableExceptions.add(SocketTimeoutException.class);
            this.retryableExceptions.add(NoHttpResponseException.class);
            this.retryableExceptions.add(ConnectionClosedException.class);
        }
        
        /**
         * Create builder from existing policy (for modification)
         */
        Builder(RetryPolicy policy) {
            // The sets are copied, so editing this builder leaves the source policy unchanged.
            this.maxRetries = policy.maxRetries;
            this.initialDelayMs = policy.initialDelayMs;
            this.maxDelayMs = policy.maxDelayMs;
            this.backoffMultiplier = policy.backoffMultiplier;
            this.jitterFactor = policy.jitterFactor;
            this.retryableStatusCodes = new HashSet<>(policy.retryableStatusCodes);
            this.retryableExceptions = new HashSet<>(policy.retryableExceptions);
            this.retryOnConnectionError = policy.retryOnConnectionError;
            this.retryOnTimeout = policy.retryOnTimeout;
            this.minBudgetMs = policy.minBudgetMs;
        }
        
        /**
         * Maximum number of retry attempts (default: 3).
         */
        public Builder maxRetries(int maxRetries) {
            // Negative values are clamped to 0, which disables retries.
            this.maxRetries = Math.max(0, maxRetries);
            return this;
        }
        
        /**
         * Initial delay before first retry (default: 100ms).
         */
        public Builder initialDelay(long delay, TimeUnit unit) {
            this.initialDelayMs = unit.toMillis(delay);
            return this;
        }
        
        /**
         * Initial delay in milliseconds (default: 100ms).
         */
        public Builder initialDelayMs(long delayMs) {
            this.initialDelayMs = delayMs;
            return this;
        }
        
        /**
         * Maximum delay cap for exponential backoff (default: 10s).
         */
        public Builder maxDelay(long delay, TimeUnit unit) {
            this.maxDelayMs = unit.toMillis(delay);
            return this;
        }
        
        /**
         * Maximum delay in milliseconds cap for exponential backoff (default: 10s).
         */
        public Builder maxDelayMs(long delayMs) {
            this.maxDelayMs = delayMs;
            return this;
        }
        
        /**
         * Backoff multiplier for exponential backoff (default: 2.0).
         */
        public Builder backoffMultiplier(double multiplier) {
            // Values below 1 are raised to 1, so the un-jittered delay never shrinks from one
            // attempt to the next.
            this.backoffMultiplier = Math.max(1.0, multiplier);
            return this;
        }
        
        /**
         * Jitter factor for randomization (default: 0.1 = 10% around calculated delay uniformly)
         */
        public Builder jitterFactor(double factor) {
            // Clamped to 0..1. At 1.0, a delay d becomes anywhere from 0 to 2d.
            this.jitterFactor = Math.max(0.0, Math.min(1.0, factor));
            return this;
        }
        
        /**
         * Status codes to retry on (default: 408, 429, 500, 502, 503, 504).
         */
        public Builder retryOnStatus(int... statusCodes) {
            // Adds to the current set, defaults included. Call clearRetryableStatusCodes first to
            // replace them.
            for (int code : statusCodes) {
                this.retryableStatusCodes.add(code);
            }
            return this;
        }
        
        /**
         * Status codes to retry on (default: 408, 429, 500, 502, 503, 504).
         */
        public Builder retryOnStatusCodes(Set<Integer> statusCodes) {
            this.retryableStatusCodes.addAll(statusCodes);
            return this;
        }
        
        /**
         * Clear default retryable status codes.
         */
        public Builder clearRetryableStatusCodes() {
            // Removes everything added so far, so call it before retryOnStatus to keep the new
            // codes.
            this.retryableStatusCodes.clear();
            return this;
        }
        
        /**
         * Add explicitly configured exception type for retry.
         */
        public Builder retryOn(Class<? extends Exception> exceptionType) {
            this.retryableExceptions.add(exceptionType);
            return this;
        }
        
        /**
         * Enable or disable automatic retry on connection errors (default: true).
         */
        public Builder retryOnConnectionError(boolean retry) {
            this.retryOnConnectionError = retry;
            return this;
        }
        
        /**
         * Enable or disable automatic retry on timeout errors (default: true).
         */
        public Builder retryOnTimeout(boolean retry) {
            this.retryOnTimeout = retry;
            return this;
        }
        
        /**
         * Minimum budget required for a retry attempt.
         * Used to prevent retry attempts when insufficient time remains in the deadline.
         */
        public Builder minBudget(long budget, TimeUnit unit) {
            this.minBudgetMs = unit.toMillis(budget);
            return this;
        }
        
        /**
         * Minimum budget in milliseconds required for a retry attempt (default: 100ms).
         */
        public Builder minBudgetMs(long budgetMs) {
            this.minBudgetMs = budgetMs;
            return this;
        }
        
        /**
         * Disable retries (same as maxRetries(0))
         */
        public Builder noRetries() {
            this.maxRetries = 0;
            return this;
        }
        
        public RetryPolicy build() {
            return new RetryPolicy(this);
        }
    }
}
