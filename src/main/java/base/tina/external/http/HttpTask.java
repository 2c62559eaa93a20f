/*
 * The task runs on a pool thread because initTask sets isBlocking. run opens a connection to url
 * and streams the request data out when it is set. It rejects status codes outside 2xx, reads the
 * whole body in 4 KB chunks and passes it to parseResponse. The one connection is always
 * disconnected at the end, whichever way run ends.
 */
package base.tina.external.http;

import base.tina.task.Task;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * An HTTP request that the scheduler runs on a thread of its own: it POSTs its request data
 * (GET when it has none) and hands the response body to parseResponse, which sets success; the
 * task then goes to its listener's onResult. A failure (no answer, a status other than 2xx, a parse exception)
 * goes to the listener's onError as an HttpError instead.
 */
public abstract class HttpTask extends Task {
	/**
	 * Set only by parseResponse; run never touches it.
	 */
	public boolean success;
	private final String url;
	private byte[] requestData;

	public HttpTask(String url) {
		super(0);
		this.url = url;
	}

	public HttpTask() {
		this(null);
	}

	public final void setRequestData(byte[] data) {
		this.requestData = data;
	}

	/** reads the response body; sets success when the server accepted the request */
	public abstract boolean parseResponse(byte[] data);

	@Override
	public void initTask() {
		isBlocking = true;
	}

	@Override
	public void run() {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			// Setting doOutput makes HttpURLConnection send a POST; without request data the
			// request stays a GET.
			if (requestData != null) {
				connection.setDoOutput(true);
				OutputStream out = connection.getOutputStream();
				out.write(requestData);
				out.close();
			}
			int code = connection.getResponseCode();
			// Integer division keeps the hundreds digit: 204 / 100 = 2 passes, while 301 / 100 = 3
			// throws an IOException.
			if (code / 100 != 2) {
				throw new IOException("HTTP " + code + " from " + url);
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			// read returns -1 at end of stream; each chunk of n bytes is appended to the body.
			for (int n; (n = in.read(buf)) != -1;) {
				body.write(buf, 0, n);
			}
			in.close();
			// parseResponse's return value is ignored here; only what it sets, such as success,
			// carries the outcome.
			parseResponse(body.toByteArray());
		} catch (Exception e) {
			// Any exception, including one thrown by parseResponse, becomes an HttpError committed
			// for the task's listener.
			commitResult(new HttpError(this, e));
			// the HttpError stands for this task: ended cancelled and not finished, the task
			// itself does not reach onResult too
			pending = true;
			cancel();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
