// Stand-in for the Japan Meteorological Agency's hourly page (www.data.jma.go.jp
// /obd/stats/etrn/view/hourly_s1.php), which can't be reached from here. Not JMA's code.
// It renders the page as SunShineHourErbs.run() reads it, from the sample observations in
// stubs/jma/<block_no>_<year>_<month>_<day>.csv (lines "hour,sunshine h,global radiation MJ/m2"),
// and answers 404 for a station or day it doesn't hold.
// Run from the repo root: java stubs/JmaHourlyServer.java <port>; start the application with
// -Dhttp.proxyHost=localhost -Dhttp.proxyPort=<port>.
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
import java.util.Map;

public class JmaHourlyServer {
	static final String[] HEAD = { "時", "現地気圧", "海面気圧", "降水量", "気温", "露点温度", "蒸気圧", "湿度", "風速", "風向",
			"日照時間", "全天日射量", "降雪", "積雪", "天気", "雲量", "視程" };
	static final String[] UNIT = { "", "(hPa)", "(hPa)", "(mm)", "(℃)", "(℃)", "(hPa)", "(%)", "(m/s)", "",
			"(h)", "(MJ/㎡)", "(cm)", "(cm)", "", "", "(km)" };

	public static void main(String[] args) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
		server.createContext("/obd/stats/etrn/view/hourly_s1.php", JmaHourlyServer::page);
		server.start();
		System.out.println("JMA hourly page stand-in on port " + args[0]);
	}

	static void page(HttpExchange ex) throws IOException {
		Map<String, String> q = new HashMap<>();
		for (String kv : String.valueOf(ex.getRequestURI().getRawQuery()).split("&"))
			if (kv.indexOf('=') > 0)
				q.put(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
		Path f = Path.of("stubs", "jma", q.get("block_no") + "_" + q.get("year") + "_" + q.get("month") + "_"
				+ q.get("day") + ".csv");
		byte[] body;
		if (!Files.isRegularFile(f)) {
			body = "<html><body>404 Not Found</body></html>".getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(404, body.length);
		} else {
			body = render(Files.readAllLines(f, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
			ex.sendResponseHeaders(200, body.length);
		}
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	// one table row a line, the units row (with "MJ/") then one line before the hours 1..24
	static String render(List<String> obs) {
		StringBuilder sb = new StringBuilder("<html><head><meta charset=\"UTF-8\"><title>気象庁 時間ごとの値</title></head><body>\n");
		sb.append("<table id=\"tablefix1\" class=\"data2_s\">\n<tr class=\"mtx\">");
		for (String h : HEAD)
			sb.append("<th scope=\"col\">").append(h).append("</th>");
		sb.append("</tr>\n<tr class=\"mtx\">");
		for (String u : UNIT)
			sb.append("<th scope=\"col\">").append(u).append("</th>");
		sb.append("\n</tr>\n");
		for (String line : obs) {
			String[] v = (line + ",,").split(",", -1);
			sb.append("<tr class=\"mtx\" style=\"text-align:right;\"><td style=\"white-space:nowrap\">").append(v[0]).append("</td>");
			for (int i = 1; i < 10; i++)
				sb.append("<td class=\"data_0_0\"></td>");
			sb.append("<td class=\"data_0_0\">").append(v[1]).append("</td><td class=\"data_0_0\">").append(v[2]).append("</td>");
			for (int i = 12; i < 17; i++)
				sb.append("<td class=\"data_0_0\"></td>");
			sb.append("</tr>\n");
		}
		return sb.append("</table>\n</body></html>\n").toString();
	}
}
