// Stand-in for Firebase JobDispatcher's Job and Job.Builder (the library isn't available here).
package com.firebase.jobdispatcher;

/** An immutable job description, made by Job.Builder and handed to FirebaseJobDispatcher.mustSchedule. */
public final class Job implements JobParameters {
    final Class<? extends JobService> service;
    final String tag;
    final int lifetime;
    final boolean replaceCurrent;
    final JobTrigger trigger;
    final RetryStrategy retryStrategy;

    private Job(Builder b) {
        this.service = b.service;
        this.tag = b.tag;
        this.lifetime = b.lifetime;
        this.replaceCurrent = b.replaceCurrent;
        this.trigger = b.trigger;
        this.retryStrategy = b.retryStrategy;
    }

    @Override
    public String getTag() {
        return tag;
    }

    public static final class Builder {
        private Class<? extends JobService> service;
        private String tag;
        private int lifetime = Lifetime.UNTIL_NEXT_BOOT;
        private boolean replaceCurrent;
        /** Default: run as soon as possible. */
        private JobTrigger trigger = new JobTrigger(0, 0);
        private RetryStrategy retryStrategy = RetryStrategy.DEFAULT_EXPONENTIAL;

        Builder() {
        }

        public Builder setService(Class<? extends JobService> service) {
            this.service = service;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setLifetime(int lifetime) {
            this.lifetime = lifetime;
            return this;
        }

        /** When false, scheduling leaves an already pending job with the same tag in place. */
        public Builder setReplaceCurrent(boolean replaceCurrent) {
            this.replaceCurrent = replaceCurrent;
            return this;
        }

        public Builder setTrigger(JobTrigger trigger) {
            this.trigger = trigger;
            return this;
        }

        public Builder setRetryStrategy(RetryStrategy retryStrategy) {
            this.retryStrategy = retryStrategy;
            return this;
        }

        public Job build() {
            // Failures are IllegalArgumentException here; the library's build throws
            // ValidationEnforcer.ValidationException.
            if (service == null) {
                throw new IllegalArgumentException("A job needs a service class");
            }
            // Only null or empty tags are refused; the library's default validator also rejects
            // tags longer than 100 characters.
            if (tag == null || tag.isEmpty()) {
                throw new IllegalArgumentException("A job needs a non-empty tag");
            }
            if (trigger == null || retryStrategy == null) {
                throw new IllegalArgumentException("Trigger and retry strategy must not be null");
            }
            return new Job(this);
        }
    }
}
