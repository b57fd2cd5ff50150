// Replacement for the Cars server and its media host, which can't be had here. It keeps the seed
// (stubs/server/seed.sql) in an SQLite database while it runs and computes every answer from that
// and the request. It also answers, as the media host, for the host names the app names: requests
// reach it through the JVM's http.proxyHost/http.proxyPort, which start() points here.
package com.solrevik.carz.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance owns the database connection and the HttpServer. handle and execute are
 * synchronized, so requests and SQL run by a test go one at a time over the single connection.
 */
public class CarsServer {
	/**
	 * start also makes this port the JVM's HTTP proxy, so all plain-HTTP traffic of the app lands
	 * here.
	 */
	public static final int Port = 8099;
	/**
	 * The app's schema has no Version column. The constructor adds one to these tables so that
	 * rows can be split by version, and writeDatabase copies only the columns the app's schema
	 * names, which leaves it out.
	 */
	static final String[] AppTables = { "Articles", "Models", "Manufactures", "Trims_2", "Article_Relations", "Keywords" };
	/**
	 * Used with String.matches, so the whole host must equal one alternative; the dots match any
	 * character.
	 */
	static final String MediaHosts = "media.example|alt-a.bitg.net|static.example";

	private final HttpServer server;
	/**
	 * An in-memory database: it lives as long as the connection, and all changes are lost on stop.
	 */
	private final Connection db;
	/**
	 * The app's own Cars.sql; both the server tables and every update file are built from it, so
	 * they share one layout.
	 */
	private final String schema;

	public CarsServer(String root) throws Exception {
		Class.forName("org.sqlite.JDBC");
		db = DriverManager.getConnection("jdbc:sqlite::memory:");
		schema = new String(Files.readAllBytes(Paths.get(root, "src/main/assets/Cars.sql")), StandardCharsets.UTF_8);
		try (Statement st = db.createStatement()) {
			// No prefix: the tables are made in the main database.
			for (String create : creates("")) {
				st.execute(create);
			}
			for (String table : AppTables) {
				st.execute("ALTER TABLE " + table + " ADD COLUMN Version INTEGER DEFAULT 1");
			}
			// Statements are split only where a semicolon ends a line; blank pieces are skipped.
			for (String sql : new String(Files.readAllBytes(Paths.get(root, "stubs/server/seed.sql")), StandardCharsets.UTF_8).split(";\n")) {
				if (sql.trim().length() > 0)
					st.execute(sql);
			}
			// Milliseconds to seconds, then down to a whole day: 1,000,000,000,123 ms gives
			// 1,000,000,000 s and then 999,993,600. The seed's dates are offsets from that day, so
			// the articles always look recent.
			long today = System.currentTimeMillis() / 1000 / 86400 * 86400;
			st.execute("UPDATE Articles SET Date = Date + " + today);
			st.execute("UPDATE Models SET Date = Date + " + today);
		}
		// Only the loopback address is bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", Port), 0);
		server.createContext("/", this::handle);
	}

	/** Starts answering, and sends the JVM's plain-HTTP requests for named hosts here. */
	public static CarsServer start(String root) throws Exception {
		CarsServer s = new CarsServer(root);
		s.server.start();
		// Plain HTTP in this JVM then goes through the server, which is why handle sorts requests
		// by Host; stop does not clear these properties.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(Port));
		return s;
	}

	public void stop() {
		// Closes at once without waiting for open exchanges; closing the connection discards the
		// database.
		server.stop(0);
		try {
			db.close();
		} catch (SQLException e) {
		}
	}

	/** Runs SQL on the server's data, as an operator of the real server would. */
	public synchronized void execute(String sql, Object... args) throws SQLException {
		try (PreparedStatement st = prepare(sql, args)) {
			st.execute();
		}
	}

	/**
	 * Splits the schema on semicolons, drops whole-line "--" comments, keeps only CREATE TABLE
	 * statements and puts the prefix before the table name: with "upd." a CREATE TABLE Articles
	 * statement becomes CREATE TABLE upd.Articles.
	 */
	private List<String> creates(String prefix) {
		List<String> list = new ArrayList<String>();
		for (String sql : schema.split(";")) {
			String s = sql.replaceAll("(?m)^--.*$", "").trim();
			if (s.startsWith("CREATE TABLE "))
				list.add(s.replace("CREATE TABLE ", "CREATE TABLE " + prefix));
		}
		return list;
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		byte[] body;
		String type = "application/json; charset=utf-8";
		// The Host header without its port. A missing header becomes "null", which matches no host
		// and gets 404.
		String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceAll(":.*", "");
		String path = ex.getRequestURI().getPath();
		try {
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			// Order of routing: media hosts, then 404 for any other host that is not local, then
			// the .html pages, then the API endpoints by the last path segment.
			if (host.matches(MediaHosts)) {
				if (path.endsWith("History2.mp4")) {
					body = historyFile();
					type = "video/mp4";
				} else if (path.endsWith(".jpg")) {
					body = image(path);
					type = "image/jpeg";
				} else
					body = null;
			} else if (!host.equals("127.0.0.1") && !host.equals("localhost")) {
				body = null;
			} else if (path.endsWith(".html")) {
				// The page name is the last segment without ".html", so "/x/About.html" gives
				// "About".
				String name = path.substring(path.lastIndexOf('/') + 1).replace(".html", "");
				body = ("<html><body><h1>" + name + "</h1><p>" + page(name) + "</p></body></html>").getBytes(StandardCharsets.UTF_8);
				type = "text/html; charset=utf-8";
			} else {
				// The body is read for every API request; it is empty for a GET.
				String post = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				Object result = answer(path.substring(path.lastIndexOf('/') + 1), q, post);
				// Bytes are sent as they are, null becomes 404, and anything else goes out as the
				// UTF-8 of its text.
				body = result instanceof byte[] ? (byte[]) result : result == null ? null : result.toString().getBytes(StandardCharsets.UTF_8);
			}
		} catch (Exception e) {
			e.printStackTrace();
			body = null;
		}
		if (body == null) {
			ex.sendResponseHeaders(404, -1);
		} else {
			ex.getResponseHeaders().set("Content-Type", type);
			// A length of -1 sends no body, so an empty update file is a 200 with no content,
			// which differs from a 404.
			ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
			ex.getResponseBody().write(body);
		}
		ex.close();
	}

	private static String page(String name) {
		// Any name not matched here gets the owners text.
		switch (name) {
		case "About":
			return "Car news and research, every day.";
		case "BuzzScore":
			return "The Buzz Score ranks models by how many users own them and dream of them.";
		default:
			return "Owners are the users who marked the car as their ride.";
		}
	}

	private Object answer(String endpoint, Map<String, String> q, String post) throws Exception {
		switch (endpoint) {
		case "GetDbFileV5.aspx":
			// An empty Version counts as 0, which makes the whole data set newer than the client.
			return updateFile(Integer.parseInt(q.getOrDefault("Version", "0").isEmpty() ? "0" : q.get("Version")));
		case "ConnectV3.aspx":
			return connect(new JSONObject(post).getJSONObject("UserData"));
		case "GetSplashAdData.aspx": {
			Map<String, String> s = settings();
			return new JSONObject().put("Splash_Duration_Android", s.get("Splash_Duration_Android")).put("Splash_Ad_Image_Android", s.get("Splash_Ad_Image_Android"));
		}
		case "GetArticleAndroid.aspx":
			return article(Integer.parseInt(q.get("Id")));
		case "GetComments.aspx":
			return comments(Integer.parseInt(q.get("id")), Integer.parseInt(q.get("Page")), Integer.parseInt(q.get("From")));
		case "AddCommentV2.aspx":
			return addComment(new JSONObject(post));
		case "WebUserLogin.aspx":
			return login(q.get("UserName"), q.get("Password"), q.get("Mail"));
		case "GetUserProfile.aspx":
			// WebUser "True", in any case, means user type 2, and anything else means 1.
			return profile(Long.parseLong(q.get("UID")), "True".equalsIgnoreCase(q.get("WebUser")) ? 2 : 1);
		case "UpdateLikeStatus.aspx":
			// Delete then insert keeps at most one row per user, model and like type; a false
			// Value only removes it.
			execute("DELETE FROM User_Likes WHERE UID = ? AND UserType = ? AND Model = ? AND Type = ?", q.get("UID"), q.get("UserType"), q.get("Model"), q.get("Type"));
			if (Boolean.parseBoolean(q.get("Value")))
				execute("INSERT INTO User_Likes (UID, UserType, Model, Type) VALUES (?, ?, ?, ?)", q.get("UID"), q.get("UserType"), q.get("Model"), q.get("Type"));
			return new JSONObject().put("Status", "OK");
		case "GetUsersLike.aspx": {
			int model = Integer.parseInt(q.get("ModelId"));
			// Only likes of type 1 are listed; the score counts both types.
			JSONArray likes = rows("SELECT UID, UserType AS Type FROM User_Likes WHERE Model = ? AND Type = 1", model);
			return new JSONObject().put("Likes", likes).put("Score", String.valueOf(scalar(ScoreQuery + " WHERE Model_Id = ?", model)));
		}
		case "getBuzzScore.aspx":
			// Active models only, highest score first, with Appearance_Order breaking ties.
			return rows("SELECT Id, Score FROM (SELECT Model_Id AS Id, (" + Score + ") AS Score, Appearance_Order FROM Models WHERE Active = 1) ORDER BY Score DESC, Appearance_Order");
		default:
			return null;
		}
	}

	/**
	 * A type-1 like is worth 3 and a type-2 like 2: two of the first and one of the second give 3
	 * * 2 + 2 * 1 = 8. It refers to Models.Model_Id, so it only works inside a query over Models.
	 */
	static final String Score = "SELECT 3 * COUNT(CASE WHEN Type = 1 THEN 1 END) + 2 * COUNT(CASE WHEN Type = 2 THEN 1 END) FROM User_Likes WHERE Model = Models.Model_Id";
	/**
	 * Needs a WHERE clause appended to choose the model.
	 */
	static final String ScoreQuery = "SELECT (" + Score + ") FROM Models";

	private JSONObject connect(JSONObject user) throws Exception {
		String userId = user.optString("UserId");
		// A user id of "0" or none means a new device; since every call holds the lock, MAX(Id) is
		// the row just inserted.
		if (userId.equals("0") || userId.isEmpty()) {
			execute("INSERT INTO Devices (DeviceUID) VALUES (?)", user.optString("DeviceUID"));
			userId = String.valueOf(scalar("SELECT MAX(Id) FROM Devices"));
		}
		JSONObject content = new JSONObject();
		// Every setting goes to the app as dynamic content.
		for (Map.Entry<String, String> e : settings().entrySet())
			content.put(e.getKey(), e.getValue());
		StringBuilder popular = new StringBuilder();
		// Up to ten articles with the most comments, newest id first on equal counts, leaving out
		// history-only articles (Version 0). The ids are joined with commas.
		JSONArray ids = rows("SELECT Article_Id FROM Comments WHERE Article_Id IN (SELECT Id FROM Articles WHERE Version > 0) GROUP BY Article_Id ORDER BY COUNT(*) DESC, Article_Id DESC LIMIT 10");
		for (int i = 0; i < ids.length(); i++)
			popular.append(i > 0 ? "," : "").append(ids.getJSONObject(i).getString("Article_Id"));
		content.put("Popular", popular.toString());
		return new JSONObject().put("UserId", userId).put("DynamicContent", content);
	}

	private Map<String, String> settings() throws SQLException {
		Map<String, String> map = new HashMap<String, String>();
		try (PreparedStatement st = prepare("SELECT Name, Value FROM Settings"); ResultSet rs = st.executeQuery()) {
			while (rs.next())
				map.put(rs.getString(1), rs.getString(2));
		}
		return map;
	}

	private JSONArray article(int id) throws Exception {
		// Pages are stored as JSON text: an array of pages, each an array of blocks. A missing
		// article gives "null", which fails to parse and so answers 404.
		JSONArray pages = new JSONArray(String.valueOf(scalar("SELECT Pages FROM Article_Pages WHERE Article_Id = ?", id)));
		for (int p = 0; p < pages.length(); p++) {
			JSONArray blocks = pages.getJSONArray(p);
			for (int b = 0; b < blocks.length(); b++) {
				if (blocks.getJSONObject(b).optString("Type").equals("Comments"))
					blocks.getJSONObject(b).put("Data", String.valueOf(scalar("SELECT COUNT(*) FROM Comments WHERE Article_Id = ? AND Page = ?", id, p)));
			}
		}
		return pages;
	}

	private JSONArray comments(int article, int page, int from) throws Exception {
		// From is a 1-based position, so 1 gives offset 0 and 0 or less is held at 0. Each call
		// returns ten comments, newest first.
		return rows("SELECT Name, Date, Text, Web_User_Image, User_Id, Facebook_UID FROM Comments WHERE Article_Id = ? AND Page = ? ORDER BY Id DESC LIMIT 10 OFFSET ?", article, page, Math.max(0, from - 1));
	}

	private JSONObject addComment(JSONObject c) throws Exception {
		// A non-empty AccessToken marks a Facebook comment: Web_User_Image 0 and the Facebook uid.
		// Otherwise the flag is 1 and the web user id is stored. profile tells the two kinds apart
		// by this flag.
		boolean facebook = c.optString("AccessToken").length() > 0;
		execute("INSERT INTO Comments (Article_Id, Page, Name, Date, Text, Web_User_Image, User_Id, Facebook_UID) VALUES (?, ?, ?, ?, ?, ?, ?, ?)", c.optInt("ArticleId"), c.optInt("Page"),
				c.optString("Name"), new SimpleDateFormat("yyyy-MM-dd").format(new Date()), c.optString("Text"), facebook ? 0 : 1, facebook ? 0 : c.optLong("UserId"), facebook ? c.optLong("UID") : 0);
		return new JSONObject().put("Status", "OK");
	}

	private JSONObject login(String name, String password, String mail) throws Exception {
		// A Mail parameter means registering: -1 when the mail is taken, -2 when the name is
		// taken; otherwise the user is inserted and then logged in like any other.
		if (mail != null) {
			if (scalar("SELECT COUNT(*) FROM Web_Users WHERE Mail = ?", mail).toString().equals("0") == false)
				return new JSONObject().put("Status", "Error").put("ErrorCode", -1);
			if (scalar("SELECT COUNT(*) FROM Web_Users WHERE Name = ?", name).toString().equals("0") == false)
				return new JSONObject().put("Status", "Error").put("ErrorCode", -2);
			execute("INSERT INTO Web_Users (Name, Password, Mail) VALUES (?, ?, ?)", name, password, mail);
		}
		Object id = scalar("SELECT Id FROM Web_Users WHERE Name = ? AND Password = ?", name, password);
		// -3 when no user has that name and password.
		return id == null ? new JSONObject().put("Status", "Error").put("ErrorCode", -3) : new JSONObject().put("Status", "OK").put("Id", id);
	}

	private JSONObject profile(long uid, int userType) throws Exception {
		// Web users are matched on User_Id with the image flag set, Facebook users on Facebook_UID
		// with the flag 0.
		String who = userType == 2 ? "Web_User_Image > 0 AND User_Id = ?" : "Web_User_Image = 0 AND Facebook_UID = ?";
		// A Facebook user's name is taken from any of their comments; with no comments it is
		// empty.
		Object name = userType == 2 ? scalar("SELECT Name FROM Web_Users WHERE Id = ?", uid) : scalar("SELECT Name FROM Comments WHERE " + who, uid);
		return new JSONObject().put("Name", name == null ? "" : name).put("TotalComments", String.valueOf(scalar("SELECT COUNT(*) FROM Comments WHERE " + who, uid)))
				.put("Comments", rows("SELECT Article_Id, Text FROM Comments WHERE " + who + " ORDER BY Id DESC", uid))
				.put("Likes", rows("SELECT Model AS ModelId, Type FROM User_Likes WHERE UID = ? AND UserType = ?", uid, userType));
	}

	/** An SQLite file holding the rows newer than version, or an empty body when none are. */
	private byte[] updateFile(int version) throws Exception {
		Object newest = scalar("SELECT MAX(Version) FROM Articles");
		// Empty when the client already has the newest version. With client version 1 and newest
		// 2, every app table gets its rows with Version above 1.
		if (((Number) newest).intValue() <= version)
			return new byte[0];
		return writeDatabase("Version > " + version, newest);
	}

	/** A zip whose first entry is an SQLite file of the older articles (Version 0). */
	private byte[] historyFile() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(out)) {
			zip.putNextEntry(new ZipEntry("History"));
			// Only Version 0 rows, and no update version, so the history never moves the client's
			// update version.
			zip.write(writeDatabase("Version = 0", null));
			zip.closeEntry();
		}
		return out.toByteArray();
	}

	/**
	 * The bytes of an SQLite file with the app's tables holding the rows that match condition, and
	 * User_Data ArticlesUpdateVersion set to articlesVersion unless it is null.
	 */
	private byte[] writeDatabase(String condition, Object articlesVersion) throws Exception {
		File file = File.createTempFile("update", ".sqlite");
		// Only a unique name is wanted; the file is deleted so that ATTACH creates a fresh
		// database in its place.
		file.delete();
		try (Statement st = db.createStatement()) {
			st.execute("ATTACH DATABASE '" + file.getAbsolutePath() + "' AS upd");
			// Built from the app's schema, so these tables have no Version column.
			for (String create : creates("upd."))
				st.execute(create);
			for (String table : AppTables) {
				StringBuilder columns = new StringBuilder();
				// The copy names the columns of the upd table, so Version is left out and the
				// order follows the app's schema.
				try (ResultSet rs = st.executeQuery("PRAGMA upd.table_info(" + table + ")")) {
					while (rs.next())
						columns.append(columns.length() > 0 ? ", " : "").append(rs.getString("name"));
				}
				// The condition is SQL text put into the statement as it is; the callers pass
				// fixed conditions.
				st.execute("INSERT INTO upd." + table + " SELECT " + columns + " FROM main." + table + " WHERE " + condition);
			}
			if (articlesVersion != null)
				st.execute("INSERT INTO upd.User_Data VALUES ('ArticlesUpdateVersion', '" + articlesVersion + "')");
			// Detaching first makes SQLite finish the file before its bytes are read.
			st.execute("DETACH DATABASE upd");
		}
		byte[] data = Files.readAllBytes(file.toPath());
		file.delete();
		return data;
	}

	/** A picture made from the image id and the size asked for (name_WxH.jpg). */
	private static byte[] image(String path) throws IOException {
		// The id is the digits before an optional _WxH at the end: "123_640x480.jpg" gives id 123
		// at 640 by 480. Without a size, a Thumbnails path gives 80 by 60, a WebUsers path 64 by
		// 64, and anything else 320 by 240.
		Matcher m = Pattern.compile("(\\d+)(?:_(\\d+)x(\\d+))?\\.jpg$").matcher(path);
		if (!m.find())
			return null;
		int id = Integer.parseInt(m.group(1));
		int w = m.group(2) != null ? Integer.parseInt(m.group(2)) : path.contains("Thumbnails") ? 80 : path.contains("WebUsers") ? 64 : 320;
		int h = m.group(3) != null ? Integer.parseInt(m.group(3)) : path.contains("Thumbnails") ? 60 : path.contains("WebUsers") ? 64 : 240;
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		// The hue turns with the id, so each id always gets the same colour: id 10 gives 370 mod
		// 360 = 10, that is 10/360 of the circle.
		g.setColor(Color.getHSBColor((id * 37 % 360) / 360f, 0.45f, 0.75f));
		g.fillRect(0, 0, w, h);
		g.setColor(Color.WHITE);
		// A sixth of the height, at least 10: a height of 240 gives 40.
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(10, h / 6)));
		g.drawString(String.valueOf(id), w / 10, h / 2);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", out);
		return out.toByteArray();
	}

	private PreparedStatement prepare(String sql, Object... args) throws SQLException {
		PreparedStatement st = db.prepareStatement(sql);
		// JDBC parameters count from 1.
		for (int i = 0; i < args.length; i++)
			st.setObject(i + 1, args[i]);
		return st;
	}

	private Object scalar(String sql, Object... args) throws SQLException {
		try (PreparedStatement st = prepare(sql, args); ResultSet rs = st.executeQuery()) {
			// The first column of the first row, or null when there is no row or the value is
			// NULL.
			return rs.next() ? rs.getObject(1) : null;
		}
	}

	private JSONArray rows(String sql, Object... args) throws Exception {
		JSONArray array = new JSONArray();
		try (PreparedStatement st = prepare(sql, args); ResultSet rs = st.executeQuery()) {
			while (rs.next()) {
				JSONObject row = new JSONObject();
				for (int c = 1; c <= rs.getMetaData().getColumnCount(); c++)
					row.put(rs.getMetaData().getColumnLabel(c), String.valueOf(rs.getObject(c)));
				array.put(row);
			}
		}
		return array;
	}

	private static Map<String, String> query(String raw) throws IOException {
		Map<String, String> map = new HashMap<String, String>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				// Pairs with no "=", or with nothing before it, are dropped; a repeated name keeps
				// its last value.
				if (eq > 0)
					map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return map;
	}
}
