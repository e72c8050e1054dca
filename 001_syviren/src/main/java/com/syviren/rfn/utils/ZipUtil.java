/*
 * Converts text to and from gzip-compressed Base64, encoding the text as UTF-8 and rethrowing I/O
 * errors unchecked.
 */
package com.syviren.rfn.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class ZipUtil {

	/**
	 * 文本gzip压缩后Base64编码
	 */
	public static String gzip(String text) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
			gzip.write(text.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		// Read after the try block, because closing the gzip stream writes its trailer, so bytes
		// taken earlier would be incomplete.
		return Base64.getEncoder().encodeToString(out.toByteArray());
	}

	/**
	 * Base64解码后gzip解压为文本
	 */
	public static String gunzip(String base64) {
		// Bad Base64 throws IllegalArgumentException here; valid Base64 that is not gzip fails as
		// an IOException, rethrown unchecked.
		byte[] data = Base64.getDecoder().decode(base64);
		try (GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(data))) {
			return new String(gzip.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
