/*
 * Abstract base whose single decode method turns an input buffer and its byte contents into a
 * Metadata.
 */
package parsing;

import decoding.InputBuffer;

import java.nio.ByteBuffer;

import metadata.Metadata;

// Dekoder metadata dari isi buffer.
public abstract class MetadataParser {
    public abstract Metadata decode(InputBuffer inputBuffer, ByteBuffer buffer);
}
