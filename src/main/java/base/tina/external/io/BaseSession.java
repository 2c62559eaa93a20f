package base.tina.external.io;

import base.tina.task.Task;

/**
 * A task working either on a {@link TinaChannel} or, before a channel
 * exists, on a url and its handler chain.
 */
public abstract class BaseSession extends Task
{
	public TinaChannel session;
	public Handler chain; // data handler chain
	public String url;
	protected TinaPeer dispatcher; // peer that scheduled this task
	public Object payload;
	
	public final void setDispatcher(TinaPeer peer) { this.dispatcher = peer; }
	
	public BaseSession(String url, Handler chain) {
		this(0, url, chain);
	}
	private BaseSession(int priority, String url, Handler chain) {
		super(0);
		if (url != null) {
			// The url is stored as rebuilt from its split parts, not as given; a null url stays
			// null.
			this.url = IoUtil.mergeURL(IoUtil.splitURL(url));
		}
		this.chain = chain;
	}
	
	/**
	 * TinaChannel-bound session
	 * @param priority
	 * @param session
	 */
	public BaseSession(int priority, TinaChannel session, Object payload) 
	{
		super(priority);
		this.session = session;
		// session must not be null, since the url is read from it.
		this.url = session.url;
		this.payload = payload;
	}
	
	public BaseSession(TinaChannel channel) {
		this(0, channel, null);
	}
	
	@Override
	public void close(){
		// References are cleared before the base close runs.
		this.chain = null;
		this.session = null;
		this.payload = null;
		this.url = null;
		this.dispatcher = null;
		super.close();
	}
}
