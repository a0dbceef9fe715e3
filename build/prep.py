#!/usr/bin/env python3
"""Readies the Android libraries for a plain Maven build, as Android's Gradle plugin would.

androidx and Google libraries ship as AARs whose POMs name AAR dependencies without a type,
and Maven puts no AAR on a class path. This script resolves the pom.xml's Android dependencies
(the highest requested version wins, as in Gradle), installs each one into the local Maven
repository as a plain jar (an AAR's classes.jar with its libs/*.jar) with a POM that pins every
dependency to the resolved version, and links the app's and the libraries' resources with
Debian's aapt into the resource apk and the library R classes that Robolectric and the app use.
"""
import os, re, shutil, subprocess, sys, tempfile, zipfile
import xml.etree.ElementTree as ET

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
M2 = os.path.expanduser("~/.m2/repository")
CACHE = os.path.expanduser("~/.m2/android-originals")
OUT = os.path.join(ROOT, "target", "android")
GEN = os.path.join(ROOT, "target", "generated-sources", "r")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
NS = {"m": "http://maven.apache.org/POM/4.0.0"}
ANDROID_GROUPS = ("androidx.", "com.google.android.", "com.google.firebase")


def is_android(group):
    return group.startswith(ANDROID_GROUPS)


def version_key(v):
    parts = []
    for p in re.split(r"[.\-]", v):
        if p.isdigit():
            parts.append((2, int(p), ""))
        else:
            # A qualifier (alpha, beta, rc) sorts below the release it precedes.
            parts.append((0 if re.match(r"(alpha|beta|rc|m)\d*$", p.lower()) else 1, 0, p))
    return parts + [(1, 0, "")]


def path_of(cache, g, a, v, ext):
    return os.path.join(cache, *g.split("."), a, v, f"{a}-{v}.{ext}")


def text(el, tag):
    found = el.find(f"m:{tag}", NS)
    return found.text.strip() if found is not None and found.text else None


def fetch(coords, ext):
    """Downloads g:a:v artifacts of one extension in one Maven run; returns nothing, check files."""
    missing = [c for c in coords if not os.path.exists(path_of(CACHE, *c, ext))]
    if not missing:
        return
    deps = "".join(
        f"<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>"
        f"<type>{ext}</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId>"
        f"</exclusion></exclusions></dependency>" for g, a, v in missing)
    with tempfile.TemporaryDirectory() as tmp:
        with open(os.path.join(tmp, "pom.xml"), "w") as f:
            f.write("<project xmlns='http://maven.apache.org/POM/4.0.0'><modelVersion>4.0.0</modelVersion>"
                    "<groupId>prep</groupId><artifactId>prep</artifactId><version>1</version>"
                    f"<dependencies>{deps}</dependencies></project>")
        subprocess.run(["mvn", "-q", "-B", f"-Dmaven.repo.local={CACHE}", "-f", os.path.join(tmp, "pom.xml"),
                        "dependency:resolve"], stdout=subprocess.DEVNULL, stderr=subprocess.DEVNULL)


def pom_dependencies(pom_file):
    root = ET.parse(pom_file).getroot()
    version = text(root, "version") or text(root.find("m:parent", NS), "version")
    deps = []
    for d in root.findall("m:dependencies/m:dependency", NS):
        scope = text(d, "scope") or "compile"
        if scope not in ("compile", "runtime") or text(d, "optional") == "true":
            continue
        v = (text(d, "version") or "").replace("${project.version}", version or "")
        deps.append((text(d, "groupId"), text(d, "artifactId"), v.strip("[]"), scope))
    return text(root, "packaging") or "jar", deps


def roots():
    pom = ET.parse(os.path.join(ROOT, "pom.xml")).getroot()
    props = {p.tag.split("}")[1]: p.text for p in pom.find("m:properties", NS)}
    version = lambda d: re.sub(r"\$\{([^}]+)\}", lambda m: props[m.group(1)], text(d, "version"))
    return [(text(d, "groupId"), text(d, "artifactId"), version(d))
            for d in pom.iter("{http://maven.apache.org/POM/4.0.0}dependency") if is_android(text(d, "groupId"))]


def resolve():
    """Breadth first over the Android libraries; the highest version asked for wins, and each
    androidx group is kept in step at its highest version where that version is published."""
    chosen, info, queue = {}, {}, roots()
    for g, a, v in queue:
        chosen[(g, a)] = v
    while queue:
        while queue:
            fetch(queue, "pom")
            next_queue = []
            for g, a, v in queue:
                if chosen[(g, a)] != v:
                    continue
                packaging, deps = pom_dependencies(path_of(CACHE, g, a, v, "pom"))
                info[(g, a)] = (packaging, deps)
                for dg, da, dv, _ in deps:
                    old = chosen.get((dg, da))
                    if old is None or version_key(dv) > version_key(old):
                        chosen[(dg, da)] = dv
                        if is_android(dg):
                            next_queue.append((dg, da, dv))
            queue = list(dict.fromkeys(next_queue))
        top = {}
        for (g, a), v in chosen.items():
            if g.startswith("androidx.") and version_key(v) > version_key(top.get(g, "0")):
                top[g] = v
        behind = [(g, a, top[g]) for (g, a), v in chosen.items() if g in top and v != top[g]]
        fetch(behind, "pom")
        queue = [c for c in behind if os.path.exists(path_of(CACHE, *c, "pom"))]
        for g, a, v in queue:
            chosen[(g, a)] = v
    return chosen, info


def install(chosen, info):
    android = [(g, a, chosen[(g, a)]) for (g, a) in info]
    fetch([c for c in android if info[c[:2]][0] == "aar"], "aar")
    fetch([c for c in android if info[c[:2]][0] != "aar"], "jar")
    extracted = []
    for g, a, v in android:
        target = path_of(M2, g, a, v, "jar")
        os.makedirs(os.path.dirname(target), exist_ok=True)
        aar = path_of(CACHE, g, a, v, "aar")
        if os.path.exists(aar):
            unpacked = os.path.join(OUT, "aars", f"{g}-{a}-{v}")
            if not os.path.isdir(unpacked):
                with zipfile.ZipFile(aar) as z:
                    z.extractall(unpacked)
            extracted.append(unpacked)
            merge_jars([os.path.join(unpacked, "classes.jar")] + sorted(
                os.path.join(unpacked, "libs", j) for j in os.listdir(os.path.join(unpacked, "libs"))
                if j.endswith(".jar")) if os.path.isdir(os.path.join(unpacked, "libs")) else
                [os.path.join(unpacked, "classes.jar")], target)
        elif os.path.exists(path_of(CACHE, g, a, v, "jar")):
            shutil.copy(path_of(CACHE, g, a, v, "jar"), target)
        else:
            merge_jars([], target)  # A Kotlin multiplatform root publishes no artifact of its own.
        deps = "".join(
            f"<dependency><groupId>{dg}</groupId><artifactId>{da}</artifactId>"
            f"<version>{chosen[(dg, da)]}</version><scope>{scope}</scope></dependency>"
            for dg, da, _, scope in info[(g, a)][1])
        with open(path_of(M2, g, a, v, "pom"), "w") as f:
            f.write("<project xmlns='http://maven.apache.org/POM/4.0.0'><modelVersion>4.0.0</modelVersion>"
                    f"<groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>"
                    f"<dependencies>{deps}</dependencies></project>")
    return extracted


def merge_jars(jars, target):
    seen = set()
    with zipfile.ZipFile(target + ".tmp", "w", zipfile.ZIP_DEFLATED) as out:
        for jar in jars:
            if not os.path.exists(jar):
                continue
            with zipfile.ZipFile(jar) as z:
                for entry in z.infolist():
                    if entry.filename not in seen:
                        seen.add(entry.filename)
                        out.writestr(entry, z.read(entry.filename))
    os.replace(target + ".tmp", target)


def link_resources(extracted):
    """One aapt run over the app's and every library's resources, as Android's build links them."""
    res_dirs, packages = [], []
    for unpacked in extracted:
        manifest = ET.parse(os.path.join(unpacked, "AndroidManifest.xml")).getroot()
        packages.append(manifest.get("package"))
        res = os.path.join(unpacked, "res")
        if os.path.isdir(res) and os.listdir(res):
            patched = os.path.join(OUT, "res", os.path.basename(unpacked))
            shutil.rmtree(patched, ignore_errors=True)
            shutil.copytree(res, patched)
            patch_for_aapt(patched)
            res_dirs += ["-S", patched]
    shutil.rmtree(GEN, ignore_errors=True)
    os.makedirs(GEN)
    os.makedirs(os.path.join(OUT, "assets"), exist_ok=True)
    # API 29's framework-res, which Debian's aapt links against, lacks android:dataExtractionRules.
    with open(os.path.join(ROOT, "src/main/AndroidManifest.xml"), encoding="utf-8") as f:
        manifest = re.sub(r"\s*android:dataExtractionRules=\"[^\"]*\"", "", f.read())
    with open(os.path.join(OUT, "AndroidManifest.xml"), "w", encoding="utf-8") as f:
        f.write(manifest)
    subprocess.run(["aapt", "package", "-f", "-m", "--auto-add-overlay",
                    "-M", os.path.join(OUT, "AndroidManifest.xml"),
                    "-S", os.path.join(ROOT, "src/main/res"), *res_dirs, "-I", FRAMEWORK,
                    "-J", GEN, "-F", os.path.join(OUT, "resources.ap_"),
                    "--extra-packages", ":".join(sorted(set(packages)))], check=True)
    # The app's own R is the project's R.java, whose ids res/values/public.xml pins.
    os.remove(os.path.join(GEN, "sbs/bluetech/lostguard/R.java"))
    core_r = os.path.join(GEN, "androidx/core/R.java")
    with open(core_r) as f:
        source = f.read()
    if "ColorStateListItem_android_lStar" not in source:
        index = re.search(r"int ColorStateListItem_lStar\s*=\s*(\w+);", source).group(1)
        source = source.replace("public static final int ColorStateListItem_lStar",
                                f"public static final int ColorStateListItem_android_lStar={index};\n"
                                "public static final int ColorStateListItem_lStar", 1)
        with open(core_r, "w") as f:
            f.write(source)
    config = os.path.join(OUT, "config", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write(f"android_resource_apk={OUT}/resources.ap_\n"
                f"android_merged_manifest={ROOT}/src/main/AndroidManifest.xml\n"
                f"android_merged_assets={OUT}/assets\n"
                "android_custom_package=sbs.bluetech.lostguard\n")


def patch_for_aapt(res):
    """Debian's aapt predates `<id name=.../>` in values files and the android:lStar attribute."""
    for folder, _, files in os.walk(res):
        for name in files:
            if not name.endswith(".xml"):
                continue
            path = os.path.join(folder, name)
            with open(path, encoding="utf-8") as f:
                source = f.read()
            patched = re.sub(r"<id name=\"([^\"]+)\"\s*/>", r'<item type="id" name="\1"/>', source)
            patched = re.sub(r"\s*android:lStar=\"[^\"]*\"", "", patched)
            patched = re.sub(r"\s*<attr name=\"android:lStar\"\s*/>", "", patched)
            if patched != source:
                with open(path, "w", encoding="utf-8") as f:
                    f.write(patched)


if __name__ == "__main__":
    chosen, info = resolve()
    link_resources(install(chosen, info))
    print(f"prep: {len(info)} Android libraries installed, resources linked into {OUT}", file=sys.stderr)
