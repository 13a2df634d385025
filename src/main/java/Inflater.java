/**
 * Decodes a DEFLATE stream that follows a small header giving the type and the expected output
 * size. decompress reads blocks until the final flag, copying stored blocks directly and handing
 * fixed and dynamic ones to trees built by buildTree, which decodeSymbols then reads. The cursor
 * lives in static fields shared by readBits and decodeSymbol, which both consume bits least
 * significant first. decompress sets these fields and clears them in its finally block.
 */
final class Inflater {
	private static byte[] input;
	private static int inPos;
	private static int bitBuf;
	/**
	 * Counts the bits of bitBuf already used and stays in 0 to 7; 0 means the next read fetches a
	 * fresh byte.
	 */
	private static int bitCount;
	private static byte[] output;
	private static int outPos;
	private static final byte[] LENGTH_EXTRA;
	private static final short[] LENGTH_BASE;
	private static final byte[] DIST_EXTRA;
	private static final short[] DIST_BASE;
	private static final byte[] CODE_LENGTH_ORDER;

	/**
	 * Any failure, such as a bad header, short input, output overrun or length mismatch, becomes
	 * null.
	 */
	static byte[] inflate(final byte[] inputData) {
		try {
			return decompress(inputData, 0);
		} catch (Exception e) {
			return null;
		}
	}

	private static byte[] decompress(final byte[] compressedData, int offset) throws Exception {
		try {
			input = compressedData;
			if (compressedData[0] != 1) {
				throw new Exception("Bad compression type");
			}
			final CompactInt lengthInfo = new CompactInt(compressedData);
			output = new byte[lengthInfo.value];
			// skip the length header and the compression type byte
			inPos = 0 + lengthInfo.length + 1;
			int isFinal;
			do {
				// The block header is the final flag followed by a two-bit type.
				isFinal = readBits(1);
				int storedLength;
				switch (readBits(2)) {
					case 0: {
						// stored block: drop the remaining bits, read the length and skip its complement
						bitCount = 0;
						storedLength = readBits(16);
						inPos += 2;
						System.arraycopy(input, inPos, output, outPos, storedLength);
						inPos += storedLength;
						outPos += storedLength;
						continue;
					}
					case 1: {
						fixedBlock();
						continue;
					}
					case 2: {
						dynamicBlock();
						continue;
					}
					default: {
						throw new Exception("Reserved block?");
					}
				}
			} while (isFinal == 0);
			if (outPos != lengthInfo.value) {
				throw new Exception(
						new StringBuffer().append("Wrong decompressed len: ").append(outPos).toString());
			}
			return output;
		} finally {
			outPos = 0;
			bitCount = 0;
			bitBuf = 0;
			inPos = 0;
			output = null;
			input = null;
		}
	}

	private static void fixedBlock() {
		// Fixed code lengths from the DEFLATE format, rebuilt for every fixed block.
		final byte[] litLengths = new byte[288];
		for (int i = 0; i < 144; ++i) {
			litLengths[i] = 8;
		}
		for (int i = 144; i < 256; ++i) {
			litLengths[i] = 9;
		}
		for (int i = 256; i < 280; ++i) {
			litLengths[i] = 7;
		}
		for (int i = 280; i < 288; ++i) {
			litLengths[i] = 8;
		}
		final int[] lengthTree = buildTree(litLengths, 287);
		final byte[] distLengths = new byte[32];
		for (int i = 0; i < distLengths.length; ++i) {
			distLengths[i] = 5;
		}
		final int[] distTree = buildTree(distLengths, 31);
		decodeSymbols(lengthTree, distTree);
	}

	private static void dynamicBlock() {
		// Counts are stored minus their minimums, so 29 gives 286 literal/length codes.
		final int nLit = readBits(5) + 257;
		final int nDist = readBits(5) + 1;
		final int nCodeLen = readBits(4) + 4;
		final byte[] codeLenLengths = new byte[19];
		// Code-length lengths arrive permuted by CODE_LENGTH_ORDER; entries that are not sent stay
		// 0.
		for (int i = 0; i < nCodeLen; ++i) {
			codeLenLengths[CODE_LENGTH_ORDER[i]] = (byte) readBits(3);
		}
		final int[] codeLenTree = buildTree(codeLenLengths, 18);
		final byte[] litLengths = readCodeLengths(codeLenTree, nLit);
		final int[] lengthTree = buildTree(litLengths, nLit - 1);
		final byte[] distLengths = readCodeLengths(codeLenTree, nDist);
		final int[] distTree = buildTree(distLengths, nDist - 1);
		decodeSymbols(lengthTree, distTree);
	}

	private static void decodeSymbols(final int[] lengthTree, final int[] distTree) {
		while (true) {
			final int symbol = decodeSymbol(lengthTree);
			// 256 ends the block; lower symbols are literal bytes, and higher ones are a length
			// code followed by a distance code.
			if (symbol == 256) {
				break;
			}
			if (symbol > 256) {
				// Example: 266 gives index 9, which is base 13 plus one extra bit, so the length
				// is 13 or 14.
				final int lengthCode = symbol - 257;
				int length = LENGTH_BASE[lengthCode];
				final byte extraBits = LENGTH_EXTRA[lengthCode];
				if (extraBits > 0) {
					length += readBits(extraBits);
				}
				final int distCode = decodeSymbol(distTree);
				int distance = DIST_BASE[distCode];
				final byte distExtraBits = DIST_EXTRA[distCode];
				if (distExtraBits > 0) {
					distance += readBits(distExtraBits);
				}
				// Copying byte by byte lets a match overlap its own output, so distance 1 with
				// length 5 repeats the last byte five times.
				final int source = outPos - distance;
				for (int j = 0; j < length; ++j) {
					output[outPos++] = output[source + j];
				}
			} else {
				output[outPos++] = (byte) symbol;
			}
		}
	}

	/**
	 * Example with bitCount 5 and count 6: three bits come from the current byte, the next byte
	 * adds bits shifted left by 3, bitCount becomes 3 and the result is masked to six bits.
	 */
	private static int readBits(final int count) {
		int value;
		if (bitCount == 0) {
			bitBuf = (input[inPos++] & 0xFF);
			value = bitBuf;
		} else {
			value = (bitBuf >> bitCount);
		}
		int shift = 8 - bitCount;
		while (shift < count) {
			bitBuf = (input[inPos++] & 0xFF);
			value |= bitBuf << shift;
			shift += 8;
		}
		bitCount += count;
		bitCount &= 0x7;
		return value & (1 << count) - 1;
	}

	private static int decodeSymbol(final int[] tree) {
		// Each bit picks the packed 0 or 1 child until a leaf's sign bit ends the walk.
		int node = tree[0];
		while (node >= 0) {
			if (bitCount == 0) {
				bitBuf = (input[inPos++] & 0xFF);
			}
			if ((bitBuf & 1 << bitCount) == 0) {
				node = tree[node >> 16];
			} else {
				node = tree[node & 0xFFFF];
			}
			++bitCount;
			bitCount &= 0x7;
		}
		return node & 0xFFFF;
	}

	// Inner nodes keep the 0-branch child in the high 16 bits and the 1-branch child in the
	// low 16 bits; leaves have the sign bit set and the symbol in the low bits.
	private static int[] buildTree(final byte[] codeLengths, final int maxSymbol) {
		// blCount[0] is cleared so that unused symbols do not shift the canonical codes.
		final int[] blCount = new int[17];
		for (int i = 0; i < codeLengths.length; ++i) {
			++blCount[codeLengths[i]];
		}
		blCount[0] = 0;
		final int[] nextCode = new int[17];
		int code = 0;
		for (int bits = 1; bits <= 16; ++bits) {
			// Precedence makes this (code + count) << 1. Example: lengths 2,1,3,3 for symbols 0 to
			// 3 give first codes 0, 2 and 6, so symbol 1 is 0, symbol 0 is 10, and symbols 2 and 3
			// are 110 and 111.
			nextCode[bits] = (code = code + blCount[bits - 1] << 1);
		}
		// Index 0 is the root, and a child field of 0 means absent; this works because the root is
		// never a child.
		final int[] tree = new int[(maxSymbol << 1) + 16];
		int nextNode = 1;
		for (int sym = 0; sym <= maxSymbol; ++sym) {
			final int len = codeLengths[sym];
			if (len != 0) {
				int bits = nextCode[len];
				nextCode[len] = bits + 1;
				int node = 0;
				// Code bits are walked from the most significant one, as DEFLATE packs Huffman
				// codes.
				for (int j = len - 1; j >= 0; --j) {
					final int bit = bits & 1 << j;
					if (bit == 0) {
						final int child = tree[node] >> 16;
						if (child == 0) {
							tree[node] |= nextNode << 16;
							node = (nextNode++);
						} else {
							node = child;
						}
					} else {
						final int child = tree[node] & 0xFFFF;
						if (child == 0) {
							tree[node] |= nextNode;
							node = (nextNode++);
						} else {
							node = child;
						}
					}
				}
				tree[node] = (sym | 0x80000000);
			}
		}
		return tree;
	}

	private static byte[] readCodeLengths(final int[] codeLenTree, final int count) {
		final byte[] lengths = new byte[count];
		int i = 0;
		int prev = 0;
		while (i < count) {
			int symbol = decodeSymbol(codeLenTree);
			// 16 repeats the previous length 3 to 6 times, while 17 and 18 write 3 to 10 and 11 to
			// 138 zeros. For example, a previous length of 5 followed by 16 with extra bits 2
			// gives five 5s. A run past count throws.
			if (symbol >= 16) {
				int repeats;
				int value;
				if (symbol == 16) {
					repeats = 3 + readBits(2);
					value = prev;
				} else {
					if (symbol == 17) {
						repeats = 3 + readBits(3);
					} else {
						repeats = 11 + readBits(7);
					}
					value = 0;
				}
				while (repeats-- > 0) {
					lengths[i++] = (byte) value;
				}
				// the repeated length is what a following repeat code copies
				symbol = value;
			} else if (symbol == 0) {
				++i;
			} else {
				lengths[i++] = (byte) symbol;
			}
			prev = symbol;
		}
		return lengths;
	}

	static {
		// DEFLATE base and extra-bit tables, indexed by length code minus 257 and by distance
		// code.
		LENGTH_EXTRA = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5,
				5, 0, 99, 99 };
		LENGTH_BASE = new short[] { 3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 15, 17, 19, 23, 27, 31, 35, 43, 51, 59, 67, 83,
				99, 115, 131, 163, 195, 227, 258, 0, 0 };
		DIST_EXTRA = new byte[] { 0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9, 10, 10, 11, 11,
				12, 12, 13, 13 };
		DIST_BASE = new short[] { 1, 2, 3, 4, 5, 7, 9, 13, 17, 25, 33, 49, 65, 97, 129, 193, 257, 385, 513, 769,
				1025, 1537, 2049, 3073, 4097, 6145, 8193, 12289, 16385, 24577 };
		CODE_LENGTH_ORDER = new byte[] { 16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15 };
	}
}
