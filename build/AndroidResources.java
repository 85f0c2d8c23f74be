// The Android resource step of the Maven build (run by exec-maven-plugin in generate-sources):
// puts each AAR's classes on the class path, makes the AARs' res readable to Debian's aapt 1 (framework-res.apk, API 29),
// runs aapt over the app's res and theirs, and writes each library's R class from the final ids.
// Usage: java build/AndroidResources.java <project dir> <framework-res.apk>
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

/**
 * Prepares Android resources for a plain Java build of the app. main first fills the shared
 * framework set from the framework APK. It then unpacks every AAR under target/aars, sending class
 * jars to the class output and res, assets, R.txt and manifest to target/aar-res. Each library's
 * res copy is rewritten, and aapt runs once over the app's res plus those copies. The ids aapt
 * writes to target/aapt/R.txt then feed writeLibraryR, which emits an R class for each library
 * package that has no R.java under src/main/java. definedAttrs grows library by library, so the
 * sorted AAR order decides which library keeps an attr's definition.
 */
public class AndroidResources {
    /**
     * Set by main before any other method runs; target is base/target.
     */
    static Path base, target;
    /**
     * Keys of the form "type/name", such as "attr/textColor", taken from the framework APK's spec
     * lines; every rewrite below consults it, so readFrameworkNames must run first.
     */
    static Set<String> framework = new HashSet<>();
    /**
     * Attr names defined by libraries already processed; fixLibraryRes adds a library's own names
     * only after all of its files are done.
     */
    static Set<String> definedAttrs = new HashSet<>();

    public static void main(String[] args) throws Exception {
        base = Paths.get(args[0]).toAbsolutePath();
        target = base.resolve("target");
        Path frameworkApk = Paths.get(args[1]);
        readFrameworkNames(frameworkApk);
        Path aarRes = target.resolve("aar-res");
        List<Path> aars;
        // Sorting makes the AAR order, and so which library first defines a shared attr or last
        // writes a shared class path, the same on every run.
        try (Stream<Path> s = Files.walk(target.resolve("aars"))) {
            aars = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
        }
        List<Path> resDirs = new ArrayList<>();
        Map<String, List<Path>> rTxtByPackage = new TreeMap<>();
        for (Path aar : aars) {
            String rel = target.resolve("aars").relativize(aar).toString();
            // Paths under androidx/test/ only contribute classes, to test-classes; their res,
            // R.txt and manifest are unpacked but not used.
            boolean testOnly = rel.startsWith("androidx/test/");
            Path out = aarRes.resolve(aar.getFileName().toString().replace(".aar", ""));
            unpack(aar, target.resolve(testOnly ? "test-classes" : "classes"), out);
            if (testOnly) continue;
            Path manifest = out.resolve("AndroidManifest.xml");
            Path rTxt = out.resolve("R.txt");
            // A library gets an R only if its R.txt is non-empty and its manifest text has a
            // package attribute. AARs that share a package have their R.txt files merged into one
            // list.
            if (Files.exists(manifest) && Files.exists(rTxt) && Files.size(rTxt) > 0) {
                Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
                if (m.find()) rTxtByPackage.computeIfAbsent(m.group(1), k -> new ArrayList<>()).add(rTxt);
            }
            Path res = out.resolve("res");
            if (Files.isDirectory(res)) {
                // Rewrites the copy in place; this has to happen in AAR order because dedupeAttrs
                // reads and fills definedAttrs across libraries.
                fixLibraryRes(res);
                resDirs.add(res);
            }
        }
        Path gen = target.resolve("generated-sources/r");
        Path symbols = target.resolve("aapt");
        // Clearing gen keeps R classes from earlier runs, for packages no longer present, out of
        // the compile.
        deleteTree(gen);
        Files.createDirectories(gen);
        Files.createDirectories(symbols);
        // -m with -J writes the app's R.java under package folders in gen, --non-constant-id keeps
        // generated ids from being compile-time constants, and --output-text-symbols writes R.txt
        // into target/aapt. The app's res is the first -S, and the library res folders follow in
        // AAR order.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay", "--non-constant-id",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-I", frameworkApk.toString(),
                "-J", gen.toString(), "--output-text-symbols", symbols.toString(),
                "-F", target.resolve("resources.ap_").toString(), "-S", base.resolve("src/main/res").toString()));
        for (Path r : resDirs) { cmd.add("-S"); cmd.add(r.toString()); }
        if (Files.isDirectory(base.resolve("src/main/assets"))) { cmd.add("-A"); cmd.add(base.resolve("src/main/assets").toString()); }
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // A non-zero exit stops the build; aapt's own messages already reached the console through
        // inheritIO.
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
        Map<String, String> ids = new HashMap<>();
        // Final symbol lines read "int type name value"; the split limit of 4 keeps the value
        // whole. Styleable index lines are skipped because their values are positions, not ids,
        // and "int[]" lines fail the first test. The result maps, for example, "attr/colorPrimary"
        // to its final hex id.
        for (String line : Files.readAllLines(symbols.resolve("R.txt"))) {
            String[] f = line.split(" ", 4);
            if (f[0].equals("int") && !f[1].equals("styleable")) ids.put(f[1] + "/" + f[2], f[3]);
        }
        Set<String> checkedIn = new HashSet<>();
        // Each folder holding an R.java, with separators turned into dots, names a package that is
        // excluded from generation.
        try (Stream<Path> s = Files.walk(base.resolve("src/main/java"))) {
            s.filter(x -> x.getFileName().toString().equals("R.java"))
                    .forEach(x -> checkedIn.add(base.resolve("src/main/java").relativize(x.getParent()).toString().replace('/', '.')));
        }
        for (Map.Entry<String, List<Path>> e : rTxtByPackage.entrySet()) {
            // One R per library package, built from all R.txt files collected for it.
            if (!checkedIn.contains(e.getKey())) writeLibraryR(e.getKey(), e.getValue(), ids, gen);
        }
    }

    /**
     * Runs aapt's resource dump with stderr merged into stdout and reads it line by line. A line
     * such as "spec resource 0x… android:attr/textColor: flags=0x40000000" adds "attr/textColor";
     * lines without that exact flags value add nothing. waitFor only lets the process finish; its
     * exit code is not examined.
     */
    static void readFrameworkNames(Path apk) throws Exception {
        Process p = new ProcessBuilder("aapt", "dump", "resources", apk.toString()).redirectErrorStream(true).start();
        Pattern spec = Pattern.compile("spec resource 0x\\w+ android:(\\w+)/(\\S+): flags=0x40000000");
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
            for (String line; (line = r.readLine()) != null; ) {
                Matcher m = spec.matcher(line);
                if (m.find()) framework.add(m.group(1) + "/" + m.group(2));
            }
        }
        p.waitFor();
    }

    static void unpack(Path aar, Path classes, Path out) throws IOException {
        deleteTree(out);
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                String n = e.getName();
                if (e.isDirectory()) continue;
                // All AARs write into the same class folder, so a later AAR's class at the same
                // path replaces an earlier one.
                if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                    try (InputStream in = zip.getInputStream(e)) { unzipClasses(in, classes); }
                } else if (n.startsWith("res/") || n.startsWith("assets/") || n.equals("R.txt") || n.equals("AndroidManifest.xml")) {
                    Path dest = out.resolve(n);
                    Files.createDirectories(dest.getParent());
                    try (InputStream in = zip.getInputStream(e)) { Files.copy(in, dest, StandardCopyOption.REPLACE_EXISTING); }
                }
            }
        }
    }

    static void unzipClasses(InputStream jar, Path classes) throws IOException {
        ZipInputStream z = new ZipInputStream(jar);
        for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
            String n = e.getName();
            // Because && binds tighter than ||, this skips directories and META-INF entries,
            // except service registrations and .kotlin_module files, which are kept.
            if (e.isDirectory() || n.startsWith("META-INF/") && !n.startsWith("META-INF/services/") && !n.endsWith(".kotlin_module")) continue;
            Path dest = classes.resolve(n);
            Files.createDirectories(dest.getParent());
            // Files.copy reads the ZipInputStream only up to the end of the current entry; the
            // stream itself is closed by the caller's try block around the jar stream.
            Files.copy(z, dest, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    // Rewrites what aapt 1 with API 29's framework cannot read, in the copy of a library's res.
    static void fixLibraryRes(Path res) throws Exception {
        List<Path> files;
        try (Stream<Path> s = Files.walk(res)) {
            files = s.filter(f -> f.toString().endsWith(".xml")).sorted().collect(Collectors.toList());
        }
        // First pass, over values* folders only: macro bodies are collected, and the <macro>
        // elements are stripped from those files. The pattern only matches bodies with no nested
        // tags, so a body like "?attr/colorPrimary" is stored trimmed. The map is complete before
        // any file is substituted, so a macro defined in one file applies in all the others.
        Map<String, String> macros = new HashMap<>();
        Pattern macro = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>\\s*");
        for (Path f : files) {
            if (!f.getParent().getFileName().toString().startsWith("values")) continue;
            String s = Files.readString(f);
            Matcher m = macro.matcher(s);
            while (m.find()) macros.put(m.group(1), m.group(2).trim());
            if (s.contains("<macro")) Files.writeString(f, macro.matcher(s).replaceAll(""));
        }
        Set<String> ids = new TreeSet<>();
        Set<String> mine = new HashSet<>();
        Pattern idRef = Pattern.compile("@\\+?id/([\\w.]+)");
        // Second pass over every XML file. Files that extractInline creates are not in this list.
        for (Path f : new ArrayList<>(files)) {
            String s = Files.readString(f);
            if (s.contains("aapt:attr")) {
                extractInline(f);
                // extractInline rewrote the file through the DOM, so it is read again before the
                // string rewrites.
                s = Files.readString(f);
            }
            // Macros are substituted in every XML file, layouts and drawables included, not only
            // in values.
            for (Map.Entry<String, String> e : macros.entrySet()) s = s.replace("@macro/" + e.getKey(), e.getValue());
            // Matching by prefix treats qualified folders such as values-v21 as values too.
            boolean values = f.getParent().getFileName().toString().startsWith("values");
            s = fixFrameworkRefs(s);
            if (values) {
                // dedupeAttrs runs before fixStyleables, so an attr already turned into a bare
                // reference is then de-duplicated by name inside its styleable.
                s = dedupeAttrs(s, definedAttrs, mine);
                s = s.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
                // A percentage dimen becomes a fraction item: <dimen name="w">50%</dimen> turns
                // into <item type="dimen" format="fraction" name="w">50%</item>.
                s = s.replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>", "<item type=\"dimen\" format=\"fraction\" name=\"$1\">$2</item>");
                s = fixStyleables(s);
                s = dropItems(s);
            } else {
                s = dropAttributes(s);
            }
            // Collects every id named by @id/x or @+id/x after rewriting, dotted names included.
            Matcher m = idRef.matcher(s);
            while (m.find()) ids.add(m.group(1));
            Files.writeString(f, s);
        }
        // Declares each collected id once, in sorted order, in values/zz_used_ids.xml. Ids a
        // library only references are then defined within its own res.
        if (!ids.isEmpty()) {
            Path values = res.resolve("values");
            Files.createDirectories(values);
            StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
            for (String id : ids) b.append("  <item type=\"id\" name=\"").append(id).append("\"/>\n");
            Files.writeString(values.resolve("zz_used_ids.xml"), b.append("</resources>\n"));
        }
        // Adding this library's names only now keeps repeats across its own folders, such as
        // values and values-v21, from being stripped.
        definedAttrs.addAll(mine);
    }

    // @android:color/x and @android:dimen/x newer than API 29 become plain values.
    static String fixFrameworkRefs(String s) {
        // Five types are matched, but only missing color and dimen references are replaced. A
        // missing drawable, style or string reference is left as it is. For example, an
        // @android:color/x absent from framework becomes #FF808080.
        Matcher m = Pattern.compile("@android:(color|dimen|drawable|style|string)/([\\w.]+)").matcher(s);
        StringBuilder b = new StringBuilder();
        while (m.find()) {
            String type = m.group(1), name = m.group(2), rep = m.group();
            if (!framework.contains(type + "/" + name)) {
                rep = switch (type) {
                    case "color" -> "#FF808080";
                    case "dimen" -> "16dp";
                    default -> rep;
                };
            }
            // quoteReplacement makes any $ or \ in the text literal instead of a group reference.
            m.appendReplacement(b, Matcher.quoteReplacement(rep));
        }
        return m.appendTail(b).toString();
    }

    static String fixStyleables(String s) {
        // DOTALL with a reluctant body matches each declare-styleable up to its own closing tag.
        Pattern styleable = Pattern.compile("(<declare-styleable[^>]*>)(.*?)(</declare-styleable>)", Pattern.DOTALL);
        Matcher m = styleable.matcher(s);
        StringBuilder b = new StringBuilder();
        while (m.find()) {
            String body = m.group(2);
            Matcher a = ATTR.matcher(body);
            StringBuilder nb = new StringBuilder();
            Set<String> seen = new HashSet<>();
            while (a.find()) {
                String name = attrName(a.group(1)), rep = a.group();
                // A repeated attr name inside one styleable is removed, and the first occurrence
                // is kept.
                if (!seen.add(name)) rep = "";
                else if (name.startsWith("android:")) {
                    // An android: attr stays only as a bare reference, and only if framework lists
                    // it; otherwise it is removed with any format or body it had.
                    rep = framework.contains("attr/" + name.substring(8)) ? "<attr name=\"" + name + "\"/>" : "";
                }
                a.appendReplacement(nb, Matcher.quoteReplacement(rep));
            }
            a.appendTail(nb);
            m.appendReplacement(b, Matcher.quoteReplacement(m.group(1) + nb + m.group(3)));
        }
        return m.appendTail(b).toString();
    }

    /**
     * Matches either a self-closing <attr …/> or <attr …>body</attr>. Group 1 holds the
     * attributes, and group 2 holds "/>" or the body through the first </attr>.
     */
    static final Pattern ATTR = Pattern.compile("<attr\\b([^>]*?)(/>|>.*?</attr>)", Pattern.DOTALL);

    static String attrName(String attributes) {
        Matcher m = Pattern.compile("name=\"([^\"]+)\"").matcher(attributes);
        // Returns "" when there is no name attribute.
        return m.find() ? m.group(1) : "";
    }

    // An attr that an earlier library defines (a format or values) is only referenced by the later ones.
    static String dedupeAttrs(String s, Set<String> defined, Set<String> mine) {
        Matcher a = ATTR.matcher(s);
        StringBuilder b = new StringBuilder();
        while (a.find()) {
            String name = attrName(a.group(1));
            // An attr defines something if it has a format or a body longer than "/>". So <attr
            // name="x"/> only refers, while <attr name="x" format="color"/> and <attr
            // name="x"><enum …/></attr> define.
            boolean defines = a.group(1).contains("format=") || a.group(2).length() > 2;
            String rep = a.group();
            if (defines && !name.startsWith("android:")) {
                // If an earlier library owns the definition, this copy is reduced: to a bare
                // reference inside a styleable, or to nothing at top level. Otherwise the name is
                // claimed for this library.
                if (defined.contains(name) && !mine.contains(name)) {
                    int start = a.start();
                    // The match is inside a styleable when the nearest opening tag before it is
                    // later than the nearest closing tag. With neither present, both lookups give
                    // -1 and the test is false.
                    boolean inStyleable = s.lastIndexOf("<declare-styleable", start) > s.lastIndexOf("</declare-styleable>", start);
                    rep = inStyleable ? "<attr name=\"" + name + "\"/>" : "";
                } else {
                    mine.add(name);
                }
            }
            a.appendReplacement(b, Matcher.quoteReplacement(rep));
        }
        return a.appendTail(b).toString();
    }

    static String dropItems(String s) {
        // Style items for an android: attr that framework does not list are removed. The body form
        // matches only text without nested tags.
        Matcher m = Pattern.compile("<item name=\"android:(\\w+)\"[^>]*?(/>|>[^<]*</item>)").matcher(s);
        StringBuilder b = new StringBuilder();
        while (m.find()) m.appendReplacement(b, framework.contains("attr/" + m.group(1)) ? Matcher.quoteReplacement(m.group()) : "");
        return m.appendTail(b).toString();
    }

    static String dropAttributes(String s) {
        // The leading whitespace is removed together with the attribute. Because "xmlns:android"
        // has no whitespace before "android:", the namespace declaration never matches.
        Matcher m = Pattern.compile("\\sandroid:(\\w+)=\"[^\"]*\"").matcher(s);
        StringBuilder b = new StringBuilder();
        while (m.find()) m.appendReplacement(b, framework.contains("attr/" + m.group(1)) ? Matcher.quoteReplacement(m.group()) : "");
        return m.appendTail(b).toString();
    }

    // <aapt:attr name="android:x"><vector .../></aapt:attr> -> its own file in drawable/, referenced from the parent.
    static void extractInline(Path f) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Namespace awareness lets the aapt elements be found by URI, whatever prefix the file
        // uses.
        dbf.setNamespaceAware(true);
        Document doc = dbf.newDocumentBuilder().parse(f.toFile());
        NodeList attrs = doc.getElementsByTagNameNS("http://schemas.android.com/aapt", "attr");
        String stem = f.getFileName().toString().replace(".xml", "");
        // Swaps the folder's leading lowercase word for drawable, keeping qualifiers: layout-v21
        // gives drawable-v21, and drawable stays drawable.
        Path dir = f.getParent().getParent().resolve(f.getParent().getFileName().toString().replaceFirst("^[a-z]+", "drawable"));
        Files.createDirectories(dir);
        int n = 0;
        while (attrs.getLength() > 0) {
            // The last element in document order has no aapt:attr descendants, because a
            // descendant would come after it. So nested inline resources are extracted innermost
            // first, and each extracted copy contains no aapt:attr.
            Element attr = (Element) attrs.item(attrs.getLength() - 1);
            Element inner = null;
            // The last element child is the inline resource; text and comment nodes are skipped.
            for (Node c = attr.getFirstChild(); c != null; c = c.getNextSibling()) if (c instanceof Element) inner = (Element) c;
            // The counter is per file, so a file a.xml yields a_inline_0, a_inline_1 and so on.
            String name = stem + "_inline_" + (n++);
            Document d = dbf.newDocumentBuilder().newDocument();
            Element copy = (Element) d.importNode(inner, true);
            // Declares the android namespace on the new root, which may have relied on a
            // declaration higher up in the parent file.
            copy.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:android", "http://schemas.android.com/apk/res/android");
            d.appendChild(copy);
            write(d, dir.resolve(name + ".xml"));
            String attrName = attr.getAttribute("name");
            Element parent = (Element) attr.getParentNode();
            parent.removeChild(attr);
            // Animator roots go to the unqualified animator folder; all others stay in the
            // qualified drawable folder computed above.
            String folder = inner.getTagName().matches("objectAnimator|set|animator|propertyValuesHolder") ? "animator" : "drawable";
            if (folder.equals("animator")) {
                Path adir = f.getParent().getParent().resolve("animator");
                Files.createDirectories(adir);
                Files.move(dir.resolve(name + ".xml"), adir.resolve(name + ".xml"), StandardCopyOption.REPLACE_EXISTING);
            }
            // android:drawable becomes an android-namespace attribute with the value
            // @drawable/a_inline_0; an unprefixed name becomes a plain attribute.
            if (attrName.startsWith("android:")) {
                parent.setAttributeNS("http://schemas.android.com/apk/res/android", attrName, "@" + folder + "/" + name);
            } else {
                parent.setAttribute(attrName, "@" + folder + "/" + name);
            }
            // The node list is fetched again after each removal so that the next pass sees the
            // current tree.
            attrs = doc.getElementsByTagNameNS("http://schemas.android.com/aapt", "attr");
        }
        // Writes back the parent file, now holding references instead of inline elements.
        write(doc, f);
    }

    static void write(Document d, Path f) throws Exception {
        var t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.ENCODING, "utf-8");
        t.transform(new DOMSource(d), new StreamResult(f.toFile()));
    }

    // A library's R: its own names (R.txt), ids from the final R.txt; styleable arrays rebuilt and sorted.
    static void writeLibraryR(String pkg, List<Path> rTxts, Map<String, String> ids, Path gen) throws IOException {
        // Reads library R.txt lines of three kinds. "int[] styleable Name {…}" gives an array of
        // old ids, and "int styleable Name_attr 3" gives an index. Any other line gives a field
        // whose value is the final id, or 0 when aapt's output has no such name. TreeMaps keep the
        // generated members in sorted order.
        Map<String, Map<String, String>> fields = new TreeMap<>();
        Map<String, List<String>> arrays = new TreeMap<>();
        Map<String, Integer> children = new HashMap<>();
        for (Path rTxt : rTxts) {
            for (String line : Files.readAllLines(rTxt)) {
                String[] f = line.split(" ", 4);
                if (f.length < 4) continue;
                if (f[0].equals("int[]")) {
                    // Braces are removed and blanks dropped, so "{ }" gives an empty list.
                    arrays.put(f[2], Arrays.stream(f[3].replaceAll("[{}]", "").split(",")).map(String::trim).filter(x -> !x.isEmpty()).collect(Collectors.toList()));
                } else if (f[1].equals("styleable")) {
                    children.put(f[2], Integer.parseInt(f[3].trim()));
                } else {
                    fields.computeIfAbsent(f[1], k -> new TreeMap<>()).put(f[2], ids.getOrDefault(f[1] + "/" + f[2], "0"));
                }
            }
        }
        StringBuilder b = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        for (Map.Entry<String, Map<String, String>> t : fields.entrySet()) {
            b.append("  public static final class ").append(t.getKey()).append(" {\n");
            for (Map.Entry<String, String> e : t.getValue().entrySet()) {
                b.append("    public static int ").append(e.getKey()).append(" = ").append(e.getValue()).append(";\n");
            }
            b.append("  }\n");
        }
        // The styleable class is always written, even when the library has no styleables.
        b.append("  public static final class styleable {\n");
        // Each index field belongs to the longest styleable name that prefixes it (LinearLayoutCompat_Layout_x).
        Map<String, Map<String, Integer>> owned = new HashMap<>();
        // Given arrays LinearLayoutCompat and LinearLayoutCompat_Layout, the index
        // LinearLayoutCompat_Layout_android_layout_gravity goes to the longer one with the suffix
        // android_layout_gravity. An index that no array prefixes is dropped.
        for (Map.Entry<String, Integer> c : children.entrySet()) {
            String owner = null;
            for (String a : arrays.keySet()) {
                if (c.getKey().startsWith(a + "_") && (owner == null || a.length() > owner.length())) owner = a;
            }
            if (owner != null) owned.computeIfAbsent(owner, k -> new TreeMap<>()).put(c.getKey().substring(owner.length() + 1), c.getValue());
        }
        for (Map.Entry<String, List<String>> a : arrays.entrySet()) {
            String name = a.getKey();
            List<String> oldIds = a.getValue();
            String[] attrNames = new String[oldIds.size()];
            for (Map.Entry<String, Integer> c : owned.getOrDefault(name, Map.of()).entrySet()) {
                // Each old index fills its slot; out-of-range indexes are ignored, and unfilled
                // slots stay null.
                if (c.getValue() < attrNames.length) attrNames[c.getValue()] = c.getKey();
            }
            List<long[]> entries = new ArrayList<>();
            for (int i = 0; i < oldIds.size(); i++) {
                String attr = attrNames[i];
                // android_ attrs, unnamed slots and attrs missing from the final ids keep the
                // library's old id; all others take aapt's final attr id. Long.decode accepts the
                // 0x prefix.
                long id = attr == null || attr.startsWith("android_") || !ids.containsKey("attr/" + attr)
                        ? Long.decode(oldIds.get(i)) : Long.decode(ids.get("attr/" + attr));
                entries.add(new long[]{id, i});
            }
            // Sorts by id while remembering each old slot. If final ids put B before A, the array
            // {A, B} becomes {B, A}, with Name_B = 0 and Name_A = 1, because index fields are
            // written from the sorted positions.
            entries.sort(Comparator.comparingLong(x -> x[0]));
            b.append("    public static int[] ").append(name).append(" = {");
            b.append(entries.stream().map(x -> String.format("0x%08x", x[0])).collect(Collectors.joining(", "))).append("};\n");
            for (int i = 0; i < entries.size(); i++) {
                String attr = attrNames[(int) entries.get(i)[1]];
                if (attr != null) b.append("    public static int ").append(name).append("_").append(attr).append(" = ").append(i).append(";\n");
            }
        }
        b.append("  }\n}\n");
        // Writes gen/<package folders>/R.java for the library package.
        Path out = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(out.getParent());
        Files.writeString(out, b);
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            // Reverse path order deletes children before their folders; a missing path is a no-op.
            for (Path x : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(x);
        }
    }
}
