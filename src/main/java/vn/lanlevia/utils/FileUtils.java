package vn.lanlevia.utils;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class FileUtils {

	public static byte[] getContent(InputStream inputStream) {
		ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len;
		// A read error gives null rather than the bytes gathered so far. The stream is left open
		// for the caller.
		try {
			do {
				len = inputStream.read(buffer);
				if (len > 0) {
					byteOutput.write(buffer, 0, len);
				}
			} while (len >= 0);
		} catch (Throwable e) {
			return null;
		}
		return byteOutput.toByteArray();
	}

	public static String getContentAsBase64(InputStream inputStream) {
		byte[] content = getContent(inputStream);
		return content == null ? null : Base64.encodeToString(content, Base64.URL_SAFE);
	}
}
