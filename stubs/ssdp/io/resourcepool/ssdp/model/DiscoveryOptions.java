// Small stand-in for the ssdp-client members this project calls, written from the callers; not the library.
package io.resourcepool.ssdp.model;

public class DiscoveryOptions {
    private Long intervalBetweenRequests;
    private int maxWaitTimeSeconds = 3;
    private String userAgent;

    /** Milliseconds between two M-SEARCH; null sends one only. */
    public Long getIntervalBetweenRequests() {
        return intervalBetweenRequests;
    }

    /** The MX header. */
    public int getMaxWaitTimeSeconds() {
        return maxWaitTimeSeconds;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private final DiscoveryOptions o = new DiscoveryOptions();

        public Builder intervalBetweenRequests(Long ms) {
            o.intervalBetweenRequests = ms;
            return this;
        }

        public Builder maxWaitTimeSeconds(int s) {
            o.maxWaitTimeSeconds = s;
            return this;
        }

        public Builder userAgent(String ua) {
            o.userAgent = ua;
            return this;
        }

        public DiscoveryOptions build() {
            return o;
        }
    }
}
