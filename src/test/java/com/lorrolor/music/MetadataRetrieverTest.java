/*
 * Runs a local HttpServer with two endpoints and drives MetadataRetriever against them. /live
 * answers with an icy-metaint header and a body in which the metadata block comes after META_INT
 * audio bytes, while /plain sends bare audio with no such header. Each /live request takes the
 * next title from a shared list, so refreshMeta must issue a new request to see the second title.
 * The Icy-MetaData request headers are recorded to show that each request asked for metadata.
 */
package com.lorrolor.music;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MetadataRetrieverTest {
	/**
	 * Bytes of audio before each metadata block; it is sent as icy-metaint and also sizes the
	 * audio that icyStream writes before the block.
	 */
	private static final int META_INT = 64;

	/**
	 * The title is read from the block after icy-metaint audio bytes (not from look-alike text in
	 * the audio), keeps its apostrophes, follows the stream on refresh, and is "" for a stream
	 * without metadata.
	 */
	@Test
	public void readsStreamTitleOfIcyStream() throws Exception {
		// The handlers run on server threads while the test thread reads, so both lists are
		// synchronized; titles is consumed in order, one per /live request.
		final List<String> titles = Collections.synchronizedList(new ArrayList<String>(
				java.util.Arrays.asList("Guns N' Roses - Don't Cry", "Sade - Smooth Operator")));
		final List<String> metaHeaders = Collections.synchronizedList(new ArrayList<String>());
		// Port 0 lets the system choose a free port, which is read back through getAddress to
		// build the base URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/live", exchange -> {
			metaHeaders.add(exchange.getRequestHeaders().getFirst("Icy-MetaData"));
			exchange.getResponseHeaders().add("icy-metaint", String.valueOf(META_INT));
			// A length of 0 makes HttpServer send the body chunked, with no length known in
			// advance.
			exchange.sendResponseHeaders(200, 0);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(icyStream(titles.remove(0)));
			} catch (Exception e) {
				// the reader hangs up after the metadata block
			}
		});
		server.createContext("/plain", exchange -> {
			// Four intervals of zero bytes and no icy-metaint header, so no title can be found and
			// getStreamTitle must give "".
			byte[] audio = new byte[4 * META_INT];
			exchange.sendResponseHeaders(200, audio.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(audio);
			} catch (Exception e) {
				// ignored
			}
		});
		server.start();
		try {
			String base = "http://localhost:" + server.getAddress().getPort();
			MetadataRetriever retriever = new MetadataRetriever();
			retriever.setStreamUrl(new URL(base + "/live"));
			assertEquals("Guns N' Roses - Don't Cry", retriever.getStreamTitle());
			retriever.refreshMeta();
			assertEquals("Sade - Smooth Operator", retriever.getStreamTitle());
			// Exactly two /live requests were made, and both the first read and the refresh sent
			// Icy-MetaData with the value 1.
			assertEquals(java.util.Arrays.asList("1", "1"), metaHeaders);

			retriever.setStreamUrl(new URL(base + "/plain"));
			assertEquals("", retriever.getStreamTitle());
		} finally {
			server.stop(0);
		}
	}

	/** META_INT audio bytes that look like metadata, the block for the title, then more audio. */
	private static byte[] icyStream(String title) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] audio = new byte[META_INT];
		// The decoy text sits at offset 10 inside the audio bytes, so a reader that scanned for
		// StreamTitle instead of counting META_INT bytes would report decoy.
		byte[] decoy = "StreamTitle='decoy';".getBytes(StandardCharsets.UTF_8);
		System.arraycopy(decoy, 0, audio, 10, decoy.length);
		out.write(audio);
		byte[] meta = ("StreamTitle='" + title + "';StreamUrl='http://radio.example/';").getBytes(StandardCharsets.UTF_8);
		// The length byte counts 16-byte units, rounded up; for the second title the text is 71
		// bytes, so (71 + 15) / 16 = 5 units, and 80 - 71 = 9 zero bytes of padding follow.
		int blocks = (meta.length + 15) / 16;
		// write(int) writes only the low byte, giving the single length byte that comes before the
		// text.
		out.write(blocks);
		out.write(meta);
		out.write(new byte[blocks * 16 - meta.length]);
		// Another interval of audio follows the block, as it would in a continuing stream.
		out.write(new byte[META_INT]);
		return out.toByteArray();
	}
}
