/*
 * Decrypts a file laid out as an 8-byte header, a 16-byte IV, an AES-CBC block and an optional
 * plain tail, and exposes the result as an InputStream. The constructor checks the header,
 * decrypts the whole block at once and trims it to the plain size. Reads then drain that buffer
 * first and, once it is used up, pass through to the wrapped stream, which already sits just past
 * the block.
 */
package net.jalsavo.papyrus;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class PapyrusEncryptedInputStream extends InputStream implements Closeable
{
    private final InputStream mStream;
    /**
     * Null when nothing was encrypted, when decryption yielded no bytes, or once every byte has
     * been read; null is what switches reads over to mStream.
     */
    private byte[] mDecryptedChunk;
    private int mDecryptedChunkOffset;
    
    public PapyrusEncryptedInputStream(InputStream stream, byte[] key) throws IOException
    {
        mStream = stream;
        
        // available() is taken as the whole input length; 24 is the 8-byte header plus the 16-byte
        // IV.
        int len = mStream.available();
        if (len < 24) throw new InputStreamError();
        
        byte[] buffer = new byte[8];
        forceRead(buffer);
        // Both sizes are little-endian: fileSize is the plain length of the encrypted part and
        // encSize the length of its ciphertext.
        int fileSize = makeInt32(buffer, 0);
        int encSize = makeInt32(buffer, 4);
        if (fileSize > len - 24) throw new InputStreamError();
        if (encSize % 16 != 0) throw new InputStreamError();
        // Ciphertext longer than the plain size must be that size rounded up to the next 16-byte
        // block, with a full extra block when already aligned: fileSize 20 needs 32, fileSize 32
        // needs 48.
        if (encSize > fileSize &&
            encSize != fileSize + 16 - (fileSize % 16)) throw new InputStreamError();
        if ((len - 24) < encSize) throw new InputStreamError();
        
        byte[] iv = new byte[16];
        forceRead(iv);
        
        if (encSize > 0) {
            if (mStream.available() < encSize) {
                throw new InputStreamError();
            }
            
            try {
                // A null cipher from makeCipher fails in doFinal, and the catch reports it as
                // InputStreamError.
                Cipher cipher = makeCipher(Cipher.DECRYPT_MODE, key, iv);
                
                byte[] encryptedChunk = new byte[encSize];
                forceRead(encryptedChunk);
                mDecryptedChunk = cipher.doFinal(encryptedChunk);
                mDecryptedChunkOffset = 0;
                
                // Drops the block padding, e.g. 32 decrypted bytes cut to a fileSize of 20.
                if (encSize > fileSize) {
                    byte[] temp = new byte[fileSize];
                    for (int i = 0; i < temp.length; i++) {
                        temp[i] = mDecryptedChunk[i];
                    }
                    mDecryptedChunk = temp;
                }
                if (mDecryptedChunk.length == 0) {
                    mDecryptedChunk = null;
                }
            } catch (Exception e) {
                throw new InputStreamError();
            }
        }
    }
    
    /**
     * Serves only the decrypted buffer while any of it remains, so with 5 bytes left and len 8 it
     * returns 5, and the next call reads mStream.
     */
    @Override
    public int read(byte[] b, int off, int len) throws IOException 
    {
        int nBytes;
        
        if (mDecryptedChunk != null) {
            nBytes = Math.min(len, mDecryptedChunk.length - mDecryptedChunkOffset);
            for (int i = 0; i < nBytes; i++) {
                b[off + i] = mDecryptedChunk[mDecryptedChunkOffset + i];
            }
            mDecryptedChunkOffset += nBytes;
            if (mDecryptedChunkOffset == mDecryptedChunk.length) {
                mDecryptedChunk = null;
            }
        } else {
            nBytes = mStream.read(b, off, len);
        }
        
        return nBytes;
    }

    /**
     * Masks the byte to 0..255 so a decrypted byte cannot read as -1.
     */
    @Override
    public int read() throws IOException 
    {
        int n;
        
        if (mDecryptedChunk != null) {
            byte data = mDecryptedChunk[mDecryptedChunkOffset++];
            if (mDecryptedChunkOffset == mDecryptedChunk.length) {
                mDecryptedChunk = null;
            }
            n = data & 0xff;
        } else {
            n = mStream.read();
        }
        
        return n;
    }

    @Override
    public int available() throws IOException 
    {
        int avail = 0;
        if (mDecryptedChunk != null) {
            avail += mDecryptedChunk.length - mDecryptedChunkOffset;
        }
        avail += mStream.available();
        return avail;   
    }
        
    @Override
    public void close() throws IOException
    {
        mStream.close();
    }
    
    @Override
    protected void finalize() throws IOException
    {
        close();
    }
    
    /**
     * Assembles the bytes little-endian: bytes 20, 0, 0, 0 give 20.
     */
    private static int makeInt32(byte[] buf, int index)
    {
        return 
            ((buf[index + 0] & 0xff) << 0)  +
            ((buf[index + 1] & 0xff) << 8)  +
            ((buf[index + 2] & 0xff) << 16) +
            ((buf[index + 3] & 0xff) << 24);
    }
    
    /**
     * Loops because read may return fewer bytes than asked; reaching end of stream first raises
     * InputStreamError.
     */
    private void forceRead(byte[] buffer) throws IOException
    {
        int size;
        for (int len = buffer.length; len > 0; len -= size) {
            size = mStream.read(buffer, buffer.length - len, len);
            if (size < 0) {
                throw new InputStreamError();
            }
        }
    }
        
    /**
     * Without padding, input lengths must be multiples of 16, as the header check requires; any
     * lookup or init failure yields null.
     */
    private static Cipher makeCipher(int mode, byte[] key, byte[] iv)
    {
        SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
        IvParameterSpec ivSpec = new IvParameterSpec(iv);
        
        Cipher cipher = null;
    
        try {
            cipher = Cipher.getInstance("AES/CBC/NoPadding", "BC");
            cipher.init(mode, keySpec, ivSpec);
        } catch (Exception e) {
            cipher = null;
        }
    
        return cipher;
    }
    
    /**
     * Thrown, with no message, for a bad header, truncated data or failed decryption.
     */
    public static class InputStreamError extends IOException
    {
        private static final long serialVersionUID = 1L;
    }
}
