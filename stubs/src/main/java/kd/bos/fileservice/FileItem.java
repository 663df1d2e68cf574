// Stand-in for the host platform (kd.bos), not the real host: only the members the project calls.
package kd.bos.fileservice;

import java.io.InputStream;

/** A file to upload: its name, the path to keep it under and its content. */
public class FileItem {
    private final String fileName;
    private final String path;
    private final InputStream inputStream;

    public FileItem(String fileName, String path, InputStream inputStream) {
        this.fileName = fileName;
        this.path = path;
        this.inputStream = inputStream;
    }

    public String getFileName() {
        return fileName;
    }

    public String getPath() {
        return path;
    }

    public InputStream getInputStream() {
        return inputStream;
    }
}
