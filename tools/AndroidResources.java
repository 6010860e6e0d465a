import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * The Android part of a Maven-only build (run by exec-maven-plugin as `java AndroidResources.java k=v ...`,
 * JDK 11+ single-file launch, no compilation step):
 *
 *  1. reads every AAR that maven-dependency-plugin:copy-dependencies put under aars/<scope>/ ;
 *  2. extracts its classes.jar (and libs/*.jar) into target/classes (test scope: target/test-classes);
 *  3. copies its res/ to work/res/<aar>/, made digestible for aapt v1 (Android 10):
 *       - drops qualifier dirs for API levels above maxApi (e.g. values-v31),
 *       - rewrites <id name="x"/> (aapt2-only shorthand) to <item type="id" name="x"/>,
 *       - drops references to android: attrs that the -I framework-res.apk does not know (e.g. android:lStar);
 *  4. runs aapt package over app res + all AAR res -> resources apk (for Robolectric) and R.txt; the ids that the
 *     app's R.java under src/ holds keep their values (a generated values/public.xml pins them);
 *  5. writes one R.java per library package from the library's own R.txt, with the app's final ids
 *     (packages whose R.java stands in src/ are left to it)
 *     (like AGP: styleable arrays re-sorted by final id, framework attr ids kept from the library R.txt).
 */
public class AndroidResources {
  static final Pattern QUALIFIER_API = Pattern.compile("-v(\\d+)(?=-|$)");
  static final Pattern ID_SHORTHAND = Pattern.compile("<id\\s+name=\"([^\"]+)\"\\s*/>");
  static final Pattern ANDROID_ATTR_REF = Pattern.compile("\\s*<attr\\s+name=\"android:(\\w+)\"\\s*/>");
  static final Pattern ANDROID_STYLE_ITEM = Pattern.compile("\\s*<item\\s+name=\"android:(\\w+)\"[^>]*>.*?</item>", Pattern.DOTALL);
  static final Pattern PACKAGE = Pattern.compile("\\bpackage=\"([^\"]+)\"");

  record Aar(String name, String scope, String pkg, String rTxt, Path resDir) {}

  public static void main(String[] argv) throws Exception {
    Map<String, String> o = new HashMap<>();
    for (String s : argv) o.put(s.substring(0, s.indexOf('=')), s.substring(s.indexOf('=') + 1));
    Path aars = Paths.get(o.get("aars"));
    Path classes = Paths.get(o.get("classes"));
    Path testClasses = Paths.get(o.get("testClasses"));
    Path manifest = Paths.get(o.get("manifest"));
    Path appRes = Paths.get(o.get("res"));
    Path framework = Paths.get(o.getOrDefault("framework", "/usr/share/android-framework-res/framework-res.apk"));
    Path gen = Paths.get(o.get("gen"));
    Path apk = Paths.get(o.get("apk"));
    Path work = Paths.get(o.get("work"));
    String aapt = o.getOrDefault("aapt", "aapt");
    int maxApi = Integer.parseInt(o.getOrDefault("maxApi", "29"));
    Path src = Paths.get(o.get("src"));

    deleteTree(work.resolve("res"));
    deleteTree(gen);
    Files.createDirectories(gen);
    if (!Files.exists(framework)) throw new IllegalStateException(framework + " missing: apt-get install -y aapt android-framework-res");
    Set<String> frameworkAttrs = frameworkAttrs(aapt, framework);

    List<Aar> libs = new ArrayList<>();
    List<String> dropped = new ArrayList<>();
    List<Path> aarFiles;
    try (Stream<Path> s = Files.exists(aars) ? Files.walk(aars, 2) : Stream.empty()) {
      aarFiles = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
    }
    for (Path f : aarFiles) {
      String scope = f.getParent().getFileName().toString();
      String name = f.getFileName().toString().replaceAll("\\.aar$", "");
      Path classesOut = scope.equals("test") ? testClasses : classes;
      Path resOut = work.resolve("res").resolve(name);
      String pkg = null, rTxt = "";
      boolean hasRes = false;
      try (ZipInputStream z = new ZipInputStream(Files.newInputStream(f))) {
        for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
          String n = e.getName();
          if (e.isDirectory()) continue;
          if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
            extractJar(new ZipInputStream(new NonClosing(z)), classesOut, name);
          } else if (n.equals("AndroidManifest.xml")) {
            Matcher m = PACKAGE.matcher(new String(z.readAllBytes(), StandardCharsets.UTF_8));
            if (m.find()) pkg = m.group(1);
          } else if (n.equals("R.txt")) {
            rTxt = new String(z.readAllBytes(), StandardCharsets.UTF_8);
          } else if (n.startsWith("res/")) {
            String[] parts = n.split("/");
            if (parts.length != 3) continue;
            Matcher v = QUALIFIER_API.matcher(parts[1]);
            if (v.find() && Integer.parseInt(v.group(1)) > maxApi) { dropped.add(name + "/" + parts[1]); continue; }
            byte[] data = z.readAllBytes();
            if (parts[1].startsWith("values")) data = fixValues(new String(data, StandardCharsets.UTF_8), frameworkAttrs).getBytes(StandardCharsets.UTF_8);
            Path out = resOut.resolve(parts[1]).resolve(parts[2]);
            Files.createDirectories(out.getParent());
            Files.write(out, data);
            hasRes = true;
          }
        }
      }
      libs.add(new Aar(name, scope, pkg, rTxt, hasRes ? resOut : null));
    }
    if (!dropped.isEmpty()) System.out.println("[android-resources] skipped res dirs above API " + maxApi + ": " + new TreeSet<>(dropped));

    // 4. aapt v1: one resource table for app + libraries; a first run lists the resources, the second pins the ids
    //    of src/'s R.java files that name an existing resource
    String appPkg = matchFirst(PACKAGE, Files.readString(manifest));
    Map<String, Symbols> srcR = new TreeMap<>();
    try (Stream<Path> s = Files.walk(src)) {
      for (Path f : s.filter(x -> x.getFileName().toString().equals("R.java")).collect(Collectors.toList()))
        srcR.put(src.relativize(f.getParent()).toString().replace(File.separatorChar, '.'), Symbols.parseJava(Files.readString(f)));
    }
    Path pub = work.resolve("public").resolve("values").resolve("public.xml");
    deleteTree(pub.getParent().getParent());
    Files.createDirectories(apk.getParent());
    aapt(aapt, manifest, framework, appRes, libs, null, work, apk);
    Symbols first = Symbols.parse(Files.readString(work.resolve("R.txt")));
    StringBuilder px = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
    Set<String> pinned = new HashSet<>();
    // aapt v1 keeps attr as type 1: only the app's own R.java (no attrs) is pinned
    for (Symbols r : List.of(srcR.getOrDefault(appPkg, new Symbols())))
      r.ints.forEach((type, names) -> names.forEach((name, id) -> {
        if (first.ints.getOrDefault(type, Map.of()).containsKey(name) && pinned.add(type + "/" + name))
          px.append("  <public type=\"").append(type).append("\" name=\"")
              .append(type.equals("style") ? name.replace('_', '.') : name)
              .append("\" id=\"0x").append(Integer.toHexString(id)).append("\"/>\n");
      }));
    Files.createDirectories(pub.getParent());
    Files.writeString(pub, px.append("</resources>\n").toString());
    aapt(aapt, manifest, framework, appRes, libs, pub.getParent().getParent(), work, apk);

    // 5. library R classes from each R.txt, with the app's final ids
    Symbols app = Symbols.parse(Files.readString(work.resolve("R.txt")));
    Map<String, Symbols> byPkg = new TreeMap<>();
    for (Aar l : libs) {
      if (l.pkg == null || l.rTxt.isBlank() || l.pkg.equals(appPkg) || srcR.containsKey(l.pkg)) continue;
      byPkg.computeIfAbsent(l.pkg, k -> new Symbols()).merge(Symbols.parse(l.rTxt));
    }
    List<String> missing = new ArrayList<>();
    for (Map.Entry<String, Symbols> e : byPkg.entrySet()) writeLibraryR(e.getKey(), e.getValue(), app, gen, missing);
    System.out.println("[android-resources] " + libs.size() + " AARs, R classes for " + byPkg.size() + " library packages"
        + (missing.isEmpty() ? "" : "; " + missing.size() + " R.txt symbols have no resource in the app (set to 0): " + new TreeSet<>(missing)));
  }

  static void aapt(String aapt, Path manifest, Path framework, Path appRes, List<Aar> libs, Path pub, Path work, Path apk)
      throws Exception {
    List<String> cmd = new ArrayList<>(List.of(aapt, "package", "-f", "--auto-add-overlay",
        "-M", manifest.toString(), "-I", framework.toString(), "-S", appRes.toString()));
    if (pub != null) { cmd.add("-S"); cmd.add(pub.toString()); }
    for (Aar l : libs) if (l.resDir != null) { cmd.add("-S"); cmd.add(l.resDir.toString()); }
    Path assets = appRes.resolveSibling("assets");
    if (Files.isDirectory(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }
    Files.createDirectories(work.resolve("r"));
    cmd.addAll(List.of("-m", "-J", work.resolve("r").toString(), "-F", apk.toString(), "--output-text-symbols", work.toString()));
    Process p = new ProcessBuilder(cmd).inheritIO().start();
    if (p.waitFor() != 0) throw new IllegalStateException("aapt failed: " + String.join(" ", cmd));
  }

  static String fixValues(String xml, Set<String> frameworkAttrs) {
    xml = ID_SHORTHAND.matcher(xml).replaceAll("<item type=\"id\" name=\"$1\"/>");
    for (Pattern pat : List.of(ANDROID_ATTR_REF, ANDROID_STYLE_ITEM)) {
      Matcher m = pat.matcher(xml);
      StringBuilder sb = new StringBuilder();
      while (m.find()) m.appendReplacement(sb, frameworkAttrs.contains(m.group(1)) ? Matcher.quoteReplacement(m.group()) : "");
      m.appendTail(sb);
      xml = sb.toString();
    }
    return xml;
  }

  static Set<String> frameworkAttrs(String aapt, Path framework) throws Exception {
    Process p = new ProcessBuilder(aapt, "dump", "resources", framework.toString()).redirectErrorStream(true).start();
    Set<String> names = new HashSet<>();
    Matcher m = Pattern.compile("android:attr/(\\w+):").matcher(new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    while (m.find()) names.add(m.group(1));
    p.waitFor();
    if (names.isEmpty()) throw new IllegalStateException("could not list attrs of " + framework);
    return names;
  }

  /** R.txt model: "int type name 0x..", "int[] styleable Name { .. }", "int styleable Name_attr idx". */
  static class Symbols {
    final Map<String, Map<String, Integer>> ints = new TreeMap<>();      // type -> name -> value
    final Map<String, int[]> arrays = new TreeMap<>();                   // styleable -> values
    final Map<String, Integer> indexes = new TreeMap<>();                // Styleable_attr -> index

    static Symbols parse(String text) {
      Symbols s = new Symbols();
      for (String line : text.split("\n")) {
        String[] t = line.trim().split("\\s+", 4);
        if (t.length < 4) continue;
        if (t[0].equals("int[]")) {
          String body = t[3].replaceAll("[{}\\s]", "");
          s.arrays.put(t[2], body.isEmpty() ? new int[0]
              : Arrays.stream(body.split(",")).mapToInt(v -> Integer.decode(v)).toArray());
        } else if (t[1].equals("styleable")) {
          s.indexes.put(t[2], Integer.decode(t[3]));
        } else {
          s.ints.computeIfAbsent(t[1], k -> new TreeMap<>()).put(t[2], Integer.decode(t[3]));
        }
      }
      return s;
    }

    /** "public static int name = 123;" inside "class type {" of a hand-kept R.java (styleables left out). */
    static Symbols parseJava(String text) {
      Symbols s = new Symbols();
      String type = null;
      Matcher m = Pattern.compile("class (\\w+)|public static int (\\w+) = (-?\\d+);").matcher(text);
      while (m.find()) {
        if (m.group(1) != null) type = m.group(1);
        else if (type != null && !type.equals("styleable") && !type.equals("R"))
          s.ints.computeIfAbsent(type, k -> new TreeMap<>()).put(m.group(2), Integer.parseInt(m.group(3)));
      }
      return s;
    }

    void merge(Symbols o) {
      o.ints.forEach((t, m) -> ints.computeIfAbsent(t, k -> new TreeMap<>()).putAll(m));
      arrays.putAll(o.arrays);
      indexes.putAll(o.indexes);
    }
  }

  static void writeLibraryR(String pkg, Symbols lib, Symbols app, Path gen, List<String> missing) throws IOException {
    StringBuilder sb = new StringBuilder("/* Generated by tools/AndroidResources.java from the AAR's R.txt. */\n");
    sb.append("package ").append(pkg).append(";\n\npublic final class R {\n");
    for (Map.Entry<String, Map<String, Integer>> t : lib.ints.entrySet()) {
      sb.append("  public static final class ").append(t.getKey()).append(" {\n");
      for (String name : t.getValue().keySet()) {
        Integer v = app.ints.getOrDefault(t.getKey(), Map.of()).get(name);
        if (v == null) { missing.add(t.getKey() + "/" + name); v = 0; }
        sb.append("    public static final int ").append(name).append(" = 0x").append(Integer.toHexString(v)).append(";\n");
      }
      sb.append("  }\n");
    }
    if (!lib.arrays.isEmpty()) {
      sb.append("  public static final class styleable {\n");
      for (Map.Entry<String, int[]> a : lib.arrays.entrySet()) {
        String styleable = a.getKey();
        // attr name -> final id (framework attrs keep their real id from the library R.txt)
        List<Map.Entry<String, Long>> attrs = new ArrayList<>();
        for (Map.Entry<String, Integer> ix : lib.indexes.entrySet()) {
          if (!styleable.equals(owner(ix.getKey(), lib.arrays.keySet()))) continue;
          String attr = ix.getKey().substring(styleable.length() + 1);
          int libValue = a.getValue()[ix.getValue()];
          Integer id = (attr.startsWith("android_") && libValue != 0) ? Integer.valueOf(libValue)
              : app.ints.getOrDefault("attr", Map.of()).get(attr);
          if (id == null) { missing.add("attr/" + attr); id = 0; }
          attrs.add(Map.entry(attr, Integer.toUnsignedLong(id)));
        }
        attrs.sort(Map.Entry.comparingByValue());
        sb.append("    public static final int[] ").append(styleable).append(" = {")
            .append(attrs.stream().map(x -> "0x" + Long.toHexString(x.getValue())).collect(Collectors.joining(", ")))
            .append("};\n");
        for (int i = 0; i < attrs.size(); i++)
          sb.append("    public static final int ").append(styleable).append('_').append(attrs.get(i).getKey())
              .append(" = ").append(i).append(";\n");
      }
      sb.append("  }\n");
    }
    sb.append("}\n");
    Path out = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
    Files.createDirectories(out.getParent());
    Files.writeString(out, sb.toString());
  }

  /** "ActionBar_LayoutParams_android_layout_gravity" -> "ActionBar_LayoutParams" (longest styleable prefix). */
  static String owner(String indexName, Set<String> styleables) {
    for (int i = indexName.lastIndexOf('_'); i > 0; i = indexName.lastIndexOf('_', i - 1))
      if (styleables.contains(indexName.substring(0, i))) return indexName.substring(0, i);
    return null;
  }

  static void extractClasses(Path aar, Path dest) throws IOException {
    String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
    try (ZipInputStream z = new ZipInputStream(Files.newInputStream(aar))) {
      for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
        String n = e.getName();
        if (!e.isDirectory() && (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))))
          extractJar(new ZipInputStream(new NonClosing(z)), dest, name);
      }
    }
  }

  /** Unpacks a jar into a shared class directory. All AARs share one directory, so a META-INF file that another
   *  AAR already put there is not overwritten: *.kotlin_module files (kotlinc reads every one of them, whatever its
   *  name; a lost one hides that library's top-level functions) get a unique name, service files are merged. */
  static void extractJar(ZipInputStream jar, Path dest, String from) throws IOException {
    for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
      String n = e.getName();
      if (e.isDirectory() || n.equals("META-INF/MANIFEST.MF") || n.endsWith("module-info.class")) continue;
      Path out = dest.resolve(n).normalize();
      if (!out.startsWith(dest)) continue;
      Files.createDirectories(out.getParent());
      if (n.startsWith("META-INF/") && Files.exists(out) && !CLAIMED.add(out) ) {
        byte[] data = jar.readAllBytes();
        if (Arrays.equals(data, Files.readAllBytes(out))) continue;
        if (n.endsWith(".kotlin_module")) {
          out = out.resolveSibling(from + "__" + out.getFileName());
          System.out.println("[android-resources] " + n + " also in " + from + ": kept as " + out.getFileName());
          Files.write(out, data);
        } else if (n.startsWith("META-INF/services/")) {
          Files.write(out, ("\n" + new String(data, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
        } else {
          System.out.println("[android-resources] WARNING: " + n + " of " + from + " differs from an earlier AAR's, overwritten");
          Files.write(out, data);
        }
        continue;
      }
      CLAIMED.add(out);
      Files.copy(jar, out, StandardCopyOption.REPLACE_EXISTING);
    }
  }
  static final Set<Path> CLAIMED = new HashSet<>();

  static String matchFirst(Pattern p, String s) {
    Matcher m = p.matcher(s);
    if (!m.find()) throw new IllegalStateException("no " + p + " in manifest");
    return m.group(1);
  }

  static void deleteTree(Path p) throws IOException {
    if (!Files.exists(p)) return;
    try (Stream<Path> s = Files.walk(p)) {
      for (Path x : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(x);
    }
  }

  /** Lets a nested ZipInputStream read one entry of the outer stream without closing it. */
  static class NonClosing extends FilterInputStream {
    NonClosing(InputStream in) { super(in); }
    @Override public void close() {}
  }
}
