#!/usr/bin/env python3
"""Flatten the AndroidX part of the dependency graph for Maven.

Maven cannot resolve AndroidX as published: POMs name AAR-only artifacts
without <type>aar</type> (so Maven looks for a .jar that does not exist),
use strict ranges like [1.10.0] that conflict, and Kotlin-multiplatform
"root" artifacts hold only metadata.  This script does what Gradle would:

  * reads the roots from android-deps.txt  (group:artifact:version[:scope])
  * walks the POMs of every androidx.* / com.google.android.* artifact,
    highest requested version wins (like Gradle), until nothing changes
  * skips KMP roots (they hand over to their -android / -jvm artifact)
  * takes each artifact's type from its own <packaging> (aar or jar)
  * writes, between the markers in pom.xml, one <dependency> per artifact
    with <exclusions>*:*</exclusions> (Maven follows nothing there), plus the
    non-AndroidX libraries they ask for (kotlin-stdlib, guava, ...) at the
    highest requested version, left to Maven's normal transitive resolution.

POMs missing from the local repository are fetched with Maven itself, in
batches (a throw-away project whose dependencies are <type>pom</type>).
Usage: python3 tools/flatten.py [pom.xml] [android-deps.txt]
"""
import os, re, subprocess, sys, tempfile
import xml.etree.ElementTree as ET
from collections import defaultdict

POM = sys.argv[1] if len(sys.argv) > 1 else "pom.xml"
ROOTS = sys.argv[2] if len(sys.argv) > 2 else "android-deps.txt"
REPO = os.path.expanduser(os.environ.get("M2_REPO", "~/.m2/repository"))
BEGIN, END = "<!-- BEGIN flattened android deps -->", "<!-- END flattened android deps -->"
NS = "{http://maven.apache.org/POM/4.0.0}"


EXTRA_GROUPS = set()  # "@flatten <groupId>" lines of android-deps.txt (e.g. io.coil-kt: AARs that depend on AndroidX)


def is_android(g):
    return g.startswith("androidx.") or g.startswith("com.google.android.") or g in EXTRA_GROUPS


def vkey(v):
    out = []
    for x in re.split(r"[.\-]", v):
        if x.isdigit():
            out.append((2, int(x), ""))
        else:
            m = re.match(r"([a-z]+)(\d*)$", x.lower())
            rank = {"alpha": -3, "beta": -2, "rc": -1, "dev": -4}.get(m.group(1) if m else x, 0)
            out.append((rank if rank else 1, int(m.group(2) or 0) if m else 0, x))
    return out + [(2, 0, "")] * (6 - len(out))  # 1.0 == 1.0.0, and 1.0.0 > 1.0.0-rc01


def vmax(a, b):
    if a is None:
        return b
    return a if vkey(a) >= vkey(b) else b


def family(g, a):
    if g == "org.jetbrains.kotlin":
        return g
    return (g, "-".join(a.split("-")[:2]))


def clean_version(v):
    v = (v or "").strip()
    if not v or v.startswith("${"):
        return None
    if v[0] in "[(":
        parts = [p for p in v.strip("[]()").split(",") if p.strip()]
        return parts[0].strip() if parts else None
    return v


def pom_path(g, a, v):
    return os.path.join(REPO, g.replace(".", "/"), a, v, "%s-%s.pom" % (a, v))


missing = set()  # (g, a, v) that the registry does not serve


def fetch(gavs):
    """Download POMs with Maven in one batch; remember the ones not served."""
    gavs = [x for x in gavs if not os.path.exists(pom_path(*x)) and x not in missing]
    if not gavs:
        return
    d = tempfile.mkdtemp(prefix="flatten-")
    deps = "".join(
        "<dependency><groupId>%s</groupId><artifactId>%s</artifactId><version>%s</version><type>pom</type>"
        "<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>\n" % x
        for x in gavs)
    open(os.path.join(d, "pom.xml"), "w").write(
        '<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>'
        "<groupId>tmp</groupId><artifactId>fetch</artifactId><version>1</version><packaging>pom</packaging>"
        "<dependencies>%s</dependencies></project>" % deps)
    subprocess.run(["mvn", "-B", "-q", "-f", os.path.join(d, "pom.xml"), "dependency:resolve"],
                   stdout=subprocess.DEVNULL, stderr=subprocess.DEVNULL)
    for x in gavs:
        if not os.path.exists(pom_path(*x)):
            missing.add(x)
            print("not served: %s:%s:%s" % x, file=sys.stderr)


poms = {}


def read_pom(g, a, v):
    key = (g, a, v)
    if key in poms:
        return poms[key]
    p = pom_path(g, a, v)
    if not os.path.exists(p):
        return None
    root = ET.parse(p).getroot()
    packaging = (root.findtext(NS + "packaging") or "jar").strip()
    deps = []
    dl = root.find(NS + "dependencies")
    for d in (dl if dl is not None else []):
        dg, da = d.findtext(NS + "groupId"), d.findtext(NS + "artifactId")
        dv = clean_version(d.findtext(NS + "version"))
        scope = (d.findtext(NS + "scope") or "compile").strip()
        optional = (d.findtext(NS + "optional") or "false").strip() == "true"
        if scope in ("test", "provided", "system", "import") or optional or not dg or not da:
            continue
        if "${" in dg or "${" in da:
            continue
        deps.append((dg.strip(), da.strip(), dv))
    # Gradle constraints are published as <dependencyManagement>: they raise the
    # version of an artifact only if the graph holds it anyway (AndroidX uses them
    # to keep e.g. every androidx.lifecycle artifact at one version)
    cons = []
    dm = root.find(NS + "dependencyManagement/" + NS + "dependencies")
    for d in (dm if dm is not None else []):
        dg, da = d.findtext(NS + "groupId"), d.findtext(NS + "artifactId")
        dv = clean_version(d.findtext(NS + "version"))
        if dg and da and dv and (d.findtext(NS + "scope") or "") != "import":
            cons.append((dg.strip(), da.strip(), dv))
    # a Kotlin-multiplatform root holds metadata only and hands over to its -android/-jvm artifact
    kmp_root = any(dg == g and da in (a + "-android", a + "-jvm") for dg, da, _ in deps)
    poms[key] = (packaging, deps, kmp_root, cons)
    return poms[key]


def main():
    roots = []
    for line in open(ROOTS):
        line = line.split("#")[0].strip()
        if not line:
            continue
        if line.startswith("@flatten "):
            EXTRA_GROUPS.add(line.split()[1])
            continue
        parts = line.split(":")
        g, a, v = parts[:3]
        scope = parts[3] if len(parts) > 3 else "compile"
        roots.append((g, a, v, scope))

    # Every artifact gets a version (highest asked for).  An artifact is "flattened" when its group is
    # AndroidX-like or its POM says <packaging>aar</packaging>: then every dependency of it is followed
    # here.  Other (plain jar) libraries are left to Maven, but their direct AndroidX/AAR dependencies
    # are followed here too and excluded from them, so Maven never walks into AndroidX.
    selected = {}  # (g, a) -> version
    for rounds in range(60):
        changed = False
        scope_of = {}  # (g, a) -> compile | test, every artifact reached
        flat = set()  # (g, a) flattened
        ext_excl = defaultdict(set)  # plain library -> AndroidX/AAR artifacts excluded from it
        seen = set()

        def want(g, a, v):
            nonlocal changed
            if v and vkey(v) > vkey(selected.get((g, a), "0")):
                selected[(g, a)] = v
                changed = True

        def info_of(g, a):
            v = selected[(g, a)]
            info = read_pom(g, a, v)
            if info is None:
                fetch([(g, a, v)])
                info = read_pom(g, a, v)
            return info

        def flattened(g, a, info):
            return is_android(g) or (info is not None and info[0] == "aar")

        queue = []
        for g, a, v, s in roots:
            want(g, a, v)
            queue.append((g, a, s))
        while queue:
            g, a, s = queue.pop()
            if (g, a, s) in seen or ((g, a, "compile") in seen and s == "test"):
                continue
            seen.add((g, a, s))
            if scope_of.get((g, a)) != "compile":
                scope_of[(g, a)] = s
            info = info_of(g, a)
            if info is None:
                continue
            is_flat = flattened(g, a, info)
            if is_flat:
                flat.add((g, a))
            deps = [(dg, da, dv) for dg, da, dv in info[1] if dv]
            for dg, da, dv in deps:
                want(dg, da, dv)
            fetch([(dg, da, selected[(dg, da)]) for dg, da, _ in deps])  # one Maven call per level
            for dg, da, dv in deps:
                if is_flat:
                    queue.append((dg, da, s))
                elif flattened(dg, da, read_pom(dg, da, selected[(dg, da)])):
                    ext_excl[(g, a)].add((dg, da))
                    queue.append((dg, da, s))
        # apply the constraints of every flattened POM to artifacts in the graph
        for (g, a) in list(flat):
            info = read_pom(g, a, selected[(g, a)])
            for cg, ca, cv in (info[3] if info else []):
                if (cg, ca) in scope_of and vkey(cv) > vkey(selected[(cg, ca)]):
                    selected[(cg, ca)] = cv
                    changed = True
        # plain libraries of one family (kotlin-*, kotlinx-coroutines-*, ...) at one version
        fam = {}
        for (g, a) in scope_of:
            if (g, a) not in flat:
                fam[family(g, a)] = vmax(fam.get(family(g, a)), selected[(g, a)])
        for (g, a) in scope_of:
            if (g, a) not in flat and selected[(g, a)] != fam[family(g, a)]:
                selected[(g, a)] = fam[family(g, a)]
                changed = True
        if not changed:
            break
    else:
        sys.exit("did not converge")
    external = {(g, a): (selected[(g, a)], scope_of[(g, a)]) for (g, a) in scope_of if (g, a) not in flat}

    rows = []
    kinds = defaultdict(int)
    for (g, a), v in sorted(selected.items()):
        if (g, a) not in flat:
            continue
        info = read_pom(g, a, v)
        if info is None:
            kinds["not served"] += 1
            continue
        packaging, _, kmp_root, _ = info
        if kmp_root or packaging == "pom":
            kinds["kmp root / pom, left out"] += 1
            continue
        t = "aar" if packaging == "aar" else "jar"
        kinds[t] += 1
        s = scope_of[(g, a)]
        rows.append("    <dependency><groupId>%s</groupId><artifactId>%s</artifactId><version>%s</version>%s%s"
                    "<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
                    % (g, a, v, "" if t == "jar" else "<type>aar</type>", "" if s == "compile" else "<scope>test</scope>"))
    pom_text = open(POM).read()
    outside = pom_text[:pom_text.index(BEGIN)] + pom_text[pom_text.index(END):]
    for (g, a), (v, s) in sorted(external.items()):
        info = read_pom(g, a, v)
        if info is not None and info[0] == "pom":  # e.g. kotlin-stdlib-common 2.x: metadata only, no jar
            kinds["pom only, left out"] += 1
            continue
        if "<groupId>%s</groupId><artifactId>%s</artifactId>" % (g, a) in outside:
            continue  # declared in the pom itself
        excl = "".join("<exclusion><groupId>%s</groupId><artifactId>%s</artifactId></exclusion>" % x
                       for x in sorted(ext_excl.get((g, a), ())))
        rows.append("    <dependency><groupId>%s</groupId><artifactId>%s</artifactId><version>%s</version>%s%s</dependency>"
                    % (g, a, v, "" if s == "compile" else "<scope>test</scope>",
                       "<exclusions>%s</exclusions>" % excl if excl else ""))
        kinds["external"] += 1
    p = open(POM).read()
    p = p[:p.index(BEGIN) + len(BEGIN)] + "\n" + "\n".join(rows) + "\n    " + p[p.index(END):]
    open(POM, "w").write(p)
    print("flattened:", dict(kinds), "rounds:", rounds + 1)
    for x in sorted(missing):
        print("  not served: %s:%s:%s" % x)


main()
