/*
 * Implements the SM3 compression function and message padding on byte arrays. compressBlock turns
 * the 32-byte chaining value and a 64-byte block into big-endian words, expands the block into 68
 * W and 64 W' words, runs 64 rounds, and XORs the result with the input value. padMessage appends
 * 0x80, zero bytes and a 64-bit big-endian bit length so the total is a multiple of 64 bytes.
 * Rotation and byte order are handled through explicit byte arrays rather than shifts.
 */
package com.garnonia.hyperion.core.hfendecrypt;

/**
 * SM3 哈希算法
 */
public class Sm3Utils {
    public static final byte[] iv = {
            0x73, (byte) 0x80, 0x16, 0x6F, 0x49, 0x14, (byte) 0xB2, (byte) 0xB9, 0x17,
            0x24, 0x42, (byte) 0xD7, (byte) 0xDA, (byte) 0x8A, 0x06, 0x00, (byte) 0xA9,
            0x6F, 0x30, (byte) 0xBC, 0x16, 0x31, 0x38, (byte) 0xAA, (byte) 0xE3, (byte) 0x8D,
            (byte) 0xEE, 0x4D, (byte) 0xB0, (byte) 0xFB, 0x0E, 0x4E
    };

    /**
     * Rounds 0 to 15 use the first value and rounds 16 to 63 the second; compressWords rotates
     * each left by its round index, which rotateLeft reduces modulo 32.
     */
    public static int[] tConstants = new int[64];

    static {
        for (int i = 0; i < 16; i++) {
            tConstants[i] = 0x79cc4519;
        }
        for (int i = 16; i < 64; i++) {
            tConstants[i] = 0x7a879d8a;
        }
    }

    /**
     * 压缩一个块
     */
    public static byte[] compressBlock(byte[] v, byte[] block) {
        return wordsToBytes(compressWords(bytesToWords(v), bytesToWords(block)));
    }

    /**
     * 将字节数组转换为32位整数数组（大端序）
     */
    private static int[] bytesToWords(byte[] block) {
        int[] result = new int[block.length / 4];
        byte[] temp = new byte[4];

        for (int i = 0; i < block.length; i += 4) {
            System.arraycopy(block, i, temp, 0, 4);
            result[i / 4] = bytesToIntBE(temp);
        }
        return result;
    }

    /**
     * 将整数数组转换为字节数组
     */
    private static byte[] wordsToBytes(int[] data) {
        byte[] result = new byte[data.length * 4];
        for (int i = 0; i < data.length; i++) {
            byte[] b = intToBytesBE(data[i]);
            System.arraycopy(b, 0, result, i * 4, 4);
        }
        return result;
    }

    /**
     * 压缩数据块
     */
    public static int[] compressWords(int[] V, int[] block) {
        // The registers start from the chaining value. Each round shifts them along, rotating c by
        // 9 and g by 19, and the final XOR with V gives the new chaining value.
        int a = V[0];
        int b = V[1];
        int c = V[2];
        int d = V[3];
        int e = V[4];
        int f = V[5];
        int g = V[6];
        int h = V[7];

        int[][] extendedWords = expandMessage(block);
        int[] w = extendedWords[0];
        int[] wPrime = extendedWords[1];

        for (int i = 0; i < 64; i++) {
            // 计算新的 e 和 a
            int a12 = rotateLeft(a, 12);
            // s1 is ((a<<<12) + e + (T<<<i)) <<< 7 using wrapping int addition; s2 folds a<<<12
            // back in.
            int s1 = rotateLeft((a12 + e + rotateLeft(tConstants[i], i)), 7);
            int s2 = s1 ^ a12;

            // Rounds 0 to 15 use XOR in both boolean functions, and later rounds use majority (FF)
            // and choose (GG); W' feeds the a side and W the e side.
            int t1 = boolFF(a, b, c, i) + d + s2 + wPrime[i];
            int t2 = boolGG(e, f, g, i) + h + s1 + w[i];

            d = c;
            c = rotateLeft(b, 9);
            b = a;
            a = t1;
            h = g;
            g = rotateLeft(f, 19);
            f = e;
            e = permuteP0(t2);
        }

        // XOR 并返回结果
        return new int[]{
                a ^ V[0], b ^ V[1], c ^ V[2], d ^ V[3],
                e ^ V[4], f ^ V[5], g ^ V[6], h ^ V[7]
        };
    }

    /**
     * 扩展消息
     */
    private static int[][] expandMessage(int[] block) {
        int[] w = new int[68];
        int[] wPrime = new int[64];

        // 复制块数据到前16个整数
        for (int i = 0; i < block.length; i++) {
            w[i] = block[i];
        }

        // 计算 W 和 W'
        for (int i = 16; i < 68; i++) {
            // Each new word depends on five earlier ones; W[16] uses W[0], W[7], W[13], W[3] and
            // W[10].
            w[i] = permuteP1(w[i - 16] ^ w[i - 9] ^ rotateLeft(w[i - 3], 15)) ^ rotateLeft(w[i - 13], 7) ^ w[i - 6];
        }

        for (int i = 0; i < wPrime.length; i++) {
            // W' reads W up to index 67, which is why W holds 68 words for 64 W' words.
            wPrime[i] = w[i] ^ w[i + 4];
        }

        return new int[][]{w, wPrime};
    }

    /**
     * 将整数转换为字节数组（大端序）
     */
    private static byte[] intToBytesBE(int value) {
        byte[] bytes = intToLEBytes(value);
        return reverseBytes(bytes);
    }

    /**
     * 将字节数组转换为整数（大端序）
     */
    private static int bytesToIntBE(byte[] b) {
        return leBytesToInt(reverseBytes(b));
    }

    /**
     * 布尔函数 FF
     */
    private static int boolFF(int x, int y, int z, int i) {
        return (i >= 0 && i <= 15) ? (x ^ y ^ z) : ((x & y) | (x & z) | (y & z));
    }

    /**
     * 布尔函数 GG
     */
    private static int boolGG(int x, int y, int z, int i) {
        return (i >= 0 && i <= 15) ? (x ^ y ^ z) : ((x & y) | ((~x) & z));
    }

    /**
     * 置换函数 P0
     */
    private static int permuteP0(int x) {
        return x ^ rotateLeft(x, 9) ^ rotateLeft(x, 17);
    }

    /**
     * 置换函数 P1
     */
    private static int permuteP1(int x) {
        return x ^ rotateLeft(x, 15) ^ rotateLeft(x, 23);
    }

    /**
     * 消息填充
     */
    public static byte[] padMessage(byte[] data, int blockCount) {
        // k is the count of zero bits that brings data plus one marker bit to 448 mod 512. For 10
        // bytes: 81 mod 512, so k = 367, which becomes 46 padding bytes and 64 bytes in total. For
        // 60 bytes the first k is negative, so 960 is used instead: 60 padding bytes, 128 bytes in
        // total.
        int k = 448 - (8 * data.length + 1) % 512;
        if (k < 0) {
            k = 960 - (8 * data.length + 1) % 512;
        }
        // Adding the marker bit back makes k a multiple of 8, so the 0x80 byte and the zero bytes
        // fill whole bytes.
        k += 1;
        byte[] padding = new byte[k / 8];
        padding[0] = (byte) 0x80;
        // Counts blocks already compressed plus the tail; 2 blocks and 10 tail bytes give 1104
        // bits.
        long bitLength = 8 * data.length + blockCount * 512;
        byte[] paddedData = new byte[data.length + padding.length + 8];
        System.arraycopy(data, 0, paddedData, 0, data.length);
        System.arraycopy(padding, 0, paddedData, data.length, padding.length);
        // 长度以大端序写入
        byte[] lengthBytes = reverseBytes(longToBytes(bitLength));
        System.arraycopy(lengthBytes, 0, paddedData, data.length + padding.length, lengthBytes.length);
        return paddedData;
    }

    /**
     * 反转字节数组
     */
    private static byte[] reverseBytes(byte[] b) {
        byte[] reversed = new byte[b.length];
        for (int i = 0; i < reversed.length; i++) {
            reversed[i] = b[reversed.length - i - 1];
        }
        return reversed;
    }

    /**
     * 循环左移
     */
    private static int rotateLeft(int x, int n) {
        // Splits the rotation into whole bytes and leftover bits: n = 12 gives a one-byte rotate
        // and then a 4-bit shift, while n = 32 reduces to 0 and returns x unchanged.
        n %= 32;
        byte[] beBytes = intToBytesBE(x);
        int m = n / 8;
        int k = n % 8;

        // 根据偏移量重新排列字节
        beBytes = (0 < m) ? rotateBytes(beBytes, m) : beBytes;
        beBytes = (0 < k) ? shiftLeftBits(beBytes, k) : beBytes;

        return bytesToIntBE(beBytes);
    }

    /**
     * 位移
     */
    private static byte[] shiftLeftBits(byte[] n, int k) {
        byte[] result = new byte[n.length];
        for (int i = 0; i < result.length; i++) {
            // Each byte keeps its own bits shifted up and takes the top k bits of the next byte,
            // wrapping from the last byte to the first, so the 4 bytes rotate by k bits for k from
            // 1 to 7.
            result[i] = (byte) (((n[i] & 0xff) << k) | ((n[(i + 1) % result.length] & 0xff) >> (8 - k)));
        }
        return result;
    }

    /**
     * 旋转字节数组
     */
    private static byte[] rotateBytes(byte[] n, int m) {
        byte[] result = new byte[n.length];
        // Moves the first m bytes to the end, which is a left rotation by 8*m bits in big-endian
        // order.
        System.arraycopy(n, m, result, 0, n.length - m);
        System.arraycopy(n, 0, result, n.length - m, m);
        return result;
    }

    /**
     * 将整数转换为小端字节数组
     */
    private static byte[] intToLEBytes(int value) {
        byte[] bytes = new byte[4];
        for (int i = 0; i < 4; i++) {
            // Byte i holds bits 8i to 8i+7 (little-endian); intToBytesBE reverses the result to
            // get big-endian.
            bytes[i] = (byte) (0xff & (value >> (i * 8)));
        }
        return bytes;
    }

    /**
     * 将小端字节数组转换为整数
     */
    private static int leBytesToInt(byte[] n) {
        int result = 0;
        for (int i = 0; i < n.length; i++) {
            result |= (0xff & n[i]) << (i * 8);
        }
        return result;
    }

    /**
     * 将长整型数转换为小端字节数组
     */
    private static byte[] longToBytes(long n) {
        byte[] result = new byte[8];
        for (int i = 0; i < 8; i++) {
            // Little-endian; padMessage reverses it so the length is written big-endian.
            result[i] = (byte) (0xffL & (n >> (8 * i)));
        }
        return result;
    }
}
