#!/usr/bin/env python3
"""Build step run by Maven (exec-maven-plugin) in generate-sources.

Unpacks the AARs that maven-dependency-plugin copied to target/aars: their classes go into
target/classes (test-only AARs into target/test-classes), their resources are rewritten where
AAPT1 cannot read them, then aapt links them with src/main/res into
target/resources.ap_, adds src/main/assets to it, and writes R for the app and for every library
package.
"""
import glob
import os
import re
import shutil
import subprocess
import sys
import zipfile

TEST_ONLY = ("monitor-",)


def fix_values(text):
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<id name="([^"]+)"\s*>\s*</id>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r'\1', text)
    text = re.sub(r'<attr format="[^"]*"\s+(name="android:[^"]+")', r'<attr \1', text)
    text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>',
                  r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
    return text


def fix_res(res):
    for folder in glob.glob(os.path.join(res, "*")):
        version = re.search(r"-v(\d+)$", os.path.basename(folder))
        if version and int(version.group(1)) >= 30:
            shutil.rmtree(folder)
            continue
        layout = os.path.basename(folder).startswith("layout")
        for path in glob.glob(os.path.join(folder, "*.xml")):
            with open(path, encoding="utf-8") as f:
                text = f.read()
            fixed = fix_values(text)
            if layout:
                fixed = fixed.replace('"@id/', '"@+id/')
            if fixed != text:
                with open(path, "w", encoding="utf-8") as f:
                    f.write(fixed)


def unpack_jar(jar, into):
    with zipfile.ZipFile(jar) as z:
        for name in z.namelist():
            if name.endswith(".class"):
                z.extract(name, into)


def main():
    target, android_jar = sys.argv[1], sys.argv[2]
    base = os.path.dirname(target)
    classes = os.path.join(target, "classes")
    test_classes = os.path.join(target, "test-classes")
    unpacked = os.path.join(target, "aar")
    for folder in (classes, unpacked):
        shutil.rmtree(folder, ignore_errors=True)
        os.makedirs(folder)
    os.makedirs(test_classes, exist_ok=True)

    res_dirs, packages = [], []
    for aar in sorted(glob.glob(os.path.join(target, "aars", "*.aar"))):
        name = os.path.basename(aar)[:-4]
        into = os.path.join(unpacked, name)
        with zipfile.ZipFile(aar) as z:
            z.extractall(into)
        out = test_classes if name.startswith(TEST_ONLY) else classes
        for jar in [os.path.join(into, "classes.jar")] + glob.glob(os.path.join(into, "libs", "*.jar")):
            if os.path.exists(jar):
                unpack_jar(jar, out)
        if name.startswith(TEST_ONLY):
            continue
        with open(os.path.join(into, "AndroidManifest.xml"), encoding="utf-8") as f:
            packages.append(re.search(r'package="([^"]+)"', f.read()).group(1))
        res = os.path.join(into, "res")
        if os.path.isdir(res) and os.listdir(res):
            fix_res(res)
            res_dirs.append(res)

    gen = os.path.join(target, "generated-sources", "r")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay",
               "-M", os.path.join(base, "src/main/AndroidManifest.xml"),
               "-S", os.path.join(base, "src/main/res")]
    for res in res_dirs:
        command += ["-S", res]
    command += ["-I", android_jar, "-J", gen,
                "--extra-packages", ":".join(sorted(set(packages))),
                "-F", os.path.join(target, "resources.ap_")]
    subprocess.run(command, check=True)

    # aapt1 refuses asset names outside ASCII (the texts are named in Han characters), so the
    # assets are added to the package here, under assets/ as aapt would put them.
    assets = os.path.join(base, "src/main/assets")
    with zipfile.ZipFile(os.path.join(target, "resources.ap_"), "a", zipfile.ZIP_DEFLATED) as apk:
        for folder, _, files in sorted(os.walk(assets)):
            for name in sorted(files):
                path = os.path.join(folder, name)
                apk.write(path, "assets/" + os.path.relpath(path, assets))


if __name__ == "__main__":
    main()
