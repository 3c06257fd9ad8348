/*
 * Tests a Decrypt tool by encrypting seeded random data with AES/CBC under a known key and
 * checking that the tool restores it. Each ciphertext file starts with its IV. main is run in file
 * mode, with key, input and output paths, and in pipe mode, with only a key; the pipe and error
 * tests swap the standard streams and restore them in finally blocks. Failure tests call
 * decryptStream directly to check how key and padding errors are wrapped, and capture main's error
 * output.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.*;
import java.nio.file.Files;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DecryptTest {

    static final String KEY128 = "000102030405060708090a0b0c0d0e0f";
    /**
     * Doubling the hex string gives 64 hex digits, a 256-bit AES key for the pipe test.
     */
    static final String KEY256 = KEY128 + KEY128;
    /**
     * Same length as KEY128, so the key is accepted and decryption gets as far as the padding
     * check before failing.
     */
    static final String WRONG128 = "0f0e0d0c0b0a09080706050403020100";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    // Random bytes from a fixed seed, so that every run sees the same data.
    static byte[] randomBytes(int size) {
        byte[] bytes = new byte[size];
        // Seeding with the size means equal sizes give equal bytes, so every call to encrypt uses
        // the same IV.
        new Random(size).nextBytes(bytes);
        return bytes;
    }

    // The IV, then AES/CBC/PKCS5Padding ciphertext, written to a new file.
    File encrypt(String hexKey, byte[] plain) throws Exception {
        byte[] iv = randomBytes(16);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Hex.decodeHex(hexKey), "AES"), new IvParameterSpec(iv));
        File file = tmp.newFile();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(iv);
            out.write(cipher.doFinal(plain));
        }
        return file;
    }

    @Test
    public void fileModeDecryptsInToOut() throws Exception {
        // 3000 is not a multiple of 16, so the ciphertext is padded to 188 blocks (3008 bytes)
        // after the 16-byte IV.
        byte[] plain = randomBytes(3000);
        File out = tmp.newFile();
        Decrypt.main(new String[] {KEY128, encrypt(KEY128, plain).getPath(), out.getPath()});
        assertArrayEquals(plain, Files.readAllBytes(out.toPath()));
    }

    @Test
    public void pipeModeDecryptsStdinToStdout() throws Exception {
        byte[] plain = randomBytes(100);
        ByteArrayOutputStream stdout = new ByteArrayOutputStream();
        InputStream oldIn = System.in;
        PrintStream oldOut = System.out;
        try {
            // A slow pipe that hands over at most 7 bytes a read.
            System.setIn(new FilterInputStream(new FileInputStream(encrypt(KEY256, plain))) {
                public int read(byte[] b, int off, int len) throws IOException {
                    // Capping reads at 7 means the 16-byte IV alone needs three reads (7, 7, 2),
                    // so Decrypt must loop until its buffers are full.
                    return super.read(b, off, Math.min(len, 7));
                }
            });
            System.setOut(new PrintStream(stdout));
            Decrypt.main(new String[] {KEY256});
        } finally {
            System.setIn(oldIn);
            System.setOut(oldOut);
        }
        assertArrayEquals(plain, stdout.toByteArray());
    }

    Throwable decryptFailure(String hexKey) throws Exception {
        try {
            Decrypt.decryptStream(new FileInputStream(encrypt(KEY128, randomBytes(100))), new ByteArrayOutputStream(), hexKey);
        } catch (Exception e) {
            assertEquals("Erreur lors du déchiffrement des données", e.getMessage());
            return e.getCause();
        }
        // Reached only if decryptStream returns normally.
        throw new AssertionError("no exception");
    }

    @Test
    public void decryptStreamWrapsKeyAndPaddingErrors() throws Exception {
        // "abc" has an odd number of hex digits, so decoding fails before any cipher is built.
        assertTrue(decryptFailure("abc") instanceof DecoderException);
        assertTrue(decryptFailure(WRONG128) instanceof BadPaddingException);
    }

    @Test
    public void commandLineMistakePrintsTheErrorLine() throws Exception {
        ByteArrayOutputStream stderr = new ByteArrayOutputStream();
        PrintStream oldErr = System.err;
        try {
            // Autoflush makes the error line reach the buffer without an explicit flush.
            System.setErr(new PrintStream(stderr, true));
            Decrypt.main(new String[] {WRONG128, encrypt(KEY128, randomBytes(100)).getPath(), tmp.newFile().getPath()});
        } finally {
            System.setErr(oldErr);
        }
        assertTrue(stderr.toString().startsWith("Contoso decrypt error"));
    }
}
