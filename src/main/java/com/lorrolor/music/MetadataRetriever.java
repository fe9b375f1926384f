package com.lorrolor.music;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the ICY (Shoutcast/Icecast) metadata of a live stream. refreshMeta asks the stream for
 * metadata ("Icy-MetaData: 1"), skips the icy-metaint audio bytes the server announced, reads the
 * metadata block that follows (its length is the next byte times 16) and keeps its key='value';
 * pairs. getStreamTitle answers the StreamTitle of the last refresh ("" when the stream sends
 * none), refreshing first when nothing has been read yet.
 */
public class MetadataRetriever {
	private static final int TIMEOUT_MS = 10000;
	// A value runs to the first "';" that ends the block or starts the next key, so apostrophes
	// inside a title ("Don't Stop") stay in it.
	private static final Pattern PAIR = Pattern.compile("(\\w+)='(.*?)';(?=\\w+='|\\s*$)", Pattern.DOTALL);

	private URL streamUrl;
	private Map<String, String> metadata;

	public void setStreamUrl(URL streamUrl) {
		this.streamUrl = streamUrl;
		this.metadata = null;
	}

	public void refreshMeta() throws IOException {
		metadata = retrieveMetadata();
	}

	public String getStreamTitle() throws IOException {
		if (metadata == null) {
			refreshMeta();
		}
		String title = metadata.get("StreamTitle");
		return title == null ? "" : title.trim();
	}

	private Map<String, String> retrieveMetadata() throws IOException {
		if (streamUrl == null) {
			throw new IOException("No stream URL set");
		}
		HttpURLConnection connection = (HttpURLConnection) streamUrl.openConnection();
		connection.setRequestProperty("Icy-MetaData", "1");
		connection.setConnectTimeout(TIMEOUT_MS);
		connection.setReadTimeout(TIMEOUT_MS);
		InputStream in = null;
		try {
			in = connection.getInputStream();
			String metaIntHeader = connection.getHeaderField("icy-metaint");
			if (metaIntHeader == null) {
				Log.i(getClass().getSimpleName(), "Stream sends no ICY metadata: " + streamUrl);
				return new HashMap<String, String>();
			}
			int metaInt = Integer.parseInt(metaIntHeader.trim());
			skipFully(in, metaInt);
			int lengthByte = in.read();
			if (lengthByte < 0) {
				throw new IOException("Stream ended before its metadata");
			}
			byte[] block = new byte[lengthByte * 16];
			readFully(in, block);
			return parseMetadata(decode(block));
		} catch (NumberFormatException e) {
			throw new IOException("Bad icy-metaint header", e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			connection.disconnect();
		}
	}

	/** Metadata is mostly UTF-8; text that isn't valid UTF-8 is read as Latin-1. */
	private static String decode(byte[] block) {
		int end = block.length;
		while (end > 0 && block[end - 1] == 0) {
			end--;
		}
		String text = new String(block, 0, end, Charset.forName("UTF-8"));
		if (text.indexOf('\uFFFD') >= 0) {
			text = new String(block, 0, end, Charset.forName("ISO-8859-1"));
		}
		return text;
	}

	static Map<String, String> parseMetadata(String block) {
		Map<String, String> pairs = new HashMap<String, String>();
		Matcher m = PAIR.matcher(block);
		while (m.find()) {
			pairs.put(m.group(1), m.group(2));
		}
		return pairs;
	}

	private static void skipFully(InputStream in, int count) throws IOException {
		byte[] buffer = new byte[8192];
		int left = count;
		while (left > 0) {
			int n = in.read(buffer, 0, Math.min(buffer.length, left));
			if (n < 0) {
				throw new IOException("Stream ended before its metadata");
			}
			left -= n;
		}
	}

	private static void readFully(InputStream in, byte[] buffer) throws IOException {
		int off = 0;
		while (off < buffer.length) {
			int n = in.read(buffer, off, buffer.length - off);
			if (n < 0) {
				throw new IOException("Stream ended inside its metadata");
			}
			off += n;
		}
	}
}
