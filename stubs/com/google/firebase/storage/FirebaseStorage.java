// Stand-in for the Firebase Storage SDK, which no registry here serves: an object gs://<bucket>/<path>
// is the file <dir>/<bucket>/<path>, where dir is the folder that -Dlanlatia.storage.dir names
// (no objects when unset). References come from gs:// URLs and from
// https://firebasestorage.googleapis.com/v0/b/<bucket>/o/<url-encoded path> download URLs.
package com.google.firebase.storage;

import android.net.Uri;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirebaseStorage {
    private static final Map<String, FirebaseStorage> instances = new HashMap<>();
    private final String bucket;

    private FirebaseStorage(String bucket) {
        this.bucket = bucket;
    }

    public static synchronized FirebaseStorage getInstance(String url) {
        return instances.computeIfAbsent(Uri.parse(url).getAuthority(), FirebaseStorage::new);
    }

    public StorageReference getReferenceFromUrl(String url) {
        Uri uri = Uri.parse(url);
        List<String> s = uri.getPathSegments();
        String bucket;
        String path;
        if ("gs".equalsIgnoreCase(uri.getScheme())) {
            bucket = uri.getAuthority();
            path = TextUtils.join("/", s);
        } else if ("firebasestorage.googleapis.com".equalsIgnoreCase(uri.getHost())
                && s.size() == 5 && s.get(1).equals("b") && s.get(3).equals("o")) {
            bucket = s.get(2);
            path = s.get(4);
        } else {
            throw new IllegalArgumentException("Only URLs to firebasestorage.googleapis.com are supported.");
        }
        if (!bucket.equalsIgnoreCase(this.bucket)) {
            throw new IllegalArgumentException("The supplied bucketname does not match the storage bucket of the current instance.");
        }
        return new StorageReference(bucket, path);
    }
}
