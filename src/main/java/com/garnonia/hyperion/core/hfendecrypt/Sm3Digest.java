/*
 * Streaming SM3 hash: update fills a 64-byte buffer and compresses each full block into a 32-byte
 * chaining state seeded from Sm3Utils.iv, counting the blocks compressed. doFinal pads the
 * buffered tail, using that count for the message bit length, compresses the padded blocks into
 * the state and copies the 32-byte result out. The copy constructor lets Sm2Cipher hash a shared
 * prefix once and branch from it.
 */
package com.garnonia.hyperion.core.hfendecrypt;

/***
 * SM3摘要算法
 */
public class Sm3Digest {

    private byte[] buffer = new byte[64];
    private int bufferPos;
    private byte[] state = Sm3Utils.iv.clone();
    private int blockCount = 0;

    public Sm3Digest() {}

    /**
     * 复制构造函数
     */
    public Sm3Digest(Sm3Digest other) {
        System.arraycopy(other.buffer, 0, buffer, 0, other.buffer.length);
        bufferPos = other.bufferPos;
        System.arraycopy(other.state, 0, state, 0, other.state.length);
    }

    /**
     * 计算最终摘要
     */
    public int doFinal(byte[] out, int outOff) {
        // computeHash compresses into state itself, so each digest is finalized once; Sm2Cipher
        // finalizes copies only.
        byte[] finalState = computeHash();
        System.arraycopy(finalState, 0, out, 0, finalState.length);
        return 32; // 返回输出的字节数
    }

    /**
     * 更新摘要
     */
    public void update(byte[] in, int inOff, int len) {
        // A full buffer is compressed only when more input is waiting. For example, with 60 bytes
        // buffered and 10 arriving, 4 complete the block, it is compressed, and 6 start the next
        // one.
        int remaining = 64 - bufferPos;
        if (remaining < len) {
            System.arraycopy(in, inOff, buffer, bufferPos, remaining);
            len -= remaining;
            inOff += remaining;
            processBuffer();
            while (len > 64) {
                System.arraycopy(in, inOff, buffer, 0, 64);
                len -= 64;
                inOff += 64;
                processBuffer();
            }
        }
        System.arraycopy(in, inOff, buffer, bufferPos, len);
        bufferPos += len;
    }

    /**
     * 处理缓冲区
     */
    private void processBuffer() {
        byte[] block = new byte[64];
        for (int i = 0; i < 64; i += 64) {
            System.arraycopy(this.buffer, i, block, 0, block.length);
            compressBlock(block);
        }
        bufferPos = 0;
    }

    /**
     * 压缩块
     */
    private void compressBlock(byte[] block) {
        byte[] newState = Sm3Utils.compressBlock(state, block);
        System.arraycopy(newState, 0, state, 0, state.length);
        blockCount++;
    }

    /**
     * 计算摘要
     */
    private byte[] computeHash() {
        byte[] block = new byte[64];
        byte[] buf = new byte[bufferPos];
        System.arraycopy(buffer, 0, buf, 0, buf.length);
        // The tail of 0 to 64 bytes pads to one block, or to two when 56 or more bytes remain.
        byte[] paddedData = Sm3Utils.padMessage(buf, blockCount);
        for (int i = 0; i < paddedData.length; i += 64) {
            System.arraycopy(paddedData, i, block, 0, block.length);
            compressBlock(block);
        }
        return state;
    }

    /**
     * 更新摘要
     */
    public void update(byte in) {
        byte[] buffer = new byte[]{in};
        update(buffer, 0, 1);
    }
}
