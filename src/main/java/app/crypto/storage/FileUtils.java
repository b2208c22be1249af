/*
 * Reads and writes whole files as UTF-8 text. I/O errors are logged and swallowed, so a failed
 * read looks like an empty file and a failed write gives the caller no sign.
 */
package app.crypto.storage;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.athena.util.AthenaUtil;

public class FileUtils {

    /**
     * "" when the file is missing or unreadable.
     */
    public static String readFileToString(File file) {
        if (!file.isFile()) {
            return "";
        }
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            AthenaUtil.logger.e(e.getMessage());
            return "";
        }
    }

    public static void writeStringToFile(String path, String content) {
        try {
            // Files.write creates the file or truncates it, replacing any previous content.
            Files.write(new File(path).toPath(), content.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            AthenaUtil.logger.e(e.getMessage());
        }
    }
}
