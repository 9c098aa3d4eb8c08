package stubs;

import java.io.*;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.kxml2.io.KXmlParser;
import org.kxml2.wap.Wbxml;
import org.kxml2.wap.WbxmlSerializer;
import org.xmlpull.v1.XmlPullParser;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stands in for the app's content server (the setting "jcl-server-url"), which cannot be had. It
 * serves a content folder the way ContentDownloader, RequestTask and MediaHandler read it:
 * on the handler path, single requests (int 0, int length, bytes) and "multirequest" POSTs
 * (int 0, int count, then a UTF name, an int length and the bytes per resource); XML files go out
 * as WBXML, an element inside a navigation item as that item's opaque data. A form POST is
 * XOR-decoded with the hex key and answers the content file at its path with ${name} filled in;
 * a fmt=raw POST is saved in the data folder and answers with ${size}. Any other path is a plain
 * file GET that honours "Range: bytes=a-b".
 */
public class ContentServer {
	private static final Pattern VAR = Pattern.compile("\\$\\{([^}]*)\\}");

	private final int port;
	private final String handlerPath;
	private final byte[] key;
	private final File contentDir;
	private final File dataDir;
	private HttpServer server;

	public ContentServer(int port, String handlerPath, String hexKey, File contentDir, File dataDir) {
		this.port = port;
		this.handlerPath = handlerPath.endsWith("/") ? handlerPath.substring(0, handlerPath.length() - 1) : handlerPath;
		this.key = new byte[hexKey.length() / 2];
		for (int i = 0; i < key.length; i++)
			key[i] = (byte) Integer.parseInt(hexKey.substring(2 * i, 2 * i + 2), 16);
		this.contentDir = contentDir;
		this.dataDir = dataDir;
	}

	/** Port, handler path and key from "jcl-server-url" and "key" in /registry.ini on the classpath. */
	public static ContentServer fromRegistry(File contentDir, File dataDir) {
		Map<String, String> reg = new HashMap<>();
		try (InputStream in = ContentServer.class.getResourceAsStream("/registry.ini")) {
			if (in == null)
				throw new IOException("/registry.ini not on the classpath");
			for (String line : new String(readAll(in), StandardCharsets.UTF_8).split("\r?\n")) {
				int eq = (line = line.trim()).indexOf('=');
				if (!line.startsWith(";") && eq != -1)
					reg.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		URI url = URI.create(reg.get("jcl-server-url"));
		return new ContentServer(url.getPort() == -1 ? 80 : url.getPort(), url.getPath(), reg.get("key"), contentDir, dataDir);
	}

	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	public void stop() {
		server.stop(0);
		((ExecutorService) server.getExecutor()).shutdownNow();
	}

	public static void main(String[] args) throws IOException {
		ContentServer s = fromRegistry(new File(args.length > 0 ? args[0] : "stubs/content"),
				new File(args.length > 1 ? args[1] : "stubs/data"));
		s.start();
		System.out.println("Content server listening on http://127.0.0.1:" + s.port + s.handlerPath + " (content " + s.contentDir + ")");
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = decode(ex.getRequestURI().getRawPath());
			byte[] body = readAll(ex.getRequestBody());
			if (!path.startsWith(handlerPath + "/")) {
				serveFile(ex, new File(contentDir, path));
				return;
			}
			String name = path.substring(handlerPath.length() + 1);
			boolean post = "POST".equals(ex.getRequestMethod());
			Map<String, String> values = parse(ex.getRequestURI().getRawQuery(), "&", true);
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(buf);
			out.writeInt(0);
			if (post && name.equals("multirequest")) {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
				int count = in.readInt();
				out.writeInt(count);
				for (int i = 0; i < count; i++) {
					String req = in.readUTF();
					int q = req.indexOf('?');
					byte[] data = resource(decode(q == -1 ? req : req.substring(0, q)), parse(q == -1 ? null : req.substring(q + 1), "&", true));
					out.writeUTF(req);
					out.writeInt(data.length);
					out.write(data);
				}
			} else {
				if (post && "raw".equals(values.get("fmt"))) {
					dataDir.mkdirs();
					String ext = body.length > 1 && body[0] == (byte) 0xFF && body[1] == (byte) 0xD8 ? ".jpg"
							: body.length > 3 && body[1] == 'P' && body[2] == 'N' && body[3] == 'G' ? ".png" : ".bin";
					File f = File.createTempFile("upload-", ext, dataDir);
					Files.write(f.toPath(), body);
					values.put("size", "" + body.length);
					values.put("file", f.getName());
				} else if (post) {
					for (int i = 0; i < body.length; i++)
						body[i] ^= key[i % key.length];
					values.putAll(parse(new String(body, StandardCharsets.UTF_8), "\r\n", false));
				}
				byte[] data = resource(name, values);
				out.writeInt(data.length);
				out.write(data);
			}
			send(ex, 200, buf.toByteArray());
		} catch (FileNotFoundException e) {
			send(ex, 404, new byte[0]);
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	/** The content file at name (or name.xml); XML goes out as WBXML with ${name} filled in. */
	private byte[] resource(String name, Map<String, String> values) throws Exception {
		File f = new File(contentDir, name);
		if (!f.isFile())
			f = new File(contentDir, name + ".xml");
		byte[] raw = readFile(f);
		if (!f.getName().endsWith(".xml"))
			return raw;
		Matcher m = VAR.matcher(new String(raw, StandardCharsets.UTF_8));
		StringBuffer xml = new StringBuffer();
		while (m.find()) {
			String v = values.get(m.group(1));
			m.appendReplacement(xml, Matcher.quoteReplacement(v == null ? "" : escape(v)));
		}
		m.appendTail(xml);
		KXmlParser p = new KXmlParser();
		p.setInput(new StringReader(xml.toString()));
		p.nextTag();
		return wbxml(p);
	}

	/** The element the parser is on, alone as a WBXML document. */
	private static byte[] wbxml(XmlPullParser p) throws Exception {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		WbxmlSerializer s = new WbxmlSerializer();
		s.setOutput(buf, "UTF-8");
		s.startDocument("UTF-8", null);
		copy(p, s);
		s.endDocument();
		return buf.toByteArray();
	}

	private static void copy(XmlPullParser p, WbxmlSerializer s) throws Exception {
		String tag = p.getName();
		s.startTag(null, tag);
		for (int i = 0; i < p.getAttributeCount(); i++)
			s.attribute(null, p.getAttributeName(i), p.getAttributeValue(i));
		while (p.next() != XmlPullParser.END_TAG) {
			if (p.getEventType() == XmlPullParser.TEXT && !p.isWhitespace())
				s.text(p.getText());
			else if (p.getEventType() == XmlPullParser.START_TAG) {
				if (tag.equals("item"))
					s.writeWapExtension(Wbxml.OPAQUE, wbxml(p));
				else
					copy(p, s);
			}
		}
		s.endTag(null, tag);
	}

	/** A plain file, whole (200) or the part a "Range: bytes=a-b" header asks for (206). */
	private void serveFile(HttpExchange ex, File f) throws IOException {
		byte[] all = readFile(f);
		String range = ex.getRequestHeaders().getFirst("Range");
		if (range == null || !range.startsWith("bytes=")) {
			send(ex, 200, all);
			return;
		}
		String[] ab = range.substring(6).split("-", 2);
		int a = Integer.parseInt(ab[0].trim());
		int b = ab[1].trim().isEmpty() ? all.length - 1 : Math.min(Integer.parseInt(ab[1].trim()), all.length - 1);
		ex.getResponseHeaders().set("Content-Range", "bytes " + a + "-" + b + "/" + all.length);
		send(ex, 206, Arrays.copyOfRange(all, a, b + 1));
	}

	private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	/** key=value pairs split at sep; URL-decoded when asked. */
	private static Map<String, String> parse(String text, String sep, boolean url) {
		Map<String, String> map = new HashMap<>();
		if (text != null)
			for (String pair : text.split(sep)) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					map.put(url ? decode(pair.substring(0, eq)) : pair.substring(0, eq), url ? decode(pair.substring(eq + 1)) : pair.substring(eq + 1));
			}
		return map;
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static byte[] readFile(File f) throws IOException {
		if (!f.isFile())
			throw new FileNotFoundException(f.getPath());
		return Files.readAllBytes(f.toPath());
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] chunk = new byte[8192];
		for (int n; (n = in.read(chunk)) > 0;)
			buf.write(chunk, 0, n);
		return buf.toByteArray();
	}
}
