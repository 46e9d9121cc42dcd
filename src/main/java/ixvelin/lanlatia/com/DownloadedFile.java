package ixvelin.lanlatia.com;

import android.content.Context;

// Progress of one folder sync: files and bytes received so far out of totalFiles.
public class DownloadedFile {
    public boolean downloadActive = true;
    public int currentCount;
    public int totalFiles;
    public long totalSize;

    public DownloadedFile(Context context, int totalFiles) {
        this.totalFiles = totalFiles;
    }

    public void incrementFileCount() {
        currentCount++;
    }

    public void incrementTotalSize(long size) {
        totalSize += size;
    }

    public void setDownloadActive(boolean active) {
        downloadActive = active;
    }
}
