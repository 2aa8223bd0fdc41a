package com.wm.distman.install;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Stand-in for the installer's helper object of proxy auto-config (WPAD) scripts. The update manager
 * rewrites a script's calls of the PAC functions (isInNet, shExpMatch, dateRange, ...) into calls of
 * {@code SAG_DISTMAN_<function>} on an object of this class, which the script creates through
 * {@code new Packages.com.wm.distman.install.Java6Loader()}; each method does what the PAC function of that
 * name does.
 */
public class Java6Loader {

    private static final List<String> DAYS = Arrays.asList("SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT");
    private static final List<String> MONTHS = Arrays.asList("JAN", "FEB", "MAR", "APR", "MAY", "JUN", "JUL", "AUG",
            "SEP", "OCT", "NOV", "DEC");

    public boolean SAG_DISTMAN_isPlainHostName(String host) {
        return host.indexOf('.') < 0;
    }

    public boolean SAG_DISTMAN_dnsDomainIs(String host, String domain) {
        return host.toLowerCase().endsWith(domain.toLowerCase());
    }

    public boolean SAG_DISTMAN_localHostOrDomainIs(String host, String hostdom) {
        return host.equalsIgnoreCase(hostdom) || (host.indexOf('.') < 0 && hostdom.toLowerCase().startsWith(host.toLowerCase() + "."));
    }

    public boolean SAG_DISTMAN_isResolvable(String host) {
        return SAG_DISTMAN_dnsResolve(host) != null;
    }

    public String SAG_DISTMAN_dnsResolve(String host) {
        try {
            return InetAddress.getByName(host).getHostAddress();
        } catch (UnknownHostException e) {
            return null;
        }
    }

    public String SAG_DISTMAN_myIpAddress() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            return "127.0.0.1";
        }
    }

    public int SAG_DISTMAN_dnsDomainLevels(String host) {
        return host.length() - host.replace(".", "").length();
    }

    /** True when the IPv4 address of host, masked, equals the masked pattern. */
    public boolean SAG_DISTMAN_isInNet(String host, String pattern, String mask) {
        String ip = SAG_DISTMAN_dnsResolve(host);
        if (ip == null || !ip.matches("[0-9.]+") || !pattern.matches("[0-9.]+")) {
            return false;
        }
        long m = ipv4(mask);
        return (ipv4(ip) & m) == (ipv4(pattern) & m);
    }

    /** Shell expression match: * is any text, ? one character. */
    public boolean SAG_DISTMAN_shExpMatch(String str, String shexp) {
        StringBuilder regex = new StringBuilder();
        for (char c : shexp.toCharArray()) {
            regex.append(c == '*' ? ".*" : c == '?' ? "." : java.util.regex.Pattern.quote(String.valueOf(c)));
        }
        return str.matches(regex.toString());
    }

    /** weekdayRange(wd1 [, wd2] [, "GMT"]). */
    public boolean SAG_DISTMAN_weekdayRange(Object... args) {
        List<Object> a = values(args);
        int today = now(args).get(Calendar.DAY_OF_WEEK) - 1;
        int d1 = DAYS.indexOf(a.get(0));
        int d2 = a.size() > 1 ? DAYS.indexOf(a.get(1)) : d1;
        return d1 <= d2 ? today >= d1 && today <= d2 : today >= d1 || today <= d2;
    }

    /** timeRange(hour), (hour1, hour2), (h1, m1, h2, m2) or (h1, m1, s1, h2, m2, s2), each with an optional "GMT". */
    public boolean SAG_DISTMAN_timeRange(Object... args) {
        List<Object> a = values(args);
        Calendar now = now(args);
        int secs = now.get(Calendar.HOUR_OF_DAY) * 3600 + now.get(Calendar.MINUTE) * 60 + now.get(Calendar.SECOND);
        if (a.size() == 1) {
            return now.get(Calendar.HOUR_OF_DAY) == num(a.get(0));
        }
        int half = a.size() / 2;
        int[] unit = {3600, 60, 1};
        int from = 0;
        int to = 0;
        for (int i = 0; i < half; i++) {
            from += num(a.get(i)) * unit[i];
            to += num(a.get(half + i)) * unit[i];
        }
        return from <= to ? secs >= from && secs < to : secs >= from || secs < to;
    }

    /** dateRange of days (1-31), months ("JAN") and years, one value or a from-to pair, with an optional "GMT". */
    public boolean SAG_DISTMAN_dateRange(Object... args) {
        List<Object> a = values(args);
        Calendar now = now(args);
        int half = a.size() > 1 && a.size() % 2 == 0 && kinds(a.subList(0, a.size() / 2)).equals(kinds(a.subList(a.size() / 2, a.size())))
                ? a.size() / 2 : a.size();
        List<Object> first = a.subList(0, half);
        String kinds = kinds(first);
        long today = (kinds.contains("y") ? now.get(Calendar.YEAR) * 10000L : 0) + (kinds.contains("m") ? (now.get(Calendar.MONTH) + 1) * 100 : 0)
                + (kinds.contains("d") ? now.get(Calendar.DAY_OF_MONTH) : 0);
        long from = date(first);
        long to = half == a.size() ? from : date(a.subList(half, a.size()));
        return from <= to ? today >= from && today <= to : today >= from || today <= to;
    }

    private static long date(List<Object> values) {
        long v = 0;
        for (Object o : values) {
            v += o instanceof String ? (MONTHS.indexOf(o) + 1) * 100L : num(o) > 31 ? num(o) * 10000L : num(o);
        }
        return v;
    }

    private static String kinds(List<Object> values) {
        StringBuilder k = new StringBuilder();
        for (Object o : values) {
            k.append(o instanceof String ? "m" : num(o) > 31 ? "y" : "d");
        }
        return k.toString();
    }

    private static List<Object> values(Object[] args) {
        List<Object> a = new ArrayList<>(Arrays.asList(args));
        a.remove("GMT");
        return a;
    }

    private static Calendar now(Object[] args) {
        return Arrays.asList(args).contains("GMT") ? Calendar.getInstance(TimeZone.getTimeZone("GMT")) : Calendar.getInstance();
    }

    private static int num(Object o) {
        return o instanceof Number ? ((Number) o).intValue() : Integer.parseInt(o.toString().trim());
    }

    private static long ipv4(String ip) {
        long v = 0;
        for (String part : ip.split("\\.")) {
            v = v * 256 + Integer.parseInt(part);
        }
        return v;
    }
}
