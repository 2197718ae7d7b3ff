/*
 * Stand-in for the driving platform's server, which can't be had here: a small working
 * replacement on the JDK alone, state held in memory. Start it with
 *   java stubs/PlatformServer.java [port] [newest version code] [download address]
 * and point the app at it with -Dprivatecoach.server=http://127.0.0.1:<port>/Lealproject/.
 * The SMS gateway and the push service are its output: codes and push payloads are printed.
 * /admin/approve, /admin/order and /admin/pay play the platform staff's and the students' parts.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * One synchronized handler serves every request, merging the query and form body into one map, so
 * a body value wins over a query value of the same name. A stored logo is matched by its full path
 * and served as JPEG ahead of any action; otherwise the last path segment picks a case in answer,
 * an unknown name gives 404, and any RuntimeException, such as a missing parameter or an unknown
 * orderid, gives "0". The coach is found by phone or username, or by id when coachid is sent.
 * Orders move from state 1 through grab (2), begin (7), end (3) and pay (4), and withdrawals stay
 * within paid revenue.
 */
public class PlatformServer {

	static final String[][] SPACES = { { "1", "东城驾校" }, { "2", "海淀驾校" }, { "3", "朝阳驾校" } };
	/** id, car type, subject, price per hour */
	static final String[][] CAR_TYPES = { { "1", "捷达", "2", "100" }, { "2", "桑塔纳", "2", "110" },
			{ "3", "捷达", "3", "120" }, { "4", "宝来", "3", "130" } };
	/** id, value, name */
	static final String[][] BANKS = { { "1", "icbc", "工商银行" }, { "2", "abc", "农业银行" },
			{ "3", "ccb", "建设银行" }, { "4", "boc", "中国银行" } };

	static final int NEW = 0, REVIEW = 1, APPROVED = 2;

	static class Coach {
		int id, state = NEW, workstate = 2;
		String phone, password, cid = "", logourl = "";
		Map<String, String> form = new HashMap<>();
		Map<String, byte[]> photos = new HashMap<>();
		Map<String, String> card;
		double withdrawn;
	}

	static class Order {
		int id, state = 1, coachId;
		String nickname, phone, date, price, hours, subject, beginTime = "", endTime = "";
		long planBegin;
	}

	static final Map<String, Coach> coaches = new LinkedHashMap<>();
	static final Map<String, String> codes = new HashMap<>();
	static final Map<Integer, Order> orders = new LinkedHashMap<>();
	static final Map<String, byte[]> files = new HashMap<>();
	static final Random random = new Random();
	static int versionCode = 1;
	static String downloadUrl = "";

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8099;
		if (args.length > 2) {
			versionCode = Integer.parseInt(args[1]);
			downloadUrl = args[2];
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", PlatformServer::handle);
		server.start();
		System.out.println("Platform server stand-in on http://127.0.0.1:" + port + "/Lealproject/");
	}

	static synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> p = parse(exchange.getRequestURI().getRawQuery());
		p.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		String name = path.substring(path.lastIndexOf('/') + 1);
		byte[] file = files.get(path);
		String reply;
		try {
			reply = file != null ? null : answer(name, p);
		} catch (RuntimeException e) {
			reply = "0";
		}
		if (file == null && reply == null) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] body = file != null ? file : reply.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", file != null ? "image/jpeg" : "text/plain; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	static String answer(String name, Map<String, String> p) {
		Coach coach = coaches.get(p.getOrDefault("phone", p.getOrDefault("username", p.get("private_username"))));
		if (p.containsKey("coachid") || p.containsKey("privatecoachid")) {
			coach = byId(p.getOrDefault("coachid", p.get("privatecoachid")));
		}
		Order order = p.containsKey("orderid") ? orders.get(Integer.valueOf(p.get("orderid"))) : null;
		switch (name) {
		case "privatecoach_getCode.action":
			if (coach != null) {
				return "1";
			}
			sendCode(p.get("phone"));
			return "2";
		case "Privatecoachreg.action":
			if (coach != null) {
				return "2";
			}
			if (!p.get("code").equals(codes.get(p.get("phone")))) {
				return "3";
			}
			coach = new Coach();
			coach.id = coaches.size() + 1;
			coach.phone = p.get("phone");
			coach.password = p.get("password");
			coaches.put(coach.phone, coach);
			codes.remove(coach.phone);
			return "1";
		case "privatecoach_getCodeforgetpass.action":
			if (coach == null) {
				return "0";
			}
			sendCode(coach.phone);
			return "1";
		case "forgetpassword.action":
			if (coach == null) {
				return "2";
			}
			if (!p.get("code").equals(codes.get(coach.phone))) {
				return "3";
			}
			if (p.get("password").isEmpty()) {
				return "4";
			}
			coach.password = p.get("password");
			codes.remove(coach.phone);
			return "1";
		case "privatecoach_login.action":
			if (coach == null) {
				return "1";
			}
			if (!coach.password.equals(p.get("password"))) {
				return "5";
			}
			if (coach.state != APPROVED) {
				return coach.state == NEW ? "2" : "3";
			}
			return json("coachid", coach.id, "logourl", coach.logourl, "name", coach.form.get("private_truename"));
		case "getallspace.action":
			return table(SPACES, "id", "space");
		case "getprivate_cartypebysubject.action":
			List<String[]> types = new ArrayList<>();
			for (String[] type : CAR_TYPES) {
				if (type[2].equals(p.get("subject"))) {
					types.add(type);
				}
			}
			return table(types.toArray(new String[0][]), "id", "private_cartype", "private_car_subject", "private_car_price");
		case "accreditation.action":
			if (coach == null || coach.state == APPROVED) {
				return "0";
			}
			for (Map.Entry<String, String> e : p.entrySet()) {
				if (e.getKey().endsWith("_url")) {
					coach.photos.put(e.getKey(), Base64.getMimeDecoder().decode(e.getValue()));
				} else {
					coach.form.put(e.getKey(), e.getValue());
				}
			}
			coach.state = REVIEW;
			return "1";
		case "approve":
			if (coach == null || coach.state != REVIEW) {
				return "0";
			}
			coach.state = APPROVED;
			return "1";
		case "queryPrivate_coach_users.action":
			return json("private_truename", coach.form.get("private_truename"), "private_sex", coach.form.get("private_sex"),
					"private_username", coach.phone, "private_identification", coach.form.get("private_identification"),
					"private_cartype", lookup(CAR_TYPES, coach.form.get("private_carid")), "private_carno",
					coach.form.get("private_carno"), "space", lookup(SPACES, coach.form.get("private_space")),
					"private_logourl", coach.logourl);
		case "modifyprivatecoachlogo.action":
			if (coach == null) {
				return "0";
			}
			coach.logourl = "logo/" + coach.id + "-" + System.currentTimeMillis() + ".jpg";
			files.put("/Lealproject/" + coach.logourl, Base64.getMimeDecoder().decode(p.get("privatecoachlogo")));
			return "1";
		case "private_coach_online.action":
			coach.workstate = Integer.parseInt(p.get("workstate"));
			coach.cid = p.get("cid");
			System.out.println("ONLINE " + coach.phone + " workstate " + coach.workstate + " cid " + coach.cid);
			return "1";
		case "order":
			order = new Order();
			order.id = orders.size() + 1;
			order.nickname = p.get("name");
			order.phone = p.get("phone");
			order.date = p.get("date");
			order.hours = p.get("hours");
			order.subject = p.get("subject");
			order.price = p.get("price");
			String begin = order.date + " " + String.format("%02d", Integer.parseInt(p.get("hour"))) + ":00:00";
			order.planBegin = parseTime(begin);
			orders.put(order.id, order);
			System.out.println("PUSH " + json("mark", 1, "orderid", order.id, "plan_hours", order.hours,
					"plan_begin_time", begin, "StartDate", order.date));
			return String.valueOf(order.id);
		case "private_coach_GrabASingle.action":
			if (order.state != 1) {
				return "2";
			}
			order.state = 2;
			order.coachId = coach.id;
			return json("Nickname", order.nickname, "StartDate", order.date, "Username", order.phone,
					"plan_hours", order.hours, "plan_begin_time", order.planBegin);
		case "beginDriving.action":
			if (order.state != 2) {
				return "0";
			}
			order.state = 7;
			order.beginTime = now();
			return order.beginTime;
		case "endDriving.action":
			if (order.state != 7) {
				return "0";
			}
			order.state = 3;
			order.endTime = now();
			return json("time", order.endTime, "price", order.price);
		case "pay":
			if (order.state != 3) {
				return "0";
			}
			order.state = 4;
			System.out.println("PUSH " + json("mark", 3, "orderid", order.id));
			return "1";
		case "privateCoach_OrderListToDay.action":
		case "privateCoach_OrderList.action":
			String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
			StringBuilder list = new StringBuilder();
			for (Order o : orders.values()) {
				if (o.coachId == coach.id && (name.endsWith("OrderList.action") || o.date.equals(today))) {
					list.append(list.length() == 0 ? "" : ",").append(json("id", o.id, "studentid", o.phone,
							"private_coachid", o.coachId, "plan_hours", o.hours, "plan_begin_time", o.planBegin,
							"nickname", o.nickname, "plan_subject", o.subject, "space", "", "state", o.state,
							"begin_time", o.beginTime, "end_time", o.endTime, "place_order_time", "",
							"private_cartypeid", "", "voucher_price", 0, "price", o.price, "ifpj", 0,
							"private_truename", coach.form.get("private_truename"), "remark", "", "startDate", o.date));
				}
			}
			return "[" + list + "]";
		case "privateCoach_OrderListmess.action":
			return json("id", order.id, "plan_hours", order.hours, "plan_begin_time", order.planBegin,
					"Nickname", order.nickname, "Username", order.phone, "state", order.state, "price", order.price,
					"begin_time", order.beginTime);
		case "getMonkeySomething.action":
			double revenue = revenue(coach);
			return json("totalrevenue", revenue, "withdrawCash", coach.withdrawn, "balance", revenue - coach.withdrawn);
		case "getprivatecoachBankMessage.action":
			return coach.card == null ? "[]" : "[" + json("bank_number", coach.card.get("bank_number"),
					"name", coach.card.get("name"), "bank_of_deposit", coach.card.get("bank_of_deposit")) + "]";
		case "bankOfDeposit.action":
			return table(BANKS, "id", "value", "ps");
		case "bankCardBoundPrivateCoach.action":
			coach.card = p;
			return "1";
		case "withdrawDeposit.action":
			double amount = Double.parseDouble(p.get("price"));
			if (!(amount > 0)) {
				return "0";
			}
			if (amount > revenue(coach) - coach.withdrawn) {
				return "3";
			}
			coach.withdrawn += amount;
			return "1";
		case "checkVersion.action":
			return json("versionCode", versionCode, "url", downloadUrl);
		default:
			return null;
		}
	}

	/** The sum of the coach's paid orders. */
	static double revenue(Coach coach) {
		double revenue = 0;
		for (Order o : orders.values()) {
			if (o.coachId == coach.id && (o.state == 4 || o.state == 5)) {
				revenue += Double.parseDouble(o.price);
			}
		}
		return revenue;
	}

	static Coach byId(String id) {
		for (Coach coach : coaches.values()) {
			if (String.valueOf(coach.id).equals(id)) {
				return coach;
			}
		}
		return null;
	}

	static void sendCode(String phone) {
		String code = String.format("%06d", random.nextInt(1000000));
		codes.put(phone, code);
		System.out.println("SMS " + phone + " " + code);
	}

	static String lookup(String[][] rows, String id) {
		for (String[] row : rows) {
			if (row[0].equals(id)) {
				return row[1];
			}
		}
		return "";
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	static long parseTime(String time) {
		try {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time).getTime();
		} catch (java.text.ParseException e) {
			throw new IllegalArgumentException(e);
		}
	}

	static Map<String, String> parse(String form) {
		Map<String, String> map = new HashMap<>();
		if (form != null && !form.isEmpty()) {
			for (String pair : form.split("&")) {
				String[] kv = pair.split("=", 2);
				map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
						kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		}
		return map;
	}

	/** A JSON object of string values from key, value pairs. */
	static String json(Object... pairs) {
		StringBuilder json = new StringBuilder("{");
		for (int i = 0; i < pairs.length; i += 2) {
			String value = String.valueOf(pairs[i + 1] == null ? "" : pairs[i + 1]);
			json.append(i == 0 ? "" : ",").append('"').append(pairs[i]).append("\":\"")
					.append(value.replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
		}
		return json.append('}').toString();
	}

	static String table(String[][] rows, String... keys) {
		StringBuilder json = new StringBuilder("[");
		for (String[] row : rows) {
			Object[] pairs = new Object[keys.length * 2];
			for (int i = 0; i < keys.length; i++) {
				pairs[2 * i] = keys[i];
				pairs[2 * i + 1] = row[i];
			}
			json.append(json.length() == 1 ? "" : ",").append(json(pairs));
		}
		return json.append(']').toString();
	}
}
