/*
 * Stand-in for IZNote's web service, sync part (see StubServer): the four endpoints SyncTans calls.
 * Per user it keeps the notebooks and notes (model, attachment rows, zip) with a revision each,
 * and per device the revision of every item that device already has.
 *
 * userlogs/upload takes the device's change log and answers datalist[0] = {client, clash, server}:
 *   client: what the device must take: notebook {add:[rows], upd:[rows], del:"ids"},
 *           note {add:[{model, attachment, url}] (new or changed elsewhere; SyncTans reads notes only
 *           from add), upd:[], del:"ids"};
 *   clash:  ids changed on both sides, note/notebook "ids" (the device's change is taken);
 *   server: what it wants from the device: note and notebook {add, upd, del} as "id,id" strings.
 * notes/upload and notebooks/upload keep what the device sends; devices/state records the result
 * and marks the client part of the last plan as taken by that device.
 */
package stubs.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class Sync {
	private static final Long GONE = -1L;

	static class Item {
		String id;
		JSONObject model;
		JSONArray attachment;
		String zip;
		long rev;
		boolean deleted;
	}

	static class Device {
		final Map<String, Long> notes = new HashMap<String, Long>(), books = new HashMap<String, Long>();
		final Map<String, Long> planNotes = new HashMap<String, Long>(), planBooks = new HashMap<String, Long>();
		int state = -1;
		String synctime;
	}

	static class Space {
		final Map<String, Item> notes = new LinkedHashMap<String, Item>(), books = new LinkedHashMap<String, Item>();
		final Map<String, Device> devices = new HashMap<String, Device>();
		/** id -> device asked to upload it (the uploads themselves name no device). */
		final Map<String, String> uploadFrom = new HashMap<String, String>();
	}

	private final StubServer server;
	private final Map<String, Space> spaces = new HashMap<String, Space>();
	private long rev;

	Sync(StubServer server) {
		this.server = server;
	}

	static String deviceKey(JSONObject body) {
		JSONObject d = StubServer.obj(body.get("device"));
		return StubServer.str(d, "appid") + "|" + StubServer.str(d, "identifier");
	}

	Object handle(StubServer.Req req) throws IOException {
		JSONObject b = req.body;
		String uid = StubServer.callerId(b);
		if (uid.isEmpty()) {
			return StubServer.fail("请先登录后再同步");
		}
		Space sp = spaces.computeIfAbsent(uid, k -> new Space());
		switch (req.path) {
		case "userlogs/upload":
			return StubServer.ok("获取操作列表成功", plan(sp, deviceKey(b), StubServer.arr(b.get("datalist")), req.base));
		case "notes/upload":
			return note(sp, uid, req);
		case "notebooks/upload": {
			List<Object> taken = new ArrayList<Object>();
			for (Object o : StubServer.arr(b.get("datalist"))) {
				JSONObject row = StubServer.obj(o);
				String id = StubServer.str(row, "bookid");
				if (!id.isEmpty()) {
					Item it = sp.books.computeIfAbsent(id, k -> new Item());
					it.id = id;
					it.model = row;
					taken(sp, it, false);
					taken.add(id);
				}
			}
			return StubServer.ok("上传笔记本成功", taken.toArray());
		}
		default: {
			Device dev = sp.devices.computeIfAbsent(deviceKey(b), k -> new Device());
			commit(dev.planNotes, dev.notes);
			commit(dev.planBooks, dev.books);
			dev.state = StubServer.obj(b.get("datalist")).getIntValue("state");
			dev.synctime = StubServer.now();
			return StubServer.ok("更新同步状态成功");
		}
		}
	}

	private static void commit(Map<String, Long> plan, Map<String, Long> has) {
		for (Map.Entry<String, Long> e : plan.entrySet()) {
			if (GONE.equals(e.getValue())) {
				has.remove(e.getKey());
			} else {
				has.put(e.getKey(), e.getValue());
			}
		}
		plan.clear();
	}

	/** A new revision of an item; the device that was asked for it now has it. */
	private void taken(Space sp, Item it, boolean note) {
		it.rev = ++rev;
		it.deleted = false;
		String dk = sp.uploadFrom.remove((note ? "note:" : "book:") + it.id);
		if (dk != null) {
			(note ? sp.devices.get(dk).notes : sp.devices.get(dk).books).put(it.id, it.rev);
		}
	}

	/** notes/upload: multipart datalist {model, attachment}, userinfo, and the zip part notefile. */
	private Object note(Space sp, String uid, StubServer.Req req) throws IOException {
		JSONObject d = StubServer.obj(req.body.get("datalist"));
		JSONObject model = StubServer.obj(d.get("model"));
		String id = StubServer.str(model, "noteid");
		List<StubServer.Part> zip = req.files("notefile");
		if (id.isEmpty() || zip.isEmpty()) {
			return StubServer.fail(id.isEmpty() ? "缺少笔记信息" : "缺少笔记文件");
		}
		Item it = sp.notes.computeIfAbsent(id, k -> new Item());
		it.id = id;
		it.model = model;
		it.attachment = StubServer.arr(d.get("attachment"));
		it.zip = "sync/" + StubServer.safe(uid) + "/" + StubServer.safe(id) + ".zip";
		server.save(it.zip, zip.get(0).data);
		taken(sp, it, true);
		return StubServer.ok("上传笔记成功", id);
	}

	/** The last action the device logged for each note (or notebook): add, upd or del. */
	private static Map<String, String> actions(JSONArray logs, String model) {
		Map<String, String> acts = new LinkedHashMap<String, String>();
		for (Object o : logs) {
			JSONObject row = StubServer.obj(o);
			String id = StubServer.str(row, "contentid"), act = StubServer.str(row, "action");
			if (model.equals(StubServer.str(row, "model")) && !id.isEmpty() && !"del".equals(acts.get(id))) {
				acts.put(id, act);
			}
		}
		return acts;
	}

	private JSONObject plan(Space sp, String dk, JSONArray logs, String base) {
		Device dev = sp.devices.computeIfAbsent(dk, k -> new Device());
		dev.planNotes.clear();
		dev.planBooks.clear();
		Map<String, String> noteActs = actions(logs, "note"), bookActs = actions(logs, "notebook");
		JSONObject server = new JSONObject(true), clash = new JSONObject(true);
		server.put("notebook", wanted(sp, dev, dk, bookActs, sp.books, dev.books, "book:", clash, "notebook"));
		server.put("note", wanted(sp, dev, dk, noteActs, sp.notes, dev.notes, "note:", clash, "note"));

		JSONArray bookAdd = new JSONArray(), bookUpd = new JSONArray(), noteAdd = new JSONArray();
		List<String> bookDel = new ArrayList<String>(), noteDel = new ArrayList<String>();
		for (Item it : sp.books.values()) {
			Long has = dev.books.get(it.id);
			if (bookActs.containsKey(it.id) || (it.deleted ? has == null : has != null && has == it.rev)) {
				continue;
			}
			if (it.deleted) {
				bookDel.add(it.id);
			} else {
				(has == null ? bookAdd : bookUpd).add(bookRow(it.model));
			}
			dev.planBooks.put(it.id, it.deleted ? GONE : it.rev);
		}
		for (Item it : sp.notes.values()) {
			Long has = dev.notes.get(it.id);
			if (noteActs.containsKey(it.id) || (it.deleted ? has == null : has != null && has == it.rev)) {
				continue;
			}
			if (it.deleted) {
				noteDel.add(it.id);
			} else {
				JSONObject n = new JSONObject(true);
				n.put("model", it.model);
				n.put("attachment", it.attachment);
				n.put("url", StubServer.fileUrl(base, it.zip));
				noteAdd.add(n);
			}
			dev.planNotes.put(it.id, it.deleted ? GONE : it.rev);
		}
		JSONObject client = new JSONObject(true);
		client.put("notebook", part(bookAdd, bookUpd, String.join(",", bookDel)));
		client.put("note", part(noteAdd, new JSONArray(), String.join(",", noteDel)));

		JSONObject plan = new JSONObject(true);
		plan.put("client", client);
		plan.put("clash", clash);
		plan.put("server", server);
		return plan;
	}

	/**
	 * The server part for one model: a logged del is taken at once (the item is marked deleted),
	 * a logged add or upd is asked for; an item changed here since the device last had it is a clash.
	 */
	private JSONObject wanted(Space sp, Device dev, String dk, Map<String, String> acts, Map<String, Item> items,
			Map<String, Long> has, String prefix, JSONObject clash, String model) {
		List<String> add = new ArrayList<String>(), upd = new ArrayList<String>(), del = new ArrayList<String>(),
				clashes = new ArrayList<String>();
		for (Map.Entry<String, String> e : acts.entrySet()) {
			String id = e.getKey();
			Item it = items.get(id);
			if (it != null && has.containsKey(id) && has.get(id) != it.rev) {
				clashes.add(id);
			}
			if ("del".equals(e.getValue())) {
				if (it != null && !it.deleted) {
					it.deleted = true;
					it.rev = ++rev;
				}
				has.remove(id);
				del.add(id);
			} else {
				(it == null || it.deleted ? add : upd).add(id);
				sp.uploadFrom.put(prefix + id, dk);
			}
		}
		clash.put(model, String.join(",", clashes));
		return part(String.join(",", add), String.join(",", upd), String.join(",", del));
	}

	private static JSONObject part(Object add, Object upd, Object del) {
		JSONObject o = new JSONObject(true);
		o.put("add", add);
		o.put("upd", upd);
		o.put("del", del);
		return o;
	}

	/**
	 * A notebook row, for add and upd alike, with the uploaded camel-case keys that SyncTans renames
	 * itself (orderNum).
	 */
	private static JSONObject bookRow(JSONObject m) {
		JSONObject o = new JSONObject(true);
		for (String k : new String[] { "bookid", "title", "type", "icon", "createtime", "updatetime" }) {
			o.put(k, m.getString(k));
		}
		o.put("orderNum", m.containsKey("orderNum") ? m.getString("orderNum") : "0");
		return o;
	}
}
