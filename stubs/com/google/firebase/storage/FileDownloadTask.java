// Stand-in for Firebase Storage's FileDownloadTask (see FirebaseStorage.java): copies the object's
// file on a background thread, failing when there is none; listeners run on the main thread.
package com.google.firebase.storage;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Not a Task here, unlike the SDK's StorageTask, so it offers no await, continuation, pause or
 * cancel, and its snapshot carries only bytes transferred.
 */
public class FileDownloadTask {
    private final TaskCompletionSource<TaskSnapshot> result = new TaskCompletionSource<>();
    private final List<OnProgressListener<? super TaskSnapshot>> progressListeners = new CopyOnWriteArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());

    FileDownloadTask(File source, File destination) {
        new Thread(() -> {
            try {
                if (source == null || !source.isFile()) {
                    // The SDK fails with a StorageException for a missing object, not
                    // FileNotFoundException.
                    throw new FileNotFoundException("Object does not exist at location.");
                }
                long done = 0;
                try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(destination)) {
                    byte[] buffer = new byte[65536];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                        done += n;
                        TaskSnapshot snapshot = new TaskSnapshot(done);
                        main.post(() -> progressListeners.forEach(l -> l.onProgress(snapshot)));
                    }
                }
                result.setResult(new TaskSnapshot(done));
            } catch (Exception e) {
                result.setException(e);
            }
        }).start();
    }

    public FileDownloadTask addOnSuccessListener(OnSuccessListener<? super TaskSnapshot> listener) {
        result.getTask().addOnSuccessListener(listener);
        return this;
    }

    public FileDownloadTask addOnFailureListener(OnFailureListener listener) {
        result.getTask().addOnFailureListener(listener);
        return this;
    }

    public FileDownloadTask addOnProgressListener(OnProgressListener<? super TaskSnapshot> listener) {
        progressListeners.add(listener);
        return this;
    }

    public static class TaskSnapshot {
        private final long bytesTransferred;

        TaskSnapshot(long bytesTransferred) {
            this.bytesTransferred = bytesTransferred;
        }

        public long getBytesTransferred() {
            return bytesTransferred;
        }
    }
}
