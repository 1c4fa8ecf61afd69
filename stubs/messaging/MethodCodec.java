// Stand-in for the Flutter engine (host program, not in this repo): a method channel's codec.
package messaging;

import java.nio.ByteBuffer;

import shared.MethodCall;

public interface MethodCodec {
    ByteBuffer encodeMethodCall(MethodCall call);

    MethodCall decodeMethodCall(ByteBuffer message);

    ByteBuffer encodeSuccessEnvelope(Object result);

    ByteBuffer encodeErrorEnvelope(String code, String message, Object details);

    /**
     * The value of a success envelope; an error envelope throws StandardCodec.ErrorReply.
     */
    Object decodeEnvelope(ByteBuffer envelope);
}
