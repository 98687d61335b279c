/*
 * Stand-in for IZNote's web service: a small working replacement of the server the app talks to
 * under <WEB_URL>/api/... (the real one is not to be had). Written from the app's callers. It binds
 * to 127.0.0.1 only, keeps its state in memory while it runs and its files (pictures, shared and
 * synced note zips, the APK) under the data folder, and serves those files by GET under
 * <context>/files/. Every API call is answered with HTTP 200 and {"success":1|0,"msg":..,"datalist":[..]}.
 *
 * Start: java stubs.server.StubServer <port> <dataDir> [versionName versionCode apkFile]
 * In-process: StubServer s = StubServer.start(0, dir); s.url(); ... s.stop();
 */
package stubs.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Requests under the context go through handle: paths under /files/ are served from the canonical
 * data folder, and paths under /api/ are parsed by read (a multipart body is split by multipart,
 * any other body starting with { is parsed as JSON) and dispatched by route while holding this
 * server's monitor, so the maps and lists of users, groups, shares, feedbacks and launches see one
 * request at a time although the pool runs handlers concurrently. Most routes unwrap the
 * double-encoded datalist and userinfo fields through val, obj and arr. The four sync paths go to
 * the Sync helper built with this server, and an exception while reading or routing becomes a fail
 * answer.
 */
public class StubServer {
	/** The app's base URL ends in this context (HttpPaths.PRODUCT_URL ends in /SJW). */
	public static final String CONTEXT = "/SJW";
	/** The pseudo group that holds a user's contacts (FriendActivity drops it from the group list). */
	static final String CONTACTS_GROUP = "00000000";

	private final HttpServer http;
	private final ExecutorService pool;
	final File dataDir;
	private final Sync sync = new Sync(this);

	private final Map<String, User> users = new LinkedHashMap<String, User>();
	private final Map<String, Group> groups = new LinkedHashMap<String, Group>();
	private final List<Share> shares = new ArrayList<Share>();
	private final List<JSONObject> feedbacks = new ArrayList<JSONObject>();
	private final Map<String, Integer> launches = new HashMap<String, Integer>();
	private String versionName;
	private int versionCode;
	private String apkPath;

	static class User {
		String userid, username, password, email, address, avatarUrl;
		final Set<String> contacts = new LinkedHashSet<String>();
	}

	static class Group {
		String groupid, title, owner;
		final Set<String> members = new LinkedHashSet<String>();
	}

	static class Share {
		String shareid, userid, username, noteid, receiveids, remark, createtime, summary;
		JSONObject note;
		JSONArray attachment;
		int lookNum;
		final List<JSONObject> comments = new ArrayList<JSONObject>();
	}

	/** One API request: the JSON body (or the text parts of a multipart body), its files, and the base URL. */
	static class Req {
		String path, base;
		JSONObject body = new JSONObject();
		final Map<String, List<Part>> files = new HashMap<String, List<Part>>();

		List<Part> files(String name) {
			List<Part> l = files.get(name);
			return l != null ? l : new ArrayList<Part>();
		}
	}

	static class Part {
		String name, filename;
		byte[] data;
	}

	private StubServer(int port, File dataDir) throws IOException {
		this.dataDir = dataDir.getCanonicalFile();
		this.dataDir.mkdirs();
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stub-server");
			t.setDaemon(true);
			return t;
		});
		http.setExecutor(pool);
		http.createContext(CONTEXT, this::handle);
	}

	/** Starts the server on 127.0.0.1 (port 0 picks a free one), keeping files under dataDir. */
	public static StubServer start(int port, File dataDir) throws IOException {
		StubServer s = new StubServer(port, dataDir);
		s.http.start();
		return s;
	}

	public int port() {
		return http.getAddress().getPort();
	}

	/** The base URL the app's WEB_URL should point at, e.g. http://127.0.0.1:8088/SJW. */
	public String url() {
		return "http://127.0.0.1:" + port() + CONTEXT;
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	/** What versions/getVersionInfo.action answers; the APK (may be null) is copied in and served. */
	public synchronized void setVersion(String name, int code, File apk) throws IOException {
		versionName = name;
		versionCode = code;
		apkPath = null;
		if (apk != null) {
			File dst = new File(dataDir, "versions/" + safe(apk.getName()));
			dst.getParentFile().mkdirs();
			Files.copy(apk.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
			apkPath = "versions/" + dst.getName();
		}
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 2) {
			System.err.println("usage: StubServer <port> <dataDir> [versionName versionCode apkFile]");
			System.exit(2);
		}
		StubServer s = start(Integer.parseInt(args[0]), new File(args[1]));
		if (args.length >= 4) {
			s.setVersion(args[2], Integer.parseInt(args[3]), args.length >= 5 ? new File(args[4]) : null);
		}
		System.out.println("IZNote stand-in server at " + s.url() + " (files in " + s.dataDir + ")");
	}

	// ---------------------------------------------------------------- HTTP

	private void handle(HttpExchange ex) throws IOException {
		try {
			String rest = ex.getRequestURI().getPath().substring(CONTEXT.length());
			if (rest.startsWith("/files/")) {
				serveFile(ex, rest.substring("/files/".length()));
				return;
			}
			Object answer;
			if (rest.startsWith("/api/")) {
				try {
					Req req = read(ex);
					req.path = rest.substring("/api/".length());
					synchronized (this) {
						answer = route(req);
					}
				} catch (Exception e) {
					e.printStackTrace();
					answer = fail("服务器错误: " + e.getMessage());
				}
			} else {
				answer = fail("未知接口");
			}
			byte[] out = JSON.toJSONString(answer).getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
			ex.sendResponseHeaders(200, out.length);
			ex.getResponseBody().write(out);
		} finally {
			ex.close();
		}
	}

	private void serveFile(HttpExchange ex, String rel) throws IOException {
		File f = new File(dataDir, rel).getCanonicalFile();
		if (!f.getPath().startsWith(dataDir.getPath() + File.separator) || !f.isFile()) {
			ex.sendResponseHeaders(404, -1);
			return;
		}
		String n = f.getName().toLowerCase();
		String type = n.endsWith(".zip") ? "application/zip" : n.endsWith(".apk") ? "application/vnd.android.package-archive"
				: n.endsWith(".jpg") || n.endsWith(".jpeg") ? "image/jpeg" : n.endsWith(".png") ? "image/png" : "application/octet-stream";
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, f.length());
		Files.copy(f.toPath(), ex.getResponseBody());
	}

	private Req read(HttpExchange ex) throws IOException {
		Req req = new Req();
		String host = ex.getRequestHeaders().getFirst("Host");
		req.base = "http://" + (host != null ? host : "127.0.0.1:" + port()) + CONTEXT;
		byte[] body = ex.getRequestBody().readAllBytes();
		String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
		if (type.toLowerCase().startsWith("multipart/") && m.find()) {
			for (Part p : multipart(body, m.group(1))) {
				if (p.filename != null) {
					req.files.computeIfAbsent(p.name, k -> new ArrayList<Part>()).add(p);
				} else if (!req.body.containsKey(p.name)) {
					req.body.put(p.name, new String(p.data, StandardCharsets.UTF_8));
				}
			}
		} else {
			String text = new String(body, StandardCharsets.UTF_8).trim();
			if (text.startsWith("{")) {
				req.body = JSON.parseObject(text);
			}
		}
		return req;
	}

	/** Splits a multipart/form-data body into its parts (name, filename for file parts, bytes). */
	static List<Part> multipart(byte[] body, String boundary) {
		List<Part> parts = new ArrayList<Part>();
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] crlf2 = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
				break;
			}
			start += 2;
			int next = indexOf(body, delim, start);
			int headEnd = indexOf(body, crlf2, start);
			if (next < 0 || headEnd < 0 || headEnd > next) {
				break;
			}
			String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
			Part p = new Part();
			Matcher n = Pattern.compile("(?i)[; ]name=\"([^\"]*)\"").matcher(head);
			p.name = n.find() ? n.group(1) : "";
			Matcher f = Pattern.compile("(?i)filename=\"([^\"]*)\"").matcher(head);
			p.filename = f.find() ? f.group(1) : null;
			p.data = Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, next - 2));
			parts.add(p);
			pos = next;
		}
		return parts;
	}

	private static int indexOf(byte[] a, byte[] b, int from) {
		outer:
		for (int i = Math.max(from, 0); i <= a.length - b.length; i++) {
			for (int j = 0; j < b.length; j++) {
				if (a[i + j] != b[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	// ---------------------------------------------------------------- JSON helpers

	static JSONObject ok(String msg, Object... datalist) {
		JSONObject r = new JSONObject(true);
		r.put("success", 1);
		r.put("msg", msg);
		r.put("datalist", new JSONArray(new ArrayList<Object>(Arrays.asList(datalist))));
		return r;
	}

	static JSONObject fail(String msg) {
		JSONObject r = new JSONObject(true);
		r.put("success", 0);
		r.put("msg", msg);
		r.put("datalist", new JSONArray());
		return r;
	}

	/** A value that may be JSON itself or a string holding JSON (the app double-encodes most fields). */
	static Object val(Object o) {
		if (o instanceof String) {
			String s = ((String) o).trim();
			if (s.startsWith("{") || s.startsWith("[")) {
				return JSON.parse(s);
			}
		}
		return o;
	}

	static JSONArray arr(Object o) {
		o = val(o);
		if (o instanceof JSONArray) {
			return (JSONArray) o;
		}
		JSONArray a = new JSONArray();
		if (o instanceof JSONObject) {
			a.add(o);
		}
		return a;
	}

	static JSONObject obj(Object o) {
		o = val(o);
		if (o instanceof JSONArray && !((JSONArray) o).isEmpty()) {
			o = ((JSONArray) o).get(0);
		}
		return o instanceof JSONObject ? (JSONObject) o : new JSONObject();
	}

	static String str(JSONObject o, String key) {
		String s = o.getString(key);
		return s != null ? s.trim() : "";
	}

	static String newId() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	/** A name usable as one file name (ids come from the app). */
	static String safe(String name) {
		return name.replaceAll("[^A-Za-z0-9._-]", "_");
	}

	/** The URL under which a file of the data folder is served, segments encoded. */
	static String fileUrl(String base, String rel) {
		StringBuilder sb = new StringBuilder(base).append("/files");
		for (String seg : rel.split("/")) {
			if (!seg.isEmpty()) {
				sb.append('/').append(URLEncoder.encode(seg, StandardCharsets.UTF_8).replace("+", "%20"));
			}
		}
		return sb.toString();
	}

	File save(String rel, byte[] data) throws IOException {
		File f = new File(dataDir, rel);
		f.getParentFile().mkdirs();
		try (OutputStream os = new FileOutputStream(f)) {
			os.write(data);
		}
		return f;
	}

	/** Unpacks a zip into dir, refusing entries that would land outside it. */
	static void unzip(byte[] zip, File dir) throws IOException {
		String root = dir.getCanonicalPath() + File.separator;
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
			for (ZipEntry e; (e = in.getNextEntry()) != null;) {
				File f = new File(dir, e.getName().replace('\\', '/')).getCanonicalFile();
				if (!f.getPath().startsWith(root)) {
					continue;
				}
				if (e.isDirectory()) {
					f.mkdirs();
				} else {
					f.getParentFile().mkdirs();
					Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}

	/** The userid the request's userinfo names ("" for a visitor or none). */
	static String callerId(JSONObject body) {
		return str(obj(body.get("userinfo")), "userid");
	}

	private User caller(JSONObject body) {
		return users.get(callerId(body));
	}

	private User byName(String name) {
		for (User u : users.values()) {
			if (u.username.equals(name)) {
				return u;
			}
		}
		return null;
	}

	private static JSONObject userJson(User u, boolean own) {
		JSONObject o = new JSONObject(true);
		o.put("userid", u.userid);
		o.put("username", u.username);
		if (own) {
			o.put("password", u.password);
			o.put("email", u.email);
		}
		o.put("avatarUrl", u.avatarUrl);
		o.put("address", u.address);
		return o;
	}

	private JSONArray userList(Set<String> ids) {
		JSONArray a = new JSONArray();
		for (String id : ids) {
			User u = users.get(id);
			if (u != null) {
				a.add(userJson(u, false));
			}
		}
		return a;
	}

	// ---------------------------------------------------------------- API

	private Object route(Req req) throws IOException {
		JSONObject b = req.body;
		switch (req.path) {
		case "users/register.action":
			return register(obj(b.get("datalist")));
		case "users/login.action": {
			JSONObject d = obj(b.get("datalist"));
			User u = byName(str(d, "username"));
			if (u == null || !u.password.equalsIgnoreCase(str(d, "password"))) {
				return fail("用户名或密码错误");
			}
			return ok("登录成功", userJson(u, true));
		}
		case "users/forget.action": {
			String email = str(obj(b.get("datalist")), "email");
			for (User u : users.values()) {
				if (email.equalsIgnoreCase(u.email)) {
					return ok("重置密码的邮件已发送到 " + email);
				}
			}
			return fail("该邮箱未注册");
		}
		case "users/updpwd.action": {
			JSONObject d = obj(b.get("datalist"));
			User u = users.get(str(d, "userid"));
			if (u == null || str(d, "newpwd").isEmpty()) {
				return fail(u == null ? "用户不存在" : "新密码不能为空");
			}
			if (!u.password.equalsIgnoreCase(str(d, "password"))) {
				return fail("原密码错误");
			}
			u.password = str(d, "newpwd");
			return ok("密码修改成功", userJson(u, true));
		}
		case "users/updAddress.action": {
			User u = caller(b);
			if (u == null) {
				return fail("请先登录");
			}
			u.address = obj(b.get("userinfo")).getString("address");
			return ok("地区修改成功", userJson(u, true));
		}
		case "users/share.action": {
			JSONObject d = obj(b.get("datalist"));
			String owner = str(d, "shareUserid");
			return sharePage(req, d, s -> s.userid.equals(owner));
		}
		case "pictures/upload.action":
			return picture(req);
		case "contacts/list.action":
			return contacts(b);
		case "contacts/add.action":
			return addContact(b);
		case "contacts/del.action": {
			User u = caller(b);
			if (u == null) {
				return fail("请先登录");
			}
			u.contacts.removeAll(ids(str(obj(b.get("datalist")), "delUserids")));
			return ok("删除成功");
		}
		case "groups/add.action": {
			User u = caller(b);
			String title = str(obj(b.get("datalist")), "title");
			if (u == null || title.isEmpty()) {
				return fail(u == null ? "请先登录" : "群组名称不能为空");
			}
			Group g = new Group();
			g.groupid = newId();
			g.title = title;
			g.owner = u.userid;
			groups.put(g.groupid, g);
			return ok("创建成功", groupJson(g));
		}
		case "groups/del.action":
		case "groups/updateGroupName.action":
		case "groups/user/add.action":
			return editGroup(req.path, b);
		case "groups/user/del.action": {
			User u = caller(b);
			JSONObject d = obj(b.get("datalist"));
			if (u == null) {
				return fail("请先登录");
			}
			List<String> del = ids(str(d, "delUserids"));
			for (Group g : groups.values()) {
				if (g.owner.equals(u.userid) && (str(d, "groupid").isEmpty() || g.groupid.equals(str(d, "groupid")))) {
					g.members.removeAll(del);
				}
			}
			return ok("删除成功");
		}
		case "share/add.action":
		case "share/addFiles.action":
			return addShares(req);
		case "share/notes.action":
			return sharePage(req, obj(b.get("datalist")), s -> true);
		case "share/note.action": {
			Share s = share(str(obj(b.get("datalist")), "shareid"));
			if (s == null) {
				return fail("分享不存在");
			}
			s.lookNum++;
			JSONObject o = new JSONObject(true);
			o.put("share", shareJson(s, req.base));
			o.put("note", s.note);
			o.put("attachment", s.attachment);
			o.put("url", fileUrl(req.base, "shares/" + s.shareid + ".zip"));
			return ok("查询成功", o);
		}
		case "share/del.action": {
			Share s = share(str(obj(b.get("datalist")), "shareid"));
			if (s == null || !s.userid.equals(callerId(b))) {
				return fail(s == null ? "分享不存在" : "只能删除自己的分享");
			}
			shares.remove(s);
			return ok("删除成功");
		}
		case "comments/add.action":
			return addComment(obj(b.get("datalist")));
		case "comments/del.action":
			return delComment(obj(b.get("datalist")));
		case "feedbacks/add.action": {
			JSONObject d = obj(b.get("datalist"));
			if (str(d, "content").isEmpty()) {
				return fail("反馈内容不能为空");
			}
			d.put("createtime", now());
			feedbacks.add(d);
			return ok("感谢您的反馈");
		}
		case "statistic/launch.action": {
			String key = Sync.deviceKey(b);
			launches.merge(key, 1, Integer::sum);
			return ok("ok", launches.get(key));
		}
		case "versions/getVersionInfo.action": {
			if (versionName == null) {
				return fail("暂无版本信息");
			}
			JSONObject v = new JSONObject(true);
			v.put("versionName", versionName);
			v.put("versionCode", versionCode);
			if (apkPath != null) {
				v.put("url", fileUrl(req.base, apkPath));
			}
			return ok("查询成功", v);
		}
		case "userlogs/upload":
		case "notes/upload":
		case "notebooks/upload":
		case "devices/state":
			return sync.handle(req);
		default:
			return fail("未知接口: " + req.path);
		}
	}

	private static List<String> ids(String commaList) {
		List<String> l = new ArrayList<String>();
		for (String s : commaList.split(",")) {
			if (!s.trim().isEmpty()) {
				l.add(s.trim());
			}
		}
		return l;
	}

	private Object register(JSONObject d) {
		String name = str(d, "username"), pwd = str(d, "password");
		if (name.isEmpty() || pwd.isEmpty()) {
			return fail("用户名和密码不能为空");
		}
		if (byName(name) != null) {
			return fail("用户名已存在");
		}
		User u = new User();
		u.userid = newId();
		u.username = name;
		u.password = pwd;
		u.email = d.getString("email");
		users.put(u.userid, u);
		return ok("注册成功", userJson(u, true));
	}

	private Object picture(Req req) throws IOException {
		List<Part> files = req.files("file");
		if (files.isEmpty()) {
			return fail("没有收到图片");
		}
		Part p = files.get(0);
		String ext = p.filename.contains(".") ? p.filename.substring(p.filename.lastIndexOf('.')) : ".jpg";
		String rel = "pictures/" + newId() + safe(ext);
		save(rel, p.data);
		String url = fileUrl(req.base, rel);
		User u = caller(req.body);
		if (u != null) {
			u.avatarUrl = url;
		}
		JSONObject o = new JSONObject(true);
		o.put("url", url);
		o.put("type", obj(req.body.get("datalist")).get("type"));
		return ok("上传成功", o);
	}

	private JSONObject groupJson(Group g) {
		JSONObject o = new JSONObject(true);
		o.put("groupid", g.groupid);
		o.put("title", g.title);
		o.put("userid", g.owner);
		o.put("username", users.get(g.owner).username);
		o.put("userlist", userList(g.members));
		return o;
	}

	private Object contacts(JSONObject b) {
		User u = caller(b);
		if (u == null) {
			return fail("请先登录");
		}
		Group own = new Group();
		own.groupid = CONTACTS_GROUP;
		own.title = "联系人";
		own.owner = u.userid;
		own.members.addAll(u.contacts);
		List<Object> list = new ArrayList<Object>();
		list.add(groupJson(own));
		for (Group g : groups.values()) {
			if (g.owner.equals(u.userid) || g.members.contains(u.userid)) {
				list.add(groupJson(g));
			}
		}
		return ok("查询成功", list.toArray());
	}

	private Object addContact(JSONObject b) {
		User u = caller(b);
		if (u == null) {
			return fail("请先登录");
		}
		String content = str(obj(b.get("datalist")), "content");
		User other = byName(content);
		for (Iterator<User> it = users.values().iterator(); other == null && it.hasNext();) {
			User x = it.next();
			if (content.equalsIgnoreCase(x.email) || content.equals(x.userid)) {
				other = x;
			}
		}
		if (other == null) {
			return fail("用户不存在");
		}
		if (other == u) {
			return fail("不能添加自己为联系人");
		}
		if (!u.contacts.add(other.userid)) {
			return fail("该用户已是您的联系人");
		}
		return ok("添加成功", userJson(other, false));
	}

	private Object editGroup(String path, JSONObject b) {
		JSONObject d = obj(b.get("datalist"));
		Group g = groups.get(str(d, "groupid"));
		if (g == null) {
			return fail("群组不存在");
		}
		String me = callerId(b);
		if (!me.isEmpty() && !me.equals(g.owner)) {
			return fail("只能修改自己创建的群组");
		}
		if (path.equals("groups/del.action")) {
			groups.remove(g.groupid);
			return ok("删除成功");
		}
		if (path.equals("groups/updateGroupName.action")) {
			if (str(d, "title").isEmpty()) {
				return fail("群组名称不能为空");
			}
			g.title = str(d, "title");
			return ok("修改成功", groupJson(g));
		}
		for (String id : ids(str(d, "addUserids"))) {
			if (users.containsKey(id) && !id.equals(g.owner)) {
				g.members.add(id);
			}
		}
		return ok("添加成功", groupJson(g));
	}

	// ---------------------------------------------------------------- shares and comments

	private Share share(String id) {
		for (Share s : shares) {
			if (s.shareid.equals(id)) {
				return s;
			}
		}
		return null;
	}

	/**
	 * share/add.action (one note, zip part notefile) and share/addFiles.action (several notes, one
	 * notefiles zip each, named <noteid>.zip). Each note becomes one share.
	 */
	private Object addShares(Req req) throws IOException {
		JSONObject d = obj(req.body.get("datalist"));
		JSONObject ui = obj(d.containsKey("userinfo") ? d.get("userinfo") : req.body.get("userinfo"));
		String uid = str(ui, "userid");
		if (uid.isEmpty()) {
			return fail("请先登录");
		}
		boolean many = req.path.equals("share/addFiles.action");
		JSONArray models = arr(d.get("model"));
		List<Part> files = req.files(many ? "notefiles" : "notefile");
		if (models.isEmpty() || files.isEmpty()) {
			return fail("没有收到要分享的笔记");
		}
		JSONObject attMap = many ? obj(d.get("attachment")) : null;
		List<Object> made = new ArrayList<Object>();
		for (int i = 0; i < models.size(); i++) {
			JSONObject model = obj(models.get(i));
			String noteid = str(model, "noteid");
			Part zip = i < files.size() ? files.get(i) : files.get(files.size() - 1);
			for (Part p : files) {
				if (p.filename.equals(noteid + ".zip")) {
					zip = p;
				}
			}
			Share s = new Share();
			s.shareid = newId();
			s.userid = uid;
			User u = users.get(uid);
			s.username = u != null ? u.username : str(ui, "username");
			s.noteid = noteid;
			s.receiveids = str(d, "receiveids");
			s.remark = str(d, "remark");
			s.createtime = now();
			s.note = model;
			s.attachment = arr(many ? attMap.get(noteid) : d.get("attachment"));
			save("shares/" + s.shareid + ".zip", zip.data);
			File dir = new File(dataDir, "shares/" + s.shareid);
			unzip(zip.data, dir);
			String content = str(model, "contentUri").isEmpty() ? "note.json" : str(model, "contentUri");
			File summary = new File(dir, noteid + "/" + content);
			s.summary = summary.isFile() && summary.getCanonicalPath().startsWith(dir.getCanonicalPath())
					? new String(Files.readAllBytes(summary.toPath()), StandardCharsets.UTF_8) : "[]";
			// the feed parses each row's text; a handwritten row carries its SVG in place of the file it names
			JSONArray rows = arr(s.summary);
			for (Object r : rows) {
				File svg = new File(dir, noteid + "/" + str((JSONObject) r, "uri"));
				if ("1".equals(str((JSONObject) r, "isPic")) && svg.isFile() && svg.getCanonicalPath().startsWith(dir.getCanonicalPath())) {
					((JSONObject) r).put("text", new String(Files.readAllBytes(svg.toPath()), StandardCharsets.UTF_8));
					((JSONObject) r).put("uri", "");
				}
			}
			s.summary = rows.toJSONString();
			shares.add(s);
			made.add(s.shareid);
		}
		return ok("分享成功", made.toArray());
	}

	private boolean visible(Share s, String me) {
		return s.receiveids.isEmpty() || s.userid.equals(me) || ids(s.receiveids).contains(me);
	}

	/** One page (pageindex from 1, pagecount) of the shares the caller may see, newest first. */
	private Object sharePage(Req req, JSONObject d, java.util.function.Predicate<Share> which) {
		String me = callerId(req.body);
		int size = Math.max(1, d.getIntValue("pagecount") > 0 ? d.getIntValue("pagecount") : 10);
		int index = Math.max(1, d.getIntValue("pageindex"));
		List<Object> page = new ArrayList<Object>();
		int seen = 0;
		for (int i = shares.size() - 1; i >= 0 && page.size() < size; i--) {
			Share s = shares.get(i);
			if (which.test(s) && visible(s, me) && seen++ >= (index - 1) * size) {
				page.add(shareJson(s, req.base));
			}
		}
		return ok("查询成功", page.toArray());
	}

	private JSONObject shareJson(Share s, String base) {
		User u = users.get(s.userid);
		JSONObject o = new JSONObject(true);
		o.put("shareid", s.shareid);
		o.put("userid", s.userid);
		o.put("username", u != null ? u.username : s.username);
		o.put("avatarUrl", u != null ? u.avatarUrl : null);
		o.put("noteid", s.noteid);
		o.put("title", s.note.getString("title"));
		o.put("remarks", s.remark);
		o.put("createtime", s.createtime);
		o.put("summary", s.summary);
		o.put("commentNum", s.comments.size());
		o.put("lookNum", s.lookNum);
		JSONArray atts = new JSONArray();
		for (Object a : s.attachment) {
			JSONObject att = (JSONObject) ((JSONObject) a).clone();
			if (!"1".equals(att.getString("isDelete"))) {
				att.put("uri", fileUrl(base, "shares/" + s.shareid + "/" + s.noteid + "/" + att.getString("uri")));
				atts.add(att);
			}
		}
		o.put("attachList", atts);
		o.put("commentList", new JSONArray(new ArrayList<Object>(s.comments)));
		return o;
	}

	private Object addComment(JSONObject d) {
		Share s = share(str(d, "shareid"));
		if (s == null || str(d, "userid").isEmpty() || str(d, "content").isEmpty()) {
			return fail(s == null ? "分享不存在" : str(d, "userid").isEmpty() ? "请先登录" : "评论内容不能为空");
		}
		JSONObject c = new JSONObject(true);
		c.put("commentid", newId());
		c.put("shareid", s.shareid);
		c.put("userid", str(d, "userid"));
		c.put("username", d.getString("username"));
		c.put("content", d.getString("content"));
		if (!str(d, "atUserids").isEmpty()) {
			c.put("atUserids", str(d, "atUserids"));
			c.put("atusername", d.getString("atusername"));
		}
		c.put("createtime", now());
		s.comments.add(c);
		return ok("评论成功", c);
	}

	/** The app sends its comment object back; found by commentid, else by share, author and text. */
	private Object delComment(JSONObject d) {
		for (Share s : shares) {
			for (Iterator<JSONObject> it = s.comments.iterator(); it.hasNext();) {
				JSONObject c = it.next();
				boolean same = d.containsKey("commentid") ? str(d, "commentid").equals(c.getString("commentid"))
						: (str(d, "shareid").isEmpty() || s.shareid.equals(str(d, "shareid")))
								&& str(c, "content").equals(str(d, "content")) && str(c, "userid").equals(str(d, "userid"));
				if (same) {
					if (!c.getString("userid").equals(str(d, "userid"))) {
						return fail("只能删除自己的评论");
					}
					it.remove();
					return ok("删除成功");
				}
			}
		}
		return fail("评论不存在");
	}
}
