package ir.quavenex.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the app's own PHP back-end, which is not part of this project: one in-memory HTTP
 * server answering {@code <base>api/<name>.php} the way the activities call it (see the README),
 * and serving each hosted file at its public path. Users, sessions, files, tickets and the
 * per-user read state of notifications are real state; what the admin panel would set
 * (admins, announcement, maintenance, update, notifications, ads, the page ad, admin replies and
 * notices) comes from a JSON data file given at start and from the public methods below.
 */
public class Backend {

	public static final int MAX_FILES = 50;

	static class User { String name, hash; boolean admin; long created; final Map<String, HostedFile> files = new LinkedHashMap<>(); }
	static class HostedFile { String name, type, content, pass; int views; long updated; }
	static class Session { String id, token, user, ua, ip; long created; }
	static class Ticket { int id; String user, guest, subject, contact, status, kind = "ticket"; long updated; final JSONArray msgs = new JSONArray(); }
	static class Notice { int id; String user, title, text, link, image; final Set<String> readBy = new HashSet<>(); }

	final Map<String, User> users = new LinkedHashMap<>();
	final Map<String, Session> sessions = new LinkedHashMap<>();
	final List<Ticket> tickets = new ArrayList<>();
	final List<Notice> notifications = new ArrayList<>();
	final List<JSONObject> ads = new ArrayList<>();
	JSONObject announcement, maintenance, update, pageAd;
	int nextId = 1;
	final SecureRandom random = new SecureRandom();
	HttpServer http;

	// ===== start / stop =====

	/** Starts on 127.0.0.1 at the given port (0 = any free one); dataFile may be null. */
	public Backend start(int port, String dataFile) throws Exception {
		if (dataFile != null) load(new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8)));
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this::handle);
		http.start();
		return this;
	}

	/** The address the app's `server` setting points at, with one trailing slash. */
	public String base() { return "http://127.0.0.1:" + http.getAddress().getPort() + "/"; }

	public void stop() { http.stop(0); }

	// ===== what the admin panel sets =====

	public synchronized void load(JSONObject d) throws Exception {
		JSONArray us = d.optJSONArray("users");
		for (int i = 0; us != null && i < us.length(); i++) {
			JSONObject u = us.getJSONObject(i);
			addUser(u.getString("username"), u.getString("password")).admin = u.optBoolean("admin", false);
		}
		if (d.has("announcement")) setAnnouncement(d.getJSONObject("announcement"));
		if (d.has("maintenance")) setMaintenance(d.getJSONObject("maintenance").optString("text"));
		if (d.has("update")) setUpdate(d.getJSONObject("update"));
		if (d.has("page_ad")) setPageAd(d.getJSONObject("page_ad"));
		JSONArray ns = d.optJSONArray("notifications");
		for (int i = 0; ns != null && i < ns.length(); i++) {
			JSONObject n = ns.getJSONObject(i);
			addNotification(n.optString("user", null), n.optString("title"), n.optString("text"), n.optString("link"), n.optString("image"));
		}
		JSONArray as = d.optJSONArray("ads");
		for (int i = 0; as != null && i < as.length(); i++) {
			JSONObject a = as.getJSONObject(i);
			addAd(a.optString("title"), a.optString("text"), a.optString("link"), a.optString("image"));
		}
		JSONArray nt = d.optJSONArray("notices");
		for (int i = 0; nt != null && i < nt.length(); i++) {
			JSONObject n = nt.getJSONObject(i);
			addNotice(n.optString("user", null), n.optString("subject"), n.optString("text"));
		}
	}

	public synchronized void setAdmin(String user, boolean admin) { users.get(user.toLowerCase()).admin = admin; }

	/** {id, type ("warn" or other), text, link}; null removes it. */
	public synchronized void setAnnouncement(JSONObject a) { announcement = a; }

	/** The maintenance text; null ends maintenance. */
	public synchronized void setMaintenance(String text) throws Exception { maintenance = text == null ? null : new JSONObject().put("text", text); }

	/** {code, name, note, url, force}; null removes it. */
	public synchronized void setUpdate(JSONObject u) { update = u; }

	/** {enabled, id, type, image, video, text, button, link, sound}; null removes it. */
	public synchronized void setPageAd(JSONObject ad) { pageAd = ad; }

	/** A notification for one user, or for every user when user is null; returns its id. */
	public synchronized int addNotification(String user, String title, String text, String link, String image) throws Exception {
		Notice n = new Notice();
		n.id = nextId++; n.user = user == null ? null : user.toLowerCase(); n.title = title; n.text = text; n.link = link; n.image = image;
		notifications.add(n);
		return n.id;
	}

	public synchronized int addAd(String title, String text, String link, String image) throws Exception {
		int id = nextId++;
		ads.add(new JSONObject().put("id", id).put("title", title).put("text", text).put("link", link).put("image", image));
		return id;
	}

	/** An admin's answer in a ticket: the ticket becomes answered. */
	public synchronized void adminReply(int ticketId, String text) throws Exception {
		Ticket t = ticket(ticketId);
		t.msgs.put(msg("admin", text));
		t.status = "answered";
		t.updated = now();
	}

	/** A read-only notice in the support list of one user, or of every user and guest when user is null. */
	public synchronized int addNotice(String user, String subject, String text) throws Exception {
		Ticket t = newTicket(user == null ? null : user.toLowerCase(), null, subject, "");
		t.kind = "notice"; t.status = "notice";
		t.msgs.put(msg("admin", text));
		return t.id;
	}

	// ===== what tests read =====

	public synchronized boolean hasUser(String name) { return users.containsKey(name.toLowerCase()); }

	public synchronized String content(String user, String file) { HostedFile f = users.get(user.toLowerCase()).files.get(file); return f == null ? null : f.content; }

	public synchronized List<Integer> ticketIds() { List<Integer> l = new ArrayList<>(); for (Ticket t : tickets) l.add(t.id); return l; }

	public synchronized boolean notificationRead(int id, String user) { for (Notice n : notifications) if (n.id == id) return n.readBy.contains(user.toLowerCase()); return false; }

	// ===== HTTP =====

	void handle(HttpExchange ex) {
		try {
			String path = ex.getRequestURI().getPath();
			if (path.startsWith("/api/") && path.endsWith(".php")) {
				String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
				Map<String, String> p = form(body);
				p.put("_ip", ex.getRemoteAddress().getAddress().getHostAddress());
				JSONObject out;
				synchronized (this) { out = call(path.substring(5, path.length() - 4), p); }
				send(ex, 200, "application/json; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
			} else {
				HostedFile f;
				synchronized (this) { f = byPath(path); if (f != null && "html".equals(f.type)) f.views++; }
				if (f == null) send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
				else send(ex, 200, ("html".equals(f.type) ? "text/html" : "application/json") + "; charset=utf-8", f.content.getBytes(StandardCharsets.UTF_8));
			}
		} catch (Throwable t) {
			try { send(ex, 500, "application/json; charset=utf-8", fail("خطای سرور: " + t).toString().getBytes(StandardCharsets.UTF_8)); } catch (Throwable ignored) {}
		}
	}

	static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
		return b.toByteArray();
	}

	static void send(HttpExchange ex, int code, String type, byte[] b) throws Exception {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, b.length);
		try (OutputStream os = ex.getResponseBody()) { os.write(b); }
	}

	static Map<String, String> form(String body) throws Exception {
		Map<String, String> m = new HashMap<>();
		for (String kv : body.split("&")) {
			if (kv.isEmpty()) continue;
			int eq = kv.indexOf('=');
			String k = URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), "UTF-8");
			m.put(k, eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
		}
		return m;
	}

	// ===== the calls =====

	JSONObject call(String name, Map<String, String> p) throws Exception {
		switch (name) {
			case "register": return register(p);
			case "login": return login(p);
			case "app": return app();
			case "ads": return adsAfter(p);
			case "page_ad": return new JSONObject().put("ok", true).put("page_ad", pageAd == null ? JSONObject.NULL : pageAd);
			case "entry_ad": return new JSONObject().put("ok", true).put("entry", pageAd == null ? JSONObject.NULL : pageAd);
			case "tickets": case "ticket": case "ticket_reply": return support(name, p);
		}
		Session s = sessions.get(p.getOrDefault("token", ""));
		if (s == null) return authFail();
		User u = users.get(s.user);
		switch (name) {
			case "logout": sessions.remove(s.token); return ok();
			case "me": return me(u, s);
			case "sessions": return sessionList(u, s, p);
			case "change_password": return changePassword(u, s, p);
			case "delete_account": return deleteAccount(u, p);
			case "list": return ok().put("files", fileList(u));
			case "sync": return sync(u, p);
			case "get": return get(u, p);
			case "create": return create(u, p);
			case "edit": return edit(u, p);
			case "delete": return delete(u, p);
			case "duplicate": return duplicate(u, p);
			case "setpass": return setPass(u, p);
			case "notifications": return notificationsOf(u);
			case "notification_read": return notificationRead(u, p);
		}
		return fail("درخواست ناشناخته است");
	}

	JSONObject register(Map<String, String> p) throws Exception {
		String name = p.getOrDefault("username", "").trim(), pass = p.getOrDefault("password", "");
		if (!name.matches("[A-Za-z0-9_]{3,24}")) return fail("نام کاربری ۳ تا ۲۴ کاراکتر انگلیسی، عدد یا _ باشد");
		if (pass.length() < 6) return fail("رمز عبور حداقل ۶ کاراکتر است");
		if (hasUser(name)) return fail("این نام کاربری قبلاً گرفته شده است");
		return loggedIn(addUser(name, pass), p);
	}

	JSONObject login(Map<String, String> p) throws Exception {
		User u = users.get(p.getOrDefault("username", "").trim().toLowerCase());
		if (u == null || !u.hash.equals(hash(u.name, p.getOrDefault("password", "")))) return fail("نام کاربری یا رمز عبور اشتباه است");
		return loggedIn(u, p);
	}

	User addUser(String name, String pass) {
		User u = new User();
		u.name = name; u.hash = hash(name, pass); u.created = now();
		users.put(name.toLowerCase(), u);
		return u;
	}

	JSONObject loggedIn(User u, Map<String, String> p) throws Exception {
		Session s = new Session();
		s.id = String.valueOf(nextId++); s.token = randomText(40); s.user = u.name.toLowerCase(); s.ip = p.get("_ip"); s.created = now();
		s.ua = "NA Server/" + p.getOrDefault("app", "") + " (Android " + p.getOrDefault("android", "") + "; " + p.getOrDefault("brand", "") + "; " + p.getOrDefault("model", "") + ")";
		sessions.put(s.token, s);
		return ok().put("token", s.token).put("user", userJson(u));
	}

	JSONObject userJson(User u) throws Exception { return new JSONObject().put("username", u.name).put("admin", u.admin).put("created", u.created); }

	JSONObject me(User u, Session s) throws Exception {
		int json = 0, html = 0;
		for (HostedFile f : u.files.values()) if ("html".equals(f.type)) html++; else json++;
		return ok().put("user", userJson(u)).put("stats", new JSONObject().put("json", json).put("html", html).put("total", json + html))
			.put("limits", new JSONObject().put("files", MAX_FILES)).put("session_ip", s.ip);
	}

	JSONObject sessionList(User u, Session cur, Map<String, String> p) throws Exception {
		if ("revoke".equals(p.get("action"))) {
			Session gone = null;
			for (Session s : sessions.values()) if (s.user.equals(cur.user) && s.id.equals(p.get("id"))) gone = s;
			if (gone == null) return fail("دستگاه پیدا نشد");
			sessions.remove(gone.token);
			return ok();
		}
		JSONArray a = new JSONArray();
		for (Session s : sessions.values()) {
			if (!s.user.equals(cur.user)) continue;
			a.put(new JSONObject().put("id", s.id).put("current", s == cur).put("client", "app").put("ua", s.ua).put("ip", s.ip).put("created", s.created));
		}
		return ok().put("sessions", a);
	}

	JSONObject changePassword(User u, Session cur, Map<String, String> p) throws Exception {
		if (!u.hash.equals(hash(u.name, p.getOrDefault("old", "")))) return fail("رمز فعلی اشتباه است");
		String nw = p.getOrDefault("new", "");
		if (nw.length() < 6) return fail("رمز جدید حداقل ۶ کاراکتر است");
		u.hash = hash(u.name, nw);
		sessions.values().removeIf(s -> s.user.equals(cur.user) && s != cur);
		return ok();
	}

	JSONObject deleteAccount(User u, Map<String, String> p) throws Exception {
		if (!u.hash.equals(hash(u.name, p.getOrDefault("password", "")))) return fail("رمز عبور اشتباه است");
		String key = u.name.toLowerCase();
		users.remove(key);
		sessions.values().removeIf(s -> s.user.equals(key));
		return ok();
	}

	// ===== files =====

	String path(User u, HostedFile f) { return "files/" + u.name + "/" + f.name + "." + f.type; }

	HostedFile byPath(String path) {
		for (User u : users.values()) for (HostedFile f : u.files.values()) if (path.equals("/" + path(u, f))) return f;
		return null;
	}

	JSONObject fileJson(User u, HostedFile f) throws Exception {
		return new JSONObject().put("name", f.name).put("type", f.type).put("path", path(u, f)).put("size", f.content.getBytes(StandardCharsets.UTF_8).length)
			.put("views", f.views).put("updated", f.updated).put("pass", f.pass);
	}

	JSONArray fileList(User u) throws Exception {
		List<HostedFile> l = new ArrayList<>(u.files.values());
		l.sort((a, b) -> Long.compare(b.updated, a.updated));
		JSONArray a = new JSONArray();
		for (HostedFile f : l) a.put(fileJson(u, f));
		return a;
	}

	JSONObject sync(User u, Map<String, String> p) throws Exception {
		JSONArray files = fileList(u);
		String etag = hash("files", files.toString());
		boolean changed = !etag.equals(p.get("files_etag"));
		JSONObject r = ok().put("files_etag", etag).put("files_changed", changed);
		if (changed) r.put("files", files);
		if (maintenance != null) r.put("maintenance", maintenance);
		if (update != null) r.put("update", update);
		return r;
	}

	HostedFile file(User u, Map<String, String> p) { return u.files.get(p.getOrDefault("name", "")); }

	JSONObject get(User u, Map<String, String> p) throws Exception {
		HostedFile f = file(u, p);
		if (f == null) return fail("فایل پیدا نشد");
		return ok().put("content", f.content).put("file", fileJson(u, f));
	}

	String contentError(String type, String content) {
		if (!"json".equals(type) || content.trim().isEmpty()) return null;
		try {
			String t = content.trim();
			if (t.startsWith("{")) new JSONObject(t); else new JSONArray(t);
			return null;
		} catch (Exception e) { return "ساختار JSON نامعتبر است"; }
	}

	String newFileError(User u, String name) {
		if (!name.matches("[A-Za-z0-9_-]{1,40}")) return "نام فایل فقط حروف انگلیسی، عدد، - و _ باشد";
		if (u.files.containsKey(name)) return "فایلی با این نام وجود دارد";
		if (u.files.size() >= MAX_FILES) return "ظرفیت فایل‌های شما پر است (۵۰ فایل)";
		return null;
	}

	static String passError(String pass) { return pass.length() < 4 || pass.length() > 64 ? "رمز باید بین ۴ تا ۶۴ کاراکتر باشد" : null; }

	/** An empty JSON file is kept as []. */
	static String stored(String type, String content) { return "json".equals(type) && content.trim().isEmpty() ? "[]" : content; }

	HostedFile put(User u, String name, String type, String content, String pass) {
		HostedFile f = new HostedFile();
		f.name = name; f.type = type; f.pass = pass; f.updated = now();
		f.content = stored(type, content);
		u.files.put(name, f);
		return f;
	}

	JSONObject create(User u, Map<String, String> p) throws Exception {
		String name = p.getOrDefault("name", "").trim(), type = p.getOrDefault("type", ""), content = p.getOrDefault("content", ""), pass = p.getOrDefault("pass", "");
		if (!type.equals("json") && !type.equals("html")) return fail("نوع فایل نامعتبر است");
		String err = newFileError(u, name);
		if (err == null) err = contentError(type, content);
		if (err == null) err = passError(pass);
		if (err != null) return fail(err);
		HostedFile f = put(u, name, type, content, pass);
		return ok().put("name", f.name).put("pass", f.pass);
	}

	JSONObject edit(User u, Map<String, String> p) throws Exception {
		HostedFile f = file(u, p);
		if (f == null) return fail("فایل پیدا نشد");
		String content = p.getOrDefault("content", ""), err = contentError(f.type, content);
		if (err != null) return fail(err);
		f.content = stored(f.type, content);
		f.updated = now();
		return ok();
	}

	JSONObject delete(User u, Map<String, String> p) throws Exception {
		if (u.files.remove(p.getOrDefault("name", "")) == null) return fail("فایل پیدا نشد");
		return ok();
	}

	JSONObject duplicate(User u, Map<String, String> p) throws Exception {
		HostedFile f = file(u, p);
		if (f == null) return fail("فایل پیدا نشد");
		String name = p.getOrDefault("new_name", "").trim(), err = newFileError(u, name);
		if (err != null) return fail(err);
		HostedFile c = put(u, name, f.type, f.content, randomText(8));
		return ok().put("name", c.name).put("pass", c.pass);
	}

	JSONObject setPass(User u, Map<String, String> p) throws Exception {
		HostedFile f = file(u, p);
		if (f == null) return fail("فایل پیدا نشد");
		String pass = p.getOrDefault("pass", ""), err = passError(pass);
		if (err != null) return fail(err);
		f.pass = pass;
		return ok();
	}

	// ===== support =====

	Ticket newTicket(String user, String guest, String subject, String contact) {
		Ticket t = new Ticket();
		t.id = nextId++; t.user = user; t.guest = guest; t.contact = contact; t.updated = now();
		t.subject = subject.trim().isEmpty() ? "بدون موضوع" : subject.trim();
		tickets.add(t);
		return t;
	}

	Ticket ticket(int id) { for (Ticket t : tickets) if (t.id == id) return t; return null; }

	static JSONObject msg(String by, String text) throws Exception { return new JSONObject().put("by", by).put("text", text).put("time", now()); }

	JSONObject ticketJson(Ticket t) throws Exception {
		return new JSONObject().put("id", t.id).put("subject", t.subject).put("status", t.status).put("kind", t.kind).put("updated", t.updated).put("msgs", new JSONArray(t.msgs.toString()));
	}

	boolean mine(Ticket t, String user, String guest) {
		if ("notice".equals(t.kind) && t.user == null) return true;
		return (user != null && user.equals(t.user)) || (!guest.isEmpty() && guest.equals(t.guest));
	}

	/** tickets, ticket and ticket_reply: a guest by guest_id, a user by token, or both. */
	JSONObject support(String name, Map<String, String> p) throws Exception {
		Session s = sessions.get(p.getOrDefault("token", ""));
		String user = s == null ? null : s.user, guest = p.getOrDefault("guest_id", "").trim();
		if (user == null && guest.isEmpty()) {
			if (p.containsKey("token")) return authFail();
			return fail("شناسهٔ مهمان لازم است");
		}
		if (name.equals("tickets")) {
			JSONArray a = new JSONArray();
			int unread = 0;
			for (int i = tickets.size() - 1; i >= 0; i--) {
				Ticket t = tickets.get(i);
				if (!mine(t, user, guest)) continue;
				a.put(ticketJson(t));
				if ("answered".equals(t.status)) unread++;
			}
			return ok().put("tickets", a).put("unread", unread);
		}
		if (name.equals("ticket")) {
			String text = p.getOrDefault("message", "").trim();
			if (text.length() < 10) return fail("متن پیام باید حداقل ۱۰ حرف باشد");
			Ticket t = newTicket(user, guest.isEmpty() ? null : guest, p.getOrDefault("subject", ""), p.getOrDefault("contact", ""));
			t.status = "waiting";
			t.msgs.put(msg("user", text));
			return ok().put("ticket", ticketJson(t));
		}
		Ticket t = ticket(parseInt(p.get("id")));
		if (t == null || !mine(t, user, guest)) return fail("تیکت پیدا نشد");
		if ("notice".equals(t.kind)) return fail("به اطلاعیه نمی‌توان پاسخ داد");
		if ("closed".equals(t.status)) return fail("این تیکت بسته شده است");
		String text = p.getOrDefault("text", "").trim();
		boolean close = "1".equals(p.get("close"));
		if (text.isEmpty() && !close) return fail("پیام خالی است");
		if (!text.isEmpty()) t.msgs.put(msg("user", text));
		t.status = close ? "closed" : "waiting";
		t.updated = now();
		return ok().put("ticket", ticketJson(t));
	}

	// ===== notices from the admin side =====

	JSONObject app() throws Exception {
		JSONObject r = ok();
		if (announcement != null) r.put("announcement", announcement);
		if (maintenance != null) r.put("maintenance", maintenance);
		if (update != null) r.put("update", update);
		return r;
	}

	JSONObject adsAfter(Map<String, String> p) throws Exception {
		int after = parseInt(p.get("after_id"));
		JSONArray a = new JSONArray();
		for (JSONObject ad : ads) if (ad.getInt("id") > after) a.put(ad);
		return ok().put("ads", a);
	}

	JSONObject notificationsOf(User u) throws Exception {
		JSONArray a = new JSONArray();
		String key = u.name.toLowerCase();
		for (Notice n : notifications) {
			if (n.user != null && !n.user.equals(key)) continue;
			a.put(new JSONObject().put("id", n.id).put("read", n.readBy.contains(key)).put("title", n.title).put("text", n.text).put("link", n.link).put("image", n.image));
		}
		return ok().put("notifications", a);
	}

	JSONObject notificationRead(User u, Map<String, String> p) throws Exception {
		int id = parseInt(p.get("id"));
		for (Notice n : notifications) if (n.id == id) { n.readBy.add(u.name.toLowerCase()); return ok(); }
		return fail("اعلان پیدا نشد");
	}

	// ===== helpers =====

	static JSONObject ok() throws Exception { return new JSONObject().put("ok", true); }

	static JSONObject fail(String message) throws Exception { return new JSONObject().put("ok", false).put("message", message); }

	static JSONObject authFail() throws Exception { return fail("نشست شما به پایان رسیده است؛ دوباره وارد شوید.").put("error", "auth"); }

	static long now() { return System.currentTimeMillis() / 1000; }

	static int parseInt(String s) { try { return Integer.parseInt(s.trim()); } catch (Exception e) { return 0; } }

	String randomText(int n) {
		String abc = "abcdefghijkmnpqrstuvwxyz23456789";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++) sb.append(abc.charAt(random.nextInt(abc.length())));
		return sb.toString();
	}

	static String hash(String salt, String text) {
		try {
			byte[] d = MessageDigest.getInstance("SHA-256").digest((salt.toLowerCase() + ":" + text).getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : d) sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (Exception e) { throw new RuntimeException(e); }
	}
}
