// Stands in for the lock service's database: accounts and tokens, locks, friends, shares, logs,
// fobs and fob-lock links, uploaded pictures, and the rule of who may unlock a lock when. It lives
// for as long as the stand-in server runs.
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

public class Store {
    /** The key a legacy lock or fob has when it leaves the factory (6 bytes, hex). */
    public static final String LEGACY_FACTORY_KEY = "000102030405";
    public static final String V1_LOCK = "1P-1.0";
    public static final String V2_LOCK = "2P-2.8";
    public static final String V1_FOB = "1F-1.0";
    public static final String V2_FOB = "2F-2.8";

    public static class Account {
        public int id;
        public String email, password, firstName = "", lastName = "", picture = "", confirmCode, device;
        public boolean confirmed;
        public List<String> featureFlags = new ArrayList<>();
        public Map<Integer, String> friends = new LinkedHashMap<>(); // friend user id -> nickname
    }

    public static class Lock {
        public int id, ownerId, notification = 1, autoUnlock = 1, battery = -1;
        public String mac, name, version, serial, lockKey = "", sharedLockKey = "", quickClick = "", picture = "";
        public String deviceKey = "", psk = "", unlockCommand = "";
        public TreeMap<Integer, String> fobCodes = new TreeMap<>(); // position -> code read from the lock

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
    public final Map<String, Integer> tokens = new HashMap<>();      // token -> user id
    public final Map<String, Long> tokenExpiry = new HashMap<>();    // token -> epoch seconds
    public final Map<Integer, Lock> locks = new LinkedHashMap<>();
    public final Map<Integer, Share> shares = new LinkedHashMap<>();
    public final Map<Integer, Fob> fobs = new LinkedHashMap<>();
    public final Map<Integer, Link> links = new LinkedHashMap<>();
    public final List<Log> logs = new ArrayList<>();
    public final Map<String, String> lastKeys = new HashMap<>();     // legacy lock MAC -> its key when last removed
    public final Map<String, byte[]> pictures = new HashMap<>();
    public final List<String> mails = new ArrayList<>();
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

    public long now() {
        return clock.millis() / 1000L;
    }

    public static String mac(String mac) {
        return mac == null ? "" : mac.trim().toUpperCase(Locale.US);
    }

    public static String serialFor(String mac) {
        return "SN" + mac(mac).replace(":", "");
    }

    // ---- accounts and tokens ----

    public Account accountByEmail(String email) {
        for (Account a : accounts.values()) {
            if (a.email.equalsIgnoreCase(email == null ? "" : email.trim())) {
                return a;
            }
        }
        return null;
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

    public void mail(String to, String text) {
        String m = "mail to " + to + ": " + text;
        mails.add(m);
        System.out.println("[stub-server] " + m);
    }

    /** A new token for the account; the tokens it had before stop working. */
    public String login(Account a) {
        tokens.values().removeIf(id -> id == a.id);
        tokenExpiry.keySet().retainAll(tokens.keySet());
        String t = randomHex(24);
        tokens.put(t, a.id);
        tokenExpiry.put(t, now() + tokenLifetime);
        return t;
    }

    /** The account of a live token (its lifetime renewed), or null. */
    public Account user(String token) {
        Integer id = token == null ? null : tokens.get(token);
        if (id == null) {
            return null;
        }
        if (tokenExpiry.get(token) < now()) {
            tokens.remove(token);
            tokenExpiry.remove(token);
            return null;
        }
        tokenExpiry.put(token, now() + tokenLifetime);
        return accounts.get(id);
    }

    public void revokeTokens(Account a) {
        tokens.values().removeIf(id -> id == a.id);
        tokenExpiry.keySet().retainAll(tokens.keySet());
    }

    public String tokenOf(Account a) {
        for (Map.Entry<String, Integer> e : tokens.entrySet()) {
            if (e.getValue() == a.id) {
                return e.getKey();
            }
        }
        return null;
    }

    // ---- locks and fobs ----

    public Lock lockByMac(String mac) {
        for (Lock l : locks.values()) {
            if (l.mac.equals(mac(mac))) {
                return l;
            }
        }
        return null;
    }

    public Fob fobByMac(String mac) {
        for (Fob f : fobs.values()) {
            if (f.mac.equals(mac(mac))) {
                return f;
            }
        }
        return null;
    }

    /** The keys a found legacy lock may still have: the last one the service knew, then the factory key. */
    public List<String> keysToTry(String mac) {
        List<String> keys = new ArrayList<>();
        String last = lastKeys.get(mac(mac));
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
        if (f.v2()) {
            f.deviceKey = V2Commands.deviceKey(f.mac);
        }
        fobs.put(f.id, f);
        return f;
    }

    public List<Link> linksOf(Fob f) {
        List<Link> out = new ArrayList<>();
        for (Link k : links.values()) {
            if (k.fobId == f.id) {
                out.add(k);
            }
        }
        return out;
    }

    /** Fob-code positions of a legacy lock that no fob uses. */
    public List<Integer> freePositions(Lock l) {
        List<Integer> free = new ArrayList<>(l.fobCodes.keySet());
        for (Link k : links.values()) {
            if (k.lockId == l.id) {
                free.remove(Integer.valueOf(k.pos));
            }
        }
        return free;
    }

    // ---- shares and the unlock rule ----

    public Share shareFor(Lock l, Account u) {
        for (Share s : shares.values()) {
            if (s.lockId == l.id && s.toUserId == u.id) {
                return s;
            }
        }
        return null;
    }

    /** Whether a share still gives access at all (a one-time share is spent after one unlock). */
    public boolean live(Share s) {
        return s != null && !("onetime".equalsIgnoreCase(s.type) && s.used);
    }

    /**
     * May this user unlock this lock now: the owner always; a "full" share always; a "onetime"
     * share once (consume marks it used); a "custom" share on its dates and weekdays (Sunday
     * first) and, unless all day, between its times, all in the share's time zone.
     */
    public boolean mayUnlock(Account u, Lock l, boolean consume) {
        if (l.ownerId == u.id) {
            return true;
        }
        Share s = shareFor(l, u);
        if (!live(s)) {
            return false;
        }
        if ("full".equalsIgnoreCase(s.type)) {
            return true;
        }
        if ("onetime".equalsIgnoreCase(s.type)) {
            if (consume) {
                s.used = true;
            }
            return true;
        }
        if (!"custom".equalsIgnoreCase(s.type)) {
            return false;
        }
        try {
            ZonedDateTime now = ZonedDateTime.now(clock.withZone(ZoneId.of(s.timeZone)));
            LocalDate today = now.toLocalDate();
            if (today.isBefore(LocalDate.parse(s.startDay)) || today.isAfter(LocalDate.parse(s.endDay))) {
                return false;
            }
            int day = now.getDayOfWeek().getValue() % 7; // Sunday 0 ... Saturday 6
            if (s.days.length() <= day || s.days.charAt(day) != '1') {
                return false;
            }
            if (s.allDay == 1) {
                return true;
            }
            LocalTime t = now.toLocalTime();
            LocalTime start = LocalTime.parse(s.startTime);
            LocalTime end = LocalTime.parse(s.endTime);
            if (start.isAfter(end)) {
                return !t.isBefore(start) || !t.isAfter(end);
            }
            return !t.isBefore(start) && !t.isAfter(end);
        } catch (RuntimeException e) {
            return false;
        }
    }

    // ---- logs and pictures ----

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
        }
        logs.add(g);
        return g;
    }

    public String storePicture(String prefix, String filename, byte[] data) {
        String ext = ".jpg";
        if (filename != null && filename.lastIndexOf('.') > 0) {
            ext = filename.substring(filename.lastIndexOf('.')).toLowerCase(Locale.US);
        }
        String name = prefix + newId() + ext;
        pictures.put(name, data);
        return name;
    }
}
