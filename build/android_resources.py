#!/usr/bin/env python3
"""Android resource step of the Maven build (generate-sources), run from the project root.

Maven puts no AAR on a class path, so the AARs that maven-dependency-plugin copied to
target/aars are unpacked here: their classes go to target/classes, their res/ folders are
compiled by Debian's aapt together with src/main/res into target/resources.ap_, and R.java is
generated (with final ids) for the app and for every library package. Robolectric finds the
result through com/android/tools/test_config.properties.
"""
import glob, os, re, shutil, subprocess, sys, zipfile

ROOT = os.getcwd()
TARGET = os.path.join(ROOT, "target")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
MANIFEST = os.path.join(ROOT, "src/main/AndroidManifest.xml")
APP_PACKAGE = "com.weldalin.rythmapp"
# Packages whose code imports the app's R under another name.
EXTRA_PACKAGES = ["org.videoplus.musicvideo.slideshowtemp"]
# Pre-AndroidX support AARs whose classes alone are needed (arouter-api calls
# android.support.v4.app.ActivityCompat); their resources are androidx core's under the old names.
CLASSES_ONLY = ("support-compat-", "support-fragment-")


def fix_res(src, dst):
    """Copies an AAR's res/ with the three edits that aapt v1 needs."""
    shutil.rmtree(dst, ignore_errors=True)
    shutil.copytree(src, dst)
    for path in glob.glob(os.path.join(dst, "*", "*.xml")):
        folder = os.path.basename(os.path.dirname(path))
        with open(path, encoding="utf-8") as f:
            text = f.read()
        if folder.startswith("values"):
            text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
            text = re.sub(r'<id name="([^"]+)"\s*>\s*</id>', r'<item type="id" name="\1"/>', text)
            text = re.sub(r'(<attr[^>]*name="android:[^"]+"[^>]*?)\s+format="[^"]*"', r"\1", text)
            text = re.sub(r'(<attr[^>]*?)\s+format="[^"]*"([^>]*name="android:[^"]+")', r"\1\2", text)
        elif folder.startswith("layout"):
            text = text.replace('"@id/', '"@+id/')
        with open(path, "w", encoding="utf-8") as f:
            f.write(text)


def unpack_aars():
    classes = os.path.join(TARGET, "classes")
    os.makedirs(classes, exist_ok=True)
    res_dirs, packages = [], []
    for aar in sorted(glob.glob(os.path.join(TARGET, "aars", "*.aar"))):
        name = os.path.basename(aar)[:-4]
        out = os.path.join(TARGET, "aar", name)
        if not os.path.isdir(out):
            with zipfile.ZipFile(aar) as z:
                z.extractall(out)
            for jar in [os.path.join(out, "classes.jar")] + glob.glob(os.path.join(out, "libs", "*.jar")):
                if os.path.isfile(jar):
                    with zipfile.ZipFile(jar) as z:
                        for entry in z.namelist():
                            if not entry.startswith("META-INF/") and not entry.endswith("/"):
                                z.extract(entry, classes)
            if os.path.isdir(os.path.join(out, "res")):
                fix_res(os.path.join(out, "res"), os.path.join(out, "res-aapt"))
        with open(os.path.join(out, "AndroidManifest.xml"), encoding="utf-8") as f:
            package = re.search(r'package="([^"]+)"', f.read()).group(1)
        if name.startswith(CLASSES_ONLY):
            continue
        if os.path.isdir(os.path.join(out, "res-aapt")):
            res_dirs.append(os.path.join(out, "res-aapt"))
        r_txt = os.path.join(out, "R.txt")
        if os.path.isfile(r_txt) and os.path.getsize(r_txt) > 0:
            packages.append(package)
    return res_dirs, packages


def drop_hand_written_r(gen):
    """A first-commit R$x.java is the nested class R.x of its package: drop that class from the
    generated R of the same package, or javac stops with "duplicate class"."""
    for hand in glob.glob(os.path.join(ROOT, "src/main/java/**/R$*.java"), recursive=True):
        rel = os.path.relpath(os.path.dirname(hand), os.path.join(ROOT, "src/main/java"))
        nested = os.path.basename(hand)[2:-5]
        r_java = os.path.join(gen, rel, "R.java")
        if not os.path.isfile(r_java):
            continue
        with open(r_java, encoding="utf-8") as f:
            text = f.read()
        text = re.sub(r"    public static final class %s \{.*?\n    \}\n" % re.escape(nested), "", text,
                      flags=re.S)
        with open(r_java, "w", encoding="utf-8") as f:
            f.write(text)


def main():
    res_dirs, packages = unpack_aars()
    gen = os.path.join(TARGET, "generated-sources", "r")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    extra = sorted(set(packages + EXTRA_PACKAGES) - {APP_PACKAGE})
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", MANIFEST,
           "-I", FRAMEWORK, "-J", gen, "-F", os.path.join(TARGET, "resources.ap_"),
           "-S", os.path.join(ROOT, "src/main/res")]
    for res in res_dirs:
        cmd += ["-S", res]
    if os.path.isdir(os.path.join(ROOT, "src/main/assets")):
        cmd += ["-A", os.path.join(ROOT, "src/main/assets")]
    cmd += ["--extra-packages", ":".join(extra)]
    result = subprocess.run(cmd, capture_output=True, text=True)
    if result.returncode != 0:
        sys.stderr.write(result.stdout + result.stderr)
        sys.exit(result.returncode)
    drop_hand_written_r(gen)
    config = os.path.join(TARGET, "classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n"
                % (MANIFEST, os.path.join(TARGET, "resources.ap_"), APP_PACKAGE))


if __name__ == "__main__":
    main()
