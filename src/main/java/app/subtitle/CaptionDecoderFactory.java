/*
 * Decodes a metadata buffer in one of two ways chosen by formatType: 0 parses a bit-packed table
 * section into AitEntry items, each joining a base string and a URL, and any other value reads a
 * single EventMessage. Both read the buffer's backing array up to its limit.
 */
package app.subtitle;

import common.BitReader;
import common.ByteReader;

import decoding.InputBuffer;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import messages.EventMessage;

import metadata.Entry;
import metadata.Metadata;

import parsing.MetadataParser;

public final class CaptionDecoderFactory extends MetadataParser {
	public final int formatType;
	
	public CaptionDecoderFactory(int type)
	{
		formatType = type;
	}

	// Dua string, dua angka, lalu sisa data sebagai payload
	public static EventMessage readEventMessage(ByteReader reader)
	{
		// A null from readString fails here with NullPointerException; the payload is every byte
		// left after the two longs.
		String schemeIdUri = Objects.requireNonNull(reader.readString());
		String value = Objects.requireNonNull(reader.readString());
		long durationMs = reader.readLong();
		long id = reader.readLong();
		byte[] payload = Arrays.copyOfRange(reader.data, reader.position, reader.limit);
		return new EventMessage(schemeIdUri, value, durationMs, id, payload);
	}

	@Override
	public Metadata decode(InputBuffer inputBuffer, ByteBuffer buffer)
	{
		switch(formatType)
		{
			case 0:
			// Hanya tabel dengan table id 116
			if(buffer.get() != 116) return null;
			BitReader bit = new BitReader(buffer.array(), buffer.limit());
			bit.skipBits(12);
			int section_length = bit.readBits(12);
			// The section end stops 4 bytes before the counted length runs out, e.g. length 100
			// read at byte position 3 gives an end of 99.
			int section_end = bit.getBytePosition() + section_length - 4;
			bit.skipBits(44);
			int app_len = bit.readBits(12);
			bit.skipBytes(app_len);
			bit.skipBits(16);
			List<Entry> entryList = new ArrayList<>();
			// Each application record: skip 48 bits, read an 8-bit control code, skip 4 bits, then
			// a 12-bit length of its descriptors.
			while (bit.getBytePosition() < section_end) {
				bit.skipBits(48);
				int ctrlCode = bit.readBits(8);
				bit.skipBits(4);
				int app_info_len = bit.readBits(12);
				int app_info_end = bit.getBytePosition() + app_info_len;
				String prefix = null;
				String url = null;
				while (bit.getBytePosition() < app_info_end) {
					int tag = bit.readBits(8);
					int tag_len = bit.readBits(8);
					int next_tag = bit.getBytePosition() + tag_len;
					// For tag 2 with protocol 3, every string in the descriptor is read as the
					// prefix and the last one wins; extension strings after each are skipped.
					if (tag == 2) {
						int protocolId = bit.readBits(16);
						bit.skipBits(8);
						if (protocolId == 3) {
							while (bit.getBytePosition() < next_tag) {
								int slen = bit.readBits(8);
								byte[] paramBytes = new byte[slen];
								bit.readBytes(paramBytes, slen);
								prefix = new String(paramBytes, StandardCharsets.US_ASCII);
								int extension_count = bit.readBits(8);
								for (int k = 0; k < extension_count; k++) {
									int extension_len = bit.readBits(8);
									bit.skipBytes(extension_len);
								}
							}
						}
					} else if (tag == 21) {
						byte[] urlBytes = new byte[tag_len];
						bit.readBytes(urlBytes, tag_len);
						url = new String(urlBytes, StandardCharsets.US_ASCII);
					}
					
					// Jumping to next_tag continues at the next descriptor however much of this
					// one was read, including unknown tags.
					bit.setPosition(next_tag * 8);
				}
				bit.setPosition(app_info_end * 8);
				// Applications lacking either part are dropped; the rest become an AitEntry with
				// prefix + url, and a section yielding none returns null.
				if (prefix == null || url == null) continue;
				String fullUrl = prefix + url;
				entryList.add(new AitEntry(fullUrl, ctrlCode));
			}
			return entryList.isEmpty() ? null : new Metadata(entryList);
			default:
			ByteReader reader = new ByteReader(buffer.array(), buffer.limit());
			return new Metadata(readEventMessage(reader));
		}
	}
}
