/*
 * Runs an embedded HTTP server on a port the operating system picks and answers two kinds of
 * request for the device: a parameter-list lookup that returns text from the device, and a
 * thumbnail lookup that returns a JPEG. The constructor binds the server, registers this object as
 * handler for every path and reports the bound port to the device, and start must then be called
 * before anything is served. Each request goes through handle, which parses the query with
 * queryToMap and hands off to sendResponse or sendImage, or else answers 404.
 */
package com.tallarix.xpression.rice.httpserver;

import com.tallarix.xpression.rice.device.XPressionDevice;
import com.tallarix.xpression.rice.utils.IO;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class LocalHTTPServer implements HttpHandler {
	private HttpServer httpServer;
	/**
	 * Zero asks the operating system for any free port; it is replaced by the real port once the
	 * server is bound.
	 */
	private Integer listenPort = 0;
	private XPressionDevice xpressionDevice = null;
	private Map<Integer, HttpExchange> requestingID = null;
	
	public LocalHTTPServer(XPressionDevice xd)
	{
		xpressionDevice = xd;
		requestingID = new HashMap<Integer, HttpExchange>();
		try {
			httpServer = HttpServer.create(new InetSocketAddress(listenPort), 0);
			// A cached pool lets several requests run handle at the same time, so the device calls
			// made from it can overlap.
			httpServer.setExecutor(Executors.newCachedThreadPool());
			listenPort = httpServer.getAddress().getPort();
			httpServer.createContext("/", this);
			xd.setHTTPPort(listenPort);
		} catch (IOException e) {
			
			// On failure httpServer stays null and the port stays 0, so start only prints and stop
			// does nothing.
			IO.Warning("Could not create http server");
			e.printStackTrace();
		}
	}
	
	public void start()
	{
		System.out.println("STARTING SERVER on port "+listenPort);
		if (httpServer != null) httpServer.start();
	}
	
	public void stop()
	{
		if (httpServer != null) httpServer.stop(0);
	}
	
	private Map<String, String> queryToMap(String query) {
		Map<String, String> result = new HashMap<>();
	    // Splits on & and then on =, so a=b=c maps a to b, a bare key maps to an empty string, and
	    // a repeated key keeps its last value.
	    for (String param : query.split("&")) {
	        String pair[] = param.split("=");
	    	// Decoding runs after splitting, so an encoded & or = inside a value does not break
	    	// the pair apart.
	    	try {
				for (int k = 0; k < pair.length; k++)
					pair[k] = URLDecoder.decode(pair[k], "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
	        if(pair.length > 1)
	        	result.put(pair[0], pair[1]);
	        else
	        	result.put(pair[0], "");
	    }
	    return result;
	}
	
	@Override
	public void handle(HttpExchange httpexch) throws IOException {
		
		String path = httpexch.getRequestURI().getPath();
		
		// Matching is by substring, so any path containing this word qualifies; without a search
		// key the request falls through to the thumbnail check and then to 404.
		if(path.contains("getParamList"))
		{
			if(httpexch.getRequestURI().getRawQuery()!=null)
			{
				Map<String, String> params = queryToMap(httpexch.getRequestURI().getRawQuery());
				if(params.containsKey("search"))
				{
					
					String searchString = params.get("search");
					String returnXML = xpressionDevice.getParamList(searchString);
					sendResponse(httpexch, returnXML);
					return;
				}
			}
		}
		
		if(path.contains("getThumbnailFor"))
		{
			BufferedImage thumb = null;
			int takeID = -1;
			if(httpexch.getRequestURI().getRawQuery()!=null)
			{
				Map<String, String> params = queryToMap(httpexch.getRequestURI().getRawQuery());
				// The pattern keeps parseInt away from non-numeric text, so id=12 gives take 12,
				// but a digit string beyond the int range still makes parseInt throw.
				if(params.containsKey("id") && params.get("id").matches("-?\\d+"))
				{
					
					takeID = Integer.parseInt(params.get("id"));
					thumb = xpressionDevice.getSequenceManager().getThumbnailThreadsafe(takeID);
					// A null thumbnail falls through to the 404 below.
					if(thumb != null)
					{
						sendImage(httpexch, thumb);
						return;
					}
				}
			}
			
		}
		// nothing served at this address: answer so that the client does not wait
		httpexch.sendResponseHeaders(404, -1);
		httpexch.close();
	}
	
	public void sendImage(HttpExchange t, BufferedImage tn)
	{
		OutputStream os;
		try {
			os = t.getResponseBody();
			// The image is encoded into memory first so that its exact byte length is known before
			// the headers are sent.
			ByteArrayOutputStream tmp = new ByteArrayOutputStream();
			ImageIO.write(tn, "jpg", tmp);
			Headers responseHeaders = t.getResponseHeaders();
            responseHeaders.set("Content-Type", "image/jpg");
            t.sendResponseHeaders(200, tmp.size());
            os.write(tmp.toByteArray());
            os.close();
		} catch (IOException e) {
			e.printStackTrace();
			t.close();
		}
		
	}
	
	private void sendResponse(HttpExchange t, String response)
	{
		OutputStream os;
		try {
			// content length must be the encoded byte count, not the char count
			byte[] bytes = response.getBytes();
			t.sendResponseHeaders(200, bytes.length);
			os = t.getResponseBody();
			os.write(bytes);
			os.close();	
		} catch (IOException e) {
			e.printStackTrace();
			t.close();
		}
	}
	
	public void returnImageToHttpExchange(BufferedImage image, int takeID)
	{
		
		// The entry is removed before sending, so each pending exchange is answered at most once.
		if(requestingID.containsKey(takeID))
		{
			HttpExchange t = requestingID.get(takeID);
			requestingID.remove(takeID);
			sendImage(t, image);
		}
	}
}
