// Small stand-in for the ssdp-client members this project calls, written from the callers; not the library.
package io.resourcepool.ssdp.model;

/** NOTIFY announcement; this stand-in listens for search replies only and never creates one. */
public class SsdpServiceAnnouncement {
}
