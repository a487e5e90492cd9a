#!/usr/bin/env python3
"""Android steps of the Maven build (run by exec-maven-plugin in generate-sources).

1. target/src: src/main/java less the files named in build-excludes.txt (the build's source root).
2. The AARs (copied to target/aar, unpacked to target/aar-x): their classes go into target/classes (androidx.test's into
   target/test-classes), so that the compilers and Robolectric see them.
3. aapt (Debian's aapt 1) packages src/main/res with the libraries' res folders into
   target/resources.ap_ and writes the libraries' R files into target/generated-sources/r.
   The app's own R.java and androidx/recyclerview/R.java are the project's files, so aapt's
   copies of those are dropped; res/values/public.xml pins the table to their ids.
"""
import os, re, shutil, subprocess, sys, zipfile

BASE = os.path.abspath(os.path.dirname(os.path.dirname(__file__)))
T = os.path.join(BASE, "target")
SRC = os.path.join(BASE, "src", "main", "java")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
OWN_R_PACKAGES = {"com.obdavia.jiapu", "androidx.recyclerview"}


def excluded():
    names = []
    with open(os.path.join(BASE, "build-excludes.txt"), encoding="utf-8") as fh:
        for line in fh:
            line = line.split("#", 1)[0].strip()
            if line:
                names.append(line)
    return names


def mirror_sources():
    out = os.path.join(T, "src")
    shutil.rmtree(out, ignore_errors=True)
    skip = excluded()
    for root, _, files in os.walk(SRC):
        for f in files:
            rel = os.path.relpath(os.path.join(root, f), SRC).replace(os.sep, "/")
            if any(rel == s or (s.endswith("/") and rel.startswith(s)) for s in skip):
                continue
            dst = os.path.join(out, rel)
            os.makedirs(os.path.dirname(dst), exist_ok=True)
            shutil.copy2(os.path.join(SRC, rel), dst)


def aars():
    src, out = os.path.join(T, "aar"), os.path.join(T, "aar-x")
    dirs = []
    for n in sorted(os.listdir(src)):
        d = os.path.join(out, n[:-4])
        if not os.path.isdir(d):
            with zipfile.ZipFile(os.path.join(src, n)) as z:
                z.extractall(d)
        dirs.append(d)
    return dirs


def unpack_classes():
    for aar in aars():
        dest = os.path.join(T, "test-classes" if os.path.basename(aar).startswith("test__") else "classes")
        jars = [os.path.join(aar, "classes.jar")]
        libs = os.path.join(aar, "libs")
        if os.path.isdir(libs):
            jars += [os.path.join(libs, j) for j in os.listdir(libs) if j.endswith(".jar")]
        for jar in jars:
            if not os.path.isfile(jar):
                continue
            with zipfile.ZipFile(jar) as z:
                for name in z.namelist():
                    # Kotlin finds a library's top-level functions through META-INF/*.kotlin_module.
                    if (name.endswith(".class") and not name.startswith("META-INF/")) or name.endswith(".kotlin_module"):
                        z.extract(name, dest)


def patch_res(src, dst):
    """The edits Debian's aapt 1 needs in the libraries' res folders."""
    for folder in os.listdir(src):
        m = re.search(r"-v(\d+)", folder)
        if m and int(m.group(1)) >= 31:
            continue
        os.makedirs(os.path.join(dst, folder), exist_ok=True)
        for f in os.listdir(os.path.join(src, folder)):
            p = os.path.join(src, folder, f)
            if not f.endswith(".xml"):
                shutil.copy2(p, os.path.join(dst, folder, f))
                continue
            text = open(p, encoding="utf-8").read()
            if folder.startswith("values"):
                text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
                text = re.sub(r'<id name="([^"]+)"\s*>\s*</id>', r'<item type="id" name="\1"/>', text)
                text = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"\s*/>', r'<attr name="\1"/>', text)
                text = re.sub(r'<attr name="(android:[^"]+)" format="[^"]*"\s*/>', r'<attr name="\1"/>', text)
                text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item name="\1" type="dimen">\2</item>', text)
                text = re.sub(r'\s*<attr name="android:lStar"\s*/>', "", text)
            else:
                text = text.replace('"@id/', '"@+id/')
            open(os.path.join(dst, folder, f), "w", encoding="utf-8").write(text)


def run_aapt():
    manifest = os.path.join(BASE, "src", "main", "AndroidManifest.xml")
    res_dirs, packages = [os.path.join(BASE, "src", "main", "res")], []
    lib_res = os.path.join(T, "aar-res")
    shutil.rmtree(lib_res, ignore_errors=True)
    for aar in aars():
        name = os.path.basename(aar)
        if name.startswith("test__"):
            continue
        m = re.search(r'package="([^"]+)"', open(os.path.join(aar, "AndroidManifest.xml"), encoding="utf-8").read())
        res = os.path.join(aar, "res")
        if not os.path.isdir(res) or not os.listdir(res):
            continue
        patch_res(res, os.path.join(lib_res, name))
        res_dirs.append(os.path.join(lib_res, name))
        if m.group(1) not in OWN_R_PACKAGES:
            packages.append(m.group(1))
    gen = os.path.join(T, "generated-sources", "r")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    cmd = ["aapt", "package", "-f", "-m", "-J", gen, "-M", manifest, "-I", FRAMEWORK,
           "--auto-add-overlay", "--extra-packages", ":".join(packages),
           "-F", os.path.join(T, "resources.ap_")]
    for d in res_dirs:
        cmd += ["-S", d]
    assets = os.path.join(BASE, "src", "main", "assets")
    if os.path.isdir(assets):
        cmd += ["-A", assets]
    subprocess.run(cmd, check=True)
    for pkg in OWN_R_PACKAGES:
        r = os.path.join(gen, *pkg.split("."), "R.java")
        if os.path.exists(r):
            os.remove(r)
    # androidx.core reads ColorStateListItem_android_lStar, an attr that API 29 lacks.
    for root, _, files in os.walk(gen):
        for f in files:
            p = os.path.join(root, f)
            text = open(p, encoding="utf-8").read()
            m = re.search(r"public static final int ColorStateListItem_lStar\s*=\s*(\d+);", text)
            if m and "ColorStateListItem_android_lStar" not in text:
                text = text.replace(m.group(0), m.group(0) + "\n    public static final int ColorStateListItem_android_lStar=%s;" % m.group(1))
                open(p, "w", encoding="utf-8").write(text)


if __name__ == "__main__":
    mirror_sources()
    unpack_classes()
    run_aapt()
