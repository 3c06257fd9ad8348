/*
 * Decrypts AES-CBC data whose first 16 bytes are the IV, using a hex-encoded key, and writes the
 * plaintext to an output stream. main picks standard input and output or two named files and
 * passes both streams to decryptStream, which closes them when done.
 */
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;

public class Decrypt {

    public static void decryptStream(InputStream encryptedStream, OutputStream clearStream, String keyString) throws Exception {
        try {
            // Each pair of hex digits becomes one key byte, so 32 hex characters give a 16-byte
            // AES-128 key; an odd count or a non-hex character throws.
            byte[] keyBytes = Hex.decodeHex(keyString.toCharArray());

            SecretKey keyValue = new SecretKeySpec(keyBytes,"AES");

            Cipher decryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding", "SunJCE");

            // Recuperation du vecteur d'init dans flux d'entree
            byte[] iv = new byte[16];
            // The stream must begin with the 16-byte IV written by the encryptor; the ciphertext
            // follows it. readFully waits for all 16 bytes, even from a slow pipe.
            new DataInputStream(encryptedStream).readFully(iv);
            IvParameterSpec ivspec = new IvParameterSpec(iv);

            decryptCipher.init(Cipher.DECRYPT_MODE, keyValue, ivspec);

            //Decrpytion
            byte[] buffer = new byte[1024];
            int noBytes=0;
            // The cipher sizes this for a full 1024-byte read plus any block it still holds, so
            // neither update nor doFinal can overflow it.
            byte[] cipherBlock = new byte[decryptCipher.getOutputSize(buffer.length)];
            while ((noBytes = encryptedStream.read(buffer)) != -1) {
                // update may return fewer bytes than it was given, because decryption holds back
                // the last block until doFinal can check and strip its padding.
                int cipherBytes = decryptCipher.update(buffer, 0, noBytes, cipherBlock);
                clearStream.write(cipherBlock, 0, cipherBytes);
            }
            // Dernier bloc, padding retire
            int finalBytes = decryptCipher.doFinal(cipherBlock, 0);
            // A wrong key or truncated data makes doFinal throw on bad padding rather than reach
            // this write.
            clearStream.write(cipherBlock, 0, finalBytes);
        } catch (Exception e) {
            throw new Exception("Erreur lors du déchiffrement des données", e);
        } finally {
            try {
                // Both streams are closed even on failure, and close errors are ignored.
                if (encryptedStream != null) {
                    encryptedStream.close();
                }

                if (clearStream != null) {
                    clearStream.flush();
                    clearStream.close();
                }

            } catch (IOException e) {
            }
        }
    }

    public static void main(String[] args) {
        try {
            String key = args[0];
            // One argument pipes standard input to standard output; otherwise args[1] and args[2]
            // name the encrypted and clear files.
            if(args.length==1){
                //Decryption avec flux entree et sortie standard
                decryptStream(System.in, System.out, key);
            }else{
                //Decryption avec fichiers entree et sortie
                InputStream  fin=new FileInputStream(args[1]);
                OutputStream fout=new FileOutputStream(args[2]);
                decryptStream(fin, fout, key);
            }
        } catch (Exception e) {
            System.err.println("Contoso decrypt error");
            e.printStackTrace();
        }

    }
}
