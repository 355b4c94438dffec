import java.nio.file.*;
import java.util.*;
import java.util.regex.*;

/**
 * Build step: writes res/values/public.xml so that aapt gives every resource that the committed R.java
 * names the id R.java gives it. Only resources that aapt's first pass defined (its R.txt) are listed.
 * Ids get an item too (aapt wants a public id defined in values), and a style keeps its dotted name.
 * Usage: java PublicXml.java R.java R.txt public.xml res-dir...
 */
public class PublicXml {
    /**
     * Reads three lists: names aapt defined (R.txt), dotted style names from the resource folders,
     * then the ids from R.java. Entries are written in R.java order.
     */
    public static void main(String[] args) throws Exception {
        Set<String> defined = new HashSet<>();
        for (String line : Files.readAllLines(Paths.get(args[1]))) {
            String[] f = line.split(" ");
            // An R.txt line reads "int type name value". For example, "int string app_name
            // 0x7f0b0001" gives "string/app_name". Styleable lines are skipped, so an attribute
            // array never gets a public entry.
            if (f.length >= 3 && !f[1].equals("styleable")) defined.add(f[1] + "/" + f[2]);
        }
        Map<String, String> styles = new HashMap<>();
        for (int i = 3; i < args.length; i++) {
            try (var files = Files.walk(Paths.get(args[i]))) {
                for (Path p : (Iterable<Path>) files.filter(x -> x.toString().endsWith(".xml"))::iterator) {
                    // R.java writes "Theme.App" as "Theme_App". This maps the underscore form back
                    // to the dotted name. If two style names differ only by dot versus underscore,
                    // the last one read wins.
                    Matcher m = Pattern.compile("<style\\s+name=\"([^\"]+)\"").matcher(Files.readString(p));
                    while (m.find()) styles.put(m.group(1).replace('.', '_'), m.group(1));
                }
            }
        }
        StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        String type = null;
        Pattern cls = Pattern.compile("static final class (\\w+)");
        Pattern field = Pattern.compile("static final int (\\w+) = (-?\\d+);");
        for (String line : Files.readAllLines(Paths.get(args[0]))) {
            Matcher c = cls.matcher(line), f = field.matcher(line);
            // A field belongs to the nearest class header above it.
            if (c.find()) type = c.group(1);
            else if (f.find() && !"styleable".equals(type) && defined.contains(type + "/" + f.group(1))) {
                String name = "style".equals(type) ? styles.getOrDefault(f.group(1), f.group(1)) : f.group(1);
                if ("id".equals(type)) out.append(String.format("  <item type=\"id\" name=\"%s\"/>%n", name));
                // R.java holds decimal ids, so 2130968576 is written as "0x7f040000".
                out.append(String.format("  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>%n", type, name,
                        Integer.parseInt(f.group(2))));
            }
        }
        Files.createDirectories(Paths.get(args[2]).getParent());
        Files.write(Paths.get(args[2]), out.append("</resources>\n").toString().getBytes("UTF-8"));
    }
}
