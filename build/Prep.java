/*
 * Prepares a Maven Android project for compiling and for Robolectric tests by turning the AARs
 * under target/aars into class files, resources, generated R sources and a test config. main
 * derives every path from the project directory and clears the unpacked, assets and
 * generated-sources output. It then walks target/aars/all in sorted name order. An AAR also
 * present in target/aars/main counts as main: it may be jetified, its jars go to target/classes,
 * and its res dirs, assets and manifest package feed one aapt run. Any other AAR only has its jars
 * unpacked into target/test-classes. The static helpers keep no state between calls.
 */
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Build step run by Maven before compiling: jetifies the AARs built against the old support
 * library, unpacks every AAR (classes onto the class path, res and assets for aapt), runs Debian's
 * aapt to make R for the app and each library package plus the resource apk, and writes
 * Robolectric's test_config.properties.
 * Usage: java -cp target/jetifier/* build/Prep.java PROJECT_DIR
 */
public class Prep {

    /**
     * Passed to aapt with -I so the app's and libraries' resources can refer to platform
     * resources; the file must exist on the build machine.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

    public static void main(String[] args) throws Exception {
        // args[0] is required; the path is made absolute and normalized because these paths are
        // written into the test config and compared by unzip's startsWith check.
        Path base = Path.of(args[0]).toAbsolutePath().normalize();
        Path target = base.resolve("target");
        Path aars = target.resolve("aars");
        Path unpacked = target.resolve("aar");
        Path classes = target.resolve("classes");
        Path testClasses = target.resolve("test-classes");
        Path assets = target.resolve("assets");
        Path gen = target.resolve("generated-sources/r");
        // These outputs are rebuilt from scratch so files from a removed AAR do not survive;
        // target/classes, target/test-classes and target/jetified are not cleared here.
        delete(unpacked);
        delete(assets);
        delete(gen);
        Files.createDirectories(gen);
        Files.createDirectories(assets);

        // Only membership in this list matters: it marks which AARs from target/aars/all are main;
        // a missing directory gives an empty list, so every AAR is treated as test-only.
        List<String> main = names(aars.resolve("main"));
        List<String> resDirs = new ArrayList<>();
        List<String> packages = new ArrayList<>();
        Path appAssets = base.resolve("src/main/assets");
        // App assets are copied before any library's, and copyTree never overwrites, so an app
        // asset wins over a library asset at the same path; among libraries, the earlier name in
        // sorted order wins.
        if (Files.isDirectory(appAssets)) copyTree(appAssets, assets);
        for (String name : names(aars.resolve("all"))) {
            boolean isMain = main.contains(name);
            Path aar = aars.resolve("all").resolve(name);
            // Only main AARs outside the androidx and material namespaces are jetified, e.g.
            // "foo.aar" in main is rewritten while "androidx.core.aar" is used as is; test-only
            // AARs are never jetified.
            if (isMain && !name.startsWith("androidx.") && !name.startsWith("com.google.android.material")) {
                Path out = target.resolve("jetified").resolve(name);
                Files.createDirectories(out.getParent());
                // An existing jetified copy is reused, so a changed input with the same file name
                // keeps its old output until target/jetified is removed.
                if (!Files.exists(out)) jetify(aar, out);
                aar = out;
            }
            // replace removes every ".aar" in the name, not only the suffix; "x.aar" unpacks to
            // target/aar/x.
            Path dir = unpacked.resolve(name.replace(".aar", ""));
            unzip(aar, dir);
            Path into = isMain ? classes : testClasses;
            for (Path jar : jars(dir)) unzip(jar, into);
            // Test-only AARs stop here, contributing classes but no resources, assets or package
            // to aapt.
            if (!isMain) continue;
            Path res = dir.resolve("res");
            // A res tree holding only empty directories is skipped; resDirs keeps the sorted AAR
            // order.
            if (Files.isDirectory(res) && hasFiles(res)) resDirs.add(res.toString());
            if (Files.isDirectory(dir.resolve("assets"))) copyTree(dir.resolve("assets"), assets);
            String pkg = manifestPackage(dir.resolve("AndroidManifest.xml"));
            // Duplicate packages are dropped, and an AAR without a manifest or package attribute
            // adds none.
            if (pkg != null && !packages.contains(pkg)) packages.add(pkg);
        }

        // -m with -J writes R sources into package directories under gen, -F writes the resource
        // apk that Robolectric loads, and --auto-add-overlay lets later -S dirs add resources that
        // the app's res lacks.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--no-version-vectors", "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-I", FRAMEWORK, "-J", gen.toString(), "-F", target.resolve("resources.ap_").toString(),
                "-A", assets.toString(), "-S", base.resolve("src/main/res").toString()));
        for (String res : resDirs) {
            cmd.add("-S");
            cmd.add(res);
        }
        // aapt also writes an R class for each library package, so library code compiled against
        // its own R finds the ids; with no packages an empty string is passed.
        cmd.add("--extra-packages");
        cmd.add(String.join(":", packages));
        Process aapt = new ProcessBuilder(cmd).inheritIO().start();
        // inheritIO shows aapt's output in the build log; a non-zero exit stops the build with an
        // exception.
        if (aapt.waitFor() != 0) throw new IllegalStateException("aapt failed");

        // Written into test-classes so it lands on the test class path under com/android/tools,
        // where Robolectric looks for it; the values are absolute paths.
        Path config = testClasses.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
                + "android_merged_assets=" + assets + "\n"
                + "android_resource_apk=" + target.resolve("resources.ap_") + "\n"
                + "android_custom_package=com.velrarex.iiee\n");
    }

    /**
     * Uses jetifier's default mapping config and writes the rewritten AAR to out, leaving in
     * untouched.
     */
    static void jetify(Path in, Path out) {
        Processor.Companion.createProcessor3(ConfigParser.INSTANCE.loadDefaultConfig(), false, false, true, false, false, null)
                .transform2(Set.of(new FileMapping(in.toFile(), out.toFile())), true, false);
    }

    /**
     * The list is sorted so the processing order, and thus which asset wins, does not depend on
     * directory listing order; it is unmodifiable.
     */
    static List<String> names(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return new ArrayList<>();
        try (Stream<Path> s = Files.list(dir)) {
            return s.map(p -> p.getFileName().toString()).filter(n -> n.endsWith(".aar")).sorted().toList();
        }
    }

    static List<Path> jars(Path dir) throws IOException {
        List<Path> jars = new ArrayList<>();
        if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
        if (Files.isDirectory(dir.resolve("libs"))) {
            try (Stream<Path> s = Files.list(dir.resolve("libs"))) {
                s.filter(p -> p.toString().endsWith(".jar")).forEach(jars::add);
            }
        }
        return jars;
    }

    /**
     * Files.walk also yields directories, so only a regular file anywhere in the tree counts.
     */
    static boolean hasFiles(Path dir) throws IOException {
        try (Stream<Path> s = Files.walk(dir)) {
            return s.anyMatch(Files::isRegularFile);
        }
    }

    /**
     * The regex takes the first package="…" anywhere in the raw text, without parsing the XML.
     */
    static String manifestPackage(Path manifest) throws IOException {
        if (!Files.exists(manifest)) return null;
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
        return m.find() ? m.group(1) : null;
    }

    /**
     * Parents are created for each file entry, so directory entries are not needed; META-INF
     * entries are skipped so the many jars' manifests and signature files are not merged into the
     * output.
     */
    static void unzip(Path zip, Path into) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                if (e.isDirectory() || e.getName().startsWith("META-INF/")) continue;
                Path out = into.resolve(e.getName()).normalize();
                // An entry whose normalized path resolves outside into, e.g. "../x", is skipped.
                if (!out.startsWith(into)) continue;
                Files.createDirectories(out.getParent());
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void copyTree(Path from, Path to) throws IOException {
        try (Stream<Path> s = Files.walk(from)) {
            for (Path p : (Iterable<Path>) s::iterator) {
                // Relativizing through toString lets a path from one file system resolve against
                // another.
                Path out = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(out);
                else if (!Files.exists(out)) Files.copy(p, out);
            }
        }
    }

    /**
     * Sorting in reverse puts children before their parents, so each directory is empty by the
     * time it is deleted; failed deletes are ignored.
     */
    static void delete(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            s.sorted((a, b) -> b.compareTo(a)).map(Path::toFile).forEach(File::delete);
        }
    }
}
