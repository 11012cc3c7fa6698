/*
 * Adds a patch_apply overload that writes the patched text back into the caller's StringBuilder.
 */
package com.garnonia.hyperion.core.hfdiffmatchpatch;

import com.sksamuel.diffpatch.DiffMatchPatch;

import java.util.LinkedList;

/**
 * 文本补丁 (diff-match-patch): 在原实现上增加直接改写 StringBuilder 的 patch_apply
 */
public class HFDiffMatchPatch extends DiffMatchPatch {

    /**
     * 将补丁应用到 text 上, 结果写回 text
     *
     * @return 每个补丁是否应用成功
     */
    public boolean[] patch_apply(LinkedList<Patch> patches, StringBuilder text) {
        Object[] result = patch_apply(patches, text.toString());
        // The builder is cleared and refilled rather than replaced, so every holder of it sees the
        // patched text.
        text.setLength(0);
        text.append((String) result[0]);
        return (boolean[]) result[1];
    }
}
