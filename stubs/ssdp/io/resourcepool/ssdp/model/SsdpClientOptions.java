// Small stand-in for the ssdp-client members this project calls, written from the callers; not the library.
package io.resourcepool.ssdp.model;

/** This client neither caches services nor looks them up on its own, so both switches hold already. */
public class SsdpClientOptions {

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        public Builder disableAutoLookup() {
            return this;
        }

        public Builder disableCache() {
            return this;
        }

        public SsdpClientOptions build() {
            return new SsdpClientOptions();
        }
    }
}
