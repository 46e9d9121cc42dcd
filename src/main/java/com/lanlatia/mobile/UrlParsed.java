package com.lanlatia.mobile;

import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

public class UrlParsed {
  public String REMOTE_STORAGE_URL = "https://storage.googleapis.com/lanlatia-assets/";
  public String fullPath;
  public String directory;
  public String fileName;
  public String url;

  UrlParsed(String url) {
    // url format https://storage.googleapis.com/lanlatia-assets/something/something

    this.url = url;
    this.fileName = URLUtil.guessFileName(url, null, MimeTypeMap.getFileExtensionFromUrl(url));
    this.fullPath = this.url.split(REMOTE_STORAGE_URL)[1];
    this.directory = this.fullPath.split(fileName)[0];
  }
}
