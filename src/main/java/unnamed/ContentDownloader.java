/*
 * Downloads every resource of a LoadingScreen whose result is still null, over one HTTP request.
 * The constructor collects the missing indices into outqueue and builds the request URL. run then
 * sends a POST body or a plain GET and reads a length-prefixed reply. It hands each block to
 * storeEntry, which fills pendingResults under its lock and wakes waiting threads. Whatever the
 * outcome, run closes the streams and notifies the loader's monitor.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import tv.quarevo.JocaMIDlet;

public final class ContentDownloader implements Runnable {
	public OutputStream channelOut;
	public DataInputStream channelIn;
	public HttpConnection conn;
	public String status;
	public LoadingScreen loader;
	/**
	 * Set only on failure, either to "HTTP" followed by the response code or to the caught
	 * exception; it stays null after a full download.
	 */
	public Object error;
	public String url;
	/**
	 * Progress marker within the current phase: setStatus resets it to 0, and storeEntry moves it
	 * through 101 to 105.
	 */
	public int step;
	public int progress;
	// indices of the still missing resources, one char per index
	public StringBuffer outqueue = new StringBuffer();
	public long startTime;
	public boolean isBulk;

	public ContentDownloader(LoadingScreen loader) {
		this.status = "Initiating";
		this.startTime = System.currentTimeMillis();
		this.error = null;
		this.loader = loader;
		// Each index is stored as one char, so indices must fit 0 to 65535.
		for (int i = 0; i < loader.pendingNames.size(); ++i)
			if (loader.pendingResults.elementAt(i) == null)
				outqueue.append((char)i);
		// With nothing missing, url stays null, and run returns at once without connecting.
		if (outqueue.length() == 0)
			return;
		isBulk = outqueue.length() > 1;

		StringBuffer urlHolder = new StringBuffer(loader.getServerUrl());
		if (urlHolder.charAt(urlHolder.length()-1) != '/')
			urlHolder.append('/');
		// Several resources go to the multirequest endpoint with their paths in the POST body. A
		// single one is addressed by its own path, which buildRequestPath ends with '?' or '&' so
		// that "app=" joins as a parameter.
		if (isBulk)
			urlHolder.append("multirequest?");
		else
			urlHolder.append(buildRequestPath((String)loader.pendingNames.elementAt(outqueue.charAt(0))));
		urlHolder.append("app=").append(JocaMIDlet.settings.getValueOr("env", "Joca")).append("-").append(JocaMIDlet.version);
		String uid = JocaMIDlet.settings.getValueOr("uid", null);
		if (uid != null)
			urlHolder.append("&uid=" + uid);
		else {
			// Without a "uid" setting, the "u13" value is sent as id instead, after deleting the
			// "JOCA-DataCache" record store with any failure ignored.
			uid = JocaMIDlet.settings.get("u13");
			if (uid != null) {
				try {
					RecordStore.deleteRecordStore("JOCA-DataCache");
				} catch (Exception ignored) {}
				urlHolder.append("&id=").append(uid);
			}
		}
		urlHolder.append("&j2me=").append(LoadingScreen.urlEncode(JocaMIDlet.platform)).append('_').append(MenuCanvas.layoutWidth).append('_').append(MenuCanvas.screenHeight).append('_').append(loader.midlet.colorDepth);
		url = urlHolder.toString();
	}

	/**
	 * Saves one downloaded block as the result for idx. Flags bit 2 also keeps a stored copy, and
	 * bit 1 turns the bytes into an Image. Other flags leave the raw byte array as the result.
	 */
	private void storeEntry(int idx, byte[] data) throws IOException {
		synchronized (loader.pendingResults) {
			step = 101;
			// An entry that already has a result is left alone, so a duplicate delivery neither
			// replaces it nor bumps loadedCount.
			if (loader.pendingResults.elementAt(idx) != null)
				return;
			char flags = loader.pendingFlags.charAt(idx);
			step = 102;
			// flag 2: keep a stored copy of the resource
			if ((flags & 2) != 0) {
				step = 103;
				LoadingScreen.storeResource((String)loader.pendingNames.elementAt(idx), data, (String)loader.pendingTypes.elementAt(idx));
			}
			step = 104;
			// flag 1: decode the data as an image
			loader.pendingResults.setElementAt((flags & 1) != 0 ? (Object)Image.createImage(data, 0, data.length) : (Object)data, idx);
			step = 105;
			// Wakes threads blocked on pendingResults; this works only because the call sits
			// inside the synchronized block on that same object.
			loader.pendingResults.notifyAll();
			++loader.loadedCount;
			LoadingScreen.issueShown = true;
			loader.errorCount = 0;
		}
	}

	/**
	 * Reads exactly len bytes in chunks of up to 4096, because read may return fewer bytes than
	 * asked. A negative length throws IOException, and an early end of stream throws EOFException.
	 */
	private byte[] readBlock(int len) throws IOException {
		if (len < 0)
			throw new IOException("Invalid length " + len);
		// Capacity is capped at 4096, so a large declared length is not allocated before its bytes
		// arrive.
		ByteArrayOutputStream buf = new ByteArrayOutputStream(Math.min(len, 4096));
		byte[] chunk = new byte[4096];
		while (len > 0) {
			int n = channelIn.read(chunk, 0, Math.min(len, chunk.length));
			if (n < 0)
				throw new EOFException();
			buf.write(chunk, 0, n);
			len -= n;
		}
		return buf.toByteArray();
	}

	private boolean setStatus(String text) {
		status = text;
		step = 0;
		startTime = System.currentTimeMillis();
		loader.repaint();
		// Reports whether this downloader is still the loader's active thread.
		return loader.loaderThread == this;
	}

	/**
	 * A leading slash is dropped, and the part before '?' is URL-encoded. "/news?id=5" becomes the
	 * encoded "news" plus "?id=5&". A name without '?' gets a trailing '?'.
	 */
	private static String buildRequestPath(String url) {
		if (url.startsWith("/"))
			url = url.substring(1);
		StringBuffer r = new StringBuffer();
		int i = url.indexOf('?');
		if (i == -1) {
			r.append(LoadingScreen.urlEncode(url)).append('?');
		} else {
			r.append(LoadingScreen.urlEncode(url.substring(0, i))).append(url.substring(i)).append('&');
		}
		return r.toString();
	}

	public final void run() {
		if (outqueue.length() == 0)
			return;
		try {
			byte[] query = null;
			// The bulk body is an int count followed by one writeUTF path per queued index, in
			// outqueue order.
			if (isBulk) {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				DataOutputStream qOut = new DataOutputStream(body);
				qOut.writeInt(outqueue.length());
				for (int i = 0; i < outqueue.length(); ++i) {
					qOut.writeUTF(buildRequestPath((String)loader.pendingNames.elementAt(outqueue.charAt(i))));
				}
				qOut.close();
				query = body.toByteArray();
			} else
				query = (byte[])loader.pendingData.elementAt(outqueue.charAt(0));
			setStatus("Opening Connection");
			conn = (HttpConnection)Connector.open(url, query == null ? Connector.READ : Connector.READ_WRITE);
			conn.setRequestProperty("User-Agent", "Interactiv-Joca");
			setStatus("Connection Open");
			if (query != null) {
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", "application/binary");
				conn.setRequestProperty("Content-Length", "" + query.length);
				setStatus("Sending");
				channelOut = conn.openOutputStream();
				channelOut.write(query);
				progress = 20;
				setStatus("Sent");
			} else {
				conn.setRequestMethod("GET");
				progress = 10;
			}
			if (conn.getResponseCode() == HttpConnection.HTTP_OK) {
				setStatus("Connection OK");
				channelIn = conn.openDataInputStream();
				progress += 20;
				setStatus("Receiving");
				// The first int of every reply is read and discarded before the payload.
				channelIn.readInt();
				if (isBulk) {
					int resultCount = channelIn.readInt();
					for (int i = 0; i < resultCount; ++i) {
						setStatus("Receiving " + i + "/" + resultCount);
						// The entry's name is read and dropped; results are matched to outqueue by
						// position, so the reply must list them in request order.
						channelIn.readUTF();
						step = 1;
						int len = channelIn.readInt();
						step = 2;
						step = 3;
						byte[] data = readBlock(len);
						step = 4;
						storeEntry(outqueue.charAt(i), data);
						step = 5;
						progress += 70 / resultCount;
						loader.repaint();
					}
				} else {
					int contentLength = channelIn.readInt();
					byte[] data = readBlock(contentLength);
					storeEntry(outqueue.charAt(0), data);
				}
				status = "OK";
				LoadingScreen.shortTimeouts = false;
				progress = 100;
			} else
				error = "HTTP" + conn.getResponseCode();
		} catch (Exception e) {
			error = e;
		}
		// Cleanup runs after success and failure alike; channelIn or conn may still be null, and
		// any exception from closing is swallowed.
		if (channelOut != null)
			try {
				channelOut.close();
			} catch (Exception ignored) {}
		try {
			channelIn.close();
		} catch (Exception ignored) {}
		try {
			conn.close();
		} catch (Exception ignored) {}
		// Wakes a thread waiting on the loader; error is already set by then, so that thread can
		// tell success from failure.
		synchronized (loader) {
			loader.notify();
		}
	}
}
