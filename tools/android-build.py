#!/usr/bin/env python3
"""Android resources for a Maven build, with Debian's aapt (aapt1).

Run by exec-maven-plugin in generate-sources, after maven-dependency-plugin
copied the AARs to target/aar-files/{main,test}/.  It:

  1. unzips each AAR to target/aar/<scope>/<name>/ and its classes.jar (and
     libs/*.jar) into target/classes (main) or target/test-classes (test),
     so Maven's compilers and Surefire see the library classes;
  2. copies every library's res/ to target/android/libres/, rewritten into the
     dialect aapt1 understands (aapt2's <id name=.../>; android: attributes
     that Debian's framework-res.apk, API 29, does not define are dropped);
  3. merges the library manifests into the app's (a small subset of AGP's
     manifest merger: permissions, components by name, meta-data,
     ${applicationId}, tools:* dropped) -> target/android/AndroidManifest.xml;
  4. runs aapt package: the app's res (with res/values/public.xml fixing the
     ids of the hand-written R.java) over the libraries' res, linked against
     framework-res.apk -> target/android/resources.ap_ (binary resources +
     binary manifest + assets) and one full R.java (--non-constant-id);
  5. checks that aapt gave each resource of the hand-written R.java the id
     written there (fails the build otherwise), and writes an R class for every
     library package, holding the symbols of its R.txt with the ids of this
     table -> target/generated-sources/android-r (like AGP's non-transitive R);
  6. writes com/android/tools/test_config.properties into target/test-classes:
     Robolectric 4.18.1 reads android_merged_manifest, android_resource_apk
     and android_custom_package from it (binary resource mode).

Usage: android-build.py <basedir> <build-dir> [--application-id ID] [--min-sdk N] [--target-sdk N]
                        [--aar-files DIR] [--no-classes] [--r-java PATH] ...   (see --help)
"""
import argparse, hashlib, os, re, shutil, subprocess, sys, zipfile
import xml.etree.ElementTree as ET

A = "{http://schemas.android.com/apk/res/android}"
TOOLS = "{http://schemas.android.com/tools}"

ap = argparse.ArgumentParser()
ap.add_argument("basedir")
ap.add_argument("build")
ap.add_argument("--framework", default=os.environ.get("ANDROID_FRAMEWORK_RES",
                                                      "/usr/share/android-framework-res/framework-res.apk"))
ap.add_argument("--aapt", default=os.environ.get("AAPT", "aapt"))
ap.add_argument("--manifest", default="src/main/AndroidManifest.xml")
ap.add_argument("--res", default="src/main/res")
ap.add_argument("--assets", default="src/main/assets")
ap.add_argument("--r-java", default="src/main/java/br/com/torrevia/iptv/R.java",
                help="the hand-written R.java whose ids aapt must reproduce")
ap.add_argument("--min-sdk", default="24")
ap.add_argument("--target-sdk", default="35")
ap.add_argument("--aar-files", default=None,
                help="folder with main/ and test/ subfolders of .aar files (default <build>/aar-files)")
ap.add_argument("--no-classes", action="store_true",
                help="do not unzip classes.jar into target/classes (when AAR classes reach the class path another way)")
ap.add_argument("--application-id", default=None,
                help="value of ${applicationId} in library manifests (default: the manifest's package)")
args = ap.parse_args()

base, build = os.path.abspath(args.basedir), os.path.abspath(args.build)
J = os.path.join
out = J(build, "android")
os.makedirs(out, exist_ok=True)


def log(*a):
    print("[android-build]", *a, flush=True)


if not os.path.exists(args.framework):
    sys.exit("no %s: apt-get install android-framework-res aapt" % args.framework)
if not shutil.which(args.aapt):
    sys.exit("no aapt: apt-get install aapt android-framework-res")

# ---------------------------------------------------------------- 1. AARs
libs = []  # (scope, dir)
for scope, classes in (("main", J(build, "classes")), ("test", J(build, "test-classes"))):
    src = J(os.path.abspath(args.aar_files) if args.aar_files else J(build, "aar-files"), scope)
    if not os.path.isdir(src):
        continue
    os.makedirs(classes, exist_ok=True)
    for f in sorted(os.listdir(src)):
        if not f.endswith(".aar"):
            continue
        aar = J(src, f)
        d = J(build, "aar", scope, f[:-4])
        stamp = J(d, ".stamp")
        sig = "%d-%d" % (os.path.getsize(aar), os.path.getmtime(aar))
        fresh = not (os.path.exists(stamp) and open(stamp).read() == sig
                     and (args.no_classes or os.path.exists(J(classes, ".aar-" + f[:-4]))))
        if fresh:
            shutil.rmtree(d, ignore_errors=True)
            with zipfile.ZipFile(aar) as z:
                z.extractall(d)
            jars = [J(d, "classes.jar")] + [J(d, "libs", x) for x in sorted(os.listdir(J(d, "libs")))
                                             if x.endswith(".jar")] if os.path.isdir(J(d, "libs")) else [J(d, "classes.jar")]
            for jar in ([] if args.no_classes else jars):
                if not os.path.exists(jar):
                    continue
                with zipfile.ZipFile(jar) as z:
                    for n in z.namelist():
                        if n.endswith("/") or n == "META-INF/MANIFEST.MF" or n.endswith("module-info.class") \
                                or re.match(r"META-INF/[^/]+\.(SF|RSA|DSA)$", n):
                            continue
                        z.extract(n, classes)
            open(stamp, "w").write(sig)
            if not args.no_classes:
                open(J(classes, ".aar-" + f[:-4]), "w").write(sig)
        libs.append((scope, d))
log("%d AARs (%d main, %d test)" % (len(libs), sum(s == "main" for s, _ in libs), sum(s == "test" for s, _ in libs)))

# ---------------------------------------------- 2. library res, aapt1 dialect
fw_names = J(out, "framework-public.txt")
if not os.path.exists(fw_names) or os.path.getmtime(fw_names) < os.path.getmtime(args.framework):
    dump = subprocess.run([args.aapt, "dump", "resources", args.framework], capture_output=True, text=True).stdout
    pub = sorted(set(m.group(1) for m in re.finditer(r"spec resource 0x01\w+ android:(\w+/[\w.]+): flags=(0x[0-9a-f]+)", dump)
                     if int(m.group(2), 16) & 0x40000000))  # SPEC_PUBLIC
    open(fw_names, "w").write("\n".join(pub) + "\n")
fw = set(open(fw_names).read().split())
fw_attrs = {x[5:] for x in fw if x.startswith("attr/")}


def fw_ref_ok(ref):
    """@android:type/name or ?android:attr/name or ?android:name -> defined publicly in framework-res?"""
    m = re.match(r"[@?]\*?android:(?:(\w+)/)?([\w.]+)$", ref.strip())
    if not m:
        return True
    t, n = m.group(1) or "attr", m.group(2)
    if t == "style":
        return ("style/" + n) in fw or ("style/" + n.replace(".", "_")) in fw
    return ("%s/%s" % (t, n)) in fw


dropped = []


def clean_xml(text, path):
    """Rewrite one library XML file for aapt1; returns None to drop the file."""
    # aapt2 shorthand <id name="x"/> -> <item type="id" name="x"/>
    text = re.sub(r'<id\s+name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<id\s+name="([^"]+)"\s*>\s*</id>', r'<item type="id" name="\1"/>', text)
    # declare-styleable entries / style items / attributes naming unknown android: attrs
    text = re.sub(r'<attr\s+name="android:(\w+)"[^>]*?/>',
                  lambda m: m.group(0) if m.group(1) in fw_attrs else (dropped.append(m.group(1)) or ""), text)
    text = re.sub(r'<item\s+name="android:(\w+)"[^>]*?>.*?</item>',
                  lambda m: m.group(0) if m.group(1) in fw_attrs else (dropped.append(m.group(1)) or ""),
                  text, flags=re.S)
    text = re.sub(r'\s(android:(\w+))="[^"]*"',
                  lambda m: m.group(0) if m.group(2) in fw_attrs else (dropped.append(m.group(2)) or ""), text)
    # values that point at framework resources API 29 lacks: drop that entry
    text = re.sub(r'<(\w+)\s[^>]*?name="[^"]+"[^>]*>\s*([@?]\*?android:[\w/.]+)\s*</\1>',
                  lambda m: m.group(0) if fw_ref_ok(m.group(2)) else (dropped.append(m.group(2)) or ""), text)
    if "/values" in path.replace(os.sep, "/"):
        # a style whose parent, or an entry whose value, is a framework resource API 29 lacks: drop it
        text = re.sub(r'<style\s[^>]*?parent="([@?]\*?android:[\w/.]+)"[^>]*?(/>|>.*?</style>)',
                      lambda m: m.group(0) if fw_ref_ok(m.group(1)) else (dropped.append(m.group(1)) or ""),
                      text, flags=re.S)
        return text
    # a whole file (layout, drawable, color...) referring to missing framework resources: drop it
    for ref in re.findall(r'"([@?]\*?android:[\w/.]+)"', text):
        if not fw_ref_ok(ref):
            dropped.append(ref + " (file " + os.path.basename(path) + ")")
            return None
    return text


res_dirs = []
for scope, d in libs:
    r = J(d, "res")
    if not os.path.isdir(r) or not any(os.scandir(r)):
        continue
    dst = J(out, "libres", os.path.basename(d), "res")
    if not os.path.exists(J(dst, "..", ".done")):
        shutil.rmtree(dst, ignore_errors=True)
        for root, _, files in os.walk(r):
            for f in files:
                s = J(root, f)
                t = J(dst, os.path.relpath(s, r))
                os.makedirs(os.path.dirname(t), exist_ok=True)
                if f.endswith(".xml"):
                    txt = clean_xml(open(s, encoding="utf-8").read(), s)
                    if txt is not None:
                        open(t, "w", encoding="utf-8").write(txt)
                else:
                    shutil.copy2(s, t)
        open(J(dst, "..", ".done"), "w").write("")
    res_dirs.append(dst)
if dropped:
    log("dropped %d references unknown to framework-res (API 29), e.g. %s" % (len(dropped), sorted(set(dropped))[:8]))

# ------------------------------------------------------- 3. manifest merge
ET.register_namespace("android", A[1:-1])
ET.register_namespace("tools", TOOLS[1:-1])
app_tree = ET.ElementTree(ET.fromstring(open(J(base, args.manifest), encoding="utf-8").read()
                                        .replace("${applicationId}", args.application_id or "${applicationId}")))
app = app_tree.getroot()
package = app.get("package")  # the namespace: R's package, and what ".MainActivity" is relative to
appid = args.application_id or package
if appid != package:
    # like AGP with applicationId != namespace: class names become absolute under the namespace,
    # the manifest (so Context.getPackageName(), ${applicationId} and the resource table) takes the
    # application id, and R.java stays in the namespace (aapt --custom-package)
    for e in app.iter():
        for attr in ("name", "targetActivity", "backupAgent", "appComponentFactory"):
            v = e.get(A + attr)
            if v and e.tag in ("application", "activity", "activity-alias", "service", "receiver", "provider",
                               "instrumentation") and (v.startswith(".") or ("." not in v)):
                e.set(A + attr, package + (v if v.startswith(".") else "." + v))
    app.set("package", appid)
application = app.find("application")
if application is None:
    application = ET.SubElement(app, "application")


def key(e):
    return (e.tag, e.get(A + "name"))


def strip_tools(e):
    for k in list(e.attrib):
        if k.startswith(TOOLS):
            del e.attrib[k]
    for c in e:
        strip_tools(c)


for scope, d in libs:
    mf = J(d, "AndroidManifest.xml")
    if not os.path.exists(mf):
        continue
    lib = ET.fromstring(open(mf, encoding="utf-8").read().replace("${applicationId}", appid))
    for e in lib:
        if e.tag in ("uses-permission", "permission", "uses-feature", "queries") and \
                not any(key(x) == key(e) for x in app if x.tag == e.tag):
            strip_tools(e)
            app.insert(list(app).index(application), e)
    la = lib.find("application")
    if la is None:
        continue
    for k, v in la.attrib.items():  # e.g. android:appComponentFactory from androidx.core
        if not k.startswith(TOOLS) and k not in application.attrib:
            application.set(k, v)
    for comp in la:
        strip_tools(comp)
        same = [x for x in application if key(x) == key(comp)]
        if not same:
            application.append(comp)
            continue
        for child in comp:  # the same component (androidx.startup's provider): add its meta-data
            if child.tag == "meta-data" and not any(key(x) == key(child) for x in same[0]):
                same[0].append(child)
for e in app.iter():  # attributes API 29 does not know (aapt1 would refuse them)
    for k in list(e.attrib):
        if k.startswith(A) and k[len(A):] not in fw_attrs:
            del e.attrib[k]
merged = J(out, "AndroidManifest.xml")
app_tree.write(merged, encoding="utf-8", xml_declaration=True)

# ------------------------------------------------------------- 4. aapt
gen_all = J(out, "r")
shutil.rmtree(gen_all, ignore_errors=True)
os.makedirs(gen_all)
apk = J(out, "resources.ap_")
cmd = [args.aapt, "package", "-f", "-m", "--auto-add-overlay", "--non-constant-id",
       "-M", merged, "-I", args.framework,
       "--min-sdk-version", args.min_sdk, "--target-sdk-version", args.target_sdk,
       "-S", J(base, args.res)]  # the first -S wins over the later ones
for r in res_dirs:
    cmd += ["-S", r]
if os.path.isdir(J(base, args.assets)):
    cmd += ["-A", J(base, args.assets)]
if appid != package:
    cmd += ["--custom-package", package]
cmd += ["-J", gen_all, "-F", apk]  # -J: one R.java with every symbol; step 5 cuts the library R classes from it
open(J(out, "aapt-command.txt"), "w").write(" ".join(cmd) + "\n")
p = subprocess.run(cmd, capture_output=True, text=True)
if p.returncode != 0:
    sys.stderr.write(p.stdout + p.stderr)
    sys.exit("aapt failed (command in %s)" % J(out, "aapt-command.txt"))
log("aapt: app res + %d library res dirs -> %s (%d bytes)" % (len(res_dirs), apk, os.path.getsize(apk)))

# ------------------------------------------- 5. ids of the hand-written R.java
def ids(path):
    t = open(path, encoding="utf-8").read()
    res = {}
    for cls, body in re.findall(r"public static final class (\w+) \{(.*?)\n    \}", t, re.S):
        for name, v in re.findall(r"public static (?:final )?int (\w+)\s*=\s*(0x[0-9a-fA-F]+);", body):
            res[cls + "." + name] = int(v, 16)
    return res


main_r = J(gen_all, *package.split("."), "R.java")
if args.r_java and os.path.exists(J(base, args.r_java)):
    want, got = ids(J(base, args.r_java)), ids(main_r)
    bad = ["%s: R.java 0x%08x, aapt %s" % (k, v, "0x%08x" % got[k] if k in got else "none")
           for k, v in sorted(want.items()) if got.get(k) != v]
    if bad:
        sys.exit("resource ids differ from the hand-written R.java (fix res/values/public.xml):\n  " + "\n  ".join(bad))
    log("all %d ids of %s match the resource table" % (len(want), args.r_java))

# Library R classes: like AGP, each holds only the symbols its AAR's R.txt lists, with the values of
# the table aapt just built (aapt's own --extra-packages output would repeat every symbol in every
# package: 73 x 5000 lines here).  Files are rewritten only when they change, so javac stays quiet.
def parse_r(path):
    """type -> {name: java declaration} from an aapt R.java"""
    t = re.sub(r"/\*.*?\*/", "", open(path, encoding="utf-8").read(), flags=re.S)
    out = {}
    for cls, body in re.findall(r"public static final class (\w+) \{(.*?)\n    \}", t, re.S):
        decls = out.setdefault(cls, {})
        for m in re.finditer(r"public static (?:final )?int(\[\])? (\w+)\s*=\s*(\{[^}]*\}|[^;]+);", body):
            arr, name, val = m.groups()
            val = " ".join(val.split())
            decls[name] = ("public static final int[] %s = %s;" % (name, val)) if arr else \
                          ("public static int %s = %s;" % (name, val))
    return out


full = parse_r(main_r)
gen = J(build, "generated-sources", "android-r")
wanted, missing_syms = {}, set()
for scope, d in libs:
    mf, rtxt = J(d, "AndroidManifest.xml"), J(d, "R.txt")
    if not (os.path.exists(mf) and os.path.exists(rtxt)):
        continue
    pkg = re.search(r'package="([^"]+)"', open(mf, encoding="utf-8").read()).group(1)
    syms = wanted.setdefault(pkg, {})
    for line in open(rtxt, encoding="utf-8"):
        f = line.split()
        if len(f) >= 3:
            syms.setdefault(f[1], set()).add(f[2])
written = set()
for pkg, syms in sorted(wanted.items()):
    if pkg == package or not syms:
        continue
    parts = ["/* generated by tools/android-build.py from R.txt and the table aapt built */",
             "package %s;" % pkg, "", "public final class R {", "    private R() {}"]
    for typ in sorted(syms):
        decls = []
        for name in sorted(syms[typ]):
            if name in full.get(typ, {}):
                decls.append("        " + full[typ][name])
            else:
                missing_syms.add("%s.%s" % (typ, name))
        if decls:
            parts += ["    public static final class %s {" % typ, "        private %s() {}" % typ] + decls + ["    }"]
    parts.append("}")
    path = J(gen, *pkg.split("."), "R.java")
    text = "\n".join(parts) + "\n"
    if not os.path.exists(path) or open(path, encoding="utf-8").read() != text:
        os.makedirs(os.path.dirname(path), exist_ok=True)
        open(path, "w", encoding="utf-8").write(text)
    written.add(os.path.abspath(path))
for root, _, files in os.walk(gen):  # R classes of libraries no longer there
    for f in files:
        if os.path.abspath(J(root, f)) not in written:
            os.remove(J(root, f))
if missing_syms:
    log("%d R.txt symbols are in no resource (stale entries of old AARs, or dropped above): %s"
        % (len(missing_syms), sorted(missing_syms)[:6]))
log("R classes for %d library packages -> %s" % (len(written), gen))

# ------------------------------------------------ 6. Robolectric's test config
cfg = J(build, "test-classes", "com", "android", "tools", "test_config.properties")
os.makedirs(os.path.dirname(cfg), exist_ok=True)
open(cfg, "w").write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n"
                     % (merged, apk, package))
log("wrote", cfg)
