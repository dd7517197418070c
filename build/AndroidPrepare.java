// Build step run by the pom (maven-antrun-plugin, Java's single-file launcher) before compiling:
// it jetifies every AAR the build depends on, unpacks each one, puts its classes into
// target/classes, fixes the few resources that Debian's aapt v1 rejects, makes R.java and the
// resource APK (with the libraries' assets) with aapt, and writes the test_config.properties through which Robolectric finds them.
// Usage: java -cp <jetifier-processor class path> AndroidPrepare.java <basedir> <framework-res.apk>

import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Don't copy this text.
 */
public class AndroidPrepare {

    public static void main(String[] args) throws Exception {
        // args[0] is the project base directory and args[1] is the framework-res.apk given to aapt
        // with -I. Every output goes under base/target.
        Path base = Path.of(args[0]);
        String frameworkRes = args[1];
        Path target = base.resolve("target");
        Path classes = target.resolve("classes");
        Path unpacked = target.resolve("aar");
        // target/aar-deps must exist, because listFiles returns null for a missing directory. Only
        // names ending in .aar are taken.
        File[] aars = target.resolve("aar-deps").toFile().listFiles((d, n) -> n.endsWith(".aar"));
        // Sorting by path fixes the order of the jetified copies, and so the order of the -S
        // folders and of the extra-packages list, from one run to the next.
        Arrays.sort(aars);

        // Jetify: the libraries that still name android.support.* get androidx names.
        Processor processor = Processor.Companion.createProcessor3(
                ConfigParser.INSTANCE.loadDefaultConfig(), false, false, true, false, true, null);
        // LinkedHashSet keeps insertion order, so the later loop visits the AARs in the sorted
        // order.
        Set<FileMapping> mappings = new LinkedHashSet<>();
        Files.createDirectories(target.resolve("aar-jetified"));
        for (File aar : aars) {
            // Each output keeps the input's file name, e.g. target/aar-deps/foo.aar becomes
            // target/aar-jetified/foo.aar.
            mappings.add(new FileMapping(aar, target.resolve("aar-jetified").resolve(aar.getName()).toFile()));
        }
        // From here on only mapping.getTo(), the jetified copy, is read.
        processor.transform2(mappings, true, false);

        // -f overwrites existing output, -m puts R.java in package folders under -J, and
        // --auto-add-overlay lets the later -S folders add new resources, not only override
        // existing ones.
        List<String> command = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-S", base.resolve("src/main/res").toString(), "-I", frameworkRes));
        List<String> packages = new ArrayList<>();
        for (FileMapping mapping : mappings) {
            File aar = mapping.getTo();
            // Strips only a trailing .aar, e.g. foo-1.0.aar unpacks into target/aar/foo-1.0.
            Path dir = unpacked.resolve(aar.getName().replaceAll("\\.aar$", ""));
            unzip(aar.toPath(), dir, name -> true);
            try (Stream<Path> jars = Files.walk(dir)) {
                // Every jar in the unpacked AAR has its .class entries merged into target/classes.
                // A class path already written by an earlier AAR is overwritten.
                for (Path jar : (Iterable<Path>) jars.filter(p -> p.toString().endsWith(".jar"))::iterator) {
                    unzip(jar, classes, name -> name.endsWith(".class"));
                }
            }
            if (Files.isDirectory(dir.resolve("assets"))) {
                // Assets are read from the AAR again into target, so the assets/ prefix puts every
                // library's files into one target/assets folder, where the same name overwrites.
                unzip(aar.toPath(), target, name -> name.startsWith("assets/"));
            }
            Path res = dir.resolve("res");
            if (Files.isDirectory(res)) {
                fixResources(res);
                command.add("-S");
                command.add(res.toString());
                // Takes the first package="..." in the manifest. Only libraries that have a res
                // folder are listed, and each package only once.
                Matcher m = Pattern.compile("package=\"([^\"]+)\"")
                        .matcher(Files.readString(dir.resolve("AndroidManifest.xml")));
                if (m.find() && !packages.contains(m.group(1))) {
                    packages.add(m.group(1));
                }
            }
        }
        Path gen = target.resolve("generated-sources/r");
        Files.createDirectories(gen);
        Path apk = target.resolve("resources.ap_");
        if (Files.isDirectory(target.resolve("assets"))) {
            command.addAll(List.of("-A", target.resolve("assets").toString()));
        }
        // aapt also writes an R.java for each listed package, joined with colons, e.g. "a.b:c.d".
        command.addAll(List.of("--extra-packages", String.join(":", packages),
                "-J", gen.toString(), "-F", apk.toString()));
        // inheritIO sends aapt's output to this process's console. A non-zero exit throws out of
        // main.
        Process aapt = new ProcessBuilder(command).inheritIO().start();
        if (aapt.waitFor() != 0) {
            throw new IllegalStateException("aapt failed");
        }

        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        // The manifest path, the resource APK and the package whose R class is generated are what
        // the test run reads.
        Files.writeString(config, "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
                + "android_resource_apk=" + apk + "\n"
                + "android_custom_package=ec.unomas.trainer\n");
    }

    interface NameFilter {
        boolean accept(String name);
    }

    private static void unzip(Path zip, Path into, NameFilter filter) throws IOException {
        try (InputStream in = Files.newInputStream(zip); ZipInputStream zin = new ZipInputStream(in)) {
            for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
                // META-INF entries are skipped whatever the filter says, so jar signatures and
                // manifests never reach the output.
                if (e.isDirectory() || !filter.accept(e.getName()) || e.getName().startsWith("META-INF/")) {
                    continue;
                }
                Path out = into.resolve(e.getName()).normalize();
                Files.createDirectories(out.getParent());
                // Files.copy reads only the current entry from zin. REPLACE_EXISTING lets later
                // archives and reruns overwrite files.
                Files.copy(zin, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** The AAR resources that aapt v1 (Android 10) rejects, rewritten in the unpacked copy. */
    private static void fixResources(Path res) throws IOException {
        try (Stream<Path> files = Files.walk(res)) {
            for (Path f : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".xml"))::iterator) {
                // The parent folder picks the rule: values and values-v21 both start with
                // "values", and layout-land starts with "layout".
                String dir = f.getParent().getFileName().toString();
                String text = Files.readString(f, StandardCharsets.UTF_8);
                String fixed = text;
                if (dir.startsWith("values")) {
                    // e.g. <id name="foo"/> becomes <item type="id" name="foo"/>. The format
                    // attribute is dropped from attr elements that name an android: attribute,
                    // whether it comes before or after the name.
                    fixed = fixed.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                            .replaceAll("<attr format=\"[^\"]*\" name=\"android:", "<attr name=\"android:")
                            .replaceAll("(<attr name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1");
                } else if (dir.startsWith("layout")) {
                    // "@id/x" becomes "@+id/x", so the layout declares the id instead of only
                    // referring to it.
                    fixed = fixed.replace("\"@id/", "\"@+id/");
                }
                // Only files whose text changed are written back.
                if (!fixed.equals(text)) {
                    Files.writeString(f, fixed, StandardCharsets.UTF_8);
                }
            }
        }
    }
}
