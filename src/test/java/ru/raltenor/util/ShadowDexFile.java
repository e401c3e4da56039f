/*
 * Host code, not part of the app: Robolectric runs the app from class files and has no dex for
 * MultiDexHelper.getAnnotatedClasses to read. This shadow of dalvik.system.DexFile lists what the
 * app's dex would, the classes the build compiled (target/classes), so the scan runs as written.
 * robolectric.properties registers it for every test and the start command.
 */
package ru.raltenor.util;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Enumeration;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import dalvik.system.DexFile;

@Implements(DexFile.class)
public class ShadowDexFile {

    /**
     * The file name is ignored, so every DexFile made while this shadow is active lists the same
     * classes, whatever path the caller opened.
     */
    @Implementation
    protected void __constructor__(String fileName) {
    }

    @Implementation
    protected Enumeration<String> entries() throws Exception {
        // Four getParent calls climb from the class file past util, raltenor and ru, so
        // target/classes/ru/raltenor/util/MultiDexHelper.class gives target/classes. This needs
        // the class on disk, because Paths.get of a jar URL throws FileSystemNotFoundException.
        Path root = Paths.get(MultiDexHelper.class.getResource("MultiDexHelper.class").toURI()).getParent().getParent().getParent().getParent();
        try (Stream<Path> files = Files.walk(root)) {
            // Each relative path loses its six-character .class suffix and its separators become
            // dots, so ru/raltenor/util/MultiDexHelper.class becomes
            // ru.raltenor.util.MultiDexHelper; the list is complete before try-with-resources
            // closes the walk.
            return Collections.enumeration(files.map(file -> root.relativize(file).toString())
                    .filter(name -> name.endsWith(".class"))
                    .map(name -> name.substring(0, name.length() - 6).replace(File.separatorChar, '.'))
                    .collect(Collectors.toList()));
        }
    }
}
