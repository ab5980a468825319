package com.nortetix.io;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.AbstractMap;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class DirectoryUtils {
    private static final Logger log = Logger.getLogger(DirectoryUtils.class.getName());

    /**
     * Returns a path that does not refer to an existing file. If nothing exists at the given path,
     * then it is returned as is. If something does, then a number is inserted into the filename
     * before its first '.' (or at the end if there is none), trying successive numbers from 1 on up.
     * @param inputPath  path to check
     * @return           path that does not exist yet, ready to use
     **/
    public static String uniquePathForPath(String inputPath) {
        File theFile = new File(inputPath);
        if (!theFile.exists()) {
            return inputPath;
        }

        String parentPath = theFile.getParent();
        // The number goes before the first dot, so "report.tar.gz" becomes "report1.tar.gz" and
        // ".profile" becomes "1.profile".
        int indexOfSuffix = theFile.getName().indexOf('.');
        if (indexOfSuffix == -1) {
            indexOfSuffix = theFile.getName().length();
        }

        String prefix = theFile.getName().substring(0, indexOfSuffix);
        String suffix = theFile.getName().substring(indexOfSuffix);

        // Numbering starts at 1 and climbs until a name is free. The unnumbered name is not tried
        // again.
        int increment = 0;

        do {
            increment++;
            // The assignment updates inputPath, which is the value returned. With no parent
            // directory the result is just the numbered file name. File accepts "/" as a separator
            // on all platforms.
            theFile = new File(inputPath = (parentPath == null ? "" : parentPath + "/") + prefix + increment + suffix);
        } while (theFile.exists());

        return inputPath;
    }

    public static String[] directoryContents(String inputPath) {
        File theFile = new File(inputPath);
        // File.list returns null, not an empty array, when the path is not a directory or cannot
        // be read.
        return theFile.list();
    }

    public static File[] listRecursive(File whichFolder, FileFilter filter) {
        LinkedList<File> result = new LinkedList<>();
        listRecursive(whichFolder, filter, result);
        return result.toArray(new File[result.size()]);
    }

    private static void listRecursive(File whichFolder, FileFilter filter, LinkedList<File> result) {
        // listFiles gives null for folders it cannot read, and those are skipped. Directories are
        // descended into but never added themselves, and the filter only ever sees files.
        File[] items = whichFolder.listFiles();
        if (items != null) {
            for (File item : items) {
                if (item.isDirectory()) {
                    listRecursive(item, filter, result);
                } else {
                    if ((filter == null) || (filter.accept(item))) {
                        result.add(item);
                    }
                }
            }
        }
    }

    /**
     * Trims the files (and optionally directories) in the specified directory based on the given parameters. Files (or
     * directories) are sorted by last modified time, and the oldest items are removed until the total count of items
     * matches the specified maximum.
     *
     * <p>This method examines all files in the given directory (without recursively descending into subdirectories).
     * If the {@code includeDirectories} parameter is set to {@code true}, both files and directories are considered
     * when sorting and deleting; otherwise, only regular files are considered.</p>
     *
     * <p>After sorting the eligible items by their last-modified timestamp, the oldest ones are deleted first until
     * the number of remaining items equals the specified {@code maxItems}.</p>
     *
     * <p>The method throws:
     * <ul>
     *   <li>{@link IllegalArgumentException} if {@code maxItems} is less than 0 or if the provided {@code directoryPath}
     *       is not a directory.</li>
     *   <li>{@link IOException} if there is an error deleting a file or if reading from the directory fails.</li>
     * </ul>
     * </p>
     *
     * @param directoryPath the path to the directory that should be trimmed. Must not be {@code null} and must point to an
     *                existing directory.
     * @param maxItems the maximum number of remaining items after trimming. Must be non-negative.
     * @param includeDirectories if {@code true}, both files and directories are considered for deletion; otherwise,
     *                          only files are deleted.
     * @throws IOException if an I/O error occurs while listing the directory or deleting files/directories.
     */
    public static void trimDirectoryFiles(String directoryPath, int maxItems, boolean includeDirectories) throws IOException {
        if(maxItems < 0) {
            throw new IllegalArgumentException("Cannot trim down to less than 0 items");
        }

        log.info("Trimming "+directoryPath+" to "+maxItems+" max items"+(includeDirectories ? " (including directories)" : " (files only)"));

        Path dir = Paths.get(directoryPath);
        if(!Files.isDirectory(dir)) {
            throw new IllegalArgumentException("Provided path is not a directory: "+directoryPath);
        }

        final List<Path> items;
        try(Stream<Path> stream = Files.list(dir)) {
            // Without includeDirectories only regular files count, so subdirectories are neither
            // deleted nor counted toward maxItems.
            items = stream.filter(path -> includeDirectories || Files.isRegularFile(path))
                    .map(path -> {
                        try {
                            BasicFileAttributes attrs = Files.readAttributes(path, BasicFileAttributes.class);
                            return new AbstractMap.SimpleEntry<>(path, attrs.lastModifiedTime());
                        } catch(IOException e) {
                            // Wrapped because the lambda cannot throw a checked exception. It
                            // reaches the caller as UncheckedIOException, not IOException.
                            throw new UncheckedIOException(e);
                        }
                    })
                    .sorted(Comparator.comparing(Map.Entry::getValue))  // Sort by last modified time (ascending)
                    .map(Map.Entry::getKey)  // Extract the sorted paths
                    .toList();
        }

        if(items.isEmpty()) {
            log.info("Found no "+(includeDirectories ? "files or folders" : "files")+" in "+directoryPath);
            return;
        }

        String itemsFound = items.stream()
                .map(path -> path.getFileName().toString())
                .collect(Collectors.joining(", "));
        log.info("Found items: "+itemsFound);

        if(items.size() <= maxItems) {
            log.info("No deletions needed. Total items: "+items.size());
            return;
        }

        // Delete the oldest items until only maxItems remain
        for(int i = 0; i<items.size()-maxItems; i++) { // Delete extra items from the front of the list
            Path item = items.get(i);
            if(Files.isDirectory(item)) {
                deleteDirectoryRecursively(item);
                log.info("Deleted directory: "+item);
            } else {
                Files.delete(item);
                log.info("Deleted file: "+item);
            }
        }

        // Reports maxItems instead of recounting the directory.
        log.info("Trimming complete. Remaining items: "+maxItems);
    }

    /**
     * Recursively deletes a directory and all of its contents. It uses Files.walk to gather the paths in reverse
     * order to ensure files are deleted before directories.
     *
     * @param dir the {@link Path} of the directory to be deleted
     * @throws IOException if an I/O error occurs while walking the directory
     * @throws UncheckedIOException if a file or directory cannot be deleted
     */
    private static void deleteDirectoryRecursively(Path dir) throws IOException {
        // Walk the directory in reverse order to delete children first
        try(Stream<Path> walk = Files.walk(dir)) {
            // A parent path is a prefix of its children's paths and sorts before them, so
            // reversing puts children first. Files.walk does not follow symbolic links by default,
            // so a link is deleted rather than its target.
            walk.sorted(Comparator.reverseOrder())
                    .forEach(path -> {
                        try {
                            Files.delete(path);
                        } catch(IOException e) {
                            throw new UncheckedIOException(e);
                        }
                    });
        }
    }
}
