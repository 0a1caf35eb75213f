package net.lorletix.essentials.module.skin;

import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.Locale;

/**
 * Checks a skin URL before any request is built: HTTPS only, no userinfo, no
 * local names or private / loopback / link-local address literals, and, when an
 * allow-list is given, only hosts on it (or their subdomains). Purely textual;
 * no DNS lookup is made.
 */
public final class UrlGuard {

    public enum Verdict { OK, BAD_URL, HOST_NOT_ALLOWED }

    public static final int MAX_LENGTH = 512;

    private UrlGuard() {
    }

    public static Verdict check(String url, Collection<String> allowedHosts) {
        // Length is checked on the raw string before trimming, so padding whitespace counts toward
        // the 512 limit.
        if (url == null || url.isBlank() || url.length() > MAX_LENGTH) return Verdict.BAD_URL;
        URI uri;
        try {
            // A malformed string throws URISyntaxException and ends as BAD_URL rather than
            // escaping to the caller.
            uri = new URI(url.trim());
        } catch (Exception notAUri) {
            return Verdict.BAD_URL;
        }
        if (!"https".equalsIgnoreCase(uri.getScheme())) return Verdict.BAD_URL;
        if (uri.getRawUserInfo() != null) return Verdict.BAD_URL; // user:pass@host tricks
        String host = uri.getHost();
        if (host == null || host.isBlank()) return Verdict.BAD_URL;
        host = host.toLowerCase(Locale.ROOT);
        // getHost keeps the brackets on IPv6 literals, e.g. "[::1]"; they are stripped so the
        // address checks see "::1".
        if (host.startsWith("[") && host.endsWith("]")) host = host.substring(1, host.length() - 1);
        if (localName(host) || privateAddress(host)) return Verdict.BAD_URL;
        // An empty or null allow-list means any public HTTPS host passes; blank entries are
        // skipped, so a list of only blanks rejects every host.
        if (allowedHosts != null && !allowedHosts.isEmpty()) {
            for (String allowed : allowedHosts) {
                if (allowed == null || allowed.isBlank()) continue;
                String a = allowed.trim().toLowerCase(Locale.ROOT);
                // The leading dot in the suffix match keeps "evilexample.com" from passing for
                // "example.com".
                if (host.equals(a) || host.endsWith("." + a)) return Verdict.OK;
            }
            return Verdict.HOST_NOT_ALLOWED;
        }
        return Verdict.OK;
    }

    /**
     * Runs before privateAddress; an IPv4 literal contains dots and so is never caught by the
     * single-label rule.
     */
    private static boolean localName(String host) {
        // Reserved local suffixes, plus any single-label name that is not an IPv6 literal.
        while (host.endsWith(".")) host = host.substring(0, host.length() - 1);
        return host.equals("localhost")
                || host.endsWith(".localhost")
                || host.endsWith(".local")
                || host.endsWith(".internal")
                || host.endsWith(".lan")
                || host.endsWith(".home")
                || (!host.contains(".") && !host.contains(":"));
    }

    /** Private / loopback / link-local / multicast / unspecified literals. */
    static boolean privateAddress(String host) {
        if (host.contains(":")) { // IPv6 literal
            String h = host.toLowerCase(Locale.ROOT);
            // Prefix tests are textual, so "::ffff:" rejects every IPv4-mapped form, whatever
            // address it carries.
            return h.equals("::1") || h.equals("::") || h.startsWith("fc") || h.startsWith("fd")
                    || h.startsWith("fe8") || h.startsWith("fe9") || h.startsWith("fea") || h.startsWith("feb")
                    || h.startsWith("::ffff:") || h.startsWith("0:0:0:0:0:0:0:1")
                    || localIpv6(h);
        }
        String[] parts = host.split("\\.");
        // A three-part or five-part dotted name is treated as a hostname and returns false here.
        if (parts.length != 4) return false; // hostname, not a literal — allow-list decides
        int[] b = new int[4];
        for (int i = 0; i < 4; i++) {
            try {
                b[i] = Integer.parseInt(parts[i]);
            } catch (NumberFormatException notAnIp) {
                return false;
            }
            // Integer.parseInt accepts a leading sign, so "-1" parses and is caught here as out of
            // range.
            if (b[i] < 0 || b[i] > 255) return true; // out-of-range octet, never public
        }
        return b[0] == 10
                || b[0] == 127
                || b[0] == 0
                || (b[0] == 172 && b[1] >= 16 && b[1] <= 31)
                || (b[0] == 192 && b[1] == 168)
                || (b[0] == 169 && b[1] == 254)
                || (b[0] == 100 && b[1] >= 64 && b[1] <= 127)
                || b[0] >= 224; // multicast / reserved / broadcast
    }

    /** Parses an IPv6 literal to its bytes so every textual form of it is judged alike. */
    private static boolean localIpv6(String h) {
        try {
            // A zone id names an interface of this machine; only the address itself is judged.
            int zone = h.indexOf('%');
            // Bracketed, so only literal parsing is done and no lookup is made.
            InetAddress ip = InetAddress.getByName("[" + (zone < 0 ? h : h.substring(0, zone)) + "]");
            byte[] a = ip.getAddress();
            // An IPv4-mapped literal comes back as a four-byte address.
            return a.length == 4 || ip.isLoopbackAddress() || ip.isAnyLocalAddress()
                    || ip.isLinkLocalAddress() || (a[0] & 0xfe) == 0xfc;
        } catch (UnknownHostException notAnIp) {
            return false;
        }
    }
}
