#!/usr/bin/env python3
"""Build step that stands in for the Android Gradle plugin (run by Maven in generate-sources).

1. Unpacks each AAR's classes.jar and libs/*.jar: main AARs into target/classes, test-only AARs
   into target/test-classes (Maven puts no AAR on a class path).
2. Compiles the AARs' res folders and src/main/res with Debian's aapt2 and links them against
   the framework resources of android-all 14 into target/android/resources.ap_, the binary
   resource table that Robolectric loads (ids pinned by src/main/res/values/public.xml).
3. Writes one R.java per library package, with the AAR's own field names and the linked ids,
   into target/generated-sources/r. The committed R classes (com.pridanix.filter,
   androidx.fragment) are used as they are.

usage: android_resources.py <project dir> <target dir>
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile

FRAMEWORK_API = 34  # android-all 14: resource folders qualified above this are left out
COMMITTED_R_PACKAGES = {"com.pridanix.filter", "androidx.fragment"}

base, target = sys.argv[1], sys.argv[2]
work = os.path.join(target, "android")
classes = os.path.join(target, "classes")
test_classes = os.path.join(target, "test-classes")
gen_r = os.path.join(target, "generated-sources", "r")


def run(*cmd):
    result = subprocess.run(cmd, capture_output=True, text=True)
    if result.returncode != 0:
        sys.stderr.write(result.stdout + result.stderr)
        raise SystemExit("failed: " + " ".join(cmd[:3]))


def unpack_jar(data, dest):
    with zipfile.ZipFile(data) as jar:
        for entry in jar.infolist():
            if not entry.is_dir():
                jar.extract(entry, dest)


def unpack_classes(aar, dest):
    with zipfile.ZipFile(aar) as z:
        for name in z.namelist():
            if name == "classes.jar" or (name.startswith("libs/") and name.endswith(".jar")):
                unpack_jar(z.open(name), dest)


def too_new(folder):
    m = re.search(r"-v(\d+)$", folder)
    return m is not None and int(m.group(1)) > FRAMEWORK_API


def inline_macros(text, macros):
    """material's <macro> values, put in place of each @macro/ use (a macro may name another)."""
    while "@macro/" in text:
        text = re.sub(r"@macro/([\w.]+)", lambda m: macros[m.group(1)], text)
    return text


def rewrite_values(text, macros):
    """Older AAR syntax that Debian's aapt2 rejects, written in a form it takes."""
    text = re.sub(r"<id\s+name=", '<item type="id" name=', text)
    text = re.sub(r'<dimen\s+name="([^"]+)">([^<]*%)</dimen>',
                  r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
    text = inline_macros(re.sub(r"<macro\s+name=\"[^\"]+\">[^<]*</macro>", "", text), macros)

    def strip_format(m):
        return re.sub(r'(<attr\s+name="android:[^"]+")\s+format="[^"]*"', r"\1", m.group(0))
    return re.sub(r"<declare-styleable.*?</declare-styleable>", strip_format, text, flags=re.S)


def extract_res(aar, dest):
    """Copies an AAR's res folder (rewritten) to dest; returns its package and R.txt text."""
    with zipfile.ZipFile(aar) as z:
        names = z.namelist()
        manifest = z.read("AndroidManifest.xml").decode("utf-8")
        package = re.search(r'package="([^"]+)"', manifest).group(1)
        rtxt = z.read("R.txt").decode("utf-8") if "R.txt" in names else ""
        macros = {}
        for name in names:
            if name.startswith("res/values") and name.endswith(".xml"):
                for m in re.finditer(r'<macro\s+name="([^"]+)">([^<]*)</macro>', z.read(name).decode("utf-8")):
                    macros[m.group(1)] = m.group(2).strip()
        for name in names:
            parts = name.split("/")
            if len(parts) != 3 or parts[0] != "res" or not parts[2] or too_new(parts[1]):
                continue
            data = z.read(name)
            if parts[1].startswith("values") and name.endswith(".xml"):
                data = rewrite_values(data.decode("utf-8"), macros).encode("utf-8")
            elif name.endswith(".xml") and b"@macro/" in data:
                data = inline_macros(data.decode("utf-8"), macros).encode("utf-8")
            out = os.path.join(dest, parts[1], parts[2])
            os.makedirs(os.path.dirname(out), exist_ok=True)
            with open(out, "wb") as f:
                f.write(data)
    return package, rtxt


def framework_apk():
    apk = os.path.join(target, "framework", "framework.apk")  # kept across runs: work is wiped
    if not os.path.exists(apk):
        with zipfile.ZipFile(os.path.join(target, "framework", "framework.jar")) as jar, \
                zipfile.ZipFile(apk, "w") as out:
            out.writestr("AndroidManifest.xml", jar.read("AndroidManifest.xml"), zipfile.ZIP_DEFLATED)
            out.writestr("resources.arsc", jar.read("resources.arsc"), zipfile.ZIP_STORED)
    return apk


def parse_rtxt(text):
    """R.txt lines: 'int type name value' or 'int[] styleable name { v, ... }'."""
    entries = []
    for line in text.splitlines():
        m = re.match(r"(int\[\]|int) (\w+) (\w+) (.*)$", line.strip())
        if m:
            entries.append((m.group(1), m.group(2), m.group(3), m.group(4).strip()))
    return entries


def write_r_class(package, names, linked):
    by_type = {}
    for kind, rtype, name, _ in names:
        by_type.setdefault(rtype, {})[name] = kind
    lines = ["package %s;" % package, "", "public final class R {", "  private R() {}"]
    for rtype in sorted(by_type):
        lines.append("  public static final class %s {" % rtype)
        for name, kind in sorted(by_type[rtype].items()):
            value = linked.get((rtype, name))
            if kind == "int[]":
                lines.append("    public static int[] %s = %s;" % (name, value or "{}"))
            else:
                lines.append("    public static int %s = %s;" % (name, value or "0"))
        lines.append("  }")
    lines.append("}")
    path = os.path.join(gen_r, *package.split("."), "R.java")
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "w") as f:
        f.write("\n".join(lines) + "\n")


def main():
    shutil.rmtree(work, ignore_errors=True)
    shutil.rmtree(gen_r, ignore_errors=True)
    os.makedirs(work)
    main_aars = sorted(os.listdir(os.path.join(target, "aars")))
    test_dir = os.path.join(target, "aars-test")
    test_aars = sorted(a for a in os.listdir(test_dir) if a not in main_aars) if os.path.isdir(test_dir) else []

    for aar in test_aars:
        unpack_classes(os.path.join(test_dir, aar), test_classes)

    flats, packages = [], {}
    for aar in main_aars:
        path = os.path.join(target, "aars", aar)
        unpack_classes(path, classes)
        res_dir = os.path.join(work, "res", aar[:-4])
        package, rtxt = extract_res(path, res_dir)
        packages.setdefault(package, []).extend(parse_rtxt(rtxt))
        if os.path.isdir(res_dir):
            flat = os.path.join(work, "flat", aar[:-4] + ".zip")
            os.makedirs(os.path.dirname(flat), exist_ok=True)
            run("aapt2", "compile", "--dir", res_dir, "-o", flat)
            flats.append(flat)

    app_flat = os.path.join(work, "flat", "app.zip")
    run("aapt2", "compile", "--dir", os.path.join(base, "src", "main", "res"), "-o", app_flat)

    symbols = os.path.join(work, "R.txt")
    link = ["aapt2", "link", "--auto-add-overlay", "--warn-manifest-validation", "-I", framework_apk(),
            "--manifest", os.path.join(base, "src", "main", "AndroidManifest.xml"),
            "-o", os.path.join(work, "resources.ap_"), "--output-text-symbols", symbols]
    for flat in flats + [app_flat]:  # later -R wins: the app comes last
        link += ["-R", flat]
    assets = os.path.join(base, "src", "main", "assets")
    if os.path.isdir(assets):
        link += ["-A", assets]
    run(*link)

    with open(symbols) as f:
        linked = {(rtype, name): value for _, rtype, name, value in parse_rtxt(f.read())}
    for package, names in packages.items():
        if package not in COMMITTED_R_PACKAGES and names:
            write_r_class(package, names, linked)


main()
