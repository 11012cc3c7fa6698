/*
 * Mutable record of one update type's progress through a round of check, download and apply. The
 * type is fixed when the bean is built, and the flags mark which stages still need to run. Three
 * state ints hold each stage's result, while size, downloadedSize and priority feed progress and
 * priority reports. Descriptions collect in a LinkedHashSet, which drops duplicates and keeps them
 * in the order they were first added.
 */
package com.garnonia.hyperion.core.hfupdater;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 一种更新 (热补丁, RN, H5 缓存) 在一轮检查-下载-应用中的状态。
 * 状态值 0: 未完成, 1: 成功, 2: 失败; 优先级 0: 普通, 1: 建议, 2: 强制
 */
public class HFUpdaterBean {
    private final int type;
    private boolean toUpdate;
    private boolean toDownload;
    private boolean toApply;
    /**
     * All three states start at 0 when the bean is created.
     */
    private int checkState;
    private int downloadState;
    private int applyState;
    private int priority;
    private long size;
    private long downloadedSize;
    /**
     * The set is final and getDescription returns it directly, so callers see later additions and
     * can also change it.
     */
    private final Set<String> description = new LinkedHashSet<>();

    public HFUpdaterBean(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public boolean isToUpdate() {
        return toUpdate;
    }

    public void setToUpdate(boolean toUpdate) {
        this.toUpdate = toUpdate;
    }

    public boolean isToDownload() {
        return toDownload;
    }

    public void setToDownload(boolean toDownload) {
        this.toDownload = toDownload;
    }

    public boolean isToApply() {
        return toApply;
    }

    public void setToApply(boolean toApply) {
        this.toApply = toApply;
    }

    public int getCheckState() {
        return checkState;
    }

    public void setCheckState(int checkState) {
        this.checkState = checkState;
    }

    public int getDownloadState() {
        return downloadState;
    }

    public void setDownloadState(int downloadState) {
        this.downloadState = downloadState;
    }

    public int getApplyState() {
        return applyState;
    }

    public void setApplyState(int applyState) {
        this.applyState = applyState;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getDownloadedSize() {
        return downloadedSize;
    }

    public void setDownloadedSize(long downloadedSize) {
        this.downloadedSize = downloadedSize;
    }

    public Set<String> getDescription() {
        return description;
    }

    /**
     * Adding text that is already present leaves the set unchanged.
     */
    public void addDescription(String text) {
        description.add(text);
    }
}
