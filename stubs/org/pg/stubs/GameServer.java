/*
 * Stand-in for the game's server: answers the purchase check (POST /games.do, m=cash) on
 * 127.0.0.1 at a free port. It reads the order from the receipt that the client sends and answers
 * {"code":"0","obj":{"productID":..,"thirdOrderID":..}}; an unreadable receipt gets code "1", and
 * after refuse(code) every check gets that code.
 */
package org.pg.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GameServer
{
	private final HttpServer mServer;
	private volatile String mRefuseCode = null;

	public GameServer() throws IOException
	{
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/games.do", new HttpHandler()
		{
			@Override
			public void handle(HttpExchange exchange) throws IOException
			{
				answer(exchange);
			}
		});
		mServer.start();
	}

	public String url()
	{
		return "http://127.0.0.1:" + mServer.getAddress().getPort();
	}

	public void refuse(String code)
	{
		mRefuseCode = code;
	}

	public void stop()
	{
		mServer.stop(0);
	}

	private void answer(HttpExchange exchange) throws IOException
	{
		Map<String, String> params = new HashMap<String, String>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			String[] kv = pair.split("=", 2);
			params.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
		}
		if (!"POST".equals(exchange.getRequestMethod()) || !"cash".equals(params.get("m"))) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		String reply;
		try {
			// 客户端先把 '+' 换成 "^^" 再做 URL 编码
			String receipt = URLDecoder.decode(params.get("receipt"), "UTF-8").replace("^^", "+");
			JSONObject order = new JSONObject(receipt);
			JSONObject obj = new JSONObject()
					.put("productID", order.getString("productId"))
					.put("thirdOrderID", order.getString("orderId"));
			reply = new JSONObject().put("code", mRefuseCode != null ? mRefuseCode : "0").put("obj", obj).toString();
		} catch (JSONException | RuntimeException e) {
			reply = "{\"code\":\"1\"}";
		}
		byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
