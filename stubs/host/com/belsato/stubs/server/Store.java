// Stands in for the lock service's database: accounts and tokens, locks, friends, shares, logs,
// fobs and fob-lock links, uploaded pictures, the rule of who may unlock a lock when, and the pushes
// waiting for each phone. It lives for as long as the stand-in server runs.
package com.belsato.stubs.server;

import com.belsato.stubs.V2Commands;

import java.security.SecureRandom;
import java.time.Clock;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

public class Store {
    /** The key a legacy lock or fob has when it leaves the factory (6 bytes, hex). */
    public static final String LEGACY_FACTORY_KEY = "000102030405";
    public static final String V1_LOCK = "1P-1.0", V2_LOCK = "2P-2.8", V1_FOB = "1F-1.0", V2_FOB = "2F-2.8";

    public static class Account {
        public int id;
        public String email, password, firstName, lastName, picture = "", confirmCode, device;
        public boolean confirmed;
        public List<String> featureFlags = new ArrayList<>();
        public Map<Integer, String> friends = new LinkedHashMap<>(); // friend's user id -> nickname
    }

    public static class Lock {
        public int id, ownerId, notification = 1, autoUnlock = 1, battery = -1;
        public String mac, name, version, serial, lockKey = "", sharedLockKey = "", quickClick = "", picture = "";
        public String deviceKey = "", psk = "", unlockCommand = "";
        public TreeMap<Integer, String> fobCodes = new TreeMap<>(); // position -> fob code read from the lock

        public boolean v2() {
            return !V1_LOCK.equals(version);
        }
    }

    public static class Share {
        public int id, lockId, fromUserId, toUserId, online = 1, allDay = 1, autoUnlock = 1;
        public String role = "user", type = "full", timeZone = "UTC", startTime = "00:00:00", endTime = "23:59:59";
        public String startDay, endDay, days = "1111111";
        public boolean used;
    }

    public static class Fob {
        public int id, ownerId;
        public String mac, name, version, serial, deviceKey = "";

        public boolean v2() {
            return !V1_FOB.equals(version);
        }
    }

    public static class Link {
        public int id, fobId, lockId, pos = -1;
        public String code = "";
    }

    public static class Log {
        public int id, lockId, byUserId, toUserId, battery;
        public String action, dateTime, lockName = "", lockPicture = "", fobName = "";
        public double latitude, longitude;
    }

    public final Map<Integer, Account> accounts = new LinkedHashMap<>();
    public final Map<String, Integer> tokens = new HashMap<>();   // token -> user id
    public final Map<String, Long> expiry = new HashMap<>();      // token -> epoch seconds
    public final Map<Integer, Lock> locks = new LinkedHashMap<>();
    public final Map<Integer, Share> shares = new LinkedHashMap<>();
    public final Map<Integer, Fob> fobs = new LinkedHashMap<>();
    public final Map<Integer, Link> links = new LinkedHashMap<>();
    public final List<Log> logs = new ArrayList<>();
    public final Map<String, String> lastKeys = new HashMap<>();  // legacy lock MAC -> its key when it was removed
    public final Map<String, byte[]> pictures = new HashMap<>();
    public final List<String> mails = new ArrayList<>();
    public final Map<String, List<String>> pushes = new HashMap<>(); // registration id -> pushes not yet delivered
    public Clock clock = Clock.systemUTC();
    public long tokenLifetime = 3600;
    private int nextId = 1;
    private final SecureRandom random = new SecureRandom();

    public int newId() {
        return nextId++;
    }

    public String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return V2Commands.hex(b);
    }

    /** Seconds on the clock for schedules and dates (tests may set it). */
    public long now() {
        return clock.millis() / 1000L;
    }

    /** Seconds on the real clock, for token lifetimes. */
    private static long realNow() {
        return Clock.systemUTC().millis() / 1000L;
    }

    public static String mac(String mac) {
        return mac == null ? "" : mac.trim().toUpperCase(Locale.US);
    }

    public static String serialFor(String mac) {
        return "SN" + mac(mac).replace(":", "");
    }

    public Account accountByEmail(String email) {
        return accounts.values().stream().filter(a -> email != null && a.email.equalsIgnoreCase(email.trim())).findFirst().orElse(null);
    }

    public Account createAccount(String email, String password, String first, String last) {
        Account a = new Account();
        a.id = newId();
        a.email = email.trim();
        a.password = password;
        a.firstName = first == null ? "" : first;
        a.lastName = last == null ? "" : last;
        a.confirmCode = randomHex(8);
        a.featureFlags.add("fwupdate");
        accounts.put(a.id, a);
        return a;
    }

    /** Sending mail: the text is printed on the server's standard output and kept in mails. */
    public void mail(String to, String text) {
        mails.add("mail to " + to + ": " + text);
        System.out.println("[stub-server] mail to " + to + ": " + text);
    }

    /** A push to the phone registered at the account's last login (none if it sent no registration id). */
    public void push(Account a, String message) {
        if (a != null && a.device != null && !a.device.isEmpty()) {
            pushes.computeIfAbsent(a.device, id -> new ArrayList<>()).add(message);
        }
    }

    /** A new token for the account; the tokens it had before stop working. */
    public String login(Account a) {
        revokeTokens(a);
        String t = randomHex(24);
        tokens.put(t, a.id);
        expiry.put(t, realNow() + tokenLifetime);
        return t;
    }

    /** The account of a live token (its lifetime renewed), or null. */
    public Account user(String token) {
        Integer id = token == null ? null : tokens.get(token);
        if (id == null || expiry.get(token) < realNow()) {
            return null;
        }
        expiry.put(token, realNow() + tokenLifetime);
        return accounts.get(id);
    }

    public void revokeTokens(Account a) {
        tokens.values().removeIf(id -> id == a.id);
        expiry.keySet().retainAll(tokens.keySet());
    }

    public String tokenOf(Account a) {
        return tokens.keySet().stream().filter(t -> a != null && tokens.get(t) == a.id).findFirst().orElse(null);
    }

    public Lock lockByMac(String mac) {
        return locks.values().stream().filter(l -> l.mac.equals(mac(mac))).findFirst().orElse(null);
    }

    public Fob fobByMac(String mac) {
        return fobs.values().stream().filter(f -> f.mac.equals(mac(mac))).findFirst().orElse(null);
    }

    /** The keys a found legacy lock may have: its current or last known key, then the factory key. */
    public List<String> keysToTry(String mac) {
        List<String> keys = new ArrayList<>();
        Lock l = lockByMac(mac);
        String last = l != null ? l.lockKey : lastKeys.get(mac(mac));
        if (last != null && !last.isEmpty() && !last.equalsIgnoreCase(LEGACY_FACTORY_KEY)) {
            keys.add(last);
        }
        keys.add(LEGACY_FACTORY_KEY);
        return keys;
    }

    public Lock addLock(Account owner, String mac, String version, String name) {
        Lock l = new Lock();
        l.id = newId();
        l.ownerId = owner.id;
        l.mac = mac(mac);
        l.version = version;
        l.name = name == null ? "" : name;
        l.serial = serialFor(mac);
        if (l.v2()) {
            l.deviceKey = V2Commands.deviceKey(l.mac);
            l.psk = randomHex(16);
            l.unlockCommand = randomHex(4) + l.psk;
        }
        locks.put(l.id, l);
        return l;
    }

    public void removeLock(Lock l) {
        if (!l.v2()) {
            lastKeys.put(l.mac, l.lockKey);
        }
        locks.remove(l.id);
        shares.values().stream().filter(s -> s.lockId == l.id).forEach(s -> push(accounts.get(s.toUserId), "share removed"));
        shares.values().removeIf(s -> s.lockId == l.id);
        links.values().removeIf(k -> k.lockId == l.id);
    }

    public Fob addFob(Account owner, String mac, String version, String name) {
        Fob f = new Fob();
        f.id = newId();
        f.ownerId = owner.id;
        f.mac = mac(mac);
        f.version = version;
        f.name = name == null ? "" : name;
        f.serial = serialFor(mac);
        f.deviceKey = f.v2() ? V2Commands.deviceKey(f.mac) : "";
        fobs.put(f.id, f);
        return f;
    }

    public List<Link> linksOf(Fob f) {
        return links.values().stream().filter(k -> k.fobId == f.id).collect(Collectors.toList());
    }

    /** The fob's link to the lock, made if there is none. */
    public Link link(Fob f, Lock l) {
        for (Link k : linksOf(f)) {
            if (k.lockId == l.id) {
                return k;
            }
        }
        Link k = new Link();
        k.id = newId();
        k.fobId = f.id;
        k.lockId = l.id;
        links.put(k.id, k);
        return k;
    }

    /** Fob-code positions of a legacy lock that no fob uses. */
    public List<Integer> freePositions(Lock l) {
        List<Integer> used = links.values().stream().filter(k -> k.lockId == l.id).map(k -> k.pos).collect(Collectors.toList());
        return l.fobCodes.keySet().stream().filter(p -> !used.contains(p)).collect(Collectors.toList());
    }

    public Share shareFor(Lock l, Account u) {
        return shares.values().stream().filter(s -> s.lockId == l.id && s.toUserId == u.id).findFirst().orElse(null);
    }

    /** Whether a share still gives access at all (a one-time share is spent by one unlock). */
    public boolean live(Share s) {
        return s != null && !("onetime".equalsIgnoreCase(s.type) && s.used);
    }

    /**
     * May this user unlock this lock now: the owner always; a "full" share always; a "onetime"
     * share once (consume spends it); a "custom" share on its dates and weekdays (7 characters,
     * Sunday first) and, unless all day, between its times, all in the share's time zone.
     */
    public boolean mayUnlock(Account u, Lock l, boolean consume) {
        Share s = shareFor(l, u);
        if (l.ownerId == u.id || (live(s) && "full".equalsIgnoreCase(s.type))) {
            return true;
        }
        if (live(s) && "onetime".equalsIgnoreCase(s.type)) {
            s.used |= consume;
            return true;
        }
        if (!live(s) || !"custom".equalsIgnoreCase(s.type)) {
            return false;
        }
        try {
            ZonedDateTime now = ZonedDateTime.now(clock.withZone(ZoneId.of(s.timeZone)));
            LocalDate today = now.toLocalDate();
            int day = now.getDayOfWeek().getValue() % 7;
            if (today.isBefore(LocalDate.parse(s.startDay)) || today.isAfter(LocalDate.parse(s.endDay))
                    || s.days.length() <= day || s.days.charAt(day) != '1') {
                return false;
            }
            if (s.allDay == 1) {
                return true;
            }
            DateTimeFormatter hms = DateTimeFormatter.ofPattern("H:mm[:ss]", Locale.US); // the app sends "9:00:00" as well as "09:00:00"
            LocalTime t = now.toLocalTime(), start = LocalTime.parse(s.startTime, hms), end = LocalTime.parse(s.endTime, hms);
            return start.isAfter(end) ? !t.isBefore(start) || !t.isAfter(end) : !t.isBefore(start) && !t.isAfter(end);
        } catch (RuntimeException e) {
            return false;
        }
    }

    public Log log(String action, Lock l, int byUserId, int toUserId) {
        Log g = new Log();
        g.id = newId();
        g.action = action;
        g.byUserId = byUserId;
        g.toUserId = toUserId;
        g.dateTime = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(ZonedDateTime.now(clock.withZone(ZoneId.of("UTC"))));
        if (l != null) {
            g.lockId = l.id;
            g.lockName = l.name;
            g.lockPicture = l.picture;
            if (action.equals("unlock") && byUserId != l.ownerId && l.notification == 1) {
                push(accounts.get(l.ownerId), accounts.get(byUserId).firstName + " unlocked " + l.name);
            }
        }
        logs.add(g);
        return g;
    }

    public String storePicture(String prefix, String filename, byte[] data) {
        int dot = filename == null ? -1 : filename.lastIndexOf('.');
        String name = prefix + newId() + (dot > 0 ? filename.substring(dot).toLowerCase(Locale.US) : ".jpg");
        pictures.put(name, data);
        return name;
    }
}
