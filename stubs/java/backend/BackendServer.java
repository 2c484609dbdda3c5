// Stand-in for the app's backend, which is not part of this project: a small HTTP server (JDK
// HttpServer and Gson) behind every URL in com.garvilin.music.utils.Constant, all state in memory.
package backend;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.garvilin.music.utils.Constant;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Runs an in-memory HTTP backend whose shared maps are touched only under the class lock, since
 * the public helpers are static synchronized and handle synchronizes on BackendServer.class.
 * start() first loads the box settings, reading from the classpath or else from the file beside
 * this source; it stores each .png a setting names and rewrites that value to a URL under
 * BASE_IMG_URL. It then starts the server on daemon threads. handle rebuilds each request's full
 * URL from Constant.SERVER and serves stored pictures directly; for other requests it parses a
 * url-encoded or multipart body into fields and files, and answer picks the endpoint by exact URL.
 * Every answer wraps a result with success 1 or 0 and an errorMsg, an unmatched URL gets 404 with
 * "{}", and a RuntimeException gets 500. Register or reset only succeeds with the code from the
 * last verify request, which it then removes; login issues a fresh userToken, and member info is
 * looked up by memberID.
 */
public class BackendServer {
	static class Member {
		String memberID, trueName = "", bindMobile, photo = "", userToken = "";
		transient String password;
	}

	static class Msg {
		String cont, reply = "";
	}

	private static HttpServer server;
	private static final Gson gson = new Gson();
	private static final Random random = new Random();
	private static final Map<String, String> codes = new HashMap<String, String>(); // mobile -> 验证码
	private static final Map<String, Member> members = new HashMap<String, Member>(); // mobile -> 会员
	private static final Map<String, byte[]> images = new HashMap<String, byte[]>(); // 文件名 -> 图片
	private static final Set<String> boxes = new HashSet<String>();
	private static final Map<String, List<Msg>> messages = new HashMap<String, List<Msg>>();
	private static JsonObject boxSettings;

	public static synchronized void start() {
		if (server != null) {
			return;
		}
		try {
			boxSettings = loadBoxSettings();
			server = HttpServer.create(new InetSocketAddress(Constant.HOST, Constant.PORT), 0);
			server.createContext("/", BackendServer::handle);
			server.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "backend");
				t.setDaemon(true);
				return t;
			}));
			// the dispatcher thread takes the daemon flag of the thread that starts it
			Thread starter = new Thread(server::start);
			starter.setDaemon(true);
			starter.start();
			starter.join();
		} catch (IOException | InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	public static void main(String[] args) throws InterruptedException {
		start();
		System.out.println("backend on " + Constant.SERVER);
		Thread.currentThread().join();
	}

	/** 最后发给该手机的验证码 (the "SMS"); null once used. */
	public static synchronized String lastCode(String mobile) {
		return codes.get(mobile);
	}

	public static synchronized boolean hasBox(String id) {
		return boxes.contains(id);
	}

	/** 客服回复该手机的第 index 条留言. */
	public static synchronized void reply(String mobile, int index, String reply) {
		messages.get(mobile).get(index).reply = reply;
	}

	private static InputStream open(String name) throws IOException {
		InputStream in = BackendServer.class.getResourceAsStream(name);
		return in != null ? in : new FileInputStream("stubs/java/backend/" + name);
	}

	private static JsonObject loadBoxSettings() throws IOException {
		JsonObject settings;
		try (InputStreamReader r = new InputStreamReader(open("boxsettings.json"), StandardCharsets.UTF_8)) {
			settings = JsonParser.parseReader(r).getAsJsonObject();
		}
		// the pictures a setting names come from img/ beside this file and are served under BASE_IMG_URL
		for (Map.Entry<String, JsonElement> model : settings.entrySet()) {
			for (Map.Entry<String, JsonElement> e : model.getValue().getAsJsonObject().entrySet()) {
				String name = e.getValue().getAsString();
				if (name.endsWith(".png")) {
					try (InputStream in = open("img/" + name)) {
						images.put(name, in.readAllBytes());
					}
					e.setValue(new JsonPrimitive(Constant.BASE_IMG_URL + name));
				}
			}
		}
		return settings;
	}

	private static void handle(HttpExchange ex) throws IOException {
		try {
			String url = Constant.SERVER + ex.getRequestURI().getPath().substring(1);
			byte[] body = ex.getRequestBody().readAllBytes();
			if (url.startsWith(Constant.BASE_IMG_URL)) {
				byte[] img;
				synchronized (BackendServer.class) {
					img = images.get(url.substring(Constant.BASE_IMG_URL.length()));
				}
				if (img == null) {
					send(ex, 404, "text/plain", new byte[0]);
				} else {
					send(ex, 200, URLConnection.guessContentTypeFromName(url), img);
				}
				return;
			}
			Map<String, String> p = new HashMap<String, String>();
			Map<String, byte[]> files = new HashMap<String, byte[]>();
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("multipart/form-data")) {
				parseMultipart(body, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""), p, files);
			} else {
				parseForm(new String(body, StandardCharsets.UTF_8), p);
			}
			JsonObject reply;
			synchronized (BackendServer.class) {
				reply = answer(url, p, files);
			}
			send(ex, reply == null ? 404 : 200, "application/json; charset=utf-8",
					(reply == null ? "{}" : reply.toString()).getBytes(StandardCharsets.UTF_8));
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", new byte[0]);
		}
	}

	private static JsonObject answer(String url, Map<String, String> p, Map<String, byte[]> files) {
		String mobile = p.get("mobile");
		switch (url) {
		case Constant.GET_VERIFY_CODE:
			String code = String.format("%04d", random.nextInt(10000));
			codes.put(mobile, code);
			System.out.println("SMS to " + mobile + ": 验证码 " + code);
			return result(1, "");
		case Constant.REGISTER_URL:
		case Constant.RESET_PASSWORD_URL:
			boolean register = url.equals(Constant.REGISTER_URL);
			if (mobile == null || p.get("code") == null || !p.get("code").equals(codes.get(mobile))) {
				return result(0, "验证码错误");
			}
			if (register && members.containsKey(mobile)) {
				return result(0, "该手机号已注册");
			}
			if (!register && !members.containsKey(mobile)) {
				return result(0, "该手机号未注册");
			}
			codes.remove(mobile);
			if (register) {
				Member m = new Member();
				m.memberID = UUID.randomUUID().toString();
				m.bindMobile = mobile;
				members.put(mobile, m);
			}
			members.get(mobile).password = p.get("password");
			return result(1, "");
		case Constant.USER_LOGIN_URL:
			Member m = mobile == null ? null : members.get(mobile);
			if (m == null || !Objects.equals(m.password, p.get("password"))) {
				return result(0, "手机号或密码错误");
			}
			m.userToken = UUID.randomUUID().toString();
			return withMember(m);
		case Constant.GET_MEMBER_INFO:
		case Constant.EDIT_MEMBER_INFO:
			m = memberById(p.get("ID"));
			if (m == null) {
				return result(0, "会员不存在");
			}
			if (url.equals(Constant.EDIT_MEMBER_INFO)) {
				if (p.get("trueName") != null) {
					m.trueName = p.get("trueName");
				}
				if (files.get("photo") != null) {
					String name = UUID.randomUUID() + ".jpg";
					images.put(name, files.get("photo"));
					m.photo = Constant.BASE_IMG_URL + name;
				}
			}
			return withMember(m);
		case Constant.BOX_SETTING_URL:
			String model = p.get("boxmodel");
			if (model == null || !boxSettings.has(model)) {
				return result(0, "没有该型号的设置");
			}
			JsonObject r = result(1, "");
			r.add("boxSetting", boxSettings.get(model));
			return r;
		case Constant.BOX_LINK:
			boxes.add(p.get("id"));
			return result(1, "");
		case Constant.GET_MSG_LIST:
			r = result(1, "");
			r.add("leaveMsgList", gson.toJsonTree(messages.getOrDefault(mobile, new ArrayList<Msg>())));
			return r;
		case Constant.ADD_LEAVE_MSG:
			String cont = p.get("cont");
			if (mobile == null || cont == null || cont.isEmpty()) {
				return result(0, "留言内容不能为空");
			}
			Msg msg = new Msg();
			msg.cont = cont;
			messages.computeIfAbsent(mobile, k -> new ArrayList<Msg>()).add(msg);
			return result(1, "");
		}
		return null;
	}

	private static Member memberById(String id) {
		for (Member m : members.values()) {
			if (m.memberID.equals(id)) {
				return m;
			}
		}
		return null;
	}

	private static JsonObject result(int success, String errorMsg) {
		JsonObject result = new JsonObject();
		result.addProperty("success", success);
		result.addProperty("errorMsg", errorMsg);
		JsonObject r = new JsonObject();
		r.add("result", result);
		return r;
	}

	private static JsonObject withMember(Member m) {
		JsonObject r = result(1, "");
		r.add("member", gson.toJsonTree(m));
		return r;
	}

	private static void parseForm(String s, Map<String, String> p) {
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				p.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
	}

	// Each part: "--boundary\r\n" headers "\r\n\r\n" content "\r\n"; the last boundary ends with "--".
	private static void parseMultipart(byte[] body, String boundary, Map<String, String> p, Map<String, byte[]> files) {
		String s = new String(body, StandardCharsets.ISO_8859_1); // one char per byte
		String delim = "--" + boundary;
		int at = s.indexOf(delim);
		while (at >= 0) {
			int head = at + delim.length() + 2;
			int next = s.indexOf("\r\n" + delim, head);
			if (next < 0 || s.startsWith("--", at + delim.length())) {
				break;
			}
			int split = s.indexOf("\r\n\r\n", head);
			String headers = s.substring(head, split);
			String name = attr(headers, "name");
			byte[] content = Arrays.copyOfRange(body, split + 4, next);
			if (attr(headers, "filename") != null) {
				files.put(name, content);
			} else {
				p.put(name, new String(content, StandardCharsets.UTF_8));
			}
			at = next + 2;
		}
	}

	private static String attr(String headers, String key) {
		Matcher m = Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(headers);
		return m.find() ? m.group(1) : null;
	}

	private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
