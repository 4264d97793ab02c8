/*
 * Stand-in for OpenWeather's current-weather API (not reachable here), for the tests and the start:
 * GET /data/2.5/weather?lat=..&lon=..&units=.. answers for the nearest place in places.csv,
 * its temperature in the units asked for (standard: K, metric: °C, imperial: °F),
 * with only the fields the app's WeatherService reads, in OpenWeather's JSON form.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

public class OpenWeatherServer {
    private final HttpServer server;
    private final List<String[]> places;

    public OpenWeatherServer(Path placesFile) throws IOException {
        places = Files.readAllLines(placesFile).stream()
                .filter(line -> !line.startsWith("#") && !line.isBlank())
                .map(line -> line.split(","))
                .collect(Collectors.toList());
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/data/2.5/weather", this::weather);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/data/2.5/weather";
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Unlike OpenWeather, which answers 401 for a missing or invalid appid, this handler never
     * reads appid. It serves fixed values from the nearest place in the list rather than observed
     * weather.
     */
    private void weather(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
            String[] keyValue = pair.split("=", 2);
            query.put(keyValue[0], keyValue[1]);
        }
        double lat = Double.parseDouble(query.get("lat"));
        double lon = Double.parseDouble(query.get("lon"));

        String[] nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        for (String[] place : places) {
            double dLat = Math.toRadians(Double.parseDouble(place[1]) - lat);
            double dLon = Math.toRadians(Double.parseDouble(place[2]) - lon);
            double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat))
                    * Math.cos(Math.toRadians(Double.parseDouble(place[1]))) * Math.pow(Math.sin(dLon / 2), 2);
            if (a < nearestDistance) {
                nearestDistance = a;
                nearest = place;
            }
        }

        double celsius = Double.parseDouble(nearest[3]);
        String units = query.getOrDefault("units", "standard");
        double temp = units.equals("imperial") ? celsius * 9 / 5 + 32 : units.equals("metric") ? celsius : celsius + 273.15;
        byte[] body = String.format(Locale.US,
                "{\"weather\":[{\"id\":%s,\"description\":\"%s\"}],\"main\":{\"temp\":%.2f}}",
                nearest[4], nearest[5], temp).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
