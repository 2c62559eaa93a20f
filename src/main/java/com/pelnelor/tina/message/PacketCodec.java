/*
 * Body codec contract: getSize counts body bytes; readFrom and writeTo return the offset just past
 * the body.
 */
package com.pelnelor.tina.message;

import com.pelnelor.tina.net.protocol.codec.context.CodecContext;

/**
 * Description : 数据包编码接口
 */
public interface PacketCodec {
    int getSize();

    int readFrom(byte[] src, int offset, CodecContext codecCtx);

    int writeTo(byte[] dest, int offset, CodecContext codecCtx);

}
