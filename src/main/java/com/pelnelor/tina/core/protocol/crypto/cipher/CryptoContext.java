package com.pelnelor.tina.core.protocol.crypto.cipher;

import com.pelnelor.tina.net.protocol.codec.context.CodecContext;

/** the client's name for its connection's context: the one CodecContext */
public final class CryptoContext extends CodecContext {
}
