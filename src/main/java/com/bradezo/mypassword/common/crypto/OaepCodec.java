package com.bradezo.mypassword.common.crypto;

import java.security.DigestException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

public class OaepCodec
{
    private MessageDigest   digest;
    private byte[]          labelHash;
    private SecureRandom    random;
    private int             modulusBits;

    public OaepCodec(
            int modulusBits)
            throws NoSuchAlgorithmException
    {
        this(modulusBits, MessageDigest.getInstance("SHA1"),
                MessageDigest.getInstance("SHA1"), null, null);
    }

    public OaepCodec(int modulusBits, SecureRandom secureRandom)
            throws NoSuchAlgorithmException
    {
        this(modulusBits, MessageDigest.getInstance("SHA1"),
                MessageDigest.getInstance("SHA1"), null, secureRandom);
    }

    /**
     * @param modulusBits the size of the modulus of the RSA algorithm, in bits.
     * @param digest the digest used to hash the encoding parameters.
     * @param mgf1Digest the digest to be used as the generator function.
     * @param encodingParams an optional byte array to be hashed into the label hash.
     * @param random the source of randomness for the seed.
     */
    public OaepCodec(
            int                 modulusBits,
            MessageDigest       digest,
            MessageDigest       mgf1Digest,
            byte[]              encodingParams,
            SecureRandom        random)
    {
        this.modulusBits = modulusBits;
        this.digest = mgf1Digest;

        digest.reset();
        if (encodingParams != null)
        {
            digest.update(encodingParams, 0, encodingParams.length);
        }
        labelHash = digest.digest();

        if (random != null)
        {
            this.random = random;
        }
        else
        {
            this.random = new SecureRandom();
        }
    }

    private void putIntBigEndian(int value, byte[] signBytes)
    {
        int offset = 0;

        signBytes[offset + 0] = (byte) (value >>> 24);
        signBytes[offset + 1] = (byte) (value >>> 16);
        signBytes[offset + 2] = (byte) (value >>> 8);
        signBytes[offset + 3] = (byte) (value >>> 0);
    }

    // From RFC 3447, B.2.1
    private byte[] generateMask(byte[] mgfSeed, int i, int length, int maskLen)
            throws DigestException
    {
        byte[] mask = new byte[maskLen];
        byte[] hashBuf = new byte[digest.getDigestLength()];
        byte[] C = new byte[4];
        int counter = 0;

        digest.reset();

        while (counter < (maskLen / hashBuf.length))
        {
            putIntBigEndian(counter, C);

            digest.update(mgfSeed, i, length);
            digest.update(C, 0, C.length);

            digest.digest(hashBuf, 0, hashBuf.length);

            System.arraycopy(hashBuf, 0,
                    mask, counter * hashBuf.length,
                    hashBuf.length);

            counter++;
        }

        if ((counter * hashBuf.length) < mask.length)
        {
            putIntBigEndian(counter, C);

            digest.update(mgfSeed, i, length);
            digest.update(C, 0, C.length);

            digest.digest(hashBuf, 0, hashBuf.length);

            System.arraycopy(hashBuf, 0,
                    mask, counter * hashBuf.length,
                    mask.length - (counter * hashBuf.length));
        }

        return mask;
    }

    public byte[] decodeBlock(
                    byte[]  in)
            throws DigestException, BadPaddingException
    {
        byte[]  block = new byte[(modulusBits + 7) / 8 - 1];

        if (in.length > block.length)
        {
            in = Arrays.copyOfRange(in, in.length - block.length, in.length);
        }

        System.arraycopy(in, 0, block, block.length - in.length, in.length);

        boolean    dataStartWrong = (block.length < (labelHash.length * 2) + 1);

        byte[]  mask = generateMask(block, labelHash.length, block.length - labelHash.length, labelHash.length);

        for (int i = 0; i != labelHash.length; i++)
        {
            block[i] ^= mask[i];
        }

        mask = generateMask(block, 0, labelHash.length, block.length - labelHash.length);

        for (int i = labelHash.length; i != block.length; i++)
        {
            block[i] ^= mask[i - labelHash.length];
        }

        boolean    lHashWrong = false;
        // Check the hashes of the encoding parameters match
        for (int i = 0; i != labelHash.length; i++)
        {
            if (labelHash[i] != block[labelHash.length + i])
            {
                lHashWrong = true;
            }
        }

        // This may leak as if encoding included a non zero byte in the first nLen - 2*nDigest + 1
        // octets it would not have been this block. Also the previous test on the size of the
        // decrypted block will mean we can go past the first nLen - 2*nDigest + 1 if that was the
        // case.
        int start = block.length;
        for (int index = labelHash.length * 2; index != block.length; index++)
        {
            if ((block[index] != 0) & (start == block.length))
            {
                start = index;
            }
        }

        boolean    dataWrong = (start > (block.length - 1)) || (block[start] != 1);
        start++;

        if (dataStartWrong | lHashWrong | dataWrong)
        {
            // Clear out actual data in block
            Arrays.fill(block, (byte)0);
            throw new BadPaddingException("data wrong");
        }

        byte[]  output = new byte[block.length - start];

        System.arraycopy(block, start, output, 0, output.length);
        return output;
    }

    public byte[] encodeBlock(
                            byte[]  in)
            throws DigestException, IllegalBlockSizeException
    {
        if (in.length > getInputBlockSize())
        {
            throw new IllegalBlockSizeException("input data too long");
        }

        byte[]  block = new byte[getInputBlockSize() + 1 + labelHash.length * 2];

        //
        // copy in the data
        //
        System.arraycopy(in, 0, block, block.length - in.length, in.length);

        //
        // add sentinel
        //
        block[block.length - in.length - 1] = 1;

        //
        // as the block is already zeroed - there is no need to add PS but to move in
        // past it.
        //

        //
        // copy the label hash in
        //
        System.arraycopy(labelHash, 0, block, labelHash.length, labelHash.length);

        //
        // add the seed block
        //
        byte[]  seed = new byte[labelHash.length];

        random.nextBytes(seed);

        //
        // mask the data block
        //
        byte[]  mask = generateMask(seed, 0, seed.length, block.length - labelHash.length);

        for (int i = labelHash.length; i != block.length; i++)
        {
            block[i] ^= mask[i - labelHash.length];
        }

        //
        // add in the masked seed
        //
        System.arraycopy(seed, 0, block, 0, labelHash.length);

        //
        // mask the seed
        //
        mask = generateMask(block, labelHash.length, block.length - labelHash.length, labelHash.length);

        for (int i = 0; i != labelHash.length; i++)
        {
            block[i] ^= mask[i];
        }

        return block;
    }

    public int getInputBlockSize()
    {
        int res = (modulusBits + 7) / 8 - 1 - 1 - labelHash.length * 2;

        return res;
    }
}
