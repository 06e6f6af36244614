#!/usr/bin/env python3
"""Build step run by Maven in generate-sources (see BUILD notes in README.md).

Puts the classes of the AndroidX/Sentry AARs on the class paths, links src/main/res with Debian's aapt2 so
that every resource keeps the id of the given R.java (the build fails when one differs), generates the
libraries' R classes and writes Robolectric's test_config.properties.
"""
import glob
import os
import re
import subprocess
import sys
import zipfile

FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
PACKAGE = 'eco.shift.camera'

base = os.path.abspath(sys.argv[1])
target = os.path.join(base, 'target')
work = os.path.join(target, 'aapt')
gen = os.path.join(target, 'generated-sources', 'r')
res = os.path.join(base, 'src', 'main', 'res')
assets = os.path.join(base, 'src', 'main', 'assets')
manifest = os.path.join(base, 'src', 'main', 'AndroidManifest.xml')
given_r = os.path.join(base, 'src', 'main', 'java', 'eco', 'shift', 'camera', 'R.java')


def run(*args):
    result = subprocess.run(args, capture_output=True, text=True)
    if result.returncode != 0:
        sys.exit('failed: %s\n%s%s' % (' '.join(args), result.stdout, result.stderr))
    return result.stdout


def unpack_classes(aar_dir, out_dir):
    os.makedirs(out_dir, exist_ok=True)
    for aar in sorted(glob.glob(os.path.join(aar_dir, '*.aar'))):
        with zipfile.ZipFile(aar) as z:
            for name in z.namelist():
                if name == 'classes.jar' or (name.startswith('libs/') and name.endswith('.jar')):
                    jar_path = os.path.join(work, 'jars', os.path.basename(aar) + '-' + name.replace('/', '_'))
                    os.makedirs(os.path.dirname(jar_path), exist_ok=True)
                    with open(jar_path, 'wb') as f:
                        f.write(z.read(name))
                    with zipfile.ZipFile(jar_path) as jar:
                        for entry in jar.namelist():
                            if entry.endswith('.class'):
                                jar.extract(entry, out_dir)


def compile_libraries():
    """Compiles each AAR's res/ and returns the zips and the packages that have an R."""
    zips, packages = [], []
    for aar in sorted(glob.glob(os.path.join(target, 'aars', 'main', '*.aar'))):
        name = os.path.basename(aar)[:-4]
        out = os.path.join(work, 'lib', name)
        with zipfile.ZipFile(aar) as z:
            names = z.namelist()
            r_txt = z.read('R.txt').decode() if 'R.txt' in names else ''
            package = re.search(r'package="([^"]+)"', z.read('AndroidManifest.xml').decode()).group(1)
            if r_txt.strip():
                packages.append(package)
            if not any(n.startswith('res/') and not n.endswith('/') for n in names):
                continue
            zip_path = out + '.zip'
            if not os.path.exists(zip_path):
                z.extractall(out, [n for n in names if n.startswith('res/')])
                run('aapt2', 'compile', '--dir', os.path.join(out, 'res'), '-o', zip_path)
            zips.append(zip_path)
    return zips, packages


def lstar_shim():
    """API 29's framework-res lacks android:attr/lStar, which androidx.core 1.9.0 uses."""
    out = os.path.join(work, 'lstar.apk')
    if os.path.exists(out):
        return out
    shim = os.path.join(work, 'lstar')
    os.makedirs(os.path.join(shim, 'values'), exist_ok=True)
    with open(os.path.join(shim, 'values', 'public.xml'), 'w') as f:
        f.write('<resources><attr name="lStar" format="float"/>'
                '<public type="attr" name="lStar" id="0x01010647"/></resources>\n')
    with open(os.path.join(work, 'lstar-manifest.xml'), 'w') as f:
        f.write('<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n')
    run('aapt2', 'compile', '--dir', shim, '-o', os.path.join(work, 'lstar.zip'))
    run('aapt2', 'link', '-x', '--manifest', os.path.join(work, 'lstar-manifest.xml'),
        os.path.join(work, 'lstar.zip'), '-o', out)
    return out


def given_ids():
    ids, kind = {}, None
    for line in open(given_r):
        m = re.search(r'class (\w+) \{', line)
        if m:
            kind = m.group(1)
        m = re.search(r'static int (\w+) = (-?\d+);', line)
        if m and kind != 'styleable':
            ids[(kind, m.group(1))] = int(m.group(2)) & 0xffffffff
    return ids


def link(lib_zips, packages, shim, extra):
    cmd = ['aapt2', 'link', '-I', FRAMEWORK, '-I', shim, '--manifest', manifest, '--auto-add-overlay',
           '--non-final-ids', '-o', os.path.join(target, 'resources.ap_')]
    for z in lib_zips:
        cmd += ['-R', z]
    cmd += ['-R', os.path.join(work, 'app.zip')]
    if os.path.isdir(assets):
        cmd += ['-A', assets]
    if packages:
        cmd += ['--extra-packages', ':'.join(packages)]
    run(*(cmd + extra))


def main():
    os.makedirs(work, exist_ok=True)
    unpack_classes(os.path.join(target, 'aars', 'main'), os.path.join(target, 'classes'))
    unpack_classes(os.path.join(target, 'aars', 'test'), os.path.join(target, 'test-classes'))

    lib_zips, packages = compile_libraries()
    shim = lstar_shim()
    run('aapt2', 'compile', '--dir', res, '-o', os.path.join(work, 'app.zip'))

    # First link to learn the real names (Theme.Camera for R.java's Theme_Camera), then link with R.java's ids.
    emitted = os.path.join(work, 'emitted-ids.txt')
    link(lib_zips, packages, shim, ['--emit-ids', emitted])
    ids = given_ids()
    stable = []
    for line in open(emitted):
        m = re.match(r'[\w.]+:(\w+)/(\S+) = 0x', line)
        if m and (m.group(1), re.sub(r'[.\-]', '_', m.group(2))) in ids:
            number = ids[(m.group(1), re.sub(r'[.\-]', '_', m.group(2)))]
            stable.append('%s:%s/%s = 0x%08x' % (PACKAGE, m.group(1), m.group(2), number))
    stable_file = os.path.join(work, 'stable-ids.txt')
    with open(stable_file, 'w') as f:
        f.write('\n'.join(stable) + '\n')
    if os.path.isdir(gen):
        for old in glob.glob(os.path.join(gen, '**', 'R.java'), recursive=True):
            os.remove(old)
    link(lib_zips, packages, shim, ['--stable-ids', stable_file, '--java', gen])

    # The given R.java stays the app's only R: check the link against it, then drop the generated one.
    generated = os.path.join(gen, *PACKAGE.split('.'), 'R.java')
    kind, wrong = None, []
    for line in open(generated):
        m = re.search(r'class (\w+) \{', line)
        if m:
            kind = m.group(1)
        m = re.search(r'static int (\w+)\s*=\s*(0x[0-9a-f]+);', line)
        if m and (kind, m.group(1)) in ids and ids[(kind, m.group(1))] != int(m.group(2), 16):
            wrong.append('%s/%s: linked %s, R.java 0x%08x' % (kind, m.group(1), m.group(2), ids[(kind, m.group(1))]))
    if wrong:
        sys.exit('resource ids differ from R.java:\n' + '\n'.join(wrong))
    os.remove(generated)

    config = os.path.join(target, 'test-classes', 'com', 'android', 'tools')
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, 'test_config.properties'), 'w') as f:
        f.write('android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n'
                % (manifest, os.path.join(target, 'resources.ap_'), PACKAGE))


main()
