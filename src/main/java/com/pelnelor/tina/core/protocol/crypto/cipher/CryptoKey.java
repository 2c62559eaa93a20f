package com.pelnelor.tina.core.protocol.crypto.cipher;

import com.pelnelor.tina.session.websocket.FrameFilter;

/**
 * The client's handler chain, as FrameFilter builds it: ControlFilter, CommandFilter, the
 * WebSocket frames and Rc4Filter.
 */
public final class CryptoKey extends FrameFilter {
}
