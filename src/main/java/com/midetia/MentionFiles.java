/*
 * Creates owner-only audio temp files in a named subdirectory of a writable root. ensureRoot
 * creates and checks the root and returns its canonical form. ensureDirectory builds on it and
 * confirms the child resolves directly under that root. newPrivateAudioFile creates a uniquely
 * named m4a or ogg file there and narrows its permissions. Failures surface as IOException, and a
 * file that fails the later checks is deleted.
 */
package com.midetia;

import java.io.File;
import java.io.IOException;

public final class MentionFiles {
    private MentionFiles() {}

    public static File ensureRoot(File root) throws IOException {
        // The mkdirs result is ignored because the next line checks the outcome again.
        if (!root.isDirectory()) root.mkdirs();
        if (!root.isDirectory() || !root.canWrite()) throw unavailable();
        return root.getCanonicalFile();
    }

    public static File ensureDirectory(File quarantine, String name) throws IOException {
        // The pattern excludes slashes and dots, so the name is a single path element.
        if (!name.matches("[a-z][a-z0-9-]*")) throw new IOException("Invalid recording storage directory.");
        File root = ensureRoot(quarantine);
        File directory = new File(root, name);
        // The canonical parent must be the root. The check is repeated after creation, so a
        // directory that then resolves elsewhere is still refused.
        if (!root.equals(directory.getCanonicalFile().getParentFile())) throw unavailable();
        if (!directory.isDirectory()) directory.mkdirs();
        if (!directory.isDirectory() || !directory.canWrite()) throw unavailable();
        if (!root.equals(directory.getCanonicalFile().getParentFile())) throw unavailable();
        return directory;
    }

    public static File newPrivateAudioFile(File quarantine, String directoryName, String prefix)
            throws IOException {
        return newPrivateAudioFile(quarantine, directoryName, prefix, "m4a");
    }

    public static File newPrivateAudioFile(File quarantine, String directoryName, String prefix, String extension)
            throws IOException {
        if (!prefix.matches("[a-z][a-z0-9-]*"))
            throw new IOException("Invalid recording temporary file.");
        if (!"m4a".equals(extension) && !"ogg".equals(extension)) {
            throw new IOException("Invalid audio format.");
        }
        File directory = ensureDirectory(quarantine, directoryName);
        File file = File.createTempFile(prefix + "-", "." + extension, directory);
        try {
            // Read and write access is first removed for everyone, then granted back to the owner
            // alone, and each grant must succeed.
            file.setReadable(false, false);
            file.setWritable(false, false);
            if (!directory.getCanonicalFile().equals(file.getCanonicalFile().getParentFile())
                    || !file.setReadable(true, true) || !file.setWritable(true, true)
                    || !file.canRead() || !file.canWrite()) {
                throw unavailable();
            }
            return file;
        } catch (IOException error) {
            file.delete();
            throw error;
        }
    }

    /**
     * Returns rather than throws, so callers write "throw unavailable()".
     */
    private static IOException unavailable() {
        return new IOException("Recording storage is unavailable. Free some device storage and try again.");
    }
}
