package storeserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stands in for the publisher's web service the app calls at comics-publisher.example,
 * comics-server.example, comics.example and service.example on port 80: the catalog and banner
 * plists, the media images, comic downloads, panel files, user accounts, ratings and printed-copy
 * requests. It serves the data in its data folder (comics.txt, banners.txt, users.txt, media/,
 * pages/ID/) and keeps new users and ratings in memory. Requests are routed by the last part of the
 * path, whatever the host.
 */
public class StoreServer implements HttpHandler {
	private static StoreServer running;

	private final HttpServer server;
	private final File dir;
	private final List<Map<String, String>> comics, banners, users;
	private final Set<String> ratings = new HashSet<>(), sessions = new HashSet<>();

	private StoreServer(File dataDir) throws IOException {
		dir = dataDir;
		comics = read("comics.txt");
		banners = read("banners.txt");
		users = read("users.txt");
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("comics.example"), 80), 0);
		server.createContext("/", this);
	}

	/** Starts the server on the address of comics.example, port 80, or returns the one running. */
	public static synchronized StoreServer start(File dataDir) throws IOException {
		if (running == null) {
			running = new StoreServer(dataDir);
			running.server.start();
		}
		return running;
	}

	public synchronized void stop() {
		server.stop(0);
		if (running == this) running = null;
	}

	public static void main(String[] args) throws IOException {
		StoreServer s = start(new File(args.length > 0 ? args[0] : "stubs/storeserver/data"));
		System.out.println("Store server listening on " + s.server.getAddress());
	}

	/** Blocks of "key=value" lines separated by blank lines; lines starting with # are comments. */
	private List<Map<String, String>> read(String name) throws IOException {
		List<Map<String, String>> list = new ArrayList<>();
		Map<String, String> block = null;
		for (String line : Files.readAllLines(new File(dir, name).toPath())) {
			if (line.startsWith("#")) continue;
			int i = line.indexOf('=');
			if (i < 0) {
				block = null;
			} else {
				if (block == null) list.add(block = new LinkedHashMap<>());
				block.put(line.substring(0, i).trim(), line.substring(i + 1).trim());
			}
		}
		return list;
	}

	private static Map<String, String> find(List<Map<String, String>> list, String key, String value) {
		for (Map<String, String> m : list) if (m.get(key).equals(value)) return m;
		return null;
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath(), name = path.substring(path.lastIndexOf('/') + 1);
		Map<String, String> q = params(ex.getRequestURI().getRawQuery());
		// Log in and registration take their fields, passwords among them, from a POST's form body only.
		Map<String, String> form = params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		Map<String, String> user = find(users, "id", String.valueOf(q.get("user_id")));
		Map<String, String> comic = find(comics, "id", String.valueOf(q.get("book_id")));
		switch (name) {
		case "plistgenerator_1_5.html":
			send(ex, 200, catalog(q.get("date")));
			break;
		case "fplistgenerator.html":
			StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\">\n<dict>\n");
			for (String list : new String[] {"TopFeatured", "LeftFeatured", "RightFeatured"}) {
				sb.append("<key>").append(list).append("</key>\n<array>\n");
				for (Map<String, String> b : banners) if (b.get("list").equals(list)) dict(sb, b);
				sb.append("</array>\n");
			}
			send(ex, 200, sb.append("</dict>\n</plist>\n").toString());
			break;
		case "downloaddefaultfile.html":
			download(ex, path.split("/"));
			break;
		case "login.html":
			Map<String, String> u = find(users, "name", form.get("user_name"));
			send(ex, 200, u != null && u.get("password").equals(form.get("password")) ? u.get("id") : "Wrong user name or password");
			break;
		case "userregistration.html":
			if (form.get("login_name") == null || find(users, "name", form.get("login_name")) != null) {
				send(ex, 200, form.get("login_name") == null ? "No user name" : "User name is already taken");
				break;
			}
			u = new LinkedHashMap<>();
			u.put("id", String.valueOf(users.stream().mapToInt(m -> Integer.parseInt(m.get("id"))).max().orElse(0) + 1));
			u.put("name", form.get("login_name"));
			u.put("password", form.get("login_password"));
			u.put("email", form.get("email"));
			users.add(u);
			send(ex, 200, "succeed");
			break;
		case "forgetpassword.html":
			send(ex, 200, find(users, "name", q.get("username")) != null ? "An Email sent to your email address with new password" : "User name not found");
			break;
		case "addrating.html":
			send(ex, 200, user != null && comic != null && ratings.add(q.get("user_id") + "/" + q.get("book_id")) ? "rating updated\n" : "Rating not accepted");
			break;
		case "buybookrequest.html":
			send(ex, 200, user != null && comic != null ? "Email Sent" : "Email not sent");
			break;
		default:
			File f = new File(dir, "media/" + name);
			if (f.isFile()) send(ex, 200, Files.readAllBytes(f.toPath()));
			else send(ex, 404, "Not found");
		}
	}

	/** "name=value&..." URL-encoded, as a query or a form body; null gives none. */
	private static Map<String, String> params(String raw) {
		Map<String, String> map = new HashMap<>();
		if (raw != null) for (String p : raw.split("&")) {
			int i = p.indexOf('=');
			if (i > 0) map.put(URLDecoder.decode(p.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(p.substring(i + 1), StandardCharsets.UTF_8));
		}
		return map;
	}

	/** The catalog plist: comics created or modified on or after the date (MM-dd-yyyy, GMT) if given. */
	private String catalog(String date) {
		long since = 0;
		if (date != null) {
			SimpleDateFormat format = new SimpleDateFormat("MM-dd-yyyy");
			format.setTimeZone(TimeZone.getTimeZone("GMT"));
			try {
				since = format.parse(date).getTime() / 1000;
			} catch (ParseException e) {
				since = 0;
			}
		}
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\">\n<dict>\n<key>comics</key>\n<array>\n");
		for (Map<String, String> c : comics) {
			if (Math.max(Long.parseLong(c.get("date_created")), Long.parseLong(c.get("date_modified"))) >= since) dict(sb, c);
		}
		return sb.append("</array>\n<key>update_time</key>\n<integer>").append(System.currentTimeMillis() / 1000).append("</integer>\n</dict>\n</plist>\n").toString();
	}

	/** A plist dict: id, popup_id and series as integers, groups as an array of strings, the rest as strings. */
	private static void dict(StringBuilder sb, Map<String, String> m) {
		sb.append("<dict>\n");
		for (Map.Entry<String, String> e : m.entrySet()) {
			String k = e.getKey(), v = e.getValue().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
			sb.append("\t<key>").append(k).append("</key>");
			if (k.equals("groups")) sb.append("<array><string>").append(v.replace(",", "</string><string>")).append("</string></array>\n");
			else if (k.equals("id") || k.equals("popup_id") || k.equals("series")) sb.append("<integer>").append(v).append("</integer>\n");
			else sb.append("<string>").append(v).append("</string>\n");
		}
		sb.append("</dict>\n");
	}

	/** downloadmanager/ID/cms/downloaddefaultfile.html: HEAD gives a session cookie, GET with it the zip of the pages. */
	private void download(HttpExchange ex, String[] parts) throws IOException {
		String id = parts.length >= 4 ? parts[parts.length - 3] : "";
		File pages = new File(dir, "pages/" + id);
		if (find(comics, "id", id) == null || !pages.isDirectory()) {
			send(ex, 404, "Not found");
		} else if (ex.getRequestMethod().equals("HEAD")) {
			String session = "session=" + UUID.randomUUID();
			sessions.add(session);
			ex.getResponseHeaders().add("Set-Cookie", session);
			send(ex, 200, "");
		} else if (!sessions.contains(ex.getRequestHeaders().getFirst("Cookie"))) {
			send(ex, 403, "No session");
		} else {
			ByteArrayOutputStream zip = new ByteArrayOutputStream();
			try (ZipOutputStream out = new ZipOutputStream(zip)) {
				File[] files = pages.listFiles();
				Arrays.sort(files);
				for (File f : files) {
					out.putNextEntry(new ZipEntry(f.getName()));
					Files.copy(f.toPath(), out);
				}
			}
			send(ex, 200, zip.toByteArray());
		}
	}

	private static void send(HttpExchange ex, int code, String body) throws IOException {
		send(ex, code, body.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
		boolean empty = body.length == 0 || ex.getRequestMethod().equals("HEAD");
		ex.sendResponseHeaders(code, empty ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			if (!empty) out.write(body);
		}
	}
}
