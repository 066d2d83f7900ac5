/*
 * Runs in three passes inside main. It reads R.java line by line into a map from resource type to
 * field name and value. It then walks each res directory to record which type/name pairs are
 * defined and how each name is spelled in XML. Last, it writes entries for the R.java fields in
 * R.java order. The defined and xmlName collections are filled only through add and link the
 * second pass to the third. Argument 0 is R.java, argument 1 the output path, and every later
 * argument a res directory.
 */
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Writes a values/public.xml that pins every resource to the number the committed R.java gives it,
 * so that aapt builds a resource table matching R.java.
 * Usage: java GenPublic.java R.java out/values/public.xml resDir...
 * aapt refuses a public entry whose resource is not defined, so only resources found in the res dirs get one;
 * every R.id is defined here by an item of type id.
 */
public class GenPublic {
    /**
     * Group 1 is the nested class name, used as the resource type for the fields that follow it.
     */
    private static final Pattern CLASS = Pattern.compile("public static final class (\\w+) \\{");
    /**
     * Matches only single int constants in hex or decimal, so int[] lines never match; Long.decode
     * reads both forms, e.g. "app_name = 0x7f0b0001;" gives app_name with 0x7f0b0001.
     */
    private static final Pattern FIELD = Pattern.compile("public static final int (\\w+) = (0x[0-9a-fA-F]+|\\d+);");
    /**
     * Group 3 is "/" for a self-closing tag and empty otherwise; the reluctant group 2 leaves the
     * slash to it. string-array comes before string in the alternation because \b also holds
     * between "string" and "-array".
     */
    private static final Pattern VALUE = Pattern.compile(
            "<(string-array|integer-array|string|color|dimen|bool|integer|fraction|plurals|array|style|attr|item|declare-styleable)\\b([^>]*?)(/?)>");
    /**
     * The \b keeps this from matching the tail of a longer attribute name ending in name.
     */
    private static final Pattern NAME = Pattern.compile("\\bname=\"([^\"]+)\"");
    private static final Pattern TYPE = Pattern.compile("\\btype=\"([^\"]+)\"");
    /**
     * Only the presence of a format attribute matters, not its value.
     */
    private static final Pattern FORMAT = Pattern.compile("\\bformat=\"");

    public static void main(String[] args) throws Exception {
        // Insertion order is kept, so the output follows the order of R.java.
        Map<String, Map<String, Long>> rjava = new LinkedHashMap<>();
        // Holds the last class header seen; int fields before any header are ignored.
        String type = null;
        for (String line : Files.readAllLines(new File(args[0]).toPath(), StandardCharsets.UTF_8)) {
            Matcher c = CLASS.matcher(line);
            if (c.find()) {
                type = c.group(1);
                continue;
            }
            Matcher f = FIELD.matcher(line);
            // styleable ints are indexes into attribute arrays rather than resource ids, so they
            // get no entry.
            if (type != null && !type.equals("styleable") && f.find()) {
                rjava.computeIfAbsent(type, k -> new LinkedHashMap<>()).put(f.group(1), Long.decode(f.group(2)));
            }
        }

        Set<String> defined = new LinkedHashSet<>(); // "type/name" as in R.java (dots as underscores)
        Map<String, String> xmlName = new LinkedHashMap<>(); // "type/rname" -> name as written in XML
        // Arguments from index 2 on are res directories.
        for (int i = 2; i < args.length; i++) {
            // listFiles gives null for a path that is not a readable directory, and such a path is
            // skipped.
            File[] dirs = new File(args[i]).listFiles();
            if (dirs == null) {
                continue;
            }
            for (File dir : dirs) {
                // Drops qualifiers, e.g. "drawable-hdpi" gives drawable and "values-v21" gives
                // values.
                String dirType = dir.getName().split("-")[0];
                File[] files = dir.listFiles();
                if (files == null) {
                    continue;
                }
                for (File file : files) {
                    // Outside values every file is one resource named by the text before its first
                    // dot, e.g. "ic_launcher.9.png" gives drawable/ic_launcher.
                    if (!dirType.equals("values")) {
                        String n = file.getName();
                        add(defined, xmlName, dirType, n.contains(".") ? n.substring(0, n.indexOf('.')) : n);
                        continue;
                    }
                    // A public.xml already in a res dir is not read, so its id items are not
                    // counted as definitions.
                    if (file.getName().equals("public.xml")) {
                        continue;
                    }
                    String xml = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                    // Comments are removed first so commented-out tags define nothing; (?s) lets
                    // the match span lines.
                    xml = xml.replaceAll("(?s)<!--.*?-->", "");
                    // True while the last declare-styleable seen had a body, i.e. was not
                    // self-closing.
                    boolean inStyleable = false;
                    Matcher m = VALUE.matcher(xml);
                    while (m.find()) {
                        String tag = m.group(1);
                        String attrs = m.group(2);
                        Matcher nm = NAME.matcher(attrs);
                        // Tags without a name, such as the items of a plurals or string-array, are
                        // skipped.
                        if (!nm.find()) {
                            continue;
                        }
                        String name = nm.group(1);
                        switch (tag) {
                            case "declare-styleable":
                                inStyleable = m.group(3).isEmpty();
                                break;
                            case "attr":
                                // inside a declare-styleable an attr without format only refers to one
                                int end = xml.indexOf("</declare-styleable>", m.end());
                                int next = xml.indexOf("<declare-styleable", m.end());
                                // The attr counts as nested only if a closing declare-styleable
                                // comes before the next opening one, e.g. end 500 and next 800
                                // means nested; end -1 means not nested.
                                boolean nested = inStyleable && end >= 0 && (next < 0 || end < next);
                                // A non-self-closing attr has a body, such as enum or flag
                                // children, and so defines the attribute.
                                boolean hasValues = m.group(3).isEmpty();
                                // android: attrs are never added. Outside a styleable any named
                                // attr is added; inside one, it needs a format or a body.
                                if (!name.startsWith("android:") && (!nested || FORMAT.matcher(attrs).find() || hasValues)) {
                                    add(defined, xmlName, "attr", name);
                                }
                                break;
                            case "item":
                                // An item without a type, e.g. inside a style, defines nothing.
                                Matcher tm = TYPE.matcher(attrs);
                                if (tm.find()) {
                                    add(defined, xmlName, tm.group(1), name);
                                }
                                break;
                            case "string-array":
                            case "integer-array":
                                // Both array tags map to the one R.array class.
                                add(defined, xmlName, "array", name);
                                break;
                            default:
                                // Here the tag equals the R class name, e.g. string, color, dimen,
                                // style or plurals; a declare-styleable never reaches this branch.
                                add(defined, xmlName, tag, name);
                        }
                    }
                }
            }
        }

        // The whole file is built in memory and written once at the end.
        StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        for (Map.Entry<String, Map<String, Long>> t : rjava.entrySet()) {
            for (Map.Entry<String, Long> e : t.getValue().entrySet()) {
                String key = t.getKey() + "/" + e.getKey();
                // Uses the XML spelling, e.g. R key style/Theme_App is written as Theme.App; with
                // no match the R.java field name is used.
                String name = xmlName.getOrDefault(key, e.getKey());
                // Ids get an item definition and a public entry whether or not they were found in
                // the res dirs.
                if (t.getKey().equals("id")) {
                    out.append("    <item type=\"id\" name=\"").append(name).append("\"/>\n");
                } else if (!defined.contains(key)) {
                    continue;
                }
                // %08x pads to eight hex digits, e.g. 0x7f0b0001; %n writes the platform line
                // separator.
                out.append(String.format("    <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>%n", t.getKey(), name, e.getValue()));
            }
        }
        out.append("</resources>\n");
        File outFile = new File(args[1]);
        // Creates any missing directories above the output file.
        outFile.getParentFile().mkdirs();
        Files.write(outFile.toPath(), out.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The key replaces dots with underscores to match R.java field names, while xmlName keeps the
     * original spelling; a name defined twice keeps the last spelling seen.
     */
    private static void add(Set<String> defined, Map<String, String> xmlName, String type, String name) {
        String key = type + "/" + name.replace('.', '_');
        defined.add(key);
        xmlName.put(key, name);
    }
}
