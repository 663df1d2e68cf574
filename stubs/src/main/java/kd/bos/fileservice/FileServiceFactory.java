// Stand-in for the host platform (kd.bos), not the real host: only the members the project calls.
package kd.bos.fileservice;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import kd.bos.exception.KDBizException;

/** The attachment file service: files kept in a temp folder, by path. */
public class FileServiceFactory {
    private static FileService attachmentFileService;

    public static synchronized FileService getAttachmentFileService() {
        if (attachmentFileService == null) {
            try {
                attachmentFileService = new FolderFileService(Files.createTempDirectory("kd-fileservice"));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return attachmentFileService;
    }

    private static final class FolderFileService implements FileService {
        private final Path root;

        FolderFileService(Path root) {
            this.root = root;
        }

        private Path resolve(String path) {
            Path file = root.resolve(path.replaceFirst("^/+", "")).normalize();
            if (!file.startsWith(root)) {
                throw new KDBizException("bad file path: " + path);
            }
            return file;
        }

        @Override
        public String upload(FileItem item) {
            String path = item.getPath() != null ? item.getPath() : item.getFileName();
            try {
                Path file = resolve(path);
                Files.createDirectories(file.getParent());
                Files.copy(item.getInputStream(), file, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return path;
        }

        @Override
        public void download(String path, OutputStream out, String userAgent) {
            Path file = resolve(path);
            if (!Files.isRegularFile(file)) {
                throw new KDBizException("file not found: " + path);
            }
            try {
                Files.copy(file, out);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
