// Stand-in for Firebase Storage's StorageReference (see FirebaseStorage.java): one object.
package com.google.firebase.storage;

import java.io.File;

/**
 * Unlike the SDK's, offers only getFile(File).
 */
public class StorageReference {
    private final String bucket;
    private final String path;

    StorageReference(String bucket, String path) {
        this.bucket = bucket;
        this.path = path;
    }

    public FileDownloadTask getFile(File destination) {
        String dir = System.getProperty("lanlatia.storage.dir", "");
        return new FileDownloadTask(dir.isEmpty() ? null : new File(dir, bucket + "/" + path), destination);
    }
}
