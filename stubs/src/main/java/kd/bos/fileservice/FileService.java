// Stand-in for the host platform (kd.bos), not the real host: only the members the project calls.
package kd.bos.fileservice;

import java.io.OutputStream;

public interface FileService {
    /** Keeps the file and answers the path (url) to get it back by. */
    String upload(FileItem item);

    void download(String path, OutputStream out, String userAgent);
}
