/*
 * Runs as one pass in main, and each step feeds the next. The unpacking loop collects library res
 * folders and R.txt paths, and fixLibraryRes rewrites those folders in place. The id scan and the
 * committed R.java then yield declared_ids.xml and public.xml, and aapt reads every res folder
 * plus generated-res. Its R.txt is parsed twice: once to check the pinned numbers, and again to
 * fill each library's R class. A failed check or a nonzero aapt exit throws, which ends the build.
 * Folders are sorted wherever they are listed or walked, so unpacking, merging and generated files
 * come out in the same order on each run.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * Build step run by Maven (generate-sources), after Ivy has retrieved the Android libraries into
 * target/ivy/{main,test}: puts their classes on the class path (target/classes, target/test-classes),
 * makes their res readable for Debian's aapt v1, pins the committed R.java's numbers, packages the
 * resources into target/app.ap_ for Robolectric and writes one R class per library package.
 * Usage: java build/Prep.java TARGET_DIR (from the project's root).
 */
public class Prep {
    /**
     * Taken from the working directory, like the relative paths in the aapt command, so the step
     * only finds the project's files when run from its root.
     */
    static final Path ROOT = Paths.get("").toAbsolutePath();
    static final Path RES = ROOT.resolve("src/main/res");
    static final Pattern ID_REF = Pattern.compile("@\\+?id/([A-Za-z0-9_.]+)");

    public static void main(String[] args) throws Exception {
        Path target = Paths.get(args[0]);
        Path libRes = target.resolve("lib-res");
        Path genRes = target.resolve("generated-res/values");
        Path genSrc = target.resolve("generated-sources/r");
        // Both folders are rebuilt from scratch, so a library no longer retrieved leaves no res or
        // R class behind; generated-res is kept, but its two files are rewritten below.
        deleteTree(libRes);
        deleteTree(genSrc);
        Files.createDirectories(genRes);
        Files.createDirectories(genSrc);

        Set<String> mainNames = new HashSet<>();
        List<Path> resDirs = new ArrayList<>();
        // Keyed by package in sorted order; if two archives declare the same package, the one
        // listed later replaces the earlier R.txt.
        Map<String, Path> libSymbols = new TreeMap<>();
        // Main comes first, and test jars go to test-classes.
        for (String conf : new String[]{"main", "test"}) {
            Path dir = target.resolve("ivy").resolve(conf);
            Path out = target.resolve(conf.equals("main") ? "classes" : "test-classes");
            // A configuration with nothing retrieved is skipped.
            if (!Files.isDirectory(dir)) continue;
            List<Path> files = list(dir);
            for (Path f : files) {
                String name = f.getFileName().toString();
                // Because main is handled first, mainNames already holds every main file name when
                // test is listed; a test artifact with the same name is skipped, so it is neither
                // unpacked again nor added to resDirs twice.
                if (conf.equals("main")) mainNames.add(name);
                else if (mainNames.contains(name)) continue;
                if (name.endsWith(".jar")) {
                    unzipClasses(Files.readAllBytes(f), out);
                } else if (name.endsWith(".aar")) {
                    // Strips ".aar", so "foo.aar" unpacks into lib-res/foo.
                    String base = name.substring(0, name.length() - 4);
                    Path lib = libRes.resolve(base);
                    String pkg = unpackAar(f, out, lib);
                    // Only archives that carry res get an -S entry for aapt.
                    if (Files.isDirectory(lib.resolve("res"))) resDirs.add(lib.resolve("res"));
                    // An archive without a manifest package or without R.txt gets no generated R
                    // class.
                    if (pkg != null && Files.exists(lib.resolve("R.txt"))) libSymbols.put(pkg, lib.resolve("R.txt"));
                }
            }
        }

        // Runs before the id scan and aapt, so both see the rewritten XML; src/main/res is not in
        // resDirs and is never rewritten.
        fixLibraryRes(resDirs);

        // Every id named anywhere is declared first, as aapt v1 wants.
        Map<String, Map<String, String>> committed = readCommittedR();
        // Seeded with the committed ids, so an id that only R.java names is still declared and can
        // still be pinned and checked.
        Set<String> ids = new TreeSet<>(committed.getOrDefault("id", Map.of()).keySet());
        List<Path> allRes = new ArrayList<>(resDirs);
        allRes.add(RES);
        for (Path r : allRes) {
            for (Path f : walk(r)) {
                if (!f.toString().endsWith(".xml")) continue;
                Matcher m = ID_REF.matcher(read(f));
                while (m.find()) ids.add(m.group(1));
            }
        }
        // The TreeSet already removed duplicates and sorted the names, so the file is stable
        // between runs.
        StringBuilder idsXml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        for (String id : ids) idsXml.append("  <item type=\"id\" name=\"").append(id).append("\"/>\n");
        write(genRes.resolve("declared_ids.xml"), idsXml.append("</resources>\n").toString());

        // The committed R.java keeps its numbers: each resource that res defines is pinned.
        Map<String, Set<String>> defined = definedResources();
        StringBuilder pub = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        Map<String, String> pinned = new TreeMap<>();
        for (Map.Entry<String, Map<String, String>> type : committed.entrySet()) {
            for (Map.Entry<String, String> e : type.getValue().entrySet()) {
                // Ids are pinned by their field name. Other types need a resource that res
                // defines, compared after dots become underscores: a style "Theme.App" matches
                // field Theme_App, and public.xml then names it "Theme.App".
                String resName = type.getKey().equals("id") ? e.getKey() : null;
                if (resName == null) {
                    for (String d : defined.getOrDefault(type.getKey(), Set.of())) {
                        if (d.replace('.', '_').equals(e.getKey())) resName = d;
                    }
                }
                // Committed fields with no matching resource are neither pinned nor checked after
                // aapt.
                if (resName == null) continue;
                pub.append("  <public type=\"").append(type.getKey()).append("\" name=\"").append(resName)
                        .append("\" id=\"").append(e.getValue()).append("\"/>\n");
                // The key has the form "type name", the same as the second and third columns of
                // R.txt, so it can be looked up in symbols directly.
                pinned.put(type.getKey() + " " + e.getKey(), e.getValue());
            }
        }
        write(genRes.resolve("public.xml"), pub.append("</resources>\n").toString());

        // -m creates package folders under -J, and --auto-add-overlay lets the later -S folders
        // add resources that src/main/res lacks.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--no-version-vectors", "--min-sdk-version", "24", "-M", "src/main/AndroidManifest.xml",
                "-S", "src/main/res"));
        for (Path r : resDirs) { cmd.add("-S"); cmd.add(r.toString()); }
        // The parent of genRes is generated-res, which holds values/, the form aapt expects for an
        // -S folder; --output-text-symbols writes R.txt into the target folder.
        cmd.addAll(List.of("-S", genRes.getParent().toString(), "-A", "src/main/assets",
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-J", genSrc.toString(),
                "-F", target.resolve("app.ap_").toString(), "--output-text-symbols", target.toString()));
        // inheritIO shows aapt's messages in the build output.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        Map<String, String> symbols = new HashMap<>();
        // Lines look like "int string app_name 0x7f0b0001" or "int[] styleable X { ... }"; the
        // split limit of 4 keeps an array value with its spaces as one part.
        for (String line : Files.readAllLines(target.resolve("R.txt"))) {
            String[] parts = line.split(" ", 4);
            symbols.put(parts[1] + " " + parts[2], parts[3]);
        }
        for (Map.Entry<String, String> e : pinned.entrySet()) {
            String got = symbols.get(e.getKey());
            // Compared with Long.decode, so "0x7F0B0001" equals "0x7f0b0001"; a pinned name that
            // aapt did not emit also fails.
            if (got == null || Long.decode(got).longValue() != Long.decode(e.getValue()).longValue())
                throw new IllegalStateException("aapt gave " + e.getKey() + " = " + got + ", R.java says " + e.getValue());
        }
        // The committed R.java supplies the app's own R class, so aapt's copy is removed;
        // Files.delete throws if aapt wrote none.
        Files.delete(genSrc.resolve("com/ai/photoeditor/R.java"));

        for (Map.Entry<String, Path> lib : libSymbols.entrySet()) {
            if (lib.getKey().equals("com.ai.photoeditor")) continue;
            Map<String, StringBuilder> classes = new TreeMap<>();
            // The library's R.txt gives the names its code refers to, while the values come from
            // the merged R.txt, so the library's ids equal those packaged in app.ap_.
            for (String line : Files.readAllLines(lib.getValue())) {
                String[] parts = line.split(" ", 4);
                // Blank or short lines are skipped.
                if (parts.length < 4) continue;
                String value = symbols.get(parts[1] + " " + parts[2]);
                // A name missing from the merged output, such as one defined only in a skipped
                // -v30+ folder, gets 0 or an empty array, so the class still compiles.
                if (value == null) value = parts[0].equals("int") ? "0" : "{ }";
                classes.computeIfAbsent(parts[1], k -> new StringBuilder()).append("    public static ")
                        .append(parts[0]).append(' ').append(parts[2]).append(" = ").append(value).append(";\n");
            }
            StringBuilder src = new StringBuilder("package " + lib.getKey() + ";\n\npublic final class R {\n");
            for (Map.Entry<String, StringBuilder> c : classes.entrySet())
                src.append("  public static final class ").append(c.getKey()).append(" {\n").append(c.getValue()).append("  }\n");
            // The package becomes the path: androidx.core goes to androidx/core/R.java.
            write(genSrc.resolve(lib.getKey().replace('.', '/')).resolve("R.java"), src.append("}\n").toString());
        }
    }

    /** Unpacks an AAR's classes and its res (rewritten for aapt v1); returns its package. */
    static String unpackAar(Path aar, Path classesOut, Path lib) throws IOException {
        // Stays null unless the manifest has a package attribute; the caller then writes no R
        // class.
        String pkg = null;
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(aar))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                String n = e.getName();
                if (e.isDirectory()) continue;
                // Reads just the current entry.
                byte[] data = zip.readAllBytes();
                // classes.jar and any jars under libs/ are unpacked into the same class folder as
                // plain jars.
                if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                    unzipClasses(data, classesOut);
                } else if (n.equals("AndroidManifest.xml")) {
                    // Matched on the manifest's text, and the first package attribute wins.
                    Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(data, StandardCharsets.UTF_8));
                    if (m.find()) pkg = m.group(1);
                } else if (n.equals("R.txt")) {
                    write(lib.resolve(n), data);
                } else if (n.startsWith("res/") && !newerThan29(n.split("/")[1])) {
                    write(lib.resolve(n), data);
                }
            }
        }
        return pkg;
    }

    /** Folders such as values-v31 use framework names that the API 29 framework-res.apk lacks. */
    static boolean newerThan29(String folder) {
        // Looks at the first "-v" plus digits in the folder name: "values-v30" and
        // "values-night-v31" give true, while "drawable-v24" and "values" give false.
        Matcher m = Pattern.compile("-v(\\d+)").matcher(folder);
        return m.find() && Integer.parseInt(m.group(1)) >= 30;
    }

    /** Rewrites what aapt v1 can't read in the libraries' res: macros inlined, AAPT2-only forms. */
    static void fixLibraryRes(List<Path> resDirs) throws IOException {
        // Only matches a macro whose body has no tags.
        Pattern macro = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>");
        Pattern use = Pattern.compile("@macro/([A-Za-z0-9_.]+)");
        // One table for all libraries, so a file can use a macro defined in another library; for a
        // repeated name, the file walked last wins.
        Map<String, String> macros = new HashMap<>();
        List<Path> files = new ArrayList<>();
        for (Path r : resDirs) {
            for (Path f : walk(r)) {
                if (!f.toString().endsWith(".xml")) continue;
                files.add(f);
                // Collected from every file before any file is rewritten, so the order of files
                // does not matter for inlining.
                Matcher m = macro.matcher(read(f));
                while (m.find()) macros.put(m.group(1), m.group(2).trim());
            }
        }
        for (Path f : files) {
            // The definitions themselves are removed, and only their inlined values remain.
            String xml = macro.matcher(read(f)).replaceAll("");
            // The matcher is rebuilt after each replacement because the string changes; the loop
            // ends once no @macro reference is left.
            for (Matcher m = use.matcher(xml); m.find(); m = use.matcher(xml))
                xml = xml.substring(0, m.start()) + macros.get(m.group(1)) + xml.substring(m.end());
            // These rewrites touch only values folders, such as values and values-night.
            if (f.getParent().getFileName().toString().startsWith("values")) {
                // For example, "<id name="x"/>" becomes "<item type="id" name="x"/>".
                xml = xml.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
                // Removes the format from android: attributes, whether it is written before or
                // after the name.
                xml = xml.replaceAll("<attr format=\"[^\"]*\" (name=\"android:[^\"]+\")", "<attr $1")
                        .replaceAll("(<attr name=\"android:[^\"]+\") format=\"[^\"]*\"", "$1");
                // A dimen whose value ends in % becomes a fraction item under the same name.
                xml = xml.replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>", "<item type=\"dimen\" format=\"fraction\" name=\"$1\">$2</item>");
                // Declares a local float attribute in place of the framework's lStar.
                xml = xml.replace("<attr name=\"android:lStar\"/>", "<attr name=\"android_lStar\" format=\"float\"/>");
            }
            write(f, xml);
        }
    }

    /**
     * Manifest, module-info and signature files are skipped; a class that appears in several jars
     * ends up as the copy from the jar unpacked last.
     */
    static void unzipClasses(byte[] jar, Path out) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(jar))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                String n = e.getName();
                if (e.isDirectory() || n.equals("META-INF/MANIFEST.MF") || n.endsWith("module-info.class")
                        || (n.startsWith("META-INF/") && n.matches(".*\\.(SF|RSA|DSA|EC)$"))) continue;
                write(out.resolve(n), zip.readAllBytes());
            }
        }
    }

    /** type -> field -> value, from the committed R.java. */
    static Map<String, Map<String, String>> readCommittedR() throws IOException {
        // Sorted by type and field.
        Map<String, Map<String, String>> r = new TreeMap<>();
        String type = null;
        for (String line : Files.readAllLines(ROOT.resolve("src/main/java/com/ai/photoeditor/R.java"))) {
            Matcher c = Pattern.compile("class (\\w+) \\{").matcher(line);
            // Only "int name=0x..." with lowercase hex matches, so int[] styleable arrays are
            // never read.
            Matcher f = Pattern.compile("int (\\w+)=(0x[0-9a-f]+);").matcher(line);
            // The outer "class R {" line also sets type, but no field comes before the first inner
            // class.
            if (c.find()) type = c.group(1);
            else if (f.find()) r.computeIfAbsent(type, k -> new TreeMap<>()).put(f.group(1), f.group(2));
        }
        return r;
    }

    /** type -> resource names that src/main/res defines. */
    static Map<String, Set<String>> definedResources() throws IOException {
        Map<String, Set<String>> d = new HashMap<>();
        // Only colors, strings, styles and dimens from values folders count, so other value types
        // are never pinned.
        Pattern value = Pattern.compile("<(color|string|style|dimen)\\s+name=\"([^\"]+)\"");
        for (Path f : walk(RES)) {
            // Qualifiers are dropped: "drawable-hdpi" becomes drawable, and "values-night" becomes
            // values.
            String folder = f.getParent().getFileName().toString().split("-")[0];
            String file = f.getFileName().toString();
            if (folder.equals("values")) {
                Matcher m = value.matcher(read(f));
                while (m.find()) d.computeIfAbsent(m.group(1), k -> new HashSet<>()).add(m.group(2));
            } else {
                // The name runs up to the first dot, so "ic_back.xml" gives ic_back and
                // "frame.9.png" gives frame.
                d.computeIfAbsent(folder, k -> new HashSet<>()).add(file.substring(0, file.indexOf('.')));
            }
        }
        return d;
    }

    static List<Path> list(Path dir) throws IOException {
        // Sorted so that archives are processed in the same order on each run.
        try (var s = Files.list(dir)) { return s.sorted().toList(); }
    }

    static List<Path> walk(Path dir) throws IOException {
        // Regular files only, sorted.
        try (var s = Files.walk(dir)) { return s.filter(Files::isRegularFile).sorted().toList(); }
    }

    static String read(Path f) throws IOException {
        return Files.readString(f, StandardCharsets.UTF_8);
    }

    static void write(Path f, String s) throws IOException {
        write(f, s.getBytes(StandardCharsets.UTF_8));
    }

    static void write(Path f, byte[] data) throws IOException {
        // Creates missing parent folders, so callers can write into new trees.
        Files.createDirectories(f.getParent());
        Files.write(f, data);
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (var s = Files.walk(dir)) {
            // Reverse order deletes children before their folders.
            for (Path p : s.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
        }
    }
}
