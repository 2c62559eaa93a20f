/*
 * Builds chains of Step handlers that record each visit and tag the data with their name. The
 * tests walk forward from the head and backward from the tail. They check from the joined names
 * and the visit order which results transform, which pass data on and which stop the walk. The
 * last test checks that insertAfter and insertBefore place a handler between two already linked
 * ones.
 */
package base.tina.external.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class HandlerTest {

	/**
	 * Shared by every Step, so it records the order of visits across the whole chain.
	 */
	final List<String> visits = new ArrayList<String>();

	/** appends its name to the data it transforms */
	class Step extends Handler {
		final FilterResult forward, backward;

		Step(String name, FilterResult forward, FilterResult backward) {
			super(name);
			this.forward = forward;
			this.backward = backward;
		}

		@Override
		public FilterResult tryForward(TinaChannel chain, Object obj) {
			visits.add(name);
			return forward;
		}

		@Override
		public FilterResult tryBackward(TinaChannel chain, Object obj) {
			visits.add(name);
			return backward;
		}

		@Override
		public Object handleForward(TinaChannel chain, Object data, FilterResult inPrevious) {
			return data + ">" + name;
		}

		@Override
		public Object handleBackward(TinaChannel chain, Object data, FilterResult inPrevious) {
			return data + "<" + name;
		}
	}

	/** linked as the filters link themselves: Rc4Filter after its pre, the others before it */
	TinaChannel chain(FilterResult[] forward, FilterResult[] backward) {
		// ws is created first, rc4 goes after it, command before it and control before command:
		// control, command, ws, rc4.
		Step ws = new Step("ws", forward[2], backward[2]);
		new Step("rc4", forward[3], backward[3]).insertAfter(ws);
		Step command = new Step("command", forward[1], backward[1]);
		command.insertBefore(ws);
		new Step("control", forward[0], backward[0]).insertBefore(command);
		// The channel is given only ws, yet the assertions below show it finds the chain's ends as
		// head and tail.
		return new TinaChannel("socket://127.0.0.1:1", ws);
	}

	static FilterResult[] of(FilterResult... results) {
		return results;
	}

	@Test
	public void encodingWalksControlToRc4AndDecodingTheReverseHonouringEachResult() {
		TinaChannel ch = chain(
				of(FilterResult.OK, FilterResult.HANDLED, FilterResult.INSIDE, FilterResult.IGNORE),
				of(FilterResult.HANDLED, FilterResult.HANDLED, FilterResult.IGNORE, FilterResult.OK));
		assertEquals("control", ch.head.name);
		assertEquals("rc4", ch.tail.name);

		// Forward, control's OK adds nothing, command's HANDLED and ws's INSIDE each transform and
		// go on, and rc4's IGNORE passes. All four are visited.
		assertEquals("m>command>ws", ch.head.processForward(ch, "m"));
		assertEquals("[control, command, ws, rc4]", visits.toString());

		visits.clear();
		// OK transforms and goes on, IGNORE passes, the first HANDLED ends the walk
		assertEquals("b<rc4<command", ch.tail.processBackward(ch, "b"));
		assertEquals("[rc4, ws, command]", visits.toString());
	}

	@Test
	public void notOkAndNeedDataStopTheWalkAndDecodingThatNobodyHandlesGivesNull() {
		TinaChannel ch = chain(
				of(FilterResult.OK, FilterResult.NOT_OK, FilterResult.HANDLED, FilterResult.HANDLED),
				of(FilterResult.OK, FilterResult.OK, FilterResult.OK, FilterResult.OK));
		// NOT_OK at command ends the forward walk with null before ws is visited.
		assertNull(ch.head.processForward(ch, "m"));
		assertEquals("[control, command]", visits.toString());
		// Every handler backward returns OK, so all transform, but without a HANDLED the walk
		// yields null.
		assertNull(ch.tail.processBackward(ch, "b"));

		ch = chain(of(FilterResult.NEED_DATA, FilterResult.OK, FilterResult.OK, FilterResult.OK),
				of(FilterResult.OK, FilterResult.OK, FilterResult.NEED_DATA, FilterResult.OK));
		// NEED_DATA stops either walk with null, here at control forward and at ws backward.
		assertNull(ch.head.processForward(ch, "m"));
		assertNull(ch.tail.processBackward(ch, "b"));
	}

	@Test
	public void aHandlerInsertedBetweenTwoIsWalkedBothWays() {
		Step head = new Step("head", FilterResult.INSIDE, FilterResult.OK);
		Step tail = new Step("tail", FilterResult.INSIDE, FilterResult.OK);
		tail.insertAfter(head);
		// after lands between head and tail, and before then lands between after and tail.
		new Step("after", FilterResult.INSIDE, FilterResult.OK).insertAfter(head);
		new Step("before", FilterResult.INSIDE, FilterResult.OK).insertBefore(tail);
		// Steps never touch the channel, so null is enough for them.
		assertEquals("m>head>after>before>tail", head.processForward(null, "m"));
		visits.clear();
		tail.processBackward(null, "b");
		assertEquals("[tail, before, after, head]", visits.toString());
	}
}
