/**
 * Triple DES over two chained 8-byte blocks, using three DesCipher stages built from the thirds of
 * a 24-byte key. Encryption applies the first part, the inverted middle part, then the third;
 * decryption swaps the outer stages so they run in reverse order. crypt processes 16 bytes from
 * the start of in into the start of out, and returns -4 once clear has dropped the stages.
 */
final class TripleDesCipher {
    DesCipher keyOne;
    DesCipher keyTwo;
    DesCipher keyThree;

    private boolean encrypting;

    public TripleDesCipher(boolean encrypting, byte[] key)
            throws SessionError {

        byte[] buf = new byte[8];
        if (key.length != 24) {
           SessionError.throwKeyLength();
        }

        System.arraycopy(key, 0, buf, 0, 8);
        keyOne = new DesCipher(encrypting, buf);

        System.arraycopy(key, 16, buf, 0, 8);
        keyThree = new DesCipher(encrypting, buf);

        // For decryption the outer stages swap, so the third key part is applied first.
        if (!encrypting) {
            keyTwo = keyOne;
            keyOne = keyThree;
            keyThree = keyTwo;
        }

        System.arraycopy(key, 8, buf, 0, 8);
        // The middle stage always runs in the opposite direction to the outer stages.
        keyTwo = new DesCipher(!encrypting, buf);

        // Wipes the temporary copy of key bytes.
        for (int i = 0; i < 8; i++) {
            buf[i] = 0;
        }

        this.encrypting = encrypting;
    }

    public final void clear() {
        if (keyOne != null) {
            keyOne.clear();
            keyTwo.clear();
            keyThree.clear();
            keyOne = keyTwo = keyThree = null;
        }
    }

    private int processBlock(byte[] in, byte[] out, int offset) {
        keyOne.cryptBlock(in, 0, out, offset);
        keyTwo.cryptBlock(out, offset, out, offset);
        keyThree.cryptBlock(out, offset, out, offset);
        return 0;
    }

    public final int crypt(
        byte[] in,
        int inOff,
        byte[] out,
        int outOff,
        int length) {

        if (keyOne == null) {
            return -4;
        }

        // ... cipher 8-byte blocks in 16-byte data
        byte[] crypted = new byte[8];
        byte[] xor = new byte[8];
        int i;

        if (encrypting) {
            // Each plaintext block is XORed with the previous ciphertext block before the cipher
            // runs; the first block uses the freshly zero-filled buffer.
            for (i = 0; i < 16; i += 8) {
                for (int j = 0; j < 8; j++) {
                    xor[j] ^= in[i + j];
                }
                processBlock(xor, out, i);
                System.arraycopy(out, i, xor, 0, 8);
            }
        } else {
            for (i = 0; i < 16; i += 8) {
                System.arraycopy(in, i, xor, 0, 8);
                processBlock(xor, out, i);
                // The second decrypted block is XORed with the first ciphertext block.
                if (i > 0) {
                    for (int j = 0; j < 8; j++) {
                        out[j + 8] ^= crypted[j];
                    }
                }
                System.arraycopy(xor, 0, crypted, 0, 8);
            }
        }
        // Returns 8 after both blocks have been processed.
        return i - 8;
    }
}
