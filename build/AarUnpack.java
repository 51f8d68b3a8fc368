/*
 * Prepares Android library archives for a plain Maven build and compiles their resources with
 * aapt. main calls unpack once per archive; unpack passes each jar to unjar, writes the archive's
 * resources into its own folder, and appends to the aapt command and package list that main owns.
 * Only after every archive is unpacked does main run aapt once. A stamp file under target/aar
 * keeps the joined archive lists from the last successful run; when they differ, delete clears the
 * unpacked classes and resources before anything is unpacked again.
 */
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Run by pom.xml (maven-antrun-plugin) from the project root, with: target dir, main AARs, test AARs
 * (each list joined by the path separator), R source dir, resource APK, framework-res.apk.
 * Unpacks every AAR's classes into target/classes (test AARs: target/test-classes) and its res/ into
 * target/aar/NAME/res, then compiles the app's res and all AAR res in one aapt run. The app's own
 * generated R.java is deleted: the hand-kept one in src/main/java is compiled instead.
 */
public class AarUnpack {
    /**
     * Captures the first package="..." attribute in manifest text; the class [^"]+ stops at the
     * closing quote, so package="com.x.y" gives com.x.y.
     */
    static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");

    public static void main(String[] a) throws Exception {
        Path target = Path.of(a[0]), gen = Path.of(a[3]), apk = Path.of(a[4]), aarDir = target.resolve("aar");
        Path stamp = aarDir.resolve("stamp");
        // Joining with a newline keeps the two lists apart: main "a" with test "b" and main "a:b"
        // with test "" give different keys.
        String key = a[1] + "\n" + a[2];
        // With no stamp, as on a first run, nothing is deleted here.
        if (Files.exists(stamp) && !Files.readString(stamp).equals(key)) {
            for (String d : List.of("classes", "test-classes", "aar")) delete(target.resolve(d)); // stale AAR classes
        }
        // The R source dir is emptied on every run, so R files of archives no longer listed do not
        // remain.
        delete(gen);
        Files.createDirectories(gen);
        Files.createDirectories(apk.getParent());
        // Removing the old APK lets the isRegularFile check after aapt tell fresh output from a
        // leftover file.
        Files.deleteIfExists(apk);
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--non-constant-id", "-M", "src/main/AndroidManifest.xml", "-S", "src/main/res",
                "-I", a[5], "-F", apk.toString(), "-J", gen.toString()));
        List<String> packages = new ArrayList<>();
        // Pass 1 takes the main list into classes and pass 2 the test list into test-classes;
        // empty pieces, as from an empty argument, are skipped.
        for (int i = 1; i <= 2; i++) {
            for (String aar : a[i].split(File.pathSeparator)) {
                if (!aar.isEmpty()) unpack(aar, target.resolve(i == 1 ? "classes" : "test-classes"), aarDir, cmd, packages);
            }
        }
        // Two archives with packages p.one and p.two give "--extra-packages p.one:p.two", so aapt
        // also writes an R.java for each of them.
        if (!packages.isEmpty()) cmd.addAll(List.of("--extra-packages", String.join(":", packages)));
        // The build fails on a non-zero exit and also when aapt exits cleanly without writing the
        // APK.
        if (new ProcessBuilder(cmd).inheritIO().start().waitFor() != 0 || !Files.isRegularFile(apk)) {
            throw new IllegalStateException("aapt did not write " + apk);
        }
        // A manifest package com.a.b maps to gen/com/a/b/R.java.
        Matcher app = PACKAGE.matcher(Files.readString(Path.of("src/main/AndroidManifest.xml")));
        if (app.find()) Files.deleteIfExists(gen.resolve(app.group(1).replace('.', '/')).resolve("R.java"));
        // The stamp is written only after success, so after a failed run the next run still
        // compares against the previous key.
        Files.writeString(stamp, key);
    }

    static void unpack(String aar, Path classes, Path aarDir, List<String> cmd, List<String> packages) throws IOException {
        // Resources go under the archive's file name, e.g. libs/foo-1.0.aar gives
        // target/aar/foo-1.0.aar/res.
        Path res = aarDir.resolve(Path.of(aar).getFileName().toString()).resolve("res");
        String pkg = null;
        try (ZipFile zip = new ZipFile(aar)) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                String n = e.getName();
                if (e.isDirectory()) continue;
                // classes.jar and every jar under libs/ unpack into the same dir; a later entry
                // replaces an earlier file with the same name.
                if (n.equals("classes.jar") || n.startsWith("libs/") && n.endsWith(".jar")) {
                    unjar(zip.getInputStream(e), classes);
                } else if (n.equals("AndroidManifest.xml")) {
                    Matcher m = PACKAGE.matcher(new String(zip.getInputStream(e).readAllBytes()));
                    if (m.find()) pkg = m.group(1);
                } else if (n.startsWith("res/")) {
                    Path out = res.resolve(n.substring(4));
                    Files.createDirectories(out.getParent());
                    // Only files directly inside a values folder, such as
                    // res/values-v21/styles.xml, are rewritten; everything else is copied byte for
                    // byte.
                    if (n.matches("res/values[^/]*/[^/]+\\.xml")) {
                        // aapt v1: no <id name=.../> shorthand, no android:lStar (API 31) in framework-res API 29
                        Files.writeString(out, new String(zip.getInputStream(e).readAllBytes())
                                .replace("<id name=", "<item type=\"id\" name=")
                                .replaceAll("<attr name=\"android:lStar\"\\s*/>", ""));
                    } else {
                        Files.copy(zip.getInputStream(e), out, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
        // An archive without a manifest package or without res adds nothing to the aapt command,
        // but its classes are still unpacked.
        if (pkg != null && Files.isDirectory(res)) {
            cmd.addAll(List.of("-S", res.toString()));
            packages.add(pkg);
        }
    }

    static void unjar(InputStream in, Path dir) throws IOException {
        try (ZipInputStream jar = new ZipInputStream(in)) {
            for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
                // Skipping module-info.class keeps the jars' module descriptors from overwriting
                // one another at the root of the class dir.
                if (e.isDirectory() || e.getName().endsWith("module-info.class")) continue;
                Path out = dir.resolve(e.getName());
                Files.createDirectories(out.getParent());
                // Files.copy reads the ZipInputStream only to the end of the current entry and
                // leaves the stream open for getNextEntry.
                Files.copy(jar, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void delete(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            // Reverse order puts each path after its children, so files and subfolders are deleted
            // before the folder that holds them.
            for (Path f : s.sorted(Comparator.reverseOrder()).toList()) Files.delete(f);
        }
    }
}
