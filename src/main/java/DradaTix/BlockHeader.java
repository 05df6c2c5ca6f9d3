package DradaTix;

import org.apache.arrow.vector.ipc.message.MessageMetadataResult;

/** The header of an Arrow message; its type is 1 for a schema, 3 for a record batch. */
class BlockHeader {
    final MessageMetadataResult message;

    BlockHeader(MessageMetadataResult message) {
        this.message = message;
    }

    int getType() {
        return message.headerType();
    }
}
