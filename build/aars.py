#!/usr/bin/env python3
"""Build step (generate-sources): unpacks the AARs that maven-dependency-plugin copied to target/aars,
puts their classes on the class path, links the app's and the libraries' resources with Debian's aapt,
writes R for the app and for each library, and writes Robolectric's test_config.properties."""
import glob
import os
import re
import subprocess
import sys
import zipfile

base = os.path.abspath(sys.argv[1] if len(sys.argv) > 1 else ".")
target = os.path.join(base, "target")
aars = os.path.join(target, "aars")
classes = os.path.join(target, "classes")
test_classes = os.path.join(target, "test-classes")
gen = os.path.join(target, "generated-sources", "r")
app_package = "com.garlatro.homefinance"
hand_r_packages = {"androidx.cardview"}  # src/main/java/androidx/cardview/R.java is kept as it is
framework = "/usr/share/android-framework-res/framework-res.apk"


def unpack_jars(aar_dir, out):
    jars = [os.path.join(aar_dir, "classes.jar")] + glob.glob(os.path.join(aar_dir, "libs", "*.jar"))
    for jar in jars:
        if os.path.isfile(jar):
            with zipfile.ZipFile(jar) as z:
                for name in z.namelist():
                    if not name.startswith("META-INF/") or name.startswith("META-INF/services/"):
                        z.extract(name, out)


def fix_res(res):
    """The plain substitutions that aapt v1 needs on the unpacked library resources."""
    for path in glob.glob(os.path.join(res, "*", "*.xml")):
        folder = os.path.basename(os.path.dirname(path))
        with open(path, encoding="utf-8") as f:
            text = f.read()
        new = text
        if folder.startswith("values"):
            new = re.sub(r"<id name=\"([^\"]+)\"\s*/>", r'<item type="id" name="\1"/>', new)
            new = re.sub(r"<id name=\"([^\"]+)\"\s*>\s*</id>", r'<item type="id" name="\1"/>', new)
            new = re.sub(r"<attr format=\"[^\"]*\" (name=\"android:[^\"]+\")", r"<attr \1", new)
            new = re.sub(r"(<attr name=\"android:[^\"]+\")\s+format=\"[^\"]*\"", r"\1", new)
        if folder.startswith("layout"):
            new = re.sub(r"\"@id/", "\"@+id/", new)
        if new != text:
            with open(path, "w", encoding="utf-8") as f:
                f.write(new)


def unpack(kind, out, skip=()):
    libs = []
    for aar in sorted(glob.glob(os.path.join(aars, kind, "*.aar"))):
        name = os.path.basename(aar)[:-4]
        if name in skip:
            continue
        d = os.path.join(aars, "x", name)
        with zipfile.ZipFile(aar) as z:
            z.extractall(d)
        unpack_jars(d, out)
        package = None
        manifest = os.path.join(d, "AndroidManifest.xml")
        if os.path.isfile(manifest):
            m = re.search(r"package=\"([^\"]+)\"", open(manifest, encoding="utf-8").read())
            package = m.group(1) if m else None
        res = os.path.join(d, "res")
        if os.path.isdir(res):
            fix_res(res)
        rtxt = os.path.join(d, "R.txt")
        has_r = os.path.isfile(rtxt) and os.path.getsize(rtxt) > 0
        libs.append((name, package, res if os.path.isdir(res) else None, rtxt if has_r else None))
    return libs


def read_rtxt(path):
    """R.txt lines: 'int type name value' or 'int[] styleable name { a, b }'."""
    entries = []
    for line in open(path, encoding="utf-8"):
        parts = line.strip().split(" ", 3)
        if len(parts) == 4:
            entries.append(tuple(parts))
    return entries


def write_r(package, entries, values, path):
    by_type = {}
    for kind, rtype, name, _ in entries:
        key = (kind, rtype, name)
        if key in values:
            by_type.setdefault(rtype, []).append((kind, name, values[key]))
    lines = ["package %s;" % package, "", "public final class R {"]
    for rtype in sorted(by_type):
        lines.append("    public static final class %s {" % rtype)
        for kind, name, value in by_type[rtype]:
            if kind == "int[]":
                lines.append("        public static final int[] %s = %s;" % (name, value))
            else:
                lines.append("        public static final int %s = %s;" % (name, value))
        lines.append("    }")
    lines.append("}")
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "w", encoding="utf-8") as f:
        f.write("\n".join(lines) + "\n")


def main():
    os.makedirs(classes, exist_ok=True)
    os.makedirs(test_classes, exist_ok=True)
    libs = unpack("main", classes)
    main_names = {name for name, _, _, _ in libs}
    unpack("test", test_classes, skip=main_names)

    manifest = os.path.join(base, "src", "main", "AndroidManifest.xml")
    assets = os.path.join(base, "src", "main", "assets")
    cmd = ["aapt", "package", "-f", "--auto-add-overlay", "--no-version-vectors", "-M", manifest,
           "-S", os.path.join(base, "src", "main", "res")]
    for _, _, res, _ in libs:
        if res:
            cmd += ["-S", res]
    if os.path.isdir(assets):
        cmd += ["-A", assets]
    os.makedirs(gen, exist_ok=True)
    cmd += ["-I", framework, "-m", "-J", gen, "--output-text-symbols", target,
            "--custom-package", app_package, "-F", os.path.join(target, "resources.ap_")]
    run = subprocess.run(cmd, capture_output=True, text=True)
    for line in (run.stdout + run.stderr).splitlines():
        if not line.startswith("nothing matches overlay file"):
            print(line)
    if run.returncode:
        sys.exit(run.returncode)

    values = {}
    for kind, rtype, name, value in read_rtxt(os.path.join(target, "R.txt")):
        values[(kind, rtype, name)] = value
    for _, package, _, rtxt in libs:
        if package and rtxt and package != app_package and package not in hand_r_packages:
            write_r(package, read_rtxt(rtxt), values,
                    os.path.join(gen, *package.split("."), "R.java"))

    tools = os.path.join(test_classes, "com", "android", "tools")
    os.makedirs(tools, exist_ok=True)
    with open(os.path.join(tools, "test_config.properties"), "w") as f:
        f.write("android_merged_manifest=%s\n" % manifest)
        f.write("android_resource_apk=%s\n" % os.path.join(target, "resources.ap_"))
        f.write("android_custom_package=%s\n" % app_package)


if __name__ == "__main__":
    main()
