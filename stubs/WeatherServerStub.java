/*
 * WeatherServerStub: a stand-in for OpenWeatherMap's 2.5 API, for tests and tries. It is not the real service.
 *
 * It answers the three calls that VoiceWeatherService makes, in the same JSON shape, on 127.0.0.1 only:
 *   GET {base}weather?id=ID&units=metric&appid=KEY          current weather
 *   GET {base}forecast?id=ID&units=metric&appid=KEY         5 days in 3-hour steps (cnt, default 40)
 *   GET {base}forecast/daily?id=ID&units=metric&cnt=7&appid=KEY   daily forecast (cnt 1..16, default 7)
 * where {base} is http://127.0.0.1:PORT/ followed by any path (e.g. /data/2.5/).
 *
 * Nothing is canned: the weather is computed from the city id and the time asked for, in metric units whatever
 * "units" says. Current weather is for now; the 3-hour forecast starts at the next multiple of 3 hours (UTC) and
 * goes on in 3-hour steps; the daily forecast starts at the present hour and goes on in 1-day steps.
 * temperature(id, t) gives the temperature at epoch second t; the rest (condition, rain, snow, wind, ...) is
 * derived from the id and the 3-hour period in the same deterministic way. Hours are UTC; 06-17 h count as day.
 *
 * Errors, as OpenWeatherMap sends them:
 *   no appid, or an empty one          -> HTTP 401 {"cod":401,"message":"Invalid API key. ..."}
 *   unknown city: an id that is missing, not a number, <= 0 or >= 90000000
 *                                      -> HTTP 404 {"cod":"404","message":"city not found"}
 *
 * In tests: new WeatherServerStub().start() (a free port), getBaseUrl() for Pref_Weather_Api_BaseUrl, stop().
 * Alone: java stubs/WeatherServerStub.java [port]   (prints the port; stop it with Ctrl+C)
 */
package jp.gr.java_conf.matchama.VoiceWeather;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class WeatherServerStub {
    private static final int[] WEATHER_IDS = {800, 801, 802, 803, 804, 500, 501, 600, 211, 741, 300, 520};
    private static final String[] WEATHER_DESCS = {"clear sky", "few clouds", "scattered clouds", "broken clouds",
            "overcast clouds", "light rain", "moderate rain", "light snow", "thunderstorm", "fog", "light intensity drizzle",
            "light intensity shower rain"};
    private static final String[] WEATHER_ICONS = {"01", "02", "03", "04", "04", "10", "10", "13", "11", "50", "09", "09"};

    private HttpServer mServer = null;

    public WeatherServerStub start() throws IOException {
        return start(0);
    }

    public WeatherServerStub start(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
        return this;
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    /** The address the app's Pref_Weather_Api_BaseUrl takes. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + "/data/2.5/";
    }

    public void stop() {
        mServer.stop(0);
    }

    public static boolean isKnownCity(int id) {
        return (id > 0) && (id < 90000000);
    }

    /** Temperature in °C of city id at epoch second t: a base from the id, a day-to-day step, warmest at 14 h. */
    public static double temperature(int id, long t) {
        long day = t / 86400;
        int hour = (int) ((t / 3600) % 24);
        double temp = (id % 250) / 10.0 + ((id + day) % 7 - 3) * 0.5 + 6 * Math.cos((hour - 14) * Math.PI / 12);
        return Math.round(temp * 10) / 10.0;
    }

    private void handle(HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) {
            for (String kv : query.split("&")) {
                int eq = kv.indexOf('=');
                if (eq > 0) {
                    q.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        String path = ex.getRequestURI().getPath();
        int id = -1;
        try {
            id = Integer.parseInt(q.getOrDefault("id", ""));
        } catch (NumberFormatException e) {
            id = -1;
        }
        long now = System.currentTimeMillis() / 1000;

        int code = 200;
        String body;
        if (q.getOrDefault("appid", "").isEmpty()) {
            code = 401;
            body = "{\"cod\":401,\"message\":\"Invalid API key. Please see https://openweathermap.org/faq#error401 for more info.\"}";
        } else if (!isKnownCity(id)) {
            code = 404;
            body = "{\"cod\":\"404\",\"message\":\"city not found\"}";
        } else if (path.endsWith("/forecast/daily")) {
            int cnt = Math.max(1, Math.min(16, parseInt(q.get("cnt"), 7)));
            StringBuilder sb = new StringBuilder();
            long start = now / 3600 * 3600;
            for (int i = 0; i < cnt; i++) {
                sb.append(i > 0 ? "," : "").append(daily(id, start + i * 86400L));
            }
            body = "{\"city\":" + city(id) + ",\"cod\":\"200\",\"message\":0,\"cnt\":" + cnt + ",\"list\":[" + sb + "]}";
        } else if (path.endsWith("/forecast")) {
            int cnt = Math.max(1, Math.min(40, parseInt(q.get("cnt"), 40)));
            StringBuilder sb = new StringBuilder();
            long start = now / 10800 * 10800 + 10800;
            for (int i = 0; i < cnt; i++) {
                long t = start + i * 10800L;
                sb.append(i > 0 ? "," : "").append("{\"dt\":").append(t).append(',').append(body(id, t, "3h")).append('}');
            }
            body = "{\"cod\":\"200\",\"message\":0,\"cnt\":" + cnt + ",\"list\":[" + sb + "],\"city\":" + city(id) + "}";
        } else if (path.endsWith("/weather")) {
            body = "{\"coord\":" + coord(id) + ",\"dt\":" + now + "," + body(id, now, "1h")
                    + ",\"sys\":{\"sunrise\":" + sunrise(id, now) + ",\"sunset\":" + sunset(id, now)
                    + "},\"timezone\":0,\"id\":" + id + ",\"cod\":200}";
        } else {
            code = 404;
            body = "{\"cod\":\"404\",\"message\":\"Internal error\"}";
        }

        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static int parseInt(String s, int def) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** Index into WEATHER_IDS for city id and the 3-hour period holding t. */
    private static int condition(int id, long t) {
        return (int) ((id + t / 10800) % WEATHER_IDS.length);
    }

    private static String icon(int c, long t) {
        int hour = (int) ((t / 3600) % 24);
        return WEATHER_ICONS[c] + ((hour >= 6 && hour < 18) ? "d" : "n");
    }

    private static String weather(int c, long t) {
        return "[{\"id\":" + WEATHER_IDS[c] + ",\"main\":\"\",\"description\":\"" + WEATHER_DESCS[c] + "\",\"icon\":\""
                + icon(c, t) + "\"}]";
    }

    /** Rain (or snow) in mm over the period, for conditions that have it; 0 otherwise. */
    private static double amount(int id, long t, boolean snow) {
        int w = WEATHER_IDS[condition(id, t)];
        boolean wet = snow ? (w / 100 == 6) : (w / 100 == 5 || w / 100 == 3 || w / 100 == 2);
        return wet ? ((id + t / 3600) % 40 + 10) / 10.0 : 0;
    }

    private static int humidity(int id, long t) {
        return (int) (40 + (id + t / 3600) % 50);
    }

    private static int pressure(int id, long t) {
        return (int) (1000 + (id + t / 10800) % 30);
    }

    private static int clouds(int id, long t) {
        return WEATHER_IDS[condition(id, t)] == 800 ? 0 : (int) ((id + t / 3600 * 7) % 100);
    }

    private static double windSpeed(int id, long t) {
        return ((id + t / 3600) % 100) / 10.0;
    }

    private static int windDeg(int id, long t) {
        return (int) ((id * 7L + t / 3600 * 15) % 360);
    }

    private static long sunrise(int id, long t) {
        return t / 86400 * 86400 + 5 * 3600 + id % 3600;
    }

    private static long sunset(int id, long t) {
        return t / 86400 * 86400 + 18 * 3600 + id % 3600;
    }

    private static String coord(int id) {
        return String.format(Locale.US, "{\"lon\":%.4f,\"lat\":%.4f}", (id % 3600) / 10.0 - 180, (id % 1800) / 10.0 - 90);
    }

    private static String city(int id) {
        return "{\"id\":" + id + ",\"coord\":" + coord(id) + "}";
    }

    /** The fields that current weather and a 3-hour item share; rain and snow are over "1h" or "3h". */
    private static String body(int id, long t, String period) {
        int c = condition(id, t);
        double temp = temperature(id, t);
        double rain = amount(id, t, false);
        double snow = amount(id, t, true);
        String s = String.format(Locale.US, "\"main\":{\"temp\":%.1f,\"temp_min\":%.1f,\"temp_max\":%.1f,\"pressure\":%d,"
                        + "\"humidity\":%d},\"weather\":%s,\"clouds\":{\"all\":%d},\"wind\":{\"speed\":%.1f,\"deg\":%d}",
                temp, temp - 1, temp + 1, pressure(id, t), humidity(id, t), weather(c, t), clouds(id, t),
                windSpeed(id, t), windDeg(id, t));
        if (rain > 0) {
            s += String.format(Locale.US, ",\"rain\":{\"%s\":%.2f}", period, rain);
        }
        if (snow > 0) {
            s += String.format(Locale.US, ",\"snow\":{\"%s\":%.2f}", period, snow);
        }
        return s;
    }

    /** One day of the daily forecast: min at 2 h and max at 14 h of that day (UTC). */
    private static String daily(int id, long t) {
        int c = condition(id, t);
        long day = t / 86400 * 86400;
        String s = String.format(Locale.US, "{\"dt\":%d,\"sunrise\":%d,\"sunset\":%d,\"temp\":{\"day\":%.1f,\"min\":%.1f,"
                        + "\"max\":%.1f},\"pressure\":%d,\"humidity\":%d,\"weather\":%s,\"speed\":%.1f,\"deg\":%d,\"clouds\":%d",
                t, sunrise(id, t), sunset(id, t), temperature(id, t), temperature(id, day + 2 * 3600),
                temperature(id, day + 14 * 3600), pressure(id, t), humidity(id, t), weather(c, t), windSpeed(id, t),
                windDeg(id, t), clouds(id, t));
        double rain = amount(id, t, false) * 4;
        double snow = amount(id, t, true) * 4;
        if (rain > 0) {
            s += String.format(Locale.US, ",\"rain\":%.2f", rain);
        }
        if (snow > 0) {
            s += String.format(Locale.US, ",\"snow\":%.2f", snow);
        }
        return s + "}";
    }

    public static void main(String[] args) throws IOException {
        WeatherServerStub stub = new WeatherServerStub().start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(stub.getPort());
        System.out.println("base address: " + stub.getBaseUrl());
    }
}
