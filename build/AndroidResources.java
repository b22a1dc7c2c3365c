import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Build step run by Maven (maven-antrun-plugin, java sourcefile) in generate-sources:
 *  1. unpacks every AAR copied by maven-dependency-plugin into target/aar/NAME/ and the classes of
 *     its classes.jar and libs/*.jar into target/classes (so javac, kotlinc and surefire see them);
 *  2. rewrites library resources that Debian's aapt (v1, API 29 framework) cannot compile:
 *     aapt2-only <macro> (inlined) and <id/> tags, android: attributes newer than the framework
 *     (e.g. android:lStar), duplicate attrs in one declare-styleable;
 *  3. runs aapt: R.java for the app and every library package, plus target/resources.ap_;
 *  4. writes com/android/tools/test_config.properties for Robolectric's binary resources mode.
 *  3b. writes R.java for every library package from the library's R.txt with the app's ids (like
 *     AGP, instead of aapt's --extra-packages which copies the whole app R into every package);
 *     styleable entries for android: attributes unknown to aapt's framework (android:lStar) get
 *     their id from the android-all jar so library code finds the R fields it was compiled against.
 * Usage: java AndroidResources.java BASEDIR TARGETDIR APP_PACKAGE ANDROID_ALL_JAR [FRAMEWORK_RES_APK]
 */
public class AndroidResources {
    public static void main(String[] a) throws Exception {
        Path base = Paths.get(a[0]), target = Paths.get(a[1]);
        String appPackage = a[2];
        Path androidAll = Paths.get(a[3]);
        String framework = a.length > 4 ? a[4] : "/usr/share/android-framework-res/framework-res.apk";
        Path aarDir = target.resolve("aar"), classes = target.resolve("classes");
        Path rDir = target.resolve("generated-sources/r"), apk = target.resolve("resources.ap_");
        Files.createDirectories(classes);
        Files.createDirectories(rDir);

        Set<String> known = frameworkAttrs(framework);
        List<Path> resDirs = new ArrayList<>();
        Map<String, List<Path>> libRTxt = new TreeMap<>();
        List<Path> aars;
        try (Stream<Path> s = Files.list(aarDir)) {
            aars = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
        }
        for (Path aar : aars) {
            Path dir = aarDir.resolve(aar.getFileName().toString().replaceFirst("\\.aar$", ""));
            deleteTree(dir);
            unzip(aar, dir, name -> true);
            try (Stream<Path> s = Files.walk(dir)) {
                for (Path jar : s.filter(p -> p.getFileName().toString().endsWith(".jar")).collect(Collectors.toList())) {
                    unzip(jar, classes, name -> !name.equals("META-INF/MANIFEST.MF") && !name.endsWith("module-info.class"));
                }
            }
            Path res = dir.resolve("res");
            // old com.android.support AARs (called by pre-androidx libraries) redefine androidx core's
            // attrs with other formats: their classes come in, their R from R.txt with the app's ids
            boolean supportLibrary = aar.getFileName().toString().startsWith("com.android.support.");
            if (Files.isDirectory(res) && hasFiles(res)) {
                fixResources(res, known);
                if (!supportLibrary) resDirs.add(res);
                String manifest = Files.readString(dir.resolve("AndroidManifest.xml"));
                Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
                if (m.find() && !m.group(1).equals(appPackage) && Files.exists(dir.resolve("R.txt"))) {
                    libRTxt.merge(m.group(1), List.of(dir.resolve("R.txt")), (x, y) -> { List<Path> l = new ArrayList<>(x); l.addAll(y); return l; });
                }
            }
        }

        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-I", framework,
                "-S", base.resolve("src/main/res").toString()));
        if (Files.isDirectory(base.resolve("src/main/assets"))) {
            cmd.add("-A");
            cmd.add(base.resolve("src/main/assets").toString());
        }
        for (Path r : resDirs) { cmd.add("-S"); cmd.add(r.toString()); }
        Path symbols = target.resolve("aapt-symbols");
        Files.createDirectories(symbols);
        cmd.addAll(List.of("-J", rDir.toString(), "-F", apk.toString(), "--output-text-symbols", symbols.toString()));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed: " + String.join(" ", cmd));
        writeLibraryRClasses(symbols.resolve("R.txt"), libRTxt, rDir, androidAll);

        Path cfg = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(cfg.getParent());
        Files.writeString(cfg, "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
                + "android_resource_apk=" + apk + "\n"
                + "android_custom_package=" + appPackage + "\n");
        System.out.println("aapt: " + aars.size() + " AARs, " + resDirs.size() + " with resources, R for "
                + (libRTxt.size() + 1) + " packages");
    }

    static final Pattern RTXT = Pattern.compile("^(int|int\\[\\]) (\\w+) (\\w+) (.*)$");

    static void writeLibraryRClasses(Path appRTxt, Map<String, List<Path>> libs, Path rDir, Path androidAll) throws Exception {
        Map<String, String> values = new HashMap<>();          // "type/name" -> value for plain ints
        Map<String, int[]> arrays = new HashMap<>();           // styleable name -> attr ids
        Map<String, Integer> indexes = new HashMap<>();        // styleable field -> index
        for (String line : Files.readAllLines(appRTxt)) {
            Matcher m = RTXT.matcher(line);
            if (!m.matches()) continue;
            if (m.group(1).equals("int[]")) arrays.put(m.group(3), parseIds(m.group(4)));
            else if (m.group(2).equals("styleable")) indexes.put(m.group(3), Integer.parseInt(m.group(4).trim()));
            else values.put(m.group(2) + "/" + m.group(3), m.group(4).trim());
        }
        Class<?> androidAttr = null;
        for (Map.Entry<String, List<Path>> lib : libs.entrySet()) {
            Map<String, Map<String, String>> out = new TreeMap<>();   // type -> field -> java initializer
            Map<String, List<String>> styleableFields = new TreeMap<>();
            for (Path rtxt : lib.getValue()) {
                for (String line : Files.readAllLines(rtxt)) {
                    Matcher m = RTXT.matcher(line);
                    if (!m.matches()) continue;
                    String type = m.group(2), name = m.group(3);
                    if (m.group(1).equals("int[]")) styleableFields.putIfAbsent(name, new ArrayList<>());
                    else if (type.equals("styleable")) {
                        String owner = styleableFields.keySet().stream().filter(s -> name.startsWith(s + "_"))
                                .max(Comparator.comparingInt(String::length)).orElse(null);
                        if (owner != null) styleableFields.get(owner).add(name);
                    } else if (values.containsKey(type + "/" + name)) {
                        out.computeIfAbsent(type, k -> new TreeMap<>()).put(name, values.get(type + "/" + name));
                    }
                }
            }
            Map<String, String> styleable = new TreeMap<>();
            for (Map.Entry<String, List<String>> e : styleableFields.entrySet()) {
                String s = e.getKey();
                TreeMap<Integer, String> byId = new TreeMap<>(Integer::compareUnsigned);
                for (String field : e.getValue()) {
                    String attr = field.substring(s.length() + 1);
                    Integer id = null;
                    if (indexes.containsKey(field) && arrays.containsKey(s)) id = arrays.get(s)[indexes.get(field)];
                    else if (attr.startsWith("android_")) {
                        if (androidAttr == null) androidAttr = new java.net.URLClassLoader(new java.net.URL[] {androidAll.toUri().toURL()}, null).loadClass("android.R$attr");
                        try { id = androidAttr.getField(attr.substring(8)).getInt(null); } catch (NoSuchFieldException ignored) { }
                    } else if (values.containsKey("attr/" + attr)) id = Integer.decode(values.get("attr/" + attr));
                    if (id == null) { System.out.println("warning: no id for R.styleable." + field + " of " + lib.getKey()); continue; }
                    byId.put(id, field);
                }
                List<String> ids = new ArrayList<>();
                int i = 0;
                for (Map.Entry<Integer, String> f : byId.entrySet()) {
                    ids.add(String.format("0x%08x", f.getKey()));
                    styleable.put(f.getValue(), Integer.toString(i++));
                }
                styleable.put("[]" + s, "{ " + String.join(", ", ids) + " }");
            }
            if (!styleable.isEmpty()) out.put("styleable", styleable);
            StringBuilder java = new StringBuilder("package " + lib.getKey() + ";\n\npublic final class R {\n");
            for (Map.Entry<String, Map<String, String>> t : out.entrySet()) {
                java.append("  public static final class ").append(t.getKey()).append(" {\n");
                for (Map.Entry<String, String> f : t.getValue().entrySet()) {
                    boolean array = f.getKey().startsWith("[]");
                    java.append("    public static ").append(array ? "final int[] " + f.getKey().substring(2) : "final int " + f.getKey())
                        .append(" = ").append(f.getValue()).append(";\n");
                }
                java.append("  }\n");
            }
            Path file = rDir.resolve(lib.getKey().replace('.', '/')).resolve("R.java");
            Files.createDirectories(file.getParent());
            Files.writeString(file, java.append("}\n"));
        }
    }

    static int[] parseIds(String braces) {
        String body = braces.replace("{", "").replace("}", "").trim();
        if (body.isEmpty()) return new int[0];
        return Arrays.stream(body.split(",")).map(String::trim).mapToInt(x -> Integer.parseUnsignedInt(x.substring(2), 16)).toArray();
    }

    /** Public attribute names of the framework aapt compiles against (API 29 for Debian's package). */
    static Set<String> frameworkAttrs(String framework) throws Exception {
        Process p = new ProcessBuilder("aapt", "dump", "resources", framework).redirectErrorStream(true).start();
        Set<String> names = new HashSet<>();
        Pattern spec = Pattern.compile("spec resource 0x[0-9a-f]+ android:attr/([A-Za-z0-9_]+):");
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
            for (String line; (line = r.readLine()) != null; ) {
                Matcher m = spec.matcher(line);
                if (m.find()) names.add(m.group(1));
            }
        }
        if (p.waitFor() != 0 || names.isEmpty()) throw new IllegalStateException("cannot read attrs of " + framework);
        return names;
    }

    static final Pattern MACRO = Pattern.compile("<macro\\s+name=\"([^\"]+)\"\\s*>(.*?)</macro>\\s*", Pattern.DOTALL);
    static final Pattern MACRO_REF = Pattern.compile("@macro/([A-Za-z0-9_.]+)");
    static final Pattern ID_TAG = Pattern.compile("<id\\s+name=\"([^\"]+)\"\\s*(/>|>\\s*</id>)");
    static final Pattern ANDROID_ITEM = Pattern.compile("<item\\s+name=\"android:([A-Za-z0-9_]+)\"[^>]*>[^<]*</item>\\s*");
    static final Pattern ANDROID_ATTR_DECL = Pattern.compile("<attr\\s+name=\"android:([A-Za-z0-9_]+)\"\\s*(/>|>\\s*</attr>)\\s*");
    static final Pattern ANDROID_XML_ATTR = Pattern.compile("\\s+android:([A-Za-z0-9_]+)=\"[^\"]*\"");
    static final Pattern ANDROID_ATTR_FORMAT = Pattern.compile("(<attr\\s+)format=\"[^\"]*\"\\s+(name=\"android:)");
    static final Pattern FRACTION_DIMEN = Pattern.compile("<dimen\\s+name=\"([^\"]+)\"\\s*>([-0-9.]+%p?)</dimen>");
    static final Pattern STYLEABLE = Pattern.compile("(<declare-styleable[^>]*>)(.*?)(</declare-styleable>)", Pattern.DOTALL);
    static final Pattern ATTR_IN_STYLEABLE = Pattern.compile("<attr\\s+name=\"([^\"]+)\"\\s*/>\\s*");

    /** API level of Debian's framework-res.apk (Android 10). */
    static final int FRAMEWORK_API = 29;
    static final Pattern API_QUALIFIER = Pattern.compile("-v(\\d+)$");

    static void fixResources(Path res, Set<String> known) throws IOException {
        // resource dirs for newer platforms (values-v31, color-v31, ...) reference framework
        // resources aapt cannot see; drop them (Robolectric falls back to the lower-API variants)
        try (DirectoryStream<Path> dirs = Files.newDirectoryStream(res)) {
            for (Path d : dirs) {
                Matcher m = API_QUALIFIER.matcher(d.getFileName().toString());
                if (m.find() && Integer.parseInt(m.group(1)) > FRAMEWORK_API) deleteTree(d);
            }
        }
        List<Path> files;
        try (Stream<Path> s = Files.walk(res)) {
            files = s.filter(f -> f.toString().endsWith(".xml")).collect(Collectors.toList());
        }
        Map<String, String> macros = new HashMap<>();
        Map<Path, String> texts = new LinkedHashMap<>();
        for (Path f : files) {
            String t = Files.readString(f);
            Matcher m = MACRO.matcher(t);
            while (m.find()) macros.put(m.group(1), m.group(2).trim());
            texts.put(f, t);
        }
        for (Map.Entry<Path, String> e : texts.entrySet()) {
            String t = e.getValue(), orig = t;
            t = MACRO.matcher(t).replaceAll("");
            for (int i = 0; i < 5 && t.contains("@macro/"); i++) {
                t = MACRO_REF.matcher(t).replaceAll(m -> Matcher.quoteReplacement(macros.getOrDefault(m.group(1), m.group())));
            }
            t = ID_TAG.matcher(t).replaceAll("<item type=\"id\" name=\"$1\"/>");
            t = ANDROID_ATTR_FORMAT.matcher(t).replaceAll("$1$2");
            t = FRACTION_DIMEN.matcher(t).replaceAll("<item name=\"$1\" type=\"dimen\" format=\"fraction\">$2</item>");
            if (!e.getKey().getParent().getFileName().toString().startsWith("values")) {
                t = t.replace("\"@id/", "\"@+id/"); // aapt2 accepts forward @id references, aapt v1 wants @+id
            }
            t = removeUnknown(ANDROID_ITEM, t, known);
            t = removeUnknown(ANDROID_ATTR_DECL, t, known);
            t = removeUnknown(ANDROID_XML_ATTR, t, known);
            t = STYLEABLE.matcher(t).replaceAll(m -> {
                Set<String> seen = new HashSet<>();
                String body = ATTR_IN_STYLEABLE.matcher(m.group(2)).replaceAll(x -> seen.add(x.group(1)) ? Matcher.quoteReplacement(x.group()) : "");
                return Matcher.quoteReplacement(m.group(1) + body + m.group(3));
            });
            if (!t.equals(orig)) Files.writeString(e.getKey(), t);
        }
    }

    static String removeUnknown(Pattern p, String t, Set<String> known) {
        return p.matcher(t).replaceAll(m -> known.contains(m.group(1)) ? Matcher.quoteReplacement(m.group()) : "");
    }

    interface NameFilter { boolean accept(String name); }

    static void unzip(Path zip, Path dest, NameFilter filter) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(Files.newInputStream(zip)))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                if (e.isDirectory() || !filter.accept(e.getName())) continue;
                Path out = dest.resolve(e.getName()).normalize();
                if (!out.startsWith(dest)) throw new IOException("bad zip entry " + e.getName());
                Files.createDirectories(out.getParent());
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static boolean hasFiles(Path dir) throws IOException {
        try (Stream<Path> s = Files.walk(dir)) { return s.anyMatch(Files::isRegularFile); }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }
}
