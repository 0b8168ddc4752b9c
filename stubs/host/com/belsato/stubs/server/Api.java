// Stands in for the lock service's REST endpoints: every path NokeApiClient posts to, answered
// from the Store with the keys, nesting and types NokeApiClient's handle*Response methods read.
// Errors are {"result":"failure","message":...}; the messages the app tests for are kept exact.
package com.belsato.stubs.server;

import com.belsato.stubs.V2Commands;
import com.belsato.stubs.server.Store.Account;
import com.belsato.stubs.server.Store.Fob;
import com.belsato.stubs.server.Store.Link;
import com.belsato.stubs.server.Store.Lock;
import com.belsato.stubs.server.Store.Log;
import com.belsato.stubs.server.Store.Share;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static com.belsato.stubs.server.Json.dbl;
import static com.belsato.stubs.server.Json.integer;
import static com.belsato.stubs.server.Json.obj;
import static com.belsato.stubs.server.Json.str;
import static java.util.stream.Collectors.toList;

public class Api {
    private static final String NOT_FOUND = "Not found", IN_USE = "Unable to add lock";
    private static final List<String> OPEN = Arrays.asList("login", "user/new", "email/resend/newuser", "password/reset");
    private static final List<String> LOCK_EDITS = Arrays.asList("v1/lock/edit", "v1/lock/edit/quickclick", "editlock",
            "editlockquickclick", "editlockkeys", "v2/lock/edit");

    private final Store db;
    private final String base;
    private Account u;

    /** base: the server's URL as the caller reached it, for picture and confirmation links. */
    public Api(Store db, String base) {
        this.db = db;
        this.base = base;
    }

    private static Map<String, Object> fail(String message, Object... kv) {
        Map<String, Object> m = obj("result", "failure", "message", message);
        m.putAll(obj(kv));
        return m;
    }

    private Map<String, Object> ok(Object... kv) {
        Map<String, Object> m = obj("result", "success", "token", db.tokenOf(u));
        m.putAll(obj(kv));
        return m;
    }

    private String url(String picture) {
        return picture == null || picture.isEmpty() ? "" : base + "pictures/" + picture;
    }

    /** The reply to a POST of path (no slashes around it) by the holder of token, or null for an unknown path. */
    public Map<String, Object> handle(String path, Map<String, Object> q, String token) {
        u = OPEN.contains(path) ? null : db.user(token);
        if (!OPEN.contains(path) && u == null) return fail("Token error");
        if (LOCK_EDITS.contains(path)) return editLock(path, q);
        switch (path) {
            case "login": return login(q);
            case "tokentest": return ok();
            case "user/new": return newUser(q);
            case "email/resend/newuser": return resend(q);
            case "password/update": return updatePassword(q);
            case "password/reset": return resetPassword(q);
            case "updateuserinfo": return updateUserInfo(q);
            case "user/upload/photo": return userPhoto(q);
            case "locks": return locks();
            case "v1/lock/unique": return lockUnique(q, false);
            case "v2/lock/unique": return lockUnique(q, true);
            case "v1/lock/add": return addLock(q, false);
            case "v2/lock/add": return addLock(q, true);
            case "v1/lock/delete": case "v2/lock/delete": return deleteLock(q);
            case "v1/lock/upload/photo": case "v2/lock/upload/photo": return lockPhoto(q);
            case "lock/emptyfobcodes": return emptyFobCodes(q);
            case "v1/lock/addfobcodes": return addFobCodes(q);
            case "v1/lock/unlock": return unlockV1(q);
            case "v2/lock/unlock": return unlockV2(q);
            case "v2/upload": return upload(q);
            case "friends": return friends();
            case "friend/add": return addFriend(q);
            case "friend/delete": return deleteFriend(q);
            case "shares": return shares();
            case "share/add": return addShare(q, false);
            case "v2/share/add": return addShare(q, true);
            case "share/edit": return editShare(q);
            case "share/delete": return deleteShare(q);
            case "log/add": return addLog(q);
            case "logs": return logs(q);
            case "fobs": return fobs();
            case "v1/fob/unique": return fobUnique(str(q, "fobmac", ""));
            case "v2/fob/unique": return fobUnique(str(q, "mac", ""));
            case "v1/fob/add": return addFob(str(q, "fobMac", ""), str(q, "fobName", ""), str(q, "version", Store.V1_FOB));
            case "v2/fob/add": return addFob(str(q, "mac", ""), str(q, "name", ""), str(q, "version", Store.V2_FOB));
            case "v1/fob/delete": case "v2/fob/delete": return deleteFob(q);
            case "v1/fob/addcode": return addFobCode(q);
            case "v2/fob/pair": return pairFob(q);
            case "v2/fob/unpair": return unpairFob(q);
            case "v1/fob/removecode": return removeFobCode(q);
            case "v1/fob/removescodes": return removeFobCodes(q);
            case "v2/fob/sync": return syncFob(q);
            default: return null;
        }
    }

    // ---- account ----

    private Map<String, Object> login(Map<String, Object> q) {
        Account a = db.accountByEmail(str(q, "username", ""));
        if (a == null) return fail("User not found");
        if (!a.password.equals(str(q, "password", null))) return fail("Incorrect password");
        if (!a.confirmed) return fail("Account needs to be confirmed");
        a.device = str(q, "device", a.device);
        db.login(a);
        u = a;
        return ok("data", obj("userId", a.id, "userName", a.email, "firstName", a.firstName, "pictureUrl", a.picture,
                "featureFlags", new ArrayList<>(a.featureFlags), "serverSettings", obj("lowbatterylevel", 20)));
    }

    private void mailConfirmation(Account a) {
        db.mail(a.email, "confirm your account: " + base + "confirm?email=" + a.email + "&code=" + a.confirmCode);
    }

    private Map<String, Object> newUser(Map<String, Object> q) {
        String email = str(q, "email", "").trim(), password = str(q, "password", "");
        if (!email.contains("@")) return fail("A valid email is required");
        if (password.isEmpty()) return fail("A password is required");
        if (db.accountByEmail(email) != null) return fail("Email already in use");
        Account a = db.createAccount(email, password, str(q, "firstName", ""), str(q, "lastName", ""));
        mailConfirmation(a);
        return obj("result", "success", "token", db.login(a), "data", obj("userId", a.id));
    }

    private Map<String, Object> resend(Map<String, Object> q) {
        Account a = db.accountByEmail(str(q, "email", ""));
        if (a == null) return fail("User not found");
        if (a.confirmed) return fail("Account already confirmed");
        mailConfirmation(a);
        return obj("result", "success");
    }

    private Map<String, Object> updatePassword(Map<String, Object> q) {
        if (!u.password.equals(str(q, "oldPassword", null))) return fail("Incorrect password");
        if (str(q, "password", "").isEmpty()) return fail("A password is required");
        u.password = str(q, "password", "");
        return ok();
    }

    private Map<String, Object> resetPassword(Map<String, Object> q) {
        Account a = db.accountByEmail(str(q, "email", ""));
        if (a == null) return fail("User not found");
        a.password = db.randomHex(4).toLowerCase();
        db.revokeTokens(a);
        db.mail(a.email, "your new password is " + a.password);
        return obj("result", "success");
    }

    private Map<String, Object> updateUserInfo(Map<String, Object> q) {
        u.firstName = str(q, "firstName", "").isEmpty() ? u.firstName : str(q, "firstName", "");
        u.lastName = str(q, "lastName", "").isEmpty() ? u.lastName : str(q, "lastName", "");
        return ok();
    }

    private Map<String, Object> userPhoto(Map<String, Object> q) {
        if (!(q.get("uploadfile") instanceof byte[])) return fail("No file uploaded");
        u.picture = db.storePicture("u" + u.id + "-", str(q, "uploadfile.filename", ""), (byte[]) q.get("uploadfile"));
        return ok("filepath", url(u.picture));
    }

    // ---- locks ----

    private Lock ownLock(Map<String, Object> q) {
        Lock l = db.locks.get(integer(q, "lockId", -1));
        return l != null && l.ownerId == u.id ? l : null;
    }

    private Map<String, Object> locks() {
        List<Object> v1 = new ArrayList<>(), v1s = new ArrayList<>(), v2 = new ArrayList<>(), v2s = new ArrayList<>();
        for (Lock l : db.locks.values()) {
            Share s = db.shareFor(l, u);
            if (l.ownerId == u.id && !l.v2()) {
                int free = db.freePositions(l).size();
                v1.add(obj("lockId", l.id, "lockName", l.name, "pictureUrl", url(l.picture), "lockKey", l.lockKey,
                        "quickClick", l.quickClick, "mac", l.mac, "serial", l.serial, "fobCodesRefreshState", free == 0 ? "high" : "none",
                        "fobCodesAvailable", free, "qcCodesRefreshState", "none", "qcCodesAvailable", 0,
                        "notification", l.notification, "battery", l.battery < 0 ? "" : (Object) l.battery));
            } else if (l.ownerId == u.id) {
                v2.add(obj("id", l.id, "name", l.name, "pictureUrl", url(l.picture), "quickClick", l.quickClick, "mac", l.mac,
                        "serial", l.serial, "notification", l.notification, "psk", l.psk, "unlockCommand", l.unlockCommand));
            } else if (db.live(s)) {
                Map<String, Object> m = obj("lockId", l.id, "lockName", l.name, "pictureUrl", url(l.picture), "mac", l.mac,
                        "shareType", s.type, "online", s.online, "allDay", s.allDay, "timeZone", s.timeZone, "startDay", s.startDay,
                        "endDay", s.endDay, "startTime", s.startTime, "endTime", s.endTime, "daysOfTheWeek", s.days);
                m.putAll(l.v2() ? obj("unlockCommand", "", "psk", "") : obj("lockKey", l.sharedLockKey));
                (l.v2() ? v2s : v1s).add(m);
            }
        }
        return ok("data", obj("v1", obj("locks", v1, "sharedLocks", v1s), "v2", obj("locks", v2, "sharedLocks", v2s)));
    }

    private Map<String, Object> lockUnique(Map<String, Object> q, boolean v2) {
        String mac = str(q, "mac", "");
        Lock l = db.lockByMac(mac);
        if (l != null && l.ownerId != u.id) {
            return v2 ? fail(IN_USE, "data", obj("serial", l.serial)) : fail(IN_USE, "serial", l.serial);
        }
        return ok("data", v2 ? obj("serial", Store.serialFor(mac)) : obj("serial", Store.serialFor(mac), "lockKeys", db.keysToTry(mac)));
    }

    private Map<String, Object> addLock(Map<String, Object> q, boolean v2) {
        String mac = str(q, "mac", "");
        Lock l = db.lockByMac(mac);
        if (mac.isEmpty()) return fail("A MAC address is required");
        if (l != null && l.ownerId != u.id) return fail(IN_USE);
        if (l == null) {
            l = db.addLock(u, mac, str(q, "version", v2 ? Store.V2_LOCK : Store.V1_LOCK), str(q, "name", ""));
            db.log("addlock", l, u.id, 0);
        }
        l.name = str(q, "name", l.name);
        l.quickClick = str(q, "quickClick", l.quickClick);
        if (v2) {
            return ok("data", obj("lock", obj("id", l.id, "name", l.name, "pictureUrl", url(l.picture), "quickClick", l.quickClick,
                    "mac", l.mac, "serial", l.serial)));
        }
        l.autoUnlock = integer(q, "autoUnlock", l.autoUnlock);
        l.lockKey = str(q, "lockKey", l.lockKey);
        l.sharedLockKey = str(q, "sharedLockKey", l.sharedLockKey);
        return ok("data", obj("lock", obj("lockId", l.id, "lockName", l.name, "pictureUrl", url(l.picture), "lockKey", l.lockKey,
                "quickClick", l.quickClick, "mac", l.mac, "serial", l.serial,
                "fobCodesRefreshState", db.freePositions(l).isEmpty() ? "high" : "none")));
    }

    /** All edit paths: the fields sent are the lock's new state (keys only through editlockkeys). */
    private Map<String, Object> editLock(String path, Map<String, Object> q) {
        Lock l = ownLock(q);
        if (l == null) return fail(NOT_FOUND);
        l.name = str(q, "name", l.name);
        l.notification = integer(q, "notification", l.notification);
        l.quickClick = str(q, "quickClick", l.quickClick);
        l.autoUnlock = integer(q, "autoUnlock", l.autoUnlock);
        if (path.equals("editlockkeys")) {
            l.lockKey = str(q, "lockKey", l.lockKey);
            l.sharedLockKey = str(q, "sharedLockKey", l.sharedLockKey);
        }
        return ok("request", path);
    }

    /** The owner deletes the lock; a user it is shared with forgets it (the share ends). */
    private Map<String, Object> deleteLock(Map<String, Object> q) {
        Lock l = db.locks.get(integer(q, "lockId", -1));
        Share s = l == null ? null : db.shareFor(l, u);
        if (l == null || (l.ownerId != u.id && s == null)) return fail(NOT_FOUND);
        db.log(l.ownerId == u.id ? "deletelock" : "removeshare", l, u.id, l.ownerId == u.id ? 0 : u.id);
        if (l.ownerId == u.id) {
            db.removeLock(l);
        } else {
            db.shares.remove(s.id);
        }
        return ok();
    }

    private Map<String, Object> lockPhoto(Map<String, Object> q) {
        Lock l = ownLock(q);
        if (l == null) return fail(NOT_FOUND);
        if (!(q.get("uploadfile") instanceof byte[])) return fail("No file uploaded");
        l.picture = db.storePicture("l" + l.id + "-", str(q, "uploadfile.filename", ""), (byte[]) q.get("uploadfile"));
        return ok("filepath", url(l.picture));
    }

    private Map<String, Object> emptyFobCodes(Map<String, Object> q) {
        Lock l = ownLock(q);
        if (l == null) return fail(NOT_FOUND);
        return ok("data", obj("position", db.freePositions(l).stream().map(String::valueOf).collect(toList())));
    }

    /** The fob codes the app read from a legacy lock during its setup. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> addFobCodes(Map<String, Object> q) {
        Lock l = ownLock(q);
        if (l == null || l.v2()) return fail(NOT_FOUND);
        if (!(q.get("lockFobCodes") instanceof List)) return fail("lockFobCodes is required");
        for (Object o : (List<Object>) q.get("lockFobCodes")) {
            Map<String, Object> c = (Map<String, Object>) o;
            l.fobCodes.put(integer(c, "Position", 0), str(c, "Code", "").toUpperCase());
        }
        return ok();
    }

    private Map<String, Object> unlockV1(Map<String, Object> q) {
        Lock l = db.locks.get(integer(q, "lockId", -1));
        if (l == null) return fail(NOT_FOUND);
        return db.mayUnlock(u, l, true) ? ok() : fail("Unable to unlock");
    }

    private Map<String, Object> unlockV2(Map<String, Object> q) {
        String mac = str(q, "mac", ""), session = str(q, "session", "");
        Lock l = db.lockByMac(mac);
        if (l == null) return fail(NOT_FOUND);
        if (!session.matches("[0-9A-Fa-f]{40}")) return fail("Bad session");
        if (!db.mayUnlock(u, l, true)) return fail("Unable to unlock");
        if (!l.v2()) { l.version = Store.V2_LOCK; l.deviceKey = V2Commands.deviceKey(l.mac); } // a legacy lock speaking V2 was updated
        return ok("data", obj("mac", mac, "commands", V2Commands.unlock(l.deviceKey, session, db.now())));
    }

    /** The 0x50 reports V2 locks gave the app (AppController.recordResponse items) become logs. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> upload(Map<String, Object> q) {
        if (!(q.get("data") instanceof List)) return fail("data is required");
        int accepted = 0;
        for (Object o : (List<Object>) q.get("data")) {
            Map<String, Object> s = (Map<String, Object>) o;
            Lock l = db.lockByMac(str(s, "mac", ""));
            V2Commands.Report r = l == null || !l.v2() ? null : V2Commands.readReport(l.deviceKey, str(s, "session", ""), str(s, "response", ""));
            if (r != null) {
                accepted++;
                l.battery = r.battery;
                Log g = db.log(r.event == V2Commands.EVENT_LOCKED ? "locked" : "unlock", l, u.id, 0);
                g.battery = r.battery;
                g.latitude = dbl(s, "latitude", 0);
                g.longitude = dbl(s, "longitude", 0);
            }
        }
        return ok("data", obj("accepted", accepted));
    }

    // ---- friends ----

    private Map<String, Object> friend(Account f) {
        return obj("friendUserId", f.id, "nickname", u.friends.get(f.id), "firstName", f.firstName, "lastName", f.lastName,
                "friendEmail", f.email, "pictureUrl", url(f.picture));
    }

    private Map<String, Object> friends() {
        return ok("data", obj("friends", u.friends.keySet().stream().map(id -> friend(db.accounts.get(id))).collect(toList())));
    }

    private Map<String, Object> addFriend(Map<String, Object> q) {
        Account f = db.accountByEmail(str(q, "friendEmail", ""));
        if (f == null) return fail("User not found");
        if (f.id == u.id) return fail("You cannot add yourself");
        u.friends.put(f.id, str(q, "nickname", "").isEmpty() ? f.firstName : str(q, "nickname", ""));
        return ok("data", obj("friend", friend(f)));
    }

    /** Also ends the shares of this user's locks with that friend. */
    private Map<String, Object> deleteFriend(Map<String, Object> q) {
        int id = integer(q, "friendUserId", -1);
        if (u.friends.remove(id) == null) return fail(NOT_FOUND);
        if (db.shares.values().removeIf(s -> s.toUserId == id && db.locks.get(s.lockId).ownerId == u.id)) {
            db.push(db.accounts.get(id), "share removed");
        }
        return ok();
    }

    // ---- shares ----

    private Map<String, Object> share(Share s) {
        return obj("shareId", s.id, "lockId", s.lockId, "fromUserId", s.fromUserId, "toUserId", s.toUserId, "role", s.role,
                "shareType", s.type, "online", s.online, "allDay", s.allDay, "startTime", s.startTime, "endTime", s.endTime,
                "startDay", s.startDay, "endDay", s.endDay, "timeZone", s.timeZone, "daysOfTheWeek", s.days);
    }

    /** The shares of the locks this user owns. */
    private Map<String, Object> shares() {
        return ok("data", obj("shares", db.shares.values().stream().filter(s -> db.locks.get(s.lockId).ownerId == u.id)
                .map(this::share).collect(toList())));
    }

    private void fill(Share s, Map<String, Object> q) {
        s.role = str(q, "role", s.role);
        s.type = str(q, "shareType", s.type);
        s.timeZone = str(q, "timeZone", s.timeZone);
        s.online = integer(q, "online", s.online);
        s.allDay = integer(q, "allDay", s.allDay);
        s.startTime = str(q, "startTime", s.startTime);
        s.endTime = str(q, "endTime", s.endTime);
        s.days = str(q, "daysOfTheWeek", s.days);
        s.startDay = str(q, "startDay", s.startDay);
        s.endDay = str(q, "endDay", s.endDay);
        s.autoUnlock = integer(q, "autoUnlock", s.autoUnlock);
        s.used = false;
    }

    /** share/add is for "1P-1.0" locks, v2/share/add for the others; the sender must own the lock. */
    private Map<String, Object> addShare(Map<String, Object> q, boolean v2) {
        Lock l = ownLock(q);
        Account to = db.accounts.get(integer(q, "toUserId", -1));
        if (l == null || l.v2() != v2) return fail(NOT_FOUND);
        if (to == null || to.id == u.id) return fail("User not found");
        if (db.shareFor(l, to) != null) return fail("Unable to add share share is already in use");
        Share s = new Share();
        s.id = db.newId();
        s.lockId = l.id;
        s.fromUserId = u.id;
        s.toUserId = to.id;
        s.startDay = LocalDate.now(db.clock).toString();
        s.endDay = LocalDate.now(db.clock).plusYears(50).toString();
        fill(s, q);
        db.shares.put(s.id, s);
        db.log("addshare", l, u.id, to.id);
        db.push(to, l.name + " shared with you");
        return ok("data", obj("share", share(s)));
    }

    private Share ownShare(Map<String, Object> q) {
        Share s = db.shares.get(integer(q, "shareId", -1));
        return s != null && db.locks.get(s.lockId).ownerId == u.id ? s : null;
    }

    private Map<String, Object> editShare(Map<String, Object> q) {
        Share s = ownShare(q);
        if (s == null) return fail(NOT_FOUND);
        fill(s, q);
        db.push(db.accounts.get(s.toUserId), "share changed");
        return ok("data", obj("share", share(s)));
    }

    private Map<String, Object> deleteShare(Map<String, Object> q) {
        Share s = ownShare(q);
        if (s == null) return fail(NOT_FOUND);
        db.shares.remove(s.id);
        db.log("removeshare", db.locks.get(s.lockId), u.id, s.toUserId);
        db.push(db.accounts.get(s.toUserId), "share removed");
        return ok();
    }

    // ---- logs ----

    private Map<String, Object> log(Log g) {
        Account by = db.accounts.get(g.byUserId), to = db.accounts.get(g.toUserId);
        return obj("logId", g.id, "action", g.action, "byUserId", g.byUserId, "byPictureUrl", by == null ? "" : url(by.picture),
                "byNickname", by == null ? "" : by.id == u.id ? "OWNER" : by.firstName, "toUserId", g.toUserId, "toNickname", to == null ? "NONE" : to.firstName,
                "lockId", g.lockId, "lockName", g.lockName, "lockPictureUrl", url(g.lockPicture), "fobName", g.fobName,
                "longitude", g.longitude, "latitude", g.latitude, "dateTime", g.dateTime);
    }

    private Map<String, Object> addLog(Map<String, Object> q) {
        Lock l = db.locks.get(integer(q, "lockId", -1));
        // A friend's unlock log may come after their app forgot the spent one-time share (a log to them, "removeshare", says they had it)
        boolean hadShare = l != null && db.logs.stream().anyMatch(g -> g.lockId == l.id && g.toUserId == u.id);
        if (l == null || (l.ownerId != u.id && db.shareFor(l, u) == null && !hadShare)) return fail(NOT_FOUND);
        Log g = db.log(str(q, "action", ""), l, u.id, integer(q, "toUserId", 0));
        g.battery = integer(q, "battery", 0);
        g.latitude = dbl(q, "latitude", 0);
        g.longitude = dbl(q, "longitude", 0);
        l.battery = g.battery > 0 ? g.battery : l.battery;
        return ok("data", obj("log", log(g)));
    }

    /** Logs after logId that this user made, was the target of, or that happened on a lock this user owns. */
    private Map<String, Object> logs(Map<String, Object> q) {
        int from = integer(q, "logId", 0);
        return ok("data", obj("logs", db.logs.stream().filter(g -> g.id > from && (g.byUserId == u.id || g.toUserId == u.id
                || (db.locks.containsKey(g.lockId) && db.locks.get(g.lockId).ownerId == u.id))).map(this::log).collect(toList())));
    }

    // ---- fobs ----

    private Fob ownFob(Map<String, Object> q) {
        Fob f = db.fobs.get(integer(q, "fobId", -1));
        return f != null && f.ownerId == u.id ? f : null;
    }

    private Map<String, Object> fobs() {
        List<Object> v1 = new ArrayList<>(), v2 = new ArrayList<>();
        for (Fob f : db.fobs.values()) {
            if (f.ownerId != u.id) {
                continue;
            }
            List<Object> ls = new ArrayList<>();
            for (Link k : db.linksOf(f)) {
                Lock l = db.locks.get(k.lockId);
                ls.add(f.v2() ? obj("id", l.id, "name", l.name, "pictureUrl", url(l.picture))
                        : obj("fobLockLinkId", k.id, "lockFobCode", k.code, "lockFobCodePos", k.pos, "lockId", l.id,
                        "lockMac", l.mac, "lockName", l.name, "lockPictureUrl", url(l.picture)));
            }
            (f.v2() ? v2 : v1).add(f.v2() ? obj("fobId", f.id, "fobName", f.name, "mac", f.mac, "serial", f.serial, "links", ls)
                    : obj("fobId", f.id, "fobName", f.name, "fobMac", f.mac, "fobSerial", f.serial, "links", ls));
        }
        return ok("data", obj("v1", obj("fobs", v1), "v2", obj("fobs", v2)));
    }

    private Map<String, Object> fobUnique(String mac) {
        Fob f = db.fobByMac(mac);
        if (f != null && f.ownerId != u.id) return fail(IN_USE, "data", obj("serial", f.serial));
        return ok("data", obj("serial", Store.serialFor(mac)));
    }

    private Map<String, Object> addFob(String mac, String name, String version) {
        Fob f = db.fobByMac(mac);
        if (mac.isEmpty()) return fail("A MAC address is required");
        if (f != null && f.ownerId != u.id) return fail("Unable to add fob");
        if (f == null) {
            f = db.addFob(u, mac, version, name);
            db.log("addfob", null, u.id, 0).fobName = name;
        }
        f.name = name;
        return ok("data", obj("fob", obj("fobId", f.id, "name", f.name, "mac", f.mac, "serial", f.serial)));
    }

    private Map<String, Object> deleteFob(Map<String, Object> q) {
        Fob f = ownFob(q);
        if (f == null) return fail(NOT_FOUND);
        db.fobs.remove(f.id);
        db.links.values().removeIf(k -> k.fobId == f.id);
        return ok();
    }

    /** Gives a legacy fob the next free fob code of a legacy lock; the reply lists every code the fob holds. */
    private Map<String, Object> addFobCode(Map<String, Object> q) {
        Fob f = ownFob(q);
        Lock l = ownLock(q);
        if (f == null || l == null || f.v2() || l.v2()) return fail(NOT_FOUND);
        List<Integer> free = db.freePositions(l);
        Link k = db.link(f, l);
        if (k.pos < 0 && free.isEmpty()) {
            db.links.remove(k.id);
            return fail("No fob codes available on this lock");
        }
        if (k.pos < 0) {
            k.pos = free.get(0);
            k.code = l.fobCodes.get(k.pos);
            db.log("addfobcode", l, u.id, 0).fobName = f.name;
        }
        return ok("data", obj("fob", obj("fobMac", f.mac, "links", db.linksOf(f).stream()
                .map(each -> obj("lockMac", db.locks.get(each.lockId).mac, "lockFobCode", each.code)).collect(toList()))));
    }

    private Map<String, Object> pairFob(Map<String, Object> q) {
        Fob f = ownFob(q);
        Lock l = ownLock(q);
        if (f == null || l == null || !f.v2() || !l.v2()) return fail(NOT_FOUND);
        Link k = db.link(f, l);
        if (k.code.isEmpty()) {
            k.code = V2Commands.fobCode(l.deviceKey, f.mac);
            db.log("addfobcode", l, u.id, 0).fobName = f.name;
        }
        return ok();
    }

    private Map<String, Object> unpairFob(Map<String, Object> q) {
        Fob f = ownFob(q);
        int lockId = integer(q, "lockId", -1);
        if (f == null || !db.links.values().removeIf(k -> k.fobId == f.id && k.lockId == lockId)) return fail(NOT_FOUND);
        db.log("removefobcode", db.locks.get(lockId), u.id, 0).fobName = f.name;
        return ok();
    }

    private Map<String, Object> removeFobCode(Map<String, Object> q) {
        Link k = db.links.get(integer(q, "fobLockLinkId", -1));
        Fob f = k == null ? null : db.fobs.get(k.fobId);
        if (f == null || f.ownerId != u.id) return fail(NOT_FOUND);
        db.links.remove(k.id);
        db.log("removefobcode", db.locks.get(k.lockId), u.id, 0).fobName = f.name;
        return ok();
    }

    private Map<String, Object> removeFobCodes(Map<String, Object> q) {
        Fob f = ownFob(q);
        if (f == null) return fail(NOT_FOUND);
        db.links.values().removeIf(k -> k.fobId == f.id);
        return ok();
    }

    /** The commands that give a V2 fob the locks it is paired with (V2Commands.sync). */
    private Map<String, Object> syncFob(Map<String, Object> q) {
        String mac = str(q, "mac", ""), session = str(q, "session", "");
        Fob f = db.fobByMac(mac);
        if (f == null || f.ownerId != u.id) return fail(NOT_FOUND);
        if (!session.matches("[0-9A-Fa-f]{40}")) return fail("Bad session");
        if (!f.v2()) { f.version = Store.V2_FOB; f.deviceKey = V2Commands.deviceKey(f.mac); } // a legacy fob speaking V2 was updated
        List<String[]> ls = db.linksOf(f).stream().map(k -> new String[] {db.locks.get(k.lockId).mac, db.locks.get(k.lockId).deviceKey})
                .collect(toList());
        return ok("data", obj("mac", mac, "commands", V2Commands.sync(f.deviceKey, f.mac, session, ls)));
    }
}
