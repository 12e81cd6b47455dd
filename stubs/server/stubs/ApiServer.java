/*
 * Stand-in for the app's web API, which can't be had here: a small HTTP server (the JDK's
 * com.sun.net.httpserver) that answers the paths the app sends under /api/ from the rows of one
 * data file (stubs/api-data.json), filtered for real by country, category, field, position or id
 * and change time, and serves the logos those rows name (/logos/<rrggbb>.png, a solid square).
 * Every answer is {"is_success":1,"now":"YYYY-MM-DD HH:MM:SS","data":[...]}; a parameter it can't
 * read answers is_success 0, an unknown path 404. Rows go out without their "updated_at".
 *
 * Standalone: java ... stubs.ApiServer [port, 0 for a free one] [data file]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiServer {
    private static final Pattern TIME = Pattern.compile("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}");
    private static final Pattern LOGO = Pattern.compile("/logos/([0-9a-fA-F]{6})\\.png");
    private static final List<String> TABLES = Arrays.asList("info", "categories", "categoryables", "languages", "countries");

    private final HttpServer server;
    /** The rows, by table name; a test may change them while the server runs. */
    public final JSONObject data;
    /** Every path asked for under /api/, in order, still URL-encoded. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    public ApiServer(int port, String dataFile) throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String root() {
        InetSocketAddress address = server.getAddress();
        return "http://" + address.getAddress().getHostAddress() + ":" + address.getPort() + "/";
    }

    /** What the app's base-URL setting takes. */
    public String apiUrl() {
        return root() + "api/";
    }

    public void stop() {
        server.stop(0);
    }

    public static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        int status = 200;
        byte[] body;
        String type = "application/json; charset=utf-8";
        try {
            Matcher logo = LOGO.matcher(path);
            if (logo.matches()) {
                body = logo(Integer.parseInt(logo.group(1), 16));
                type = "image/png";
            } else if (path.startsWith("/api/")) {
                requests.add(path.substring(5));
                List<String> segments = new ArrayList<>();
                for (String segment : path.substring(5).split("/", -1)) {
                    segments.add(URLDecoder.decode(segment, "UTF-8"));
                }
                body = answer(1, rows(segments)).getBytes(StandardCharsets.UTF_8);
            } else {
                throw new NotFound();
            }
        } catch (NotFound e) {
            status = 404;
            body = "not found".getBytes(StandardCharsets.UTF_8);
            type = "text/plain";
        } catch (IllegalArgumentException | JSONException e) {
            body = answer(0, new JSONArray()).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String answer(int isSuccess, JSONArray rows) {
        try {
            return new JSONObject().put("is_success", isSuccess).put("now", now()).put("data", rows).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private JSONArray rows(List<String> s) throws JSONException {
        String table = s.get(0);
        int size = s.size();
        if (TABLES.contains(table) && size == 2 && s.get(1).equals("all")) {
            return select(table, null, null);
        }
        if (TABLES.contains(table) && size == 3 && s.get(1).equals("after_time")) {
            return select(table, null, time(s.get(2)));
        }
        if (table.equals("categoryables") && size == 5) {
            // categoryables/{country}/{category}/{last categoryable id}/{time}, each with its paper
            int country = Integer.parseInt(s.get(1));
            int category = Integer.parseInt(s.get(2));
            int lastId = Integer.parseInt(s.get(3));
            String since = time(s.get(4));
            JSONArray out = new JSONArray();
            for (JSONObject row : list("categoryables")) {
                JSONObject paper = find("papers", row.getInt("categoryable_id"));
                if (row.getInt("category_id") == category && inCountry(row, country) && paper != null
                        && (row.getInt("id") > lastId || changedAfter(row, since))) {
                    out.put(strip(row).put("paper", strip(paper)));
                }
            }
            return out;
        }
        if (table.equals("papers") && size >= 3) {
            int country = Integer.parseInt(s.get(1));
            String kind = s.get(2);
            if (kind.equals("all") && size == 3) {
                return select("papers", country, null);
            }
            if (kind.equals("after_time") && size == 4) {
                return select("papers", country, time(s.get(3)));
            }
            if (kind.equals("featured") && size == 5) {
                // featured papers placed after the last position, or changed after the time
                int lastPosition = Integer.parseInt(s.get(3));
                String since = time(s.get(4));
                List<JSONObject> featured = new ArrayList<>();
                for (JSONObject row : list("papers")) {
                    if (row.getInt("is_featured") == 1 && inCountry(row, country)
                            && (row.getInt("featured_position") > lastPosition || changedAfter(row, since))) {
                        featured.add(row);
                    }
                }
                featured.sort((a, b) -> a.optInt("featured_position") - b.optInt("featured_position"));
                JSONArray out = new JSONArray();
                for (JSONObject row : featured) {
                    out.put(strip(row));
                }
                return out;
            }
            if (kind.equals("with") && (size == 5 || size == 6)) {
                // papers/{country}/with/{field}/{value}/{since}: a field such as "country" is the
                // column country_id; an empty since takes every time
                String field = s.get(3);
                int value = Integer.parseInt(s.get(4));
                String since = size == 6 && !s.get(5).isEmpty() ? time(s.get(5)) : null;
                JSONArray out = new JSONArray();
                for (JSONObject row : list("papers")) {
                    Object column = row.has(field + "_id") ? row.get(field + "_id") : row.opt(field);
                    if (column instanceof Integer && (Integer) column == value && inCountry(row, country)
                            && changedAfter(row, since)) {
                        out.put(strip(row));
                    }
                }
                return out;
            }
        }
        throw new NotFound();
    }

    private JSONArray select(String table, Integer country, String since) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject row : list(table)) {
            if ((country == null || inCountry(row, country)) && changedAfter(row, since)) {
                out.put(strip(row));
            }
        }
        return out;
    }

    private List<JSONObject> list(String table) throws JSONException {
        JSONArray rows = data.getJSONArray(table);
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) {
            list.add(rows.getJSONObject(i));
        }
        return list;
    }

    private JSONObject find(String table, int id) throws JSONException {
        for (JSONObject row : list(table)) {
            if (row.getInt("id") == id) {
                return row;
            }
        }
        return null;
    }

    /** Country 1 means every country; any other also takes country 1's rows. */
    private static boolean inCountry(JSONObject row, int country) throws JSONException {
        int rowCountry = row.getInt("country_id");
        return country == 1 || rowCountry == 1 || rowCountry == country;
    }

    private static boolean changedAfter(JSONObject row, String since) throws JSONException {
        return since == null || row.getString("updated_at").compareTo(since) > 0;
    }

    private static String time(String value) {
        if (!TIME.matcher(value).matches()) {
            throw new IllegalArgumentException("not a time: " + value);
        }
        return value;
    }

    /** A copy without "updated_at", the logo made absolute on this server. */
    private JSONObject strip(JSONObject row) throws JSONException {
        JSONObject out = new JSONObject(row.toString());
        out.remove("updated_at");
        if (out.optString("logo").startsWith("logos/")) {
            out.put("logo", root() + out.getString("logo"));
        }
        return out;
    }

    private static byte[] logo(int rgb) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 64; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    private static class NotFound extends RuntimeException {
    }

    public static void main(String[] args) throws Exception {
        ApiServer apiServer = new ApiServer(args.length > 0 ? Integer.parseInt(args[0]) : 0,
                args.length > 1 ? args[1] : "stubs/api-data.json");
        System.out.println("API stub serving " + apiServer.apiUrl());
    }
}
