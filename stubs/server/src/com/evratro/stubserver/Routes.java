// Stand-in for the app's own servers, TrustYou's review API and Google Static Maps: the routes of the stand-in server (see StubServer).
package com.evratro.stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * The calls of the stand-in server: each answer is worked out from the request, data.json and the
 * members, favourites, reservations, cards and messages kept while it runs. Paths are the ones
 * after the roots (see StubServer: /api, /rest, /rate, /click, /trustyou, /googlemaps; /pages and
 * /img are the server's own pages and pictures).
 */
class Routes {
	static final Gson G = new GsonBuilder().disableHtmlEscaping().create();
	private final StubServer server;
	private final JsonObject data;
	private final JsonArray hotels, members, reservations, cards;
	final List<JsonObject> messages = new ArrayList<JsonObject>();
	final Map<String, JsonObject> push = new HashMap<String, JsonObject>();
	String latestVersion;
	private final Random random = new Random();
	private int nextId = 9000;
	private Map<String, List<String>> p;

	Routes(StubServer server, JsonObject data) {
		this.server = server;
		this.data = data;
		hotels = data.getAsJsonArray("hotels");
		members = data.getAsJsonArray("members");
		reservations = data.getAsJsonArray("reservations");
		cards = data.getAsJsonArray("cards");
		latestVersion = s(data, "latest_version");
		for (JsonElement e : data.getAsJsonArray("hotel_series"))
			addSeries(e.getAsJsonObject());
	}

	/** Hotels "name 1".."name count" of a city, on a grid of step degrees (5 a row), at every site, with stars, scores, prices and facilities varying along the series. */
	private void addSeries(JsonObject series) {
		JsonArray sites = new JsonArray();
		for (JsonElement site : data.getAsJsonArray("sites"))
			sites.add(site.getAsJsonObject().get("key"));
		for (int i = 0; i < series.get("count").getAsInt(); i++) {
			String id = String.valueOf(series.get("first_id").getAsInt() + i), name = s(series, "name") + " " + (i + 1);
			JsonArray facilities = new JsonArray();
			for (int f = 1; f <= 1 + i % 6; f++)
				facilities.add(String.valueOf(f));
			hotels.add(obj("id", id, "code", name.toLowerCase().replace(' ', '-'), "name", name, "city", s(series, "city"), "type", String.valueOf(1 + i % 4),
					"lat", n(series, "lat") + n(series, "step") * (i % 5), "lng", n(series, "lng") + n(series, "step") * (i / 5), "stars", i % 6,
					"score", 60 + i * 7 % 36, "price", n(series, "price") + i * 17 % 120, "address", (i + 1) + " " + s(series, "street"),
					"facilities", facilities, "sites", sites, "policies", G.toJsonTree(new String[] {"Check-in from 15:00, check-out until 11:00."}),
					"photos", G.toJsonTree(new String[] {"/img/hotel-" + id + "-1.png"}), "description", "<p><b>" + name + "</b> is a hotel in " + s(series, "street") + ".</p>"));
		}
	}

	Object route(String path, Map<String, List<String>> params) throws IOException {
		p = params;
		List<String> all = new ArrayList<String>(Arrays.asList(path.replaceAll("^/+|/+$", "").split("/")));
		String root = all.remove(0);
		String[] a = all.toArray(new String[0]);
		String rest = String.join("/", all);
		if (root.equals("img"))
			return rest.endsWith(".png") ? StubServer.png(rest) : null;
		if (root.equals("pages"))
			return page(a);
		if (a.length == 0)
			return null;
		if (a[0].equals("mobile") && rest.endsWith("/main.json"))
			return mainInfo(a[1]);
		if (a[0].equals("search") && a.length == 4 && a[3].equals("suggest"))
			return suggest(q("destination").trim().toLowerCase());
		if (a[0].equals("hotel") && a.length == 3 && a[2].equals("gallery.json"))
			return gallery(a[1]);
		if (a[0].equals("hotel") && a.length == 4)
			return hotelInfo(a[3].replace(".json", ""), a[2]);
		if (a[0].equals("country") && a.length == 4)
			return countryList(a[3].replace(".json", ""));
		if (a.length == 4 && a[3].endsWith(".json") && Arrays.asList("city", "spot", "airport", "search").contains(a[0]))
			return region(a[0], a[3].replace(".json", ""), a[2]);
		if (a[0].equals("member") && a.length == 4 && a[3].equals("get_favorite"))
			return favourites(q("user_id"), a[2]);
		if (a[0].equals("hotels") && a.length == 3)
			return trustYou(a[1], a[2]);
		if (rest.startsWith("reservation/view/") && a.length == 5)
			return reservationView(a[3], a[4]);
		if (rest.startsWith("reservation/againList/") && a.length == 3)
			return cardList(a[2]);
		if (rest.startsWith("reservation/againDel/") && a.length == 4)
			return cardDelete(a[2], a[3]);
		if (rest.startsWith("world/link/send/agent2/") && a.length >= 7)
			return bookingPage(a[4], a[5], a[6]);
		// Only OTALink takes "back to the app"; the Korean-PG sites' screen (OTALink_Hanatour) is left with its close button.
		if (a[0].equals("confirm") && a.length > 2)
			return "<html><body><h1>" + s(site(a[1]), "site_name_en") + "</h1><p>Your booking is confirmed.</p>"
					+ (s(site(a[1]), "is_korea_pg").equals("1") ? "" : "<a id=\"done\" href=\"http://booking_complete\">Back to the app</a>") + "</body></html>";
		switch (rest) {
			case "event/bannerlist": return events();
			case "member/register_favorite": return favourite(true);
			case "member/delete_favorite": return favourite(false);
			case "policies/save_contactus.json": return contact();
			case "member/login": return login();
			case "member/sns_login": return snsLogin();
			case "member/signup": return signup();
			case "member/modify_member": return modify();
			case "member/sns_login_modify": return snsModify();
			case "member/get_member_email": return memberEmail();
			case "member/find_password": return findPassword();
			case "member/member_cut_off": return withdraw();
			case "member/non_member_login": return nonMemberLogin();
			case "reservation/list": return reservationList();
			case "reservation/cancel": return cancel(JsonParser.parseString(q("json")).getAsJsonObject());
			case "push/regist_push_enabled": return pushFlags();
			case "data/block_availability":
			case "data/foreign_capital_allplan_world": return rates();
			case "booklog.json": return bookLog();
			// Only the size parameter reaches the picture in this stub, so the map it sends back
			// ignores the center, zoom and markers of the request, which Google Static Maps uses
			// to decide what the map shows.
			case "maps/api/staticmap": return StubServer.staticMap(q("size"));
			case "suggestlog": return obj("code", "1", "keyword", q("keyword"), "destination", q("destination"));
			default: return null;
		}
	}

	// ---- main info, events, pages

	private JsonObject mainInfo(String locale) {
		JsonObject sites = new JsonObject();
		for (JsonElement e : data.getAsJsonArray("sites")) {
			JsonObject site = e.getAsJsonObject(), info = new JsonObject();
			for (String k : new String[] {"disp_order", "site_name_en", "target_site_flg", "is_korea_pg", "inapp_browser", "tel"})
				info.addProperty(k, s(site, k));
			info.addProperty("banner_img", url("/img/site-" + s(site, "key") + ".png"));
			info.addProperty("large_banner_img", url("/img/site-" + s(site, "key") + "-large.png"));
			sites.add(s(site, "key"), info);
		}
		JsonObject urls = new JsonObject();
		for (String k : data.getAsJsonObject("pages").keySet())
			urls.addProperty(k, url("/pages/" + k + (k.equals("gps_agree") ? "?lang=" + locale : "")));
		JsonArray banners = new JsonArray();
		for (JsonElement e : data.getAsJsonArray("cities"))
			if (e.getAsJsonObject().has("banner"))
				banners.add(obj("img_url", url(s(e.getAsJsonObject(), "banner")), "name", s(e.getAsJsonObject(), "name"), "type", "city", "code", s(e.getAsJsonObject(), "code")));
		JsonObject version = obj("code", 1, "lastest_version", latestVersion, "is_enable", data.get("version_forced").getAsBoolean() ? 0 : 1, "msg", s(data, "version_msg"));
		return obj("facility_ids", data.get("facilities"), "url_info", urls, "evratro_type", data.get("hotel_types"),
				"comments", data.get("comments"), "city_banners", banners, "source_table_name_keys", sites, "app_version_info", version);
	}

	private JsonObject events() {
		JsonArray list = new JsonArray();
		for (JsonElement e : data.getAsJsonArray("events")) {
			JsonObject event = e.getAsJsonObject();
			list.add(obj("event_banner_img", url(s(event, "img")), "event_name", s(event, "name"), "event_url", url("/pages/event/" + s(event, "id"))));
		}
		return obj("data", list);
	}

	void clearEvents() {
		data.add("events", new JsonArray());
	}

	private String page(String[] a) {
		JsonObject page = null;
		if (a.length == 1 && data.getAsJsonObject("pages").has(a[0]))
			page = data.getAsJsonObject("pages").getAsJsonObject(a[0]);
		else if (a.length == 2 && a[0].equals("event"))
			page = find(data.getAsJsonArray("events"), "id", a[1]);
		if (page == null)
			return null;
		JsonObject member = find(members, "id", q("user_id"));
		return "<html><head><title>" + s(page, "name") + "</title></head><body><h1>" + s(page, "name") + "</h1><p>" + s(page, "text") + "</p>"
				+ (member == null ? "" : "<p>" + s(member, "name") + "</p>") + "</body></html>";
	}

	// ---- places and hotels

	private JsonObject place(String type, String code) {
		String list = type.equals("city") ? "cities" : type.equals("spot") ? "spots" : type.equals("airport") ? "airports" : "countries";
		return find(data.getAsJsonArray(list), "code", code);
	}

	private JsonObject cityOf(JsonObject h) {
		return place("city", s(h, "city"));
	}

	private String placeName(String type, JsonObject place) {
		if (type.equals("country"))
			return s(place, "name");
		JsonObject city = place("city", type.equals("city") ? s(place, "code") : s(place, "city"));
		String cityAndCountry = s(city, "name") + ", " + s(place("country", s(city, "country")), "name");
		return type.equals("city") ? cityAndCountry : s(place, "name") + ", " + cityAndCountry;
	}

	/** The hotels of a city or country by code, of a spot or airport by distance, or near a point. */
	private List<JsonObject> hotelsOf(String type, String code, double lat, double lng) {
		JsonObject place = place(type, code);
		List<JsonObject> found = new ArrayList<JsonObject>();
		for (JsonElement e : hotels) {
			JsonObject h = e.getAsJsonObject();
			if (type.equals("city") ? s(h, "city").equals(code)
					: type.equals("country") ? s(cityOf(h), "country").equals(code)
					: type.equals("search") ? distance(h, lat, lng) <= n(data, "near_radius_km") * 1000
					: place != null && distance(h, n(place, "lat"), n(place, "lng")) <= n(place, "radius_km") * 1000)
				found.add(h);
		}
		return found;
	}

	private static double distance(JsonObject h, double lat, double lng) {
		double dLat = Math.toRadians(n(h, "lat") - lat), dLng = Math.toRadians(n(h, "lng") - lng);
		double x = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(n(h, "lat"))) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(x), Math.sqrt(1 - x));
	}

	private JsonObject summary(JsonObject h) {
		JsonArray photos = h.getAsJsonArray("photos");
		return obj("hotel_id", s(h, "id"), "id", s(h, "id"), "name", s(h, "name"), "code", s(h, "code"), "address", s(h, "address"),
				"city_name", s(cityOf(h), "name"), "star_rating", s(h, "stars"), "hotel_rating", s(h, "score"),
				"thumbnail", photos.size() > 0 ? url(photos.get(0).getAsString()) : null, "latitude", n(h, "lat"), "longitude", n(h, "lng"),
				"evratro_hotel_type_id", s(h, "type"), "source_table_name_key", h.get("sites"), "description", s(h, "description"));
	}

	private JsonObject hotelInfo(String id, String currency) {
		JsonObject h = find(hotels, "id", id);
		if (h == null)
			return null;
		JsonObject info = summary(h), member = find(members, "id", q("user_id"));
		info.addProperty("favorite", member != null && member.getAsJsonArray("favorites").contains(h.get("id")));
		info.addProperty("currency", currency);
		if (h.has("trustyou_id"))
			info.add("trustyou_id", h.get("trustyou_id"));
		JsonArray spots = new JsonArray();
		for (JsonElement e : data.getAsJsonArray("spots"))
			if (s(e.getAsJsonObject(), "city").equals(s(h, "city")))
				spots.add(obj("code", s(e.getAsJsonObject(), "code"), "name", s(e.getAsJsonObject(), "name"), "latitude", n(e.getAsJsonObject(), "lat"), "longitude", n(e.getAsJsonObject(), "lng")));
		info.add("spot", spots);
		JsonArray facilities = new JsonArray(), policies = new JsonArray();
		for (JsonElement f : h.getAsJsonArray("facilities"))
			facilities.add(obj("description", data.getAsJsonObject("facilities").get(f.getAsString())));
		for (JsonElement text : h.getAsJsonArray("policies"))
			policies.add(obj("description", text));
		info.add("attribute", obj("1", obj("attributes", facilities), "7", obj("attributes", policies)));
		return info;
	}

	private JsonArray gallery(String id) {
		JsonObject h = find(hotels, "id", id);
		JsonArray list = new JsonArray();
		for (JsonElement photo : h == null ? new JsonArray() : h.getAsJsonArray("photos"))
			list.add(obj("medium_data", url(photo.getAsString())));
		return list;
	}

	/** Counts, sections and price ceiling (only_count=1: the highest rate of any room at any site), or one page of hotels, sorted and filtered. */
	private JsonObject region(String type, String code, String currency) {
		JsonObject place = place(type, code);
		boolean point = type.equals("search");
		double lat = point ? num(q("lat")) : n(place, "lat"), lng = point ? num(q("lng")) : n(place, "lng");
		Stay stay = new Stay();
		List<JsonObject> found = new ArrayList<JsonObject>();
		double maxRate = 0;
		for (JsonObject h : hotelsOf(type, code, lat, lng)) {
			for (JsonElement key : h.getAsJsonArray("sites"))
				for (JsonElement room : data.getAsJsonArray("rooms"))
					maxRate = Math.max(maxRate, price(h, site(key.getAsString()), room.getAsJsonObject(), stay, currency));
			if (filtered(h, stay, currency))
				found.add(h);
		}
		JsonObject reply = obj("cnt", found.size(), "latitude", lat, "longitude", lng,
				"city_name", place == null ? q("googleplace_keyword") : placeName(type, place).split(",")[0], "image_url", url("/img/map-" + code + ".png"));
		if (q("only_count").equals("1")) {
			JsonArray sections = new JsonArray();
			for (JsonElement e : data.getAsJsonArray("sections")) {
				JsonArray types = e.getAsJsonObject().getAsJsonArray("types");
				int count = 0;
				for (JsonObject h : found)
					count += types.contains(h.get("type")) ? 1 : 0;
				if (count > 0)
					sections.add(obj("name", s(e.getAsJsonObject(), "name"), "evratro_hotel_type", types, "cnt", count));
			}
			reply.addProperty("max_rate", Math.ceil(maxRate));
			reply.add("sections", sections);
			return reply;
		}
		final Map<JsonObject, Double> key = new HashMap<JsonObject, Double>();
		String order = q("order");
		for (JsonObject h : found)
			key.put(h, order.equals("low") ? price(h, null, null, stay, currency) : order.equals("high") ? -price(h, null, null, stay, currency)
					: order.equals("distance") ? distance(h, lat, lng) : order.equals("star") ? -n(h, "stars") * 1000 - n(h, "score") : -n(h, "score"));
		Collections.sort(found, new Comparator<JsonObject>() {
			public int compare(JsonObject x, JsonObject y) {
				return Double.compare(key.get(x), key.get(y));
			}
		});
		int offset = (int) num(q("offset")), count = q("count_per_page").isEmpty() ? 50 : (int) num(q("count_per_page"));
		JsonArray page = new JsonArray();
		for (int i = offset; i < Math.min(found.size(), offset + count); i++)
			page.add(summary(found.get(i)));
		reply.add("data", page);
		return reply;
	}

	private boolean filtered(JsonObject h, Stay stay, String currency) {
		List<String> stars = qs("star_ratings[]"), types = qs("hotel_types[]");
		if (!stars.isEmpty() && !stars.contains(String.valueOf((int) n(h, "stars"))) || !types.isEmpty() && !types.contains(s(h, "type")))
			return false;
		for (String f : qs("filter_id[]"))
			if (!h.getAsJsonArray("facilities").contains(G.toJsonTree(f)))
				return false;
		double rate = price(h, null, null, stay, currency);
		return (q("range_min").isEmpty() || rate >= num(q("range_min"))) && (q("range_max").isEmpty() || rate <= num(q("range_max")));
	}

	private JsonArray countryList(String code) {
		JsonArray rows = new JsonArray();
		JsonObject country = place("country", code);
		if (country == null)
			return rows;
		for (String type : new String[] {"city", "spot", "airport"})
			for (JsonElement e : data.getAsJsonArray(type.equals("city") ? "cities" : type + "s")) {
				JsonObject place = e.getAsJsonObject();
				String cityCode = type.equals("city") ? s(place, "code") : s(place, "city");
				if (s(place("city", cityCode), "country").equals(code))
					rows.add(placeRow(type, place));
			}
		for (JsonObject h : hotelsOf("country", code, 0, 0))
			rows.add(hotelRow(h));
		return rows;
	}

	private JsonObject placeRow(String type, JsonObject place) {
		return obj("type", type, "name", placeName(type, place), "code", s(place, "code"), "hotel_cnt", String.valueOf(hotelsOf(type, s(place, "code"), 0, 0).size()));
	}

	private JsonObject hotelRow(JsonObject h) {
		return obj("type", "hotel", "name", s(h, "name"), "code", s(h, "id"), "hotel_id", s(h, "id"), "hotel_cnt", "", "city_name", s(cityOf(h), "name"));
	}

	private JsonArray suggest(String text) {
		JsonArray rows = new JsonArray();
		if (text.isEmpty())
			return rows;
		String[][] lists = {{"country", "countries"}, {"city", "cities"}, {"spot", "spots"}, {"airport", "airports"}};
		for (String[] list : lists)
			for (JsonElement e : data.getAsJsonArray(list[1])) {
				JsonObject place = e.getAsJsonObject();
				if (placeName(list[0], place).toLowerCase().contains(text) || s(place, "code").toLowerCase().equals(text))
					rows.add(placeRow(list[0], place));
			}
		for (JsonElement e : hotels)
			if ((s(e.getAsJsonObject(), "name") + ", " + s(cityOf(e.getAsJsonObject()), "name")).toLowerCase().contains(text) && rows.size() < 20)
				rows.add(hotelRow(e.getAsJsonObject()));
		return rows;
	}

	// ---- rates

	/** Nights between the dates and the guests of the rooms (room[]=adults,childAge,... or rooms/heads/children). */
	private class Stay {
		int nights = 1, rooms = 1, adults = 0, children = 0;
		double units = 0;

		Stay() {
			try {
				DateTimeFormatter f = DateTimeFormatter.ofPattern("yyyyMMdd");
				nights = (int) Math.max(1, ChronoUnit.DAYS.between(LocalDate.parse(q("checkin").replace("-", ""), f), LocalDate.parse(q("checkout").replace("-", ""), f)));
			} catch (RuntimeException e) {
				nights = 1;
			}
			List<String> list = qs("room[]");
			if (!list.isEmpty()) {
				rooms = list.size();
				for (String room : list) {
					String[] parts = room.split(",");
					adults += (int) num(parts[0]);
					children += parts.length - 1;
					units += 1 + 0.2 * Math.max(0, num(parts[0]) - 2) + 0.1 * (parts.length - 1);
				}
			} else {
				rooms = q("rooms").isEmpty() ? 1 : (int) num(q("rooms"));
				adults = q("heads").isEmpty() ? 2 * rooms : (int) num(q("heads"));
				children = (int) num(q("children"));
				units = rooms * (1 + 0.2 * Math.max(0, (double) adults / rooms - 2)) + 0.1 * children;
			}
		}
	}

	/** The stay's price at a site (null: the cheapest site) for a room type (null: the cheapest). */
	private double price(JsonObject h, JsonObject site, JsonObject room, Stay stay, String currency) {
		double best = Double.MAX_VALUE;
		for (JsonElement key : h.getAsJsonArray("sites")) {
			JsonObject at = site(key.getAsString());
			if (site != null && at != site)
				continue;
			for (JsonElement r : data.getAsJsonArray("rooms"))
				if (room == null || room == r)
					best = Math.min(best, n(h, "price") * n(at, "factor") * n(r.getAsJsonObject(), "factor") * stay.nights * stay.units * rate(currency));
		}
		return best == Double.MAX_VALUE ? 0 : round(best, currency);
	}

	private double rate(String currency) {
		JsonObject rates = data.getAsJsonObject("currencies");
		return rates.has(currency) ? rates.get(currency).getAsDouble() : 1;
	}

	private double round(double amount, String currency) {
		return rate(currency) >= 100 ? Math.round(amount) : Math.round(amount * 100) / 100.0;
	}

	/** {hotel_id: [rates of the asked sites, cheapest first]}; only_min=1 keeps each site's cheapest. */
	private JsonObject rates() {
		Stay stay = new Stay();
		String currency = q("currency");
		JsonObject reply = new JsonObject();
		for (String id : qs("hotel_id[]")) {
			JsonObject h = find(hotels, "id", id);
			if (h == null)
				continue;
			List<JsonObject> list = new ArrayList<JsonObject>();
			for (String key : qs("source[]")) {
				JsonObject site = site(key);
				if (site == null || !h.getAsJsonArray("sites").contains(site.get("key")))
					continue;
				List<JsonObject> ofSite = new ArrayList<JsonObject>();
				for (JsonElement r : data.getAsJsonArray("rooms")) {
					JsonObject room = r.getAsJsonObject();
					JsonObject rate = obj("price", price(h, site, room, stay, currency), "name", s(room, "name"), "source_table_name_key", key,
							"channel_hotel_id", s(site, "prefix") + id, "attr_str", G.toJson(room.get("attr")), "currency", currency);
					if (site.has("promotion"))
						rate.add("promotion", site.get("promotion"));
					ofSite.add(rate);
				}
				sortByPrice(ofSite);
				list.addAll(q("only_min").equals("1") ? ofSite.subList(0, 1) : ofSite);
			}
			if (!list.isEmpty()) {
				sortByPrice(list);
				reply.add(id, G.toJsonTree(list));
			}
		}
		return reply;
	}

	private static void sortByPrice(List<JsonObject> list) {
		Collections.sort(list, new Comparator<JsonObject>() {
			public int compare(JsonObject x, JsonObject y) {
				return Double.compare(n(x, "price"), n(y, "price"));
			}
		});
	}

	private JsonObject site(String key) {
		return find(data.getAsJsonArray("sites"), "key", key);
	}

	// ---- click-out

	private String bookingPage(String hotelId, String key, String channel) {
		JsonObject h = find(hotels, "id", hotelId), site = site(key);
		if (h == null || site == null)
			return null;
		Stay stay = new Stay();
		String currency = q("currency"), bookId = "B" + (++nextId);
		String confirm = server.clickRoot() + "/confirm/" + key + "/" + s(site, "confirm_path").replace("{id}", bookId);
		return "<html><head><title>" + s(site, "site_name_en") + "</title></head><body><h1>" + s(site, "site_name_en") + "</h1>"
				+ "<h2>" + s(h, "name") + "</h2><p>" + s(h, "address") + "</p><p>Hotel " + channel + ": " + q("checkin") + " - " + q("checkout")
				+ ", " + stay.nights + " night(s), " + stay.rooms + " room(s), " + stay.adults + " adult(s), " + stay.children + " child(ren)</p>"
				+ "<p>Total: " + price(h, site, null, stay, currency) + " " + currency + "</p>"
				+ "<a id=\"book\" href=\"" + confirm + "\">Book now</a></body></html>";
	}

	/** The app's log of a finished booking: kept as a reservation of the member (or device) it names. */
	private JsonObject bookLog() {
		JsonObject h = find(hotels, "id", q("hotel_id")), member = find(members, "id", q("user_id"));
		if (h == null)
			return obj("code", "0", "message", "Unknown hotel");
		String checkin = date(q("checkin")), checkout = date(q("checkout"));
		JsonObject r = obj("id", String.valueOf(++nextId), "member", q("user_id"), "hotel", s(h, "id"), "source", q("source_table_name_key"),
				"checkin", checkin, "checkout", checkout, "rooms", q("rooms"), "adults", q("adults"), "children", q("children"),
				"code", q("bookid"), "price", q("price"), "currency", q("currency"), "result", "0", "created_at", now(),
				"email", member == null ? "" : s(member, "email"), "phone", member == null ? "" : s(member, "phone"));
		reservations.add(r);
		return obj("code", "1", "id", s(r, "id"));
	}

	private static String date(String text) {
		String digits = text.replace("-", "");
		return digits.length() == 8 ? digits.substring(0, 4) + "-" + digits.substring(4, 6) + "-" + digits.substring(6) : text;
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	// ---- TrustYou

	private JsonObject trustYou(String id, String file) {
		JsonObject h = find(hotels, "trustyou_id", id);
		if (h == null || !h.has("reviews"))
			return file.equals("seal.json") ? obj("meta", obj("code", "404")) : null;
		JsonObject reviews = h.getAsJsonObject("reviews");
		int score = (int) n(h, "score");
		if (file.equals("seal.json"))
			return obj("meta", obj("code", "200"), "response", obj("score", score, "reviews_count", reviews.get("count")));
		int better = 0, city = 0;
		for (JsonObject other : hotelsOf("city", s(h, "city"), 0, 0)) {
			city++;
			better += n(other, "score") > score ? 1 : 0;
		}
		int popularity = Math.round(100f * (city - better) / city);
		JsonArray categories = new JsonArray(), highlights = new JsonArray(), good = new JsonArray();
		for (Map.Entry<String, JsonElement> c : reviews.getAsJsonObject("categories").entrySet())
			categories.add(obj("score", c.getValue(), "category_name", c.getKey()));
		JsonArray said = reviews.getAsJsonArray("highlights");
		for (int i = 1; i < said.size(); i++)
			highlights.add(obj("short_text", said.get(i)));
		for (JsonElement f : h.getAsJsonArray("facilities"))
			good.add(obj("text", data.getAsJsonObject("facilities").get(f.getAsString()), "highlight_list", new JsonArray()));
		String description = score >= 85 ? "Excellent" : score >= 75 ? "Very good" : score >= 65 ? "Good" : "Fair";
		JsonObject type = obj("popularity", popularity, "category_name", data.getAsJsonObject("hotel_types").get(s(h, "type")),
				"short_text", said.size() > 0 ? said.get(0) : "", "sub_category_list", highlights);
		return obj("response", obj("reviews_count", reviews.get("count"), "summary", obj("text", reviews.get("text"), "score", score,
				"score_description", description, "popularity", popularity), "category_list", categories,
				"hotel_type_list", G.toJsonTree(Collections.singletonList(type)), "good_to_know_list", good, "lang", q("lang")));
	}

	// ---- favourites, contact, push

	private JsonObject favourite(boolean add) {
		JsonObject member = find(members, "id", q("user_id")), h = find(hotels, "id", q("hotel_id"));
		if (member == null || h == null)
			return obj("code", "0", "message", "Unknown member or hotel");
		JsonArray favourites = member.getAsJsonArray("favorites");
		favourites.remove(h.get("id"));
		if (add)
			favourites.add(h.get("id"));
		return obj("code", "1", "favorite", add);
	}

	private JsonArray favourites(String userId, String currency) {
		JsonObject member = find(members, "id", userId);
		JsonArray list = new JsonArray();
		for (JsonElement id : member == null ? new JsonArray() : member.getAsJsonArray("favorites")) {
			JsonObject h = summary(find(hotels, "id", id.getAsString()));
			h.addProperty("currency", currency);
			list.add(h);
		}
		return list;
	}

	private JsonObject contact() {
		if (q("content").trim().isEmpty() || q("email").trim().isEmpty() && find(members, "id", q("user_id")) == null)
			return obj("code", "0", "message", "Please fill in the email and the message.");
		messages.add(obj("kind", "contact", "user_id", q("user_id"), "email", q("email"), "title", q("title"), "content", q("content"), "device_id", q("device_id")));
		return obj("code", "1", "message", "Thank you, we will answer to " + q("email") + ".");
	}

	private JsonObject pushFlags() {
		JsonObject flags = push.get(q("device_id"));
		if (flags == null)
			push.put(q("device_id"), flags = new JsonObject());
		flags.addProperty("device_key", q("device_key"));
		for (String k : new String[] {"marketing", "scheduling"})
			if (p.containsKey(k))
				flags.addProperty(k, q(k));
		return obj("code", "1", "flags", flags);
	}

	// ---- members

	private JsonObject user(JsonObject m) {
		JsonObject u = new JsonObject();
		for (String k : new String[] {"id", "name", "email", "email_sns", "sns_id", "password", "birthday", "gender", "user_type", "email_certification"})
			u.addProperty(k, s(m, k));
		return u;
	}

	private JsonObject loggedIn(JsonObject m) {
		return obj("code", "1", "booking", s(m, "booking"), "user", user(m));
	}

	private JsonObject newMember(String type) {
		String id = String.valueOf(++nextId);
		JsonObject m = obj("id", id, "user_type", type, "booking", "BK-" + id + "-" + Integer.toHexString(random.nextInt(0x10000)),
				"password", Integer.toHexString(0x10000000 + random.nextInt(0x70000000)), "email_certification", "0", "favorites", new JsonArray());
		members.add(m);
		return m;
	}

	private JsonObject emailMember(String email) {
		for (JsonElement e : members)
			if (s(e.getAsJsonObject(), "user_type").equals("0") && s(e.getAsJsonObject(), "email").equalsIgnoreCase(email))
				return e.getAsJsonObject();
		return null;
	}

	private JsonObject login() {
		JsonObject m = emailMember(q("email"));
		if (m == null || !s(m, "password").equals(q("password")))
			return obj("code", "0", "message", "The email or the password is wrong.");
		return loggedIn(m);
	}

	private JsonObject signup() {
		if (q("email").isEmpty() || q("password").isEmpty() || q("name").isEmpty())
			return obj("code", "0", "message", "Please fill in the name, the email and the password.");
		if (emailMember(q("email")) != null)
			return obj("code", "0", "message", q("email") + " is already registered.");
		JsonObject m = newMember("0");
		for (String k : new String[] {"name", "email", "password", "birthday", "gender"})
			m.addProperty(k, q(k));
		return loggedIn(m);
	}

	private JsonObject snsLogin() {
		if (q("sns_id").isEmpty())
			return obj("code", "0", "message", "The sign-in did not give an account id.");
		JsonObject m = null;
		for (JsonElement e : members)
			if (s(e.getAsJsonObject(), "sns_id").equals(q("sns_id")) && s(e.getAsJsonObject(), "user_type").equals(q("user_type")))
				m = e.getAsJsonObject();
		if (m == null) {
			m = newMember(q("user_type"));
			m.addProperty("sns_id", q("sns_id"));
		}
		setSns(m);
		return loggedIn(m);
	}

	private void setSns(JsonObject m) {
		for (String k : new String[] {"name", "email_sns", "birthday", "gender"})
			m.addProperty(k, q(k));
		m.addProperty("email", q("email_sns"));
	}

	private JsonObject snsModify() {
		JsonObject m = find(members, "id", q("user_id"));
		if (m == null || !s(m, "sns_id").equals(q("sns_id")))
			return obj("code", "0", "message", "The account was not found.");
		setSns(m);
		return obj("code", "1", "user", user(m));
	}

	/** Finds the member by email and current password (or by the password alone when the email is being changed). */
	private JsonObject modify() {
		JsonObject m = emailMember(q("email"));
		if (m == null || !s(m, "password").equals(q("password"))) {
			m = null;
			for (JsonElement e : members)
				if (s(e.getAsJsonObject(), "user_type").equals("0") && s(e.getAsJsonObject(), "password").equals(q("password")) && m == null)
					m = e.getAsJsonObject();
		}
		if (m == null)
			return obj("code", "0", "message", "The password is wrong.");
		JsonObject other = emailMember(q("email"));
		if (other != null && other != m)
			return obj("code", "0", "message", q("email") + " is already registered.");
		for (String k : new String[] {"name", "email", "birthday", "gender"})
			m.addProperty(k, q(k));
		if (!q("new_password").isEmpty())
			m.addProperty("password", q("new_password"));
		return obj("code", "1", "user", user(m));
	}

	private JsonObject memberEmail() {
		if (emailMember(q("email")) == null)
			return obj("result", "FAILED", "message", q("email") + " is not registered.");
		return obj("result", "SUCCESS", "email", q("email"));
	}

	private JsonObject findPassword() {
		JsonObject m = emailMember(q("email"));
		if (m == null)
			return obj("result", "FAILED", "message", q("email") + " is not registered.");
		m.addProperty("password", Integer.toHexString(0x10000000 + random.nextInt(0x70000000)));
		messages.add(obj("kind", "password", "email", s(m, "email"), "title", "Temporary password", "content", s(m, "password")));
		return obj("result", "SUCCESS", "message", "A temporary password was sent to " + s(m, "email") + ".");
	}

	private JsonObject withdraw() {
		JsonObject m = find(members, "id", q("id"));
		if (m == null)
			return obj("code", "-2", "message", "The member was not found.");
		if (!s(m, "password").equals(q("password")))
			return obj("code", "-1", "message", "The password is wrong.");
		members.remove(m);
		for (Iterator<JsonElement> it = cards.iterator(); it.hasNext(); )
			if (s(it.next().getAsJsonObject(), "member").equals(s(m, "id")))
				it.remove();
		return obj("code", "1", "message", "Withdrawn.");
	}

	// ---- reservations and cards

	/** A non-member's look-up account for the reservations made with an email and a phone number. */
	private JsonObject nonMemberLogin() {
		boolean any = false;
		for (JsonElement e : reservations)
			any |= s(e.getAsJsonObject(), "email").equalsIgnoreCase(q("email")) && digits(s(e.getAsJsonObject(), "phone")).equals(digits(q("phone")));
		if (!any)
			return obj("code", "0", "message", "No booking was made with this email and phone number.");
		JsonObject guest = null;
		for (JsonElement e : members)
			if (s(e.getAsJsonObject(), "user_type").equals("guest") && s(e.getAsJsonObject(), "email").equalsIgnoreCase(q("email"))
					&& digits(s(e.getAsJsonObject(), "phone")).equals(digits(q("phone"))))
				guest = e.getAsJsonObject();
		if (guest == null) {
			guest = newMember("guest");
			guest.addProperty("email", q("email"));
			guest.addProperty("phone", q("phone"));
		}
		return obj("code", "1", "user_id", obj("id", s(guest, "id"), "password", s(guest, "password")));
	}

	private static String digits(String text) {
		return text.replaceAll("\\D", "");
	}

	private List<JsonObject> reservationsOf(JsonObject account) {
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (JsonElement e : reservations) {
			JsonObject r = e.getAsJsonObject();
			if (s(r, "member").equals(s(account, "id")) || s(account, "user_type").equals("guest") && s(r, "email").equalsIgnoreCase(s(account, "email"))
					&& digits(s(r, "phone")).equals(digits(s(account, "phone"))))
				list.add(r);
		}
		return list;
	}

	private JsonObject success(Object... more) {
		JsonObject reply = obj(more);
		reply.add("result", obj("message", "success"));
		return reply;
	}

	private JsonObject reservationList() {
		if (p.containsKey("booking")) {
			JsonObject account = find(members, "booking", q("booking"));
			if (account == null)
				return obj("result", obj("message", "fail"));
			JsonArray rows = new JsonArray();
			for (JsonObject r : reservationsOf(account)) {
				JsonObject h = find(hotels, "id", s(r, "hotel"));
				rows.add(obj("id", s(r, "id"), "url_id", s(r, "source"), "hotel_id", s(h, "id"), "hotel_name", s(h, "name"), "address", s(h, "address"),
						"arrivalDate", s(r, "checkin"), "departureDate", s(r, "checkout"), "result", s(r, "result"), "reservation_code", s(r, "code"),
						"hotel_photo", summary(h).get("thumbnail")));
			}
			return success("data", rows);
		}
		JsonObject account = find(members, "id", q("all"));
		if (account == null || !s(account, "password").equals(q("stay")))
			return obj("result", obj("message", "fail"));
		return success("booking", s(account, "booking"));
	}

	/**
	 * One reservation; data.id is the hotel's id (the screen opens the hotel with it). Its room and refund
	 * terms are the rate booked: the hotel's room at that site whose price for the booked stay is nearest
	 * the price booked.
	 */
	private JsonObject reservationView(String id, String booking) {
		JsonObject account = find(members, "booking", booking), r = find(reservations, "id", id);
		if (account == null || r == null || !reservationsOf(account).contains(r))
			return obj("result", obj("message", "fail"));
		JsonObject h = find(hotels, "id", s(r, "hotel")), site = site(s(r, "source")), room = null;
		String[] name = (account.has("name") ? s(account, "name") : s(r, "name")).split(" ", 2);
		double price = num(s(r, "price"));
		String discount = r.has("discount_point") ? s(r, "discount_point") : "0";
		// the booked stay, read as a rate request gives it
		Map<String, List<String>> asked = p;
		p = new HashMap<String, List<String>>();
		StubServer.parse("checkin=" + s(r, "checkin") + "&checkout=" + s(r, "checkout") + "&rooms=" + s(r, "rooms") + "&heads=" + s(r, "adults") + "&children=" + s(r, "children"), p);
		Stay stay = new Stay();
		p = asked;
		for (JsonElement e : data.getAsJsonArray("rooms"))
			if (room == null || Math.abs(price(h, site, e.getAsJsonObject(), stay, s(r, "currency")) - price) < Math.abs(price(h, site, room, stay, s(r, "currency")) - price))
				room = e.getAsJsonObject();
		JsonObject view = obj("id", s(h, "id"), "reservation_id", s(r, "id"), "url_id", s(r, "source"), "hotel_name", s(h, "name"), "address", s(h, "address"),
				"room_info", s(room, "name"), "room_addvalue", String.join(", ", G.fromJson(room.get("attr"), String[].class)), "hotel_photo", summary(h).get("thumbnail"),
				"room_img", url("/img/room-" + s(h, "id") + ".png"), "reservation_code", s(r, "code"), "created_at", s(r, "created_at"),
				"arrivalDate", s(r, "checkin"), "departureDate", s(r, "checkout"), "numberOfRoomsBooked", s(r, "rooms"),
				"price", String.valueOf(price), "discount_point", discount, "payment_amount", String.valueOf(round(price - num(discount), s(r, "currency"))), "currency", s(r, "currency"),
				"lastName", name.length > 1 ? name[1] : "", "firstName", name[0], "homePhone", s(r, "phone"),
				"room_cancel_policy", s(site, "cancel_policy"), "nonRefundable", String.valueOf(room.get("attr").toString().contains("non-refundable")), "result", s(r, "result"));
		return success("data", view, s(r, "source"), obj("email", s(site, "email"), "cancelPercent", site.has("cancel_percent") ? s(site, "cancel_percent") : "0"));
	}

	/** Cancels the reservation named by id (or by hotel id and site) of the booking's owner; it stays cancelled ("3"). */
	private JsonObject cancel(JsonObject json) {
		JsonObject account = find(members, "booking", s(json, "booking"));
		if (account != null)
			for (JsonObject r : reservationsOf(account))
				if ((s(r, "id").equals(s(json, "id")) || s(r, "hotel").equals(s(json, "id")) && s(r, "source").equals(s(json, "url_id"))) && s(r, "result").equals("0")) {
					r.addProperty("result", "3");
					r.addProperty("cancel_reason", s(json, "reason"));
					return obj("result", obj("code", "0", "message", "success"));
				}
		return obj("result", obj("code", "4", "message", "fail"));
	}

	private JsonObject cardList(String booking) {
		JsonObject account = find(members, "booking", booking);
		if (account == null)
			return obj("result", obj("message", "fail"));
		JsonArray list = new JsonArray();
		for (JsonElement e : cards)
			if (s(e.getAsJsonObject(), "member").equals(s(account, "id")))
				list.add(obj("id", s(e.getAsJsonObject(), "id"), "cardNickName", s(e.getAsJsonObject(), "cardNickName"), "cardSecretNumber", s(e.getAsJsonObject(), "cardSecretNumber")));
		return success("data", list);
	}

	private JsonObject cardDelete(String memberId, String cardId) {
		for (JsonElement e : cards)
			if (s(e.getAsJsonObject(), "member").equals(memberId) && s(e.getAsJsonObject(), "id").equals(cardId)) {
				cards.remove(e);
				return success();
			}
		return obj("result", obj("message", "fail"));
	}

	// ---- helpers

	private String url(String path) {
		return server.root() + path;
	}

	private String q(String key) {
		List<String> values = p.get(key);
		return values == null || values.isEmpty() ? "" : values.get(0);
	}

	private List<String> qs(String key) {
		List<String> values = p.get(key);
		return values == null ? Collections.<String>emptyList() : values;
	}

	private static double num(String text) {
		try {
			return Double.parseDouble(text.trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}

	static String s(JsonObject o, String key) {
		return o == null || !o.has(key) || o.get(key).isJsonNull() ? "" : o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : o.get(key).toString();
	}

	static double n(JsonObject o, String key) {
		return num(s(o, key));
	}

	static JsonObject find(JsonArray list, String key, String value) {
		for (JsonElement e : list)
			if (e.isJsonObject() && e.getAsJsonObject().has(key) && s(e.getAsJsonObject(), key).equals(value))
				return e.getAsJsonObject();
		return null;
	}

	/** A JSON object from key, value pairs. */
	static JsonObject obj(Object... pairs) {
		JsonObject o = new JsonObject();
		for (int i = 0; i < pairs.length; i += 2)
			o.add((String) pairs[i], G.toJsonTree(pairs[i + 1]));
		return o;
	}
}
