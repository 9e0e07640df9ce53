package javax.jmdns.impl;

import com.torvilor.avcontroller.discovery.bonjour.BonjourListener;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.noear.solon.annotation.Component;
import org.noear.solon.annotation.Inject;

/**
 * Takes the mDNS responses that BonjourMonitor receives and tells BonjourListener of every
 * service they name. Lives in the jmdns package for the package-private record accessors and
 * ServiceInfoImpl.setServer.
 */
@Component
public class HxJmDNSImpl {

    @Inject
    BonjourListener listener;

    /**
     * Every PTR answer becomes a ServiceInfo with the type and instance name of the service. Its
     * server is set to the IPv4 address of the service's host, taken from the SRV and A records of
     * the same response, or else from the address the response came from. Goodbye records
     * (TTL 0) are skipped.
     */
    public void handleResponse(DNSIncoming msg) {
        Map<String, String> hosts = new HashMap<>();
        Map<String, String> addresses = new HashMap<>();
        for (DNSRecord r : msg.getAllAnswers()) {
            if (r instanceof DNSRecord.Service) {
                hosts.put(r.getKey(), ((DNSRecord.Service) r).getServer().toLowerCase(Locale.ROOT));
            } else if (r instanceof DNSRecord.IPv4Address) {
                addresses.put(r.getKey(), ((DNSRecord.Address) r).getAddress().getHostAddress());
            }
        }
        for (DNSRecord r : msg.getAllAnswers()) {
            if (!(r instanceof DNSRecord.Pointer) || r.getTTL() == 0) {
                continue;
            }
            ServiceInfoImpl info = (ServiceInfoImpl) r.getServiceInfo(false);
            String host = hosts.get(((DNSRecord.Pointer) r).getAlias().toLowerCase(Locale.ROOT));
            String ip = host == null ? null : addresses.get(host);
            if (ip == null && r.getRecordSource() != null) {
                ip = r.getRecordSource().getHostAddress();
            }
            info.setServer(ip == null ? "" : ip);
            listener.serviceAdded(info);
        }
    }
}
