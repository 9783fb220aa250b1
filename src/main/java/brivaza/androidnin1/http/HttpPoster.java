/*
 * Sends a form-encoded HTTP POST and returns the response body as a string. postForm builds the
 * body from the parameter map, opens an HttpURLConnection kept in a field and writes the body. It
 * reads the reply only on status 200; any other status yields an empty string. IOExceptions leave
 * the method unchecked through rethrow. The finally block closes both streams and disconnects.
 */
package brivaza.androidnin1.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

public final class HttpPoster {
	private HttpURLConnection connection = null;

	/**
	 * 简单Http Post请求
	 * 
	 * @param actionUrl
	 *            请求链接
	 * @param params
	 *            请求参数
	 * @param charset
	 *            字符集
	 * @return 请求返回处理后的结果
	 */
	public final String postForm(String actionUrl, Map params, String charset) {
		InputStream is = null;
		OutputStream os = null;

		try {
			byte[] b = null;
			StringBuffer content = new StringBuffer();
			// A null or empty map sends an empty body with Content-Length 0. Values are
			// URL-encoded in the given charset, but keys are appended as they are, so {a: "x y"}
			// becomes a=x+y.
			if (params != null && !params.isEmpty()) {
				Iterator iter = params.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry entry = (Map.Entry) iter.next();
					content.append((String) entry.getKey()).append('=');
					content.append(URLEncoder.encode((String) entry.getValue(),
							charset));
					content.append('&');
				}

				// Removes the trailing & added after the last pair.
				content.deleteCharAt(content.length() - 1);
			}
			URL url = new URL(actionUrl);

			connection = (HttpURLConnection) url.openConnection();
			// 20 * 3000 is 60000 ms, one minute, for both connecting and reading.
			connection.setConnectTimeout(20 * 3000);
			connection.setReadTimeout(20 * 3000);
			connection.setRequestMethod("POST");
			connection.setDoInput(true);
			connection.setDoOutput(true);
			// The body bytes come from the platform default charset, and Content-Length below is
			// their count.
			b = content.toString().getBytes();
			connection.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			connection.setRequestProperty("Content-Length", String.valueOf(b.length));
			connection.connect();

			os = connection.getOutputStream();
			os.write(b);
			os.flush();

			// On a non-200 status nothing is read; the finally block still closes the output
			// stream and disconnects before the empty string is returned.
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				is = connection.getInputStream();
				int length = 0;
				byte[] buffer = new byte[1024];
				ByteArrayOutputStream result = new ByteArrayOutputStream();

				while ((length = is.read(buffer)) != -1) {
					result.write(buffer, 0, length);
				}

				return result.toString(charset);
			}

			return "";
		} catch (IOException e) {
			// rethrow throws the original IOException itself. The throw here only tells the
			// compiler that the method cannot fall through.
			throw HttpPoster.<RuntimeException>rethrow(e);
		} finally {
			// Close failures are printed rather than thrown, so they never replace the method's
			// result or exception.
			try {
				if (os != null)
					os.close();
				if (is != null)
					is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

			if (connection != null)
				connection.disconnect();
		}
	}

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
