package com.lanlatia.mobile;

import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

public class UrlParsed {
  // Where preloaded files live; -Dlanlatia.remoteStorageUrl points it elsewhere (e.g. a local server).
  public String REMOTE_STORAGE_URL = System.getProperty("lanlatia.remoteStorageUrl", "https://storage.googleapis.com/lanlatia-assets/");
  public String fullPath;
  public String directory;
  public String fileName;
  public String url;

  public UrlParsed(String url) {
    // url format https://storage.googleapis.com/lanlatia-assets/something/something

    this.url = url;
    this.fileName = URLUtil.guessFileName(url, null, MimeTypeMap.getFileExtensionFromUrl(url));
    this.fullPath = this.url.split(REMOTE_STORAGE_URL)[1];
    this.directory = this.fullPath.split(fileName, -1)[0];
  }
}
