#!/usr/bin/env python3
"""Android side of the Maven build (generate-sources): unpacks the AARs that
dependency:build-classpath listed, runs Debian's aapt over the app's and the AARs'
resources, checks the app's ids against the checked-in R.java and writes the class
paths that the pom reads back. Usage: android.py BASEDIR TARGET FRAMEWORK_APK"""
import os, re, shutil, subprocess, sys, zipfile

base, target, framework = sys.argv[1:4]

work = os.path.join(target, 'android')
aars = os.path.join(work, 'aar')
os.makedirs(aars, exist_ok=True)


def unpack(path):
    """The jars of one AAR, unpacked once; its res/ and package go to `libraries`."""
    name = os.path.basename(path)[:-4]
    out = os.path.join(aars, name)
    if not os.path.isdir(out):
        with zipfile.ZipFile(path) as archive:
            archive.extractall(out + '.tmp')
        os.rename(out + '.tmp', out)
    libraries[name] = out
    jars = [os.path.join(out, 'classes.jar')] if os.path.exists(os.path.join(out, 'classes.jar')) else []
    libs = os.path.join(out, 'libs')
    if os.path.isdir(libs):
        jars += [os.path.join(libs, j) for j in sorted(os.listdir(libs)) if j.endswith('.jar')]
    return jars


def classpath(listing):
    # build-classpath writes no trailing newline: split keeps the last entry.
    entries = [e for e in open(listing).read().strip().split(os.pathsep) if e]
    jars = []
    for entry in entries:
        jars += unpack(entry) if entry.endswith('.aar') else [entry]
    return jars


libraries = {}
main = classpath(os.path.join(work, 'main.classpath'))
test = classpath(os.path.join(work, 'test.classpath'))

# aapt 1 reads neither <id name="x"/> in values nor API 31's android:lStar.
resources, packages = [], []
for name, out in sorted(libraries.items()):
    res = os.path.join(out, 'res')
    manifest = os.path.join(out, 'AndroidManifest.xml')
    if not os.path.isdir(res) or not os.listdir(res):
        continue
    copy = os.path.join(work, 'res', name)
    if not os.path.isdir(copy):
        shutil.copytree(res, copy + '.tmp')
        for folder, _, files in os.walk(copy + '.tmp'):
            for file in files:
                if not file.endswith('.xml') or '/values' not in folder:
                    continue
                path = os.path.join(folder, file)
                text = open(path, encoding='utf-8').read()
                text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
                text = re.sub(r'<id name="([^"]+)">\s*</id>', r'<item type="id" name="\1"/>', text)
                text = '\n'.join(l for l in text.split('\n') if 'android:lStar' not in l)
                open(path, 'w', encoding='utf-8').write(text)
        os.rename(copy + '.tmp', copy)
    resources += ['-S', copy]
    package = re.search(r'package="([^"]+)"', open(manifest, encoding='utf-8').read()).group(1)
    if package != 'ru.selrira.mobile' and package not in packages:
        packages.append(package)

# The real manifest goes into the apk, less the attributes newer than framework-res (API 29).
manifest_dir = os.path.join(work, 'manifest')
os.makedirs(manifest_dir, exist_ok=True)
manifest = open(os.path.join(base, 'src/main/AndroidManifest.xml'), encoding='utf-8').read()
manifest = re.sub(r'\s+android:dataExtractionRules="[^"]*"', '', manifest)
open(os.path.join(manifest_dir, 'AndroidManifest.xml'), 'w', encoding='utf-8').write(manifest)

generated = os.path.join(target, 'generated-sources', 'android-r')
shutil.rmtree(generated, ignore_errors=True)
os.makedirs(generated)
apk = os.path.join(work, 'resources.ap_')
command = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', os.path.join(manifest_dir, 'AndroidManifest.xml'),
           '-I', framework, '-S', os.path.join(base, 'src/main/res')] + resources + [
           '-J', generated, '--extra-packages', ':'.join(packages), '-F', apk]
assets = os.path.join(base, 'src/main/assets')
if os.path.isdir(assets):
    command += ['-A', assets]
subprocess.run(command, check=True)

# The checked-in R.java is what the code compiles against: aapt's ids must match it.
def ids(path):
    found, kind = {}, None
    for line in open(path, encoding='utf-8'):
        m = re.search(r'class (\w+)', line)
        if m:
            kind = m.group(1)
        m = re.search(r'int (\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+);', line)
        if m:
            found[(kind, m.group(1))] = int(m.group(2), 0)
    return found

app_r = os.path.join(generated, 'ru/selrira/mobile/R.java')
wanted, made = ids(os.path.join(base, 'src/main/java/ru/selrira/mobile/R.java')), ids(app_r)
wrong = {k: (v, made.get(k)) for k, v in wanted.items() if made.get(k) != v}
if wrong:
    sys.exit('aapt ids differ from R.java (want, got): %s' % wrong)
os.remove(app_r)

with open(os.path.join(work, 'classpath.properties'), 'w') as out:
    out.write('android.main.classpath=%s\n' % os.pathsep.join(main).replace('\\', '/'))
    out.write('android.test.classpath=%s\n' % os.pathsep.join(test).replace('\\', '/'))
    aar_jars = [j for j in test if j.startswith(aars)]
    out.write('android.test.elements=%s\n' % ','.join(aar_jars))
