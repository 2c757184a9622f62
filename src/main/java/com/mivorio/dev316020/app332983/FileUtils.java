/*
 * Helpers for paths and files: joining a name onto a base file's directory, testing file: URLs and
 * storage state, checking existence, adding a trailing separator, and loading a file into an
 * in-memory stream. Checked IOExceptions from loading are rethrown unchecked through sneakyThrow.
 */
package com.mivorio.dev316020.app332983;

import android.os.Environment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class FileUtils {
    /**
     * Keeps file: URLs as they are; otherwise puts fileName in basePath's directory, so ("a.png",
     * "/x/y/b.txt") gives "/x/y/a.png". A null fileName, a null basePath, or a basePath whose last
     * separator is absent or at index 0 (as in "/b.txt") gives an empty string.
     */
    public static String resolvePath(String fileName, String basePath) {
        if (fileName != null) {
            if (isFileUrl(fileName)) {
                return fileName;
            }

            String base = "";

            if (basePath != null) {
                int i = basePath.lastIndexOf(File.separator);
                if (i > 0) {
                    base = basePath.substring(0, i);
                }
            }

            if (base != null && base.length() > 0) {
                return base + File.separator + fileName;
            }
        }

        return "";
    }

    public static boolean isExternalStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    public static boolean fileExists(String path) {
        boolean exists = false;
        if (path != null && path.length() > 0) {
            String fileName = path.replaceFirst("file://", "/");
            File f = new File(fileName);
            exists = f.exists();
        }

        return exists;
    }

    public static boolean isFileUrl(String fileName) {
        // Needs at least five characters so substring(0, 5) cannot throw; the prefix test ignores
        // case, so "FILE:/a" counts.
        return fileName != null && fileName.length() > 4 && "file:".equalsIgnoreCase(fileName.substring(0, 5));
    }

    public static String withTrailingSeparator(String path) {
        if (path != null) {
            // An empty string has lastIndexOf -1, equal to length - 1, so it is returned
            // unchanged; a null path becomes a lone separator.
            if (path.lastIndexOf(File.separatorChar) != path.length() - 1) {
                path += File.separator;
            }
        } else {
            path = File.separator;
        }
        return path;
    }

    static ByteArrayInputStream openLimitedStream(String fileName, int length) {
        // The file stream is closed by try-with-resources; a null fileName yields null without
        // opening anything.
        try (FileInputStream input = fileName != null ? new FileInputStream(fileName) : null) {
            return input != null ? new ByteArrayInputStream(readStreamBytes(input, length)) : null;
        } catch (IOException e) {
            throw FileUtils.<RuntimeException>sneakyThrow(e);
        }
    }

    // Reads to the end of the stream, or until at least maxLength bytes when maxLength is positive
    private static byte[] readStreamBytes(InputStream input, int maxLength) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int read;

        while ((read = input.read(chunk)) != -1) {
            output.write(chunk, 0, read);
            // Checked only after each chunk, so the result can run past maxLength: with maxLength
            // 100 and a full first read, all 8192 bytes are kept.
            if (maxLength > 0 && output.size() >= maxLength) {
                break;
            }
        }

        return output.toByteArray();
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original exception is thrown unchanged; the
        // RuntimeException return type lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }
}
