// Stand-in for the UVC camera library's IImageCapture (not served here).
package com.herohan.uvcapp;

import java.io.File;

/**
 * Capture options built around a target file, plus a result callback.
 */
public interface IImageCapture {

    class OutputFileOptions {
        final File mFile;

        OutputFileOptions(File file) { mFile = file; }

        public static class Builder {
            private final File mFile;

            public Builder(File file) { mFile = file; }

            public OutputFileOptions build() { return new OutputFileOptions(mFile); }
        }
    }

    class OutputFileResults { }

    interface OnImageCaptureCallback {
        void onImageSaved(OutputFileResults results);

        void onError(int code, String message, Throwable cause);
    }
}
