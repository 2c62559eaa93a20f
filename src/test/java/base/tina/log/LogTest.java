/*
 * Checks that Log hands each record to both the handler and the writer, and that a filter
 * reporting disabled stops only the writer. tearDown resets the static handler, filter and writer
 * so later tests start with none.
 */
package base.tina.log;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

public class LogTest {

	final List<String> handled = new ArrayList<String>();
	final List<String> written = new ArrayList<String>();
	boolean enabled = true;

	@After
	public void tearDown() {
		Log.setHandler(null);
		Log.setFilter(null);
		Log.init(null);
	}

	@Test
	public void recordsReachHandlerAndWriterAndADisabledFilterStopsOnlyTheWriter() {
		// The proxy records the called method's name with its first two arguments, which the
		// expected strings show to be the tag and the message.
		Log.setHandler((LogHandler) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { LogHandler.class }, (proxy, method, args) -> {
					handled.add(method.getName() + ":" + args[0] + ":" + args[1]);
					return null;
				}));
		Log.init(new LogWriter() {
			@Override
			public int write(String tag, LogLevel level, String message, Throwable cause) {
				written.add(level + ":" + tag + ":" + message);
				return 0;
			}

			@Override
			public void close() {
			}
		});
		Log.setFilter(new Filter() {
			@Override
			public boolean isEnabled() {
				return enabled;
			}

			@Override
			public void reset() {
				enabled = true;
			}
		});
		Log.debug("net", "one");
		// A blank tag is expected to come out as TGX in both outputs.
		Log.warn(" ", "two");
		// Switched off between calls, so the error record must still reach the handler but not the
		// writer.
		enabled = false;
		Log.error("net", "three");

		assertEquals("[debug:net:one, warn:TGX:two, error:net:three]", handled.toString());
		assertEquals("[DEBUG:net:one, WARN:TGX:two]", written.toString());
	}
}
