#!/usr/bin/env python3
"""Android side of the Maven build (generate-sources), as BUILD-NOTES.md describes it.

Unpacks the AARs that maven-dependency-plugin listed, puts their classes on the class paths,
rewrites the library resources that Debian's aapt (v1) refuses, merges the manifests, links all
resources with aapt into target/resources.ap_, writes R (the app's and each library package's)
and the properties file through which Robolectric finds the linked resources.
"""
import glob, os, re, shutil, subprocess, sys, zipfile

T = "target"
ANDROID = "http://schemas.android.com/apk/res/android"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
APP_PACKAGE = "com.example.mircius.fingerprintauth"


def aars(name):
    path = os.path.join(T, name)
    return [p for p in open(path).read().strip().split(os.pathsep) if p] if os.path.exists(path) else []


def unpack(aar, classes_dir):
    name = os.path.basename(aar)[:-4]
    out = os.path.join(T, "aar", name)
    if not os.path.isdir(out):
        zipfile.ZipFile(aar).extractall(out)
    for jar in [os.path.join(out, "classes.jar")] + sorted(glob.glob(os.path.join(out, "libs", "*.jar"))):
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as z:
                z.extractall(classes_dir, [n for n in z.namelist() if n.endswith(".class")])
    return out


def package_of(manifest):
    return re.search(r'package="([^"]+)"', open(manifest).read()).group(1)


def rewrite_res(src, dst):
    """Copies one library's res/ and rewrites what aapt v1 with framework-res 29 refuses."""
    shutil.rmtree(dst, ignore_errors=True)
    shutil.copytree(src, dst)
    files = glob.glob(os.path.join(dst, "*", "*.xml"))
    texts = {f: open(f, encoding="utf-8").read() for f in files}
    macros = {}
    for f, t in texts.items():
        for m in re.finditer(r'<macro name="([^"]+)">([^<]*)</macro>', t):
            macros[m.group(1)] = m.group(2).strip()
    declared, created = set(), []
    for f, t in texts.items():
        declared.update(re.findall(r'<item[^>]*type="id"[^>]*name="([^"]+)"', t))
        declared.update(re.findall(r'<item[^>]*name="([^"]+)"[^>]*type="id"', t))
        declared.update(re.findall(r'<id name="([^"]+)"', t))
        created += re.findall(r'@\+id/([A-Za-z0-9_.]+)', t)
    for f, t in texts.items():
        t = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", t)
        for _ in range(3):
            t = re.sub(r'@macro/([A-Za-z0-9_.]+)', lambda m: macros.get(m.group(1), m.group(0)), t)
        t = re.sub(r'<dimen name="([^"]+)">([-0-9.]+%)</dimen>',
                   r'<item name="\1" type="dimen" format="fraction">\2</item>', t)
        t = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', t)
        t = re.sub(r'<attr format="[^"]*" (name="android:[^"]+")', r'<attr \1', t)
        t = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r'\1', t)
        t = t.replace('android:lStar', 'lStar')
        if t != texts[f]:
            open(f, "w", encoding="utf-8").write(t)
    if any('lStar' in t for t in texts.values()) and not any('<attr name="lStar"' in t for t in texts.values()):
        created_attr = '<attr name="lStar" format="float"/>'
    else:
        created_attr = ""
    ids = sorted(set(created) - declared)
    if ids or created_attr:
        os.makedirs(os.path.join(dst, "values"), exist_ok=True)
        with open(os.path.join(dst, "values", "zz_build_ids.xml"), "w") as out:
            out.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n' + created_attr + "\n")
            out.writelines('  <item type="id" name="%s"/>\n' % i for i in ids)
            out.write("</resources>\n")


def merge_manifests(app, libs, out):
    """Adds the libraries' permissions and application children (meta-data, services, providers,
    receivers, activities) to the app's manifest; same-named components get their children merged."""
    import xml.etree.ElementTree as ET
    ET.register_namespace("android", ANDROID)
    ET.register_namespace("tools", "http://schemas.android.com/tools")
    name = "{%s}name" % ANDROID
    root = ET.parse(app).getroot()
    application = root.find("application")
    known = {(e.tag, e.get(name)): e for e in application}
    perms = {e.get(name) for e in root.findall("uses-permission")}
    for lib in libs:
        text = open(lib, encoding="utf-8").read().replace("${applicationId}", APP_PACKAGE)
        lroot = ET.fromstring(text)
        for p in lroot.findall("uses-permission"):
            if p.get(name) not in perms:
                perms.add(p.get(name))
                root.insert(0, p)
        lapp = lroot.find("application")
        if lapp is None:
            continue
        for e in lapp:
            if any(k.startswith("{http://schemas.android.com/tools}") and k.endswith("node") for k in e.attrib):
                continue
            key = (e.tag, e.get(name))
            if key in known:
                have = {(c.tag, c.get(name)) for c in known[key]}
                known[key].extend(c for c in e if (c.tag, c.get(name)) not in have)
            else:
                known[key] = e
                application.append(e)
    ET.ElementTree(root).write(out, encoding="utf-8", xml_declaration=True)


def symbols(rtxt):
    table = {}
    for line in open(rtxt):
        parts = line.split(None, 3)
        if len(parts) == 4:
            table[(parts[1], parts[2])] = (parts[0], parts[3].strip())
    return table


def write_r(package, names, app_table, gen):
    classes = {}
    for kind, typ, name in names:
        # android:lStar became the local attr lStar (rewrite_res), so its styleable index did too
        if (typ, name) not in app_table:
            name_in_app = name.replace("_android_lStar", "_lStar")
            if (typ, name_in_app) in app_table:
                app_table[(typ, name)] = app_table[(typ, name_in_app)]
        if (typ, name) in app_table:
            kind, value = app_table[(typ, name)]
            classes.setdefault(typ, []).append("    public static final %s %s = %s;\n" % (kind, name, value))
    path = os.path.join(gen, *package.split("."), "R.java")
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "w") as out:
        out.write("package %s;\n\npublic final class R {\n" % package)
        for typ, fields in sorted(classes.items()):
            out.write("  public static final class %s {\n" % typ + "".join(fields) + "  }\n")
        out.write("}\n")


def main():
    if not shutil.which("aapt") or not os.path.exists(FRAMEWORK):
        subprocess.run("apt-get update -qq && apt-get install -y -qq aapt android-framework-res", shell=True, check=True)
    classes, test_classes = os.path.join(T, "classes"), os.path.join(T, "test-classes")
    main_aars = aars("aars.txt")
    test_only = [a for a in aars("aars-test.txt") if a not in main_aars]
    unpacked = [unpack(a, classes) for a in main_aars]
    for a in test_only:
        unpack(a, test_classes)

    res_dirs, manifests, libs = [], [], []
    for d in unpacked:
        manifest = os.path.join(d, "AndroidManifest.xml")
        manifests.append(manifest)
        if os.path.isdir(os.path.join(d, "res")) and os.listdir(os.path.join(d, "res")):
            dst = os.path.join(T, "aar-res", os.path.basename(d))
            rewrite_res(os.path.join(d, "res"), dst)
            res_dirs.append(dst)
        if os.path.exists(os.path.join(d, "R.txt")):
            libs.append((package_of(manifest), os.path.join(d, "R.txt")))

    merged = os.path.join(T, "AndroidManifest.xml")
    merge_manifests("src/main/AndroidManifest.xml", manifests, merged)
    gen, symdir = os.path.join(T, "generated-sources", "r"), os.path.join(T, "symbols")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    os.makedirs(symdir, exist_ok=True)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors", "--max-res-version", "30",
           "-M", merged, "-I", FRAMEWORK, "-S", "src/main/res"]
    for d in res_dirs:
        cmd += ["-S", d]
    cmd += ["-A", "src/main/assets"] if os.path.isdir("src/main/assets") else []
    cmd += ["-J", gen, "-F", os.path.join(T, "resources.ap_"), "--output-text-symbols", symdir]
    subprocess.run(cmd, check=True)

    app_table = symbols(os.path.join(symdir, "R.txt"))
    for package, rtxt in libs:
        if package != APP_PACKAGE:
            write_r(package, [(k, t, n) for (t, n), (k, _) in symbols(rtxt).items()], app_table, gen)

    config = os.path.join(test_classes, "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as out:
        out.write("android_resource_apk=%s\n" % os.path.abspath(os.path.join(T, "resources.ap_")))
        out.write("android_merged_manifest=%s\n" % os.path.abspath(merged))
        out.write("android_custom_package=%s\n" % APP_PACKAGE)


if __name__ == "__main__":
    sys.exit(main())
