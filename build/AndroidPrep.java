/*
 * Prepares an Android app for a plain Maven and Kotlin build in one run of main. It rebuilds a
 * linked source tree, extracts library AARs into the class output folders, compiles and links
 * resources with aapt2, then writes BuildConfig and a test config. main sets the static base and
 * target paths, and the later steps resolve their files from them. Resource ids flow from the
 * committed R.java through committedR and link into a stable-ids file, which linkOnce hands to
 * aapt2 for a second link. unpack leaves marker files so that later runs skip extraction that is
 * already done.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Build step run by exec-maven-plugin before the Kotlin compile (Maven has no Android plug-in here).
 * 1. Links src/main/java into target/android-src, leaving out the files the pom lists as excluded.
 * 2. Unpacks each resolved AAR's classes.jar and libs/*.jar into target/classes (test-only AARs into
 *    target/test-classes).
 * 3. Compiles the AARs' and the app's resources with Debian's aapt2 and links them against
 *    framework-res.apk, every id pinned: the app's at the numbers R.java gives, the libraries' around
 *    them. The libraries' R classes are generated; the committed R.java stays the app's R.
 * 4. Writes BuildConfig and Robolectric's test_config.properties.
 * Args: basedir supabaseUrl anonKey cloudinaryUrl excludedFiles(comma separated)
 */
public class AndroidPrep {
    /**
     * These are fixed install paths. If aapt2 is absent, ProcessBuilder.start in run throws an
     * IOException before anything is linked.
     */
    static final String AAPT2 = "/usr/lib/android-sdk/build-tools/debian/aapt2";
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    /**
     * The app's package is written into BuildConfig and the test config, and link uses it as the
     * prefix that picks out the app's own resources among the emitted names.
     */
    static final String APP = "com.velrotra.app";
    static Path base, target;

    public static void main(String[] a) throws Exception {
        base = Paths.get(a[0]).toAbsolutePath();
        target = base.resolve("target");
        Set<String> excluded = new HashSet<>();
        // Entries are bare file names, trimmed, with blanks dropped: "A.kt, ,B.kt" gives {A.kt,
        // B.kt}. Because linkSources compares file names only, one name excludes every file of
        // that name in any package.
        if (a.length > 4) for (String s : a[4].split(",")) if (!s.isBlank()) excluded.add(s.trim());
        linkSources(excluded);
        List<Path> aars = readList(target.resolve("aars.txt"));
        List<Path> testAars = new ArrayList<>(readList(target.resolve("aars-test.txt")));
        // An AAR on both lists is extracted only into target/classes, which is also on the test
        // classpath, so it is not unpacked twice.
        testAars.removeAll(aars);
        Path gen = target.resolve("generated-sources/android");
        Files.createDirectories(gen);
        List<Path> resZips = new ArrayList<>();
        List<String> packages = new ArrayList<>();
        for (Path aar : aars) unpack(aar, target.resolve("classes"), resZips, packages);
        // Null lists make unpack stop after the jars, so test-only AARs add no resources and no R
        // class.
        for (Path aar : testAars) unpack(aar, target.resolve("test-classes"), null, null);
        link(resZips, packages, gen);
        writeBuildConfig(gen, a[1], a[2], a[3]);
        Path cfg = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(cfg.getParent());
        Files.writeString(cfg, "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
                + "android_resource_apk=" + target.resolve("resources.ap_") + "\n"
                + "android_custom_package=" + APP + "\n");
    }

    static List<Path> readList(Path f) throws IOException {
        if (!Files.exists(f)) return List.of();
        String s = Files.readString(f).trim();
        if (s.isEmpty()) return List.of();
        // Entries are joined with the platform path separator, ':' on Unix and ';' on Windows.
        return Arrays.stream(s.split(File.pathSeparator)).map(Paths::get).collect(Collectors.toList());
    }

    /** target/android-src mirrors src/main/java through symbolic links, minus the excluded files. */
    static void linkSources(Set<String> excluded) throws IOException {
        Path src = base.resolve("src/main/java"), out = target.resolve("android-src");
        // Reverse order puts children before their parents, so each folder is empty when it is
        // deleted. Files.walk does not follow links by default, so only the links are removed,
        // never the sources.
        if (Files.exists(out)) try (Stream<Path> w = Files.walk(out)) {
            for (Path p : w.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
        List<Path> files;
        try (Stream<Path> w = Files.walk(src)) { files = w.filter(Files::isRegularFile).collect(Collectors.toList()); }
        for (Path f : files) {
            if (excluded.contains(f.getFileName().toString())) continue;
            Path dest = out.resolve(src.relativize(f));
            Files.createDirectories(dest.getParent());
            Files.createSymbolicLink(dest, f);
        }
    }

    static void unpack(Path aar, Path classes, List<Path> resZips, List<String> packages) throws Exception {
        String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
        // There are two markers: .unpacked in the AAR's folder records extraction and resource
        // fixing, and the one in the class output records its jars. Emptying the class output
        // alone re-extracts the jars but reuses the unpacked AAR.
        Path dir = target.resolve("aar/" + name);
        Path done = dir.resolve(".unpacked");
        Path marker = classes.resolve("META-INF/aar/" + name);
        if (!Files.exists(done)) {
            unzip(aar, dir, e -> true);
            Path res = dir.resolve("res");
            if (Files.isDirectory(res)) fixResources(res);
            // The marker is written last, so a run cut short during unzip or fixResources redoes
            // both next time.
            Files.writeString(done, "");
        }
        if (!Files.exists(marker)) {
            List<Path> jars = new ArrayList<>();
            if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
            // classes.jar is copied first, so a libs jar entry with the same path replaces it. The
            // order among the libs jars follows Files.list.
            if (Files.isDirectory(dir.resolve("libs"))) try (Stream<Path> l = Files.list(dir.resolve("libs"))) {
                l.filter(p -> p.toString().endsWith(".jar")).forEach(jars::add);
            }
            // META-INF keeps the .kotlin_module files that index Kotlin's top-level functions.
            for (Path j : jars) unzip(j, classes, e -> !e.matches("META-INF/(MANIFEST\\.MF|.*\\.(SF|RSA|DSA))") && !e.equals("module-info.class"));
            Files.createDirectories(marker.getParent());
            Files.writeString(marker, "");
        }
        if (resZips == null) return;
        Path res = dir.resolve("res");
        // A res folder with no files, for instance after fixResources removed every version folder
        // in it, is neither compiled nor linked.
        if (Files.isDirectory(res) && hasFiles(res)) {
            Path zip = dir.resolve("res.zip");
            if (!Files.exists(zip)) run(AAPT2, "compile", "--dir", res.toString(), "-o", zip.toString());
            resZips.add(zip);
        }
        Path rtxt = dir.resolve("R.txt");
        // Only a library with a non-empty R.txt gets its package into --extra-packages, so that
        // aapt2 writes an R class for it. The first package="..." in its manifest is taken, and
        // duplicates are skipped.
        if (Files.exists(rtxt) && Files.size(rtxt) > 0) {
            Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(dir.resolve("AndroidManifest.xml")));
            if (m.find() && !packages.contains(m.group(1))) packages.add(m.group(1));
        }
    }

    static boolean hasFiles(Path d) throws IOException {
        // Returns true if a regular file exists at any depth; folders alone do not count.
        try (Stream<Path> w = Files.walk(d)) { return w.anyMatch(Files::isRegularFile); }
    }

    static void unzip(Path zip, Path out, java.util.function.Predicate<String> keep) throws IOException {
        try (ZipInputStream z = new ZipInputStream(new BufferedInputStream(Files.newInputStream(zip)))) {
            for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
                if (e.isDirectory() || !keep.test(e.getName())) continue;
                Path p = out.resolve(e.getName()).normalize();
                if (!p.startsWith(out)) continue;
                Files.createDirectories(p.getParent());
                Files.copy(z, p, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * aapt2 2.19 reads API 29: folders for API 31+ go, <macro>s are expanded, and the
     * ColorStateListItem styleable loses android:lStar (its R field is added back after linking).
     */
    static void fixResources(Path res) throws IOException {
        List<Path> dirs;
        try (Stream<Path> l = Files.list(res)) { dirs = l.collect(Collectors.toList()); }
        // This matches the version qualifier: values-v31 and values-night-v33 are deleted, while
        // drawable-v21 stays.
        Pattern v = Pattern.compile("-v(\\d+)(-|$)");
        for (Path d : dirs) {
            Matcher m = v.matcher(d.getFileName().toString());
            if (m.find() && Integer.parseInt(m.group(1)) >= 31) deleteTree(d);
        }
        List<Path> xml;
        try (Stream<Path> w = Files.walk(res)) { xml = w.filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList()); }
        // Macros are gathered from every file before any file is rewritten, so a reference can use
        // a macro defined in another file. A later definition of the same name replaces an earlier
        // one.
        Map<String, String> macros = new HashMap<>();
        // Only bodies without '<' match, so a macro that holds markup is neither collected nor
        // removed.
        Pattern macro = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>");
        for (Path p : xml) {
            Matcher m = macro.matcher(Files.readString(p));
            while (m.find()) macros.put(m.group(1), m.group(2).trim());
        }
        Pattern ref = Pattern.compile("@macro/([A-Za-z0-9_.]+)");
        for (Path p : xml) {
            String s = Files.readString(p), o = s;
            s = macro.matcher(s).replaceAll("");
            // Each pass resolves one level of macros that name other macros. Unknown names are
            // left as written, so while one remains, the cap of five passes is what ends the loop.
            for (int i = 0; i < 5 && s.contains("@macro/"); i++) {
                s = ref.matcher(s).replaceAll(r -> Matcher.quoteReplacement(macros.getOrDefault(r.group(1), r.group(0))));
            }
            s = s.replace("<attr name=\"android:lStar\"/>", "");
            if (!s.equals(o)) Files.writeString(p, s);
        }
    }

    static void deleteTree(Path d) throws IOException {
        try (Stream<Path> w = Files.walk(d)) {
            for (Path p : w.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }

    /** Field name -> value for each type of the committed R.java. */
    static Map<String, Map<String, Integer>> committedR() throws IOException {
        Map<String, Map<String, Integer>> r = new LinkedHashMap<>();
        String type = null;
        // Only one-line decimal fields spelled "public static int name = value;" are read, so
        // final fields, hex values and int[] styleable arrays are not.
        Pattern cls = Pattern.compile("class (\\w+) \\{"), field = Pattern.compile("public static int (\\w+)\\s*=\\s*(-?\\d+);");
        for (String line : Files.readAllLines(base.resolve("src/main/java/com/velrotra/app/R.java"))) {
            Matcher m = cls.matcher(line);
            if (m.find()) { type = m.group(1); continue; }
            m = field.matcher(line);
            if (m.find() && type != null) r.computeIfAbsent(type, k -> new LinkedHashMap<>()).put(m.group(1), Integer.parseInt(m.group(2)));
        }
        return r;
    }

    static void link(List<Path> libZips, List<String> packages, Path gen) throws Exception {
        Path appZip = target.resolve("app-res.zip");
        Files.deleteIfExists(appZip);
        run(AAPT2, "compile", "--dir", base.resolve("src/main/res").toString(), "-o", appZip.toString());
        Map<String, Map<String, Integer>> r = committedR();
        Map<Integer, String> byteOwner = new HashMap<>();
        for (var t : r.entrySet()) for (int id : t.getValue().values()) {
            // Bits 16-23 of an id are its type byte; for example, 0x7f0a0003 has byte 0x0a. aapt2
            // gives each type its own byte, so R.java must not put two types on one byte.
            String prev = byteOwner.putIfAbsent((id >> 16) & 0xff, t.getKey());
            if (prev != null && !prev.equals(t.getKey())) throw new IllegalStateException("R.java puts " + prev + " and " + t.getKey() + " on one type byte");
        }
        // First pass: learn every resource's real name; second pass: link with all ids pinned.
        Path ids = target.resolve("stable-ids.txt"), emitted = target.resolve("emitted-ids.txt");
        // An empty stable-ids file lets the first link choose every id; only the names it emits
        // are used.
        Files.writeString(ids, "");
        linkOnce(libZips, appZip, packages, gen, ids, emitted);
        Map<String, Integer> pinned = new LinkedHashMap<>();
        Map<String, Integer> typeByte = new HashMap<>();
        Map<String, Set<Integer>> usedEntries = new HashMap<>();
        List<String> names = new ArrayList<>();
        for (String line : Files.readAllLines(emitted)) {
            int eq = line.indexOf(" = ");
            if (eq > 0) names.add(line.substring(0, eq).trim());
        }
        for (String full : names) {
            // For "pkg:style/Theme.App", type is style and n is Theme.App, which is looked up as
            // R.style.Theme_App because R fields use '_' for '.'. The package prefix plays no part
            // in this match.
            String tn = full.substring(full.indexOf(':') + 1), type = tn.substring(0, tn.indexOf('/')), n = tn.substring(tn.indexOf('/') + 1);
            Integer id = r.getOrDefault(type, Map.of()).get(n.replace('.', '_'));
            if (id == null) continue;
            pinned.put(full, id);
            typeByte.put(type, (id >> 16) & 0xff);
            usedEntries.computeIfAbsent(type, k -> new HashSet<>()).add(id & 0xffff);
        }
        for (var t : r.entrySet()) for (String f : t.getValue().keySet()) {
            // Every field of the committed R.java must match an emitted name under the app
            // package; otherwise the build stops before the second link.
            boolean found = pinned.keySet().stream().anyMatch(k -> k.startsWith(APP + ":" + t.getKey() + "/") && k.substring(k.indexOf('/') + 1).replace('.', '_').equals(f));
            if (!found) throw new IllegalStateException("No resource for R." + t.getKey() + "." + f);
        }
        int nextByte = 1;
        for (String full : names) {
            if (pinned.containsKey(full)) continue;
            String tn = full.substring(full.indexOf(':') + 1), type = tn.substring(0, tn.indexOf('/'));
            // A type absent from R.java takes the lowest byte from 1 upward that no type owns yet,
            // and it then owns that byte.
            if (!typeByte.containsKey(type)) {
                while (byteOwner.containsKey(nextByte)) nextByte++;
                byteOwner.put(nextByte, type);
                typeByte.put(type, nextByte);
            }
            Set<Integer> used = usedEntries.computeIfAbsent(type, k -> new HashSet<>());
            // This finds the lowest free entry in the type. With R.java strings at entries 0, 1
            // and 3, the first new string takes 2 and the next takes 4; with type byte 0x0a, entry
            // 2 becomes 0x7f0a0002.
            int e = 0;
            while (used.contains(e)) e++;
            used.add(e);
            pinned.put(full, 0x7f000000 | (typeByte.get(type) << 16) | e);
        }
        StringBuilder sb = new StringBuilder();
        for (var e : pinned.entrySet()) sb.append(e.getKey()).append(" = 0x").append(Integer.toHexString(e.getValue())).append('\n');
        Files.writeString(ids, sb.toString());
        linkOnce(libZips, appZip, packages, gen, ids, emitted);
        // The committed R.java is the app's R: check aapt2 agrees with it, then drop its copy.
        Path appR = gen.resolve("com/velrotra/app/R.java");
        String text = Files.readString(appR);
        for (var t : r.entrySet()) for (var f : t.getValue().entrySet()) {
            // The pattern makes a lazy DOTALL match on the first "int field = 0x..." after the
            // type's class line, and it expects lowercase hex.
            Matcher m = Pattern.compile("class " + t.getKey() + " \\{.*?int " + f.getKey() + "\\s*=\\s*(0x[0-9a-f]+);", Pattern.DOTALL).matcher(text);
            if (!m.find() || Integer.parseUnsignedInt(m.group(1).substring(2), 16) != f.getValue())
                throw new IllegalStateException("aapt2 gave R." + t.getKey() + "." + f.getKey() + " another number");
        }
        // After this, only the committed R.java defines the app's R class, so the compile sees no
        // duplicate.
        Files.delete(appR);
        // android:lStar was left out of ColorStateListItem for API 29: give its field the lStar index.
        try (Stream<Path> w = Files.walk(gen)) {
            for (Path p : w.filter(p -> p.getFileName().toString().equals("R.java")).collect(Collectors.toList())) {
                String s = Files.readString(p);
                // The added field copies the lStar value and its final modifier: "public static
                // final int ColorStateListItem_lStar = 3;" gains "public static final int
                // ColorStateListItem_android_lStar = 3;".
                Matcher m = Pattern.compile("public static (final )?int ColorStateListItem_lStar\\s*=\\s*(\\w+);").matcher(s);
                // Files that already hold the android_lStar field are left alone, so a rerun adds
                // nothing twice.
                if (m.find() && !s.contains("ColorStateListItem_android_lStar"))
                    Files.writeString(p, s.replace(m.group(0), m.group(0) + "\n    public static " + (m.group(1) == null ? "" : m.group(1)) + "int ColorStateListItem_android_lStar = " + m.group(2) + ";"));
            }
        }
    }

    static void linkOnce(List<Path> libZips, Path appZip, List<String> packages, Path gen, Path ids, Path emitted) throws Exception {
        // -I supplies the framework's android: resources, and --auto-add-overlay lets the -R
        // overlays add resources as well as override them. --stable-ids is read and --emit-ids is
        // written on every run.
        List<String> cmd = new ArrayList<>(List.of(AAPT2, "link", "-I", FRAMEWORK,
                "--manifest", base.resolve("src/main/AndroidManifest.xml").toString(), "--auto-add-overlay",
                "--min-sdk-version", "24", "--no-version-vectors",
                "--stable-ids", ids.toString(), "--emit-ids", emitted.toString(),
                "--java", gen.toString(), "-o", target.resolve("resources.ap_").toString()));
        // With -R, the last conflicting resource wins. Reversing the list puts the first AAR above
        // later ones, and the app, added last, above all of them.
        List<Path> rev = new ArrayList<>(libZips);
        Collections.reverse(rev);
        for (Path z : rev) { cmd.add("-R"); cmd.add(z.toString()); }
        cmd.add("-R"); cmd.add(appZip.toString());
        if (!packages.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", packages)); }
        run(cmd.toArray(new String[0]));
    }

    /**
     * Each value is placed between quotes as given, so it must already be valid Java
     * string-literal text. DEBUG is always true.
     */
    static void writeBuildConfig(Path gen, String url, String key, String cloudinary) throws IOException {
        Path f = gen.resolve("com/velrotra/app/BuildConfig.java");
        Files.createDirectories(f.getParent());
        Files.writeString(f, "package com.velrotra.app;\n\n/** Build settings (written by build/AndroidPrep.java from the pom's properties). */\n"
                + "public final class BuildConfig {\n  private BuildConfig() {}\n"
                + "  public static final boolean DEBUG = true;\n"
                + "  public static final String APPLICATION_ID = \"" + APP + "\";\n"
                + "  public static final String SUPABASE_URL = \"" + url + "\";\n"
                + "  public static final String SUPABASE_ANON_KEY = \"" + key + "\";\n"
                + "  public static final String CLOUDINARY_URL = \"" + cloudinary + "\";\n}\n");
    }

    static void run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // All output is read before waitFor, so a full pipe cannot stall the tool. stderr is
        // merged in so that error text reaches the exception.
        String out = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) throw new IllegalStateException(String.join(" ", cmd).substring(0, Math.min(300, String.join(" ", cmd).length())) + "\n" + out);
    }
}
