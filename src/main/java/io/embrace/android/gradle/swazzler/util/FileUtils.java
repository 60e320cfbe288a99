package io.embrace.android.gradle.swazzler.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.jar.JarFile;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** File and plugin resource helpers. */
public final class FileUtils {

    private FileUtils() {}

    /**
     * Reads a resource of the plugin as UTF-8 text.
     *
     * @param path absolute resource path, e.g. "/config/default.yaml"
     * @return the resource's text
     * @throws IOException if the resource does not exist or cannot be read
     */
    public static String readFileFromResources(String path) throws IOException {
        try (InputStream in = FileUtils.class.getResourceAsStream(path)) {
            // getResourceAsStream returns null for a missing resource, so that case becomes an
            // IOException here.
            if (in == null) throw new IOException("Resource not found: " + path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Reads in 8192-byte chunks until end of stream. A zero-length resource yields an
            // empty string.
            for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Lists the resource files under a resource directory, both when the plugin's classes sit in a
     * directory and when they sit inside the plugin jar.
     *
     * @param dir resource directory without leading slash, e.g. "swazzle/manifest"
     * @return resource paths of the files under dir, without leading slash, sorted
     * @throws IOException if the directory does not exist or cannot be read
     */
    public static List<String> getResourceFiles(String dir) throws IOException {
        // The leading slash makes the lookup absolute rather than relative to this class's
        // package.
        URL url = FileUtils.class.getResource("/" + dir);
        if (url == null) throw new IOException("Resource directory not found: " + dir);

        if ("jar".equals(url.getProtocol())) {
            JarURLConnection connection = (JarURLConnection) url.openConnection();
            // Caching is turned off, so closing the JarFile below does not close an instance
            // shared with other lookups.
            connection.setUseCaches(false);
            try (JarFile jar = connection.getJarFile()) {
                // The trailing slash in the prefix keeps sibling names out, e.g.
                // "swazzle/manifest/" excludes "swazzle/manifest-old/x". Directory entries are
                // skipped.
                return jar.stream()
                    .filter(entry -> !entry.isDirectory() && entry.getName().startsWith(dir + "/"))
                    .map(entry -> entry.getName())
                    .sorted()
                    .collect(Collectors.toList());
            }
        }

        try {
            // Here the classes sit in a plain directory, which is walked from the resource root.
            Path root = Paths.get(url.toURI());
            try (Stream<Path> files = Files.walk(root)) {
                // Separators become '/' to match jar entry names, e.g. root/a/b.yaml becomes
                // "swazzle/manifest/a/b.yaml".
                return files.filter(Files::isRegularFile)
                    .map(file -> dir + "/" + root.relativize(file).toString().replace(File.separatorChar, '/'))
                    .sorted()
                    .collect(Collectors.toList());
            }
        } catch (URISyntaxException e) {
            throw new IOException("Invalid resource directory: " + url, e);
        }
    }

    public static boolean fileExistsAtPath(String path) {
        // Returns false for directories and for missing paths alike.
        return new File(path).isFile();
    }

    public static File getFileAtPath(String path) {
        // Does no existence check, so the File may point to nothing.
        return new File(path);
    }

}
