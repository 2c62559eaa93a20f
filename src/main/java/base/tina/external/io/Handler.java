package base.tina.external.io;

import base.tina.core.task.api.Chainable;

/**
 * Node of a two-way linked IO pipeline.
 * 
 * Forward processing (encoding) walks the {@code next} links from the head,
 * backward processing (decoding) walks the {@code prev} links from the tail.
 * Each handler first checks the data with
 * {@link #tryForward(TinaChannel, Object)} or {@link #tryBackward(TinaChannel, Object)}
 * and, depending on the returned {@link FilterResult}, handles it with
 * {@link #handleForward(TinaChannel, Object, FilterResult)} or
 * {@link #handleBackward(TinaChannel, Object, FilterResult)}.
 */
public abstract class Handler implements Chainable {

	protected String name;
	/**
	 * prev points toward the head and next toward the tail; getFirst and getLast follow these
	 * links to the ends.
	 */
	protected Handler next, prev;
	
	/** when set, {@link #isActive()} reports false */
	protected boolean finished;
	
	public Handler(String name) { this.name = name; }
	
	//********************************************
	// Pipeline methods
	//********************************************
	
	/** get the head handler-node of a handler-pipeline */
	public final Handler getFirst(){
		Handler first = prev;
		while (first != null && first.prev != null) {
			first = first.prev;
		}
		// A lone handler, or the head itself, is its own first node.
		return (first != null ? first : this);
	}
	
	/** get the tail handler-node of a handler-pipeline */
	public final Handler getLast(){
		Handler last = next;
		while (last != null && last.next != null) {
			last = last.next;
		}		
		return (last != null ? last : this);
	}

	/**
	 * pass data forward along the pipeline; INSIDE and HANDLED let a handler
	 * transform the data, NOT_OK and NEED_DATA stop with null
	 * @param chain
	 * @param data
	 * @return the data after the last handler, or null
	 */
	public final Object processForward(TinaChannel chain, Object data) {
		if (data == null) {
			return null;
		}
		FilterResult r = FilterResult.OK;
		Handler current = this;
		// Forward runs from this node toward the tail, so handlers on its prev side are never
		// visited.
		while (current != null) {
			r = current.tryForward(chain, data);
			switch (r) {
			// OK passes the data on unchanged; only INSIDE and HANDLED replace it with what the
			// handler returns.
			case OK:
				break;
			case INSIDE:
				data = current.handleForward(chain, data, r);
				break;
			case HANDLED:
				data = current.handleForward(chain, data, r);
				break;
			case NEED_DATA:
				return null;
			case NOT_OK:
				return null;
			}
			current = current.next;
		}
		return data;
	}

	/**
	 * pass data backward along the pipeline, until 
	 * INSIDE or HANDLED is encountered
	 * @param chain
	 * @param data
	 * @return the result of the handler answering INSIDE or HANDLED, else null
	 */
	public final Object processBackward(TinaChannel chain, Object data) {
		FilterResult r = null;
		Handler current = this;
		while (current != null) {
			// Backward runs toward the head and OK transforms and goes on; the first INSIDE or
			// HANDLED ends the walk with its result, and running past the head gives null.
			r = current.tryBackward(chain, data);
			switch (r) {
			case OK:
				data = current.handleBackward(chain, data, r);
				break;
			case INSIDE:
			case HANDLED:
				return current.handleBackward(chain, data, r);
			case NEED_DATA:
				return null;
			case NOT_OK:
				return null;
			}
			current = current.prev;
		}
		return null;
	}
	
	/** insert this to a position after 'handler' { 'this' is being appended to 'handler'} */
	protected final void insertAfter(Handler handler) {
		if (handler == null) { return; }

		Handler tmp = handler.next;
		handler.next = this;
		this.prev = handler;
		this.next = tmp;
		if (tmp != null) { tmp.prev = this; }
	}

	/** insert this to a position before 'handler' */
	protected final void insertBefore(Handler handler) {
		if (handler == null) { return; }
		
		Handler tmp = handler.prev;
		handler.prev = this;
		this.prev = tmp;
		this.next = handler;
		if (tmp != null) { tmp.next = this; }
	}

	//****************************************************************
	// Abstract Methods
	//****************************************************************
	
	/**
	 * check the data when processing forward
	 * @return how the data is to be treated
	 */
	public abstract FilterResult tryForward(TinaChannel chain, Object obj);
	/**
	 * check the data when processing backward
	 * @return how the data is to be treated
	 */
	public abstract FilterResult tryBackward(TinaChannel chain, Object obj);

	/**
	 *
	 * @param data
	 * @param inPrevious the result returned by the matching try method
	 * @return the data handed on along the pipeline
	 */
	public abstract Object handleForward(TinaChannel chain, Object data, FilterResult inPrevious);
	public abstract Object handleBackward(TinaChannel chain, Object data, FilterResult inPrevious);

	/** unlink all successors of this handler */
	@Override
	public void unlinkNext() {
		// Walks the successors one at a time, clearing each one's next link; their prev links stay
		// set and this.next ends null.
		while (this.next != null) {
			Handler tmp = this.next.next;
			this.next.next = null;
			this.next = tmp;
		}
	}

	@Override
	public final boolean isActive(){ return !finished; }
}
