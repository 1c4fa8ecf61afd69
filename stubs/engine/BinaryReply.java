// Stand-in for the Flutter engine (host program, not in this repo): the answer to one channel message.
package engine;

import java.nio.ByteBuffer;

public interface BinaryReply {
    /**
     * A null reply means the method is not implemented.
     */
    void reply(ByteBuffer reply);
}
