/*
 * Acts as a whole chain for the IO tests, with one handler. Forward it accepts only a String and
 * turns it into UTF-8 bytes; anything else is NOT_OK. Backward it claims every object and reads
 * the buffer's remaining bytes into one Line job of type 1.
 */
package base.tina.external.io;

import base.tina.task.AbstractJob;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/** a one-handler chain for the IO tests: a String goes out as its bytes, bytes come in as a Line */
public class LineCodec extends Handler {

	public static final class Line extends AbstractJob {
		public final String text;

		Line(String text) {
			this.text = text;
		}

		@Override
		public int getType() {
			return 1;
		}
	}

	public LineCodec() {
		super("line");
	}

	@Override
	public FilterResult tryForward(TinaChannel chain, Object obj) {
		return obj instanceof String ? FilterResult.HANDLED : FilterResult.NOT_OK;
	}

	@Override
	public FilterResult tryBackward(TinaChannel chain, Object obj) {
		// Every incoming object is claimed, so handleBackward casts it to ByteBuffer and anything
		// else throws ClassCastException.
		return FilterResult.HANDLED;
	}

	@Override
	public Object handleForward(TinaChannel chain, Object data, FilterResult inPrevious) {
		return ((String) data).getBytes(StandardCharsets.UTF_8);
	}

	@Override
	public Object handleBackward(TinaChannel chain, Object data, FilterResult inPrevious) {
		ByteBuffer buffer = (ByteBuffer) data;
		byte[] bytes = new byte[buffer.remaining()];
		// A Line is whatever bytes one call holds, not text up to a line end, so writes may arrive
		// merged or split.
		buffer.get(bytes);
		return new Line(new String(bytes, StandardCharsets.UTF_8));
	}
}
