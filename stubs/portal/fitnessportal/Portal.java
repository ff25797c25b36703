/*
 * Stand-in for the fitness portal server and its media hosts, which can't be had here. It answers
 * the app's form POSTs to https://www.fitness-portal.example/app_server_android.php from the data
 * in stubs/seed.json and from what the app sends it, and serves the media that data names: exercise
 * thumbnails and videos, attachments, logos, backgrounds and progress photos. stubs/hosts maps the
 * host names to 127.0.0.1; it listens there on port 443 (TLS, with the certificate the build makes)
 * and on port 80. Everything it is sent is kept in memory until the JVM ends.
 */
package fitnessportal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class Portal implements HttpHandler {

	static final String PORTAL = "www.fitness-portal.example";
	static volatile Portal running;

	final JSONObject seed;
	final Map<String, Integer> tokens = new HashMap<>();
	public final Map<Integer, String> regIds = new HashMap<>();
	public final Map<String, Long> checkIns = new HashMap<>();
	public final List<JSONObject> records = new CopyOnWriteArrayList<>();
	public final List<JSONObject> notes = new CopyOnWriteArrayList<>();
	public final Map<String, JSONObject> foodDiaries = new HashMap<>();
	public final Map<String, Integer> adherence = new HashMap<>();
	public final List<JSONObject> photos = new CopyOnWriteArrayList<>();
	final Map<String, byte[]> media = new HashMap<>();
	int nextRecordId = 1;
	/** When set, the next reply stops halfway, as over a dropped connection. */
	public volatile boolean dropNextReply;

	/**
	 * Starts the portal afresh from the seed, with nothing yet sent to it, and gives it. Its servers
	 * start once in this JVM, with the seed and certificate that the build's system properties name.
	 */
	public static synchronized Portal start() throws Exception {
		Portal portal = new Portal(new String(Files.readAllBytes(Paths.get(System.getProperty("portal.seed"))), StandardCharsets.UTF_8));
		if (running == null) {
			HttpHandler current = exchange -> running.handle(exchange);
			HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
			https.setHttpsConfigurator(new HttpsConfigurator(sslContext(System.getProperty("portal.keystore"))));
			https.createContext("/", current);
			https.start();
			HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
			http.createContext("/", current);
			http.start();
		}
		running = portal;
		return portal;
	}

	/** The portal that answers now. */
	public static Portal current() {
		return running;
	}

	static SSLContext sslContext(String keystore) throws Exception {
		KeyStore store = KeyStore.getInstance("JKS");
		try (InputStream in = new FileInputStream(keystore)) {
			store.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(store, "changeit".toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keys.getKeyManagers(), null, null);
		return context;
	}

	Portal(String seedText) throws Exception {
		seed = new JSONObject(seedText);
		JSONArray seedRecords = seed.getJSONArray("records");
		for (int i = 0; i < seedRecords.length(); i++) {
			JSONObject record = seedRecords.getJSONObject(i);
			record.put("record_id", Integer.toString(nextRecordId++));
			record.put("save_time", Long.toString(dayToSeconds(record.getString("date"))));
			records.add(record);
		}
		JSONArray seedNotes = seed.getJSONArray("notes");
		for (int i = 0; i < seedNotes.length(); i++) {
			notes.add(seedNotes.getJSONObject(i));
		}
		JSONArray seedPhotos = seed.getJSONArray("photos");
		for (int i = 0; i < seedPhotos.length(); i++) {
			JSONObject photo = seedPhotos.getJSONObject(i);
			media.put(PORTAL + "/progress_photos/" + photo.getString("filename"), png(photo.getString("filename")));
			photos.add(photo);
		}
		addMedia();
	}

	/**
	 * The files the seed names, made here as small placeholders: an image is a PNG of one colour,
	 * a PDF a one-page document, a video a few bytes.
	 */
	void addMedia() throws Exception {
		JSONObject exercises = seed.getJSONObject("exercises");
		for (String id : names(exercises)) {
			JSONObject exercise = exercises.getJSONObject(id);
			if (exercise.getString("custom").equals("0")) {
				media.put("exercise-media.example/vd" + id + "mlow.mp4", video(id));
				media.put("exercise-media.example/vd" + id + "m_thumb.png", png(id));
				media.put("exvideos.fitapp.example/vd" + id + "m_thumb.png", png(id));
			} else if (exercise.getString("custom_vid").equals("1")) {
				media.put("custom-media.example/cvd" + id + ".mp4", video(id));
				media.put("custom-media.example/cvd" + id + "_thumb_00001.png", png(id));
				media.put("custex.fitapp.example/cvd" + id + "_thumb_00001.png", png(id));
			}
		}
		JSONObject phases = seed.getJSONObject("phases");
		for (String id : names(phases)) {
			JSONObject attachments = phases.getJSONObject(id).getJSONObject("attachments");
			for (String kind : new String[] {"pdf", "video"}) {
				JSONArray files = attachments.getJSONArray(kind);
				for (int i = 0; i < files.length(); i++) {
					String url = files.getJSONObject(i).getString("url");
					media.put(url.substring(url.indexOf("://") + 3), kind.equals("pdf") ? pdf(files.getJSONObject(i).getString("title")) : video(url));
				}
			}
		}
		JSONArray backgrounds = seed.getJSONArray("backgrounds");
		for (int i = 0; i < backgrounds.length(); i++) {
			media.put("backgrounds.example/app_backgrounds/" + backgrounds.getString(i), png(backgrounds.getString(i)));
		}
		JSONObject colors = seed.getJSONObject("colors");
		for (String trainer : names(colors)) {
			String logo = colors.getJSONObject(trainer).getString("logo_filename");
			media.put("custom.fitness-portal.example/app_logos/" + logo, png(logo));
		}
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		if (dropNextReply) {
			dropNextReply = false;
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write("{\"errors\":".getBytes(StandardCharsets.UTF_8));
			exchange.getResponseBody().flush();
			// Thrown out of the handler, it makes the server close the connection mid-reply.
			throw new IOException("reply dropped");
		}
		try {
			String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
			String path = exchange.getRequestURI().getPath();
			byte[] body;
			int status = 200;
			if (host.equals(PORTAL) && path.equals("/app_server_android.php")) {
				Map<String, String> form = parseForm(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
				synchronized (this) {
					body = answer(form).toString().getBytes(StandardCharsets.UTF_8);
				}
				exchange.getResponseHeaders().set("Content-Type", "application/json");
			} else {
				synchronized (this) {
					body = media.get(host + path);
				}
				if (body == null) {
					status = 404;
					body = "Not found".getBytes(StandardCharsets.UTF_8);
				}
			}
			exchange.sendResponseHeaders(status, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		} catch (Exception e) {
			e.printStackTrace();
			exchange.close();
		}
	}

	static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int len;
		while ((len = in.read(buffer)) > 0) {
			out.write(buffer, 0, len);
		}
		return out.toByteArray();
	}

	static Map<String, String> parseForm(String body) throws Exception {
		Map<String, String> form = new LinkedHashMap<>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return form;
	}

	static JSONObject errors(String... messages) throws Exception {
		return new JSONObject().put("errors", new JSONArray(java.util.Arrays.asList(messages)));
	}

	static JSONObject ok() throws Exception {
		return errors();
	}

	JSONObject answer(Map<String, String> form) throws Exception {
		String rtype = form.getOrDefault("rtype", "");
		if (rtype.equals("auth")) {
			return auth(form.getOrDefault("email", ""), form.getOrDefault("password", ""), form.get("app_of_trainer_id"));
		}
		int uid = parseInt(form.get("uid"));
		Integer tokenUser = tokens.get(form.getOrDefault("token", ""));
		if (tokenUser == null || tokenUser != uid) {
			return errors("Your login has expired, please log in again");
		}
		int cuid = parseInt(form.get("cuid"));
		if (form.containsKey("cuid") && !mayView(uid, cuid)) {
			return errors("Unknown client");
		}
		switch (rtype) {
			case "regGCMId":
				regIds.put(uid, form.get("regid"));
				return ok();
			case "getClients":
				return getClients(uid);
			case "getSchedule":
				return getSchedule(cuid, parseInt(form.get("truid")));
			case "checkIn":
				return checkIn(form.get("event_id"), form.getOrDefault("check_in_time_string", ""));
			case "prog":
				return prog(cuid, form.get("programId"));
			case "getResultsTracking":
				return getResultsTracking(uid, form.get("sheet_id"));
			case "saveTrackingRecord":
				return saveTrackingRecord(uid, form);
			case "uploadTrackingNote":
				return uploadTrackingNote(uid, form);
			case "getResults":
				return getResults(cuid, form.get("type").replaceFirst("Id$", ""), form.get("id"));
			case "getFoodDiary":
				return foodDiaries.getOrDefault(cuid + "/" + form.get("date"), ok());
			case "saveFoodDiary":
				JSONObject diary = ok();
				for (String meal : new String[] {"breakfast", "lunch", "dinner", "snacks"}) {
					diary.put(meal, form.getOrDefault(meal, ""));
				}
				foodDiaries.put(cuid + "/" + form.get("date"), diary);
				return ok();
			case "getAdherence":
				return getAdherence(cuid, form.get("date"));
			case "saveAdherence":
				int score = parseInt(form.get("score"));
				if (score < 0 || score > 100 || !form.get("score").matches("\\d+")) {
					return errors("The score is a number from 0 to 100");
				}
				adherence.put(cuid + "/" + form.get("date"), score);
				return ok();
			case "getProgressPhotos":
				return getProgressPhotos(cuid);
			case "uploadProgressPhoto":
				return uploadProgressPhoto(cuid, form);
			default:
				return errors("Unknown request");
		}
	}

	static int parseInt(String value) {
		try {
			return Integer.parseInt(value);
		} catch (Exception e) {
			return -1;
		}
	}

	JSONObject user(int userId) throws Exception {
		JSONArray users = seed.getJSONArray("users");
		for (int i = 0; i < users.length(); i++) {
			if (users.getJSONObject(i).getInt("user_id") == userId) {
				return users.getJSONObject(i);
			}
		}
		return null;
	}

	static JSONObject person(JSONObject user) throws Exception {
		return new JSONObject().put("user_id", Integer.toString(user.getInt("user_id")))
				.put("first_name", user.getString("first_name")).put("surname", user.getString("surname"));
	}

	/**
	 * A user may look at their own data, and a trainer at their clients'.
	 */
	boolean mayView(int uid, int cuid) throws Exception {
		JSONArray clients = user(uid).optJSONArray("clients");
		if (uid == cuid) {
			return true;
		}
		for (int i = 0; clients != null && i < clients.length(); i++) {
			if (clients.getInt(i) == cuid) {
				return true;
			}
		}
		return false;
	}

	JSONObject auth(String email, String password, String appOfTrainerId) throws Exception {
		JSONArray users = seed.getJSONArray("users");
		for (int i = 0; i < users.length(); i++) {
			JSONObject user = users.getJSONObject(i);
			if (user.getString("email").equalsIgnoreCase(email) && user.getString("password").equals(password)) {
				String token = UUID.randomUUID().toString();
				tokens.put(token, user.getInt("user_id"));
				JSONArray trainers = new JSONArray();
				JSONArray trainerIds = user.optJSONArray("trainers");
				for (int t = 0; trainerIds != null && t < trainerIds.length(); t++) {
					trainers.put(person(user(trainerIds.getInt(t))));
				}
				return ok().put("user_id", Integer.toString(user.getInt("user_id"))).put("token", token)
						.put("type", user.getString("type")).put("trainers", trainers)
						.put("colors", seed.getJSONObject("colors").optJSONObject(String.valueOf(appOfTrainerId)));
			}
		}
		return errors("No user for that email and password");
	}

	JSONObject getClients(int uid) throws Exception {
		JSONArray clients = new JSONArray();
		JSONArray ids = user(uid).optJSONArray("clients");
		for (int i = 0; ids != null && i < ids.length(); i++) {
			clients.put(person(user(ids.getInt(i))));
		}
		return ok().put("clients", clients);
	}

	static SimpleDateFormat format(String pattern) {
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ENGLISH);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format;
	}

	JSONObject getSchedule(int cuid, int truid) throws Exception {
		JSONArray schedule = new JSONArray();
		JSONArray entries = seed.getJSONArray("schedule");
		for (int i = 0; i < entries.length(); i++) {
			JSONObject entry = entries.getJSONObject(i);
			if (entry.getInt("client") != cuid || entry.getInt("trainer") != truid) {
				continue;
			}
			Date date = format("yyyy-MM-dd HH:mm").parse(entry.getString("date"));
			SimpleDateFormat dateString = new SimpleDateFormat("EEE MMM dd yyyy hh:mm:ss aaa", Locale.ENGLISH);
			String eventId = entry.getString("event_id");
			schedule.put(new JSONObject().put("title", entry.getString("title")).put("type", entry.getString("type"))
					.put("date_string", dateString.format(date)).put("notes", entry.getString("notes"))
					.put("event_id", eventId).put("scheduled_id", entry.optString("scheduled_id", "0"))
					.put("prog_num", entry.optString("prog_num", "0"))
					.put("check_in_time", Long.toString(checkIns.getOrDefault(eventId, Long.parseLong(entry.optString("check_in_time", "0")))))
					.put("attachment_type", entry.optString("attachment_type")).put("file_path", entry.optString("file_path")));
		}
		JSONArray texts = new JSONArray();
		JSONArray allTexts = seed.getJSONArray("text_attachments");
		for (int i = 0; i < allTexts.length(); i++) {
			JSONObject text = allTexts.getJSONObject(i);
			if (text.getInt("client") == cuid) {
				texts.put(new JSONObject().put("id", text.getString("id")).put("title", text.getString("title")).put("content", text.getString("content")));
			}
		}
		return ok().put("schedule", schedule).put("text_attachments", texts)
				.put("results_tracking_id", seed.getJSONObject("results_tracking_id").optInt(Integer.toString(cuid)));
	}

	JSONObject checkIn(String eventId, String timeString) throws Exception {
		JSONArray entries = seed.getJSONArray("schedule");
		for (int i = 0; i < entries.length(); i++) {
			if (entries.getJSONObject(i).getString("event_id").equals(eventId)) {
				long time = timeString.isEmpty() ? 0
						: new SimpleDateFormat("EEE MMM dd yyyy hh:mm:ss aaa", Locale.ENGLISH).parse(timeString).getTime() / 1000;
				checkIns.put(eventId, time);
				return ok();
			}
		}
		return errors("Unknown event");
	}

	JSONObject prog(int cuid, String programId) throws Exception {
		JSONObject phase = seed.getJSONObject("phases").optJSONObject(programId);
		if (phase == null || phase.getInt("client") != cuid) {
			return errors("Unknown program phase");
		}
		JSONObject client = user(cuid);
		JSONObject programs = phase.getJSONObject("programs");
		JSONObject exercises = new JSONObject();
		for (String number : names(programs)) {
			JSONObject groups = new JSONObject();
			JSONObject program = programs.getJSONObject(number);
			for (String letter : names(program)) {
				JSONObject rows = new JSONObject();
				JSONArray entries = program.getJSONArray(letter);
				for (int i = 0; i < entries.length(); i++) {
					JSONObject entry = entries.getJSONObject(i);
					String exerciseId = entry.getString("exercise");
					JSONObject exercise = seed.getJSONObject("exercises").getJSONObject(exerciseId);
					JSONObject row = new JSONObject().put("excersise_id", exerciseId).put("excersise_name", exercise.getString("name"))
							.put("custom", exercise.getString("custom")).put("custom_vid", exercise.getString("custom_vid"))
							.put("recordsets", exercise.getJSONArray("recordsets"));
					for (String field : new String[] {"entry_id", "sets", "reps", "tempo", "rest", "intensity", "note"}) {
						row.put(field, entry.getString(field));
					}
					lastRecords(row, cuid, "exercise", exerciseId);
					rows.put(Integer.toString(i + 1), row);
				}
				groups.put(letter, rows);
			}
			exercises.put(number, groups);
		}
		return ok().put("program", new JSONObject().put("instructions", phase.getString("instructions"))
						.put("ppw", Integer.toString(programs.length())).put("title", phase.getString("title"))
						.put("first_name", client.getString("first_name")).put("surname", client.getString("surname")))
				.put("exercises", exercises).put("attachments", phase.getJSONObject("attachments"));
	}

	/**
	 * Puts an item's last record, keyed by set id, and its last note into the row.
	 */
	void lastRecords(JSONObject row, int client, String type, String id) throws Exception {
		JSONObject last = new JSONObject();
		for (JSONObject record : itemEntries(records, client, type, id)) {
			last.put(record.getString("set_id"), new JSONObject().put("record", record.getString("record")).put("record_id", record.getString("record_id")));
		}
		JSONObject lastNote = new JSONObject();
		for (JSONObject note : itemEntries(notes, client, type, id)) {
			lastNote = new JSONObject().put("note", note.getString("note")).put("date", Long.toString(dayToSeconds(note.getString("date"))));
		}
		row.put("last_record", last).put("last_record_note", lastNote);
	}

	/**
	 * The client's records or notes of one item, oldest day first.
	 */
	static List<JSONObject> itemEntries(List<JSONObject> all, int client, String type, String id) throws Exception {
		List<JSONObject> found = new ArrayList<>();
		for (JSONObject entry : all) {
			if (entry.getInt("client") == client && entry.getString("type").equals(type) && entry.getString("id").equals(id)) {
				found.add(entry);
			}
		}
		found.sort((a, b) -> Long.compare(dayToSeconds(a.optString("date")), dayToSeconds(b.optString("date"))));
		return found;
	}

	static long dayToSeconds(String day) {
		try {
			return format("dd MMM yyyy").parse(day).getTime() / 1000;
		} catch (Exception e) {
			return 0;
		}
	}

	JSONObject getResultsTracking(int uid, String sheetId) throws Exception {
		JSONObject sheet = seed.getJSONObject("tracking_sheets").optJSONObject(sheetId);
		if (sheet == null || !mayView(uid, sheet.getInt("client"))) {
			return errors("Unknown results tracking sheet");
		}
		JSONArray items = new JSONArray();
		JSONArray seedItems = sheet.getJSONArray("items");
		for (int i = 0; i < seedItems.length(); i++) {
			JSONObject seedItem = seedItems.getJSONObject(i);
			String type = seedItem.getString("type");
			String id = seedItem.getString("id");
			JSONObject described = type.equals("exercise") ? seed.getJSONObject("exercises").getJSONObject(id) : seedItem;
			JSONObject item = new JSONObject().put("id", id).put("type", type).put("name", described.getString("name"))
					.put("preset_id", seedItem.getString("preset_id")).put("custom", described.optString("custom", "0"))
					.put("custom_vid", described.optString("custom_vid", "0")).put("recordsets", described.getJSONArray("recordsets"));
			lastRecords(item, sheet.getInt("client"), type, id);
			items.put(item);
		}
		return ok().put("tracking_items", items).put("extra_client_data", sheet.getJSONObject("extra_client_data"));
	}

	/**
	 * The client a save is for: the user when a client saves, else the client whose phase it
	 * names.
	 */
	int clientOfSave(int uid, Map<String, String> form) throws Exception {
		if (user(uid).getString("type").equals("client")) {
			return uid;
		}
		JSONObject phase = seed.getJSONObject("phases").optJSONObject(form.getOrDefault("save_phase_id", ""));
		return phase != null && mayView(uid, phase.getInt("client")) ? phase.getInt("client") : -1;
	}

	static String itemId(Map<String, String> form) {
		return form.get("type").equals("exercise") ? form.get("exercise_id") : form.get("extra_id");
	}

	JSONObject saveTrackingRecord(int uid, Map<String, String> form) throws Exception {
		int client = clientOfSave(uid, form);
		if (client < 0 || dayToSeconds(form.getOrDefault("date", "")) == 0) {
			return errors("The record can't be saved");
		}
		JSONObject record = new JSONObject().put("client", client).put("type", form.get("type")).put("id", itemId(form))
				.put("set_id", form.get("set_id")).put("record", form.get("record")).put("date", form.get("date"))
				.put("record_id", Integer.toString(nextRecordId++)).put("save_time", Long.toString(System.currentTimeMillis() / 1000));
		records.removeIf(old -> old.optInt("client") == client && old.optString("type").equals(record.optString("type"))
				&& old.optString("id").equals(record.optString("id")) && old.optString("set_id").equals(record.optString("set_id"))
				&& old.optString("date").equals(record.optString("date")));
		records.add(record);
		return ok();
	}

	JSONObject uploadTrackingNote(int uid, Map<String, String> form) throws Exception {
		int client = parseInt(form.get("client_id"));
		if (!mayView(uid, client) || dayToSeconds(form.getOrDefault("date", "")) == 0) {
			return errors("The note can't be saved");
		}
		notes.add(new JSONObject().put("client", client).put("type", form.get("type")).put("id", itemId(form))
				.put("note", form.get("note")).put("date", form.get("date")));
		return ok();
	}

	/**
	 * An item's records, a record for each day holding every set, newest first, and its notes.
	 */
	JSONObject getResults(int cuid, String type, String id) throws Exception {
		JSONArray recordsets;
		if (type.equals("exercise")) {
			JSONObject exercise = seed.getJSONObject("exercises").optJSONObject(id);
			if (exercise == null) {
				return errors("Unknown exercise");
			}
			recordsets = exercise.getJSONArray("recordsets");
		} else {
			recordsets = trackedRecordsets(cuid, type, id);
			if (recordsets == null) {
				return errors("Unknown item");
			}
		}
		Map<String, JSONObject> days = new LinkedHashMap<>();
		for (JSONObject record : itemEntries(records, cuid, type, id)) {
			JSONObject day = days.computeIfAbsent(record.getString("date"), d -> new JSONObject());
			day.put(record.getString("set_id"), new JSONObject().put("record", record.getString("record")).put("record_id", record.getString("record_id")));
			day.put("save_time", record.getString("save_time"));
		}
		JSONArray dayRecords = new JSONArray();
		List<String> dates = new ArrayList<>(days.keySet());
		for (int d = dates.size() - 1; d >= 0; d--) {
			JSONObject sets = days.get(dates.get(d));
			String saveTime = (String) sets.remove("save_time");
			dayRecords.put(new JSONObject().put("time", Long.toString(dayToSeconds(dates.get(d)))).put("save_time", saveTime)
					.put("records", sets.toString()));
		}
		JSONArray itemNotes = new JSONArray();
		List<JSONObject> found = itemEntries(notes, cuid, type, id);
		for (int n = found.size() - 1; n >= 0; n--) {
			itemNotes.put(new JSONObject().put("date", Long.toString(dayToSeconds(found.get(n).getString("date")))).put("note", found.get(n).getString("note")));
		}
		return ok().put("recordsets", recordsets).put("records", dayRecords).put("notes", itemNotes);
	}

	JSONArray trackedRecordsets(int cuid, String type, String id) throws Exception {
		JSONObject sheets = seed.getJSONObject("tracking_sheets");
		for (String sheetId : names(sheets)) {
			JSONArray items = sheets.getJSONObject(sheetId).getJSONArray("items");
			for (int i = 0; sheets.getJSONObject(sheetId).getInt("client") == cuid && i < items.length(); i++) {
				JSONObject item = items.getJSONObject(i);
				if (item.getString("type").equals(type) && item.getString("id").equals(id)) {
					return item.getJSONArray("recordsets");
				}
			}
		}
		return null;
	}

	JSONObject getAdherence(int cuid, String date) throws Exception {
		Calendar day = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		day.setTime(format("yyyy-MM-dd").parse(date));
		day.add(Calendar.DAY_OF_MONTH, -6);
		JSONArray days = new JSONArray();
		for (int i = 0; i < 7; i++) {
			String thisDay = format("yyyy-MM-dd").format(day.getTime());
			days.put(new JSONObject().put("date", thisDay).put("score", adherence.getOrDefault(cuid + "/" + thisDay, 0)));
			day.add(Calendar.DAY_OF_MONTH, 1);
		}
		return ok().put("days", days);
	}

	JSONObject getProgressPhotos(int cuid) throws Exception {
		JSONArray list = new JSONArray();
		for (JSONObject photo : photos) {
			if (photo.getInt("client") == cuid) {
				list.put(new JSONObject().put("name", photo.getString("name")).put("date", photo.getLong("date"))
						.put("filename", photo.getString("filename")).put("url", "https://" + PORTAL + "/progress_photos/" + photo.getString("filename")));
			}
		}
		return ok().put("photos", list);
	}

	JSONObject uploadProgressPhoto(int cuid, Map<String, String> form) throws Exception {
		byte[] image;
		try {
			image = Base64.getDecoder().decode(form.getOrDefault("image", ""));
		} catch (IllegalArgumentException e) {
			image = new byte[0];
		}
		if (image.length == 0) {
			return errors("No image was sent");
		}
		String filename = "p" + cuid + "_" + UUID.randomUUID() + ".jpg";
		media.put(PORTAL + "/progress_photos/" + filename, image);
		photos.add(new JSONObject().put("client", cuid).put("name", form.getOrDefault("name", "")).put("date", parseInt(form.get("date")))
				.put("filename", filename));
		return ok();
	}

	static List<String> names(JSONObject object) {
		List<String> names = new ArrayList<>();
		object.keys().forEachRemaining(names::add);
		return names;
	}

	static byte[] video(String name) {
		return ("small video " + name).getBytes(StandardCharsets.UTF_8);
	}

	static byte[] pdf(String title) {
		String text = "%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n2 0 obj<</Type/Pages/Kids[3 0 R]/Count 1>>endobj\n"
				+ "3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 200 100]>>endobj\n% " + title + "\ntrailer<</Root 1 0 R>>\n%%EOF\n";
		return text.getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * A 64 by 64 PNG of one colour, the colour taken from the name.
	 */
	static byte[] png(String name) throws Exception {
		int rgb = name.hashCode() & 0x7F7F7F | 0x404040;
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (int y = 0; y < 64; y++) {
			raw.write(0);
			for (int x = 0; x < 64; x++) {
				raw.write(rgb >> 16);
				raw.write(rgb >> 8 & 0xFF);
				raw.write(rgb & 0xFF);
			}
		}
		ByteArrayOutputStream compressed = new ByteArrayOutputStream();
		try (DeflaterOutputStream deflater = new DeflaterOutputStream(compressed)) {
			deflater.write(raw.toByteArray());
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
		chunk(png, "IHDR", new byte[] {0, 0, 0, 64, 0, 0, 0, 64, 8, 2, 0, 0, 0});
		chunk(png, "IDAT", compressed.toByteArray());
		chunk(png, "IEND", new byte[0]);
		return png.toByteArray();
	}

	static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws Exception {
		byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
		png.write(java.nio.ByteBuffer.allocate(4).putInt(data.length).array());
		png.write(typeBytes);
		png.write(data);
		CRC32 crc = new CRC32();
		crc.update(typeBytes);
		crc.update(data);
		png.write(java.nio.ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
	}
}
