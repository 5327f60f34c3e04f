#!/usr/bin/env python3
"""Build step run by Maven (generate-sources): unpacks the AAR libraries, puts their classes on the class
paths, and runs Debian's aapt on the app's res/ and the libraries' res/ to make R and target/app-resources.ap_.
Usage: prepare.py <basedir> <android-all jar> <build directory>"""
import glob, os, re, shutil, subprocess, sys, zipfile

base, android_all, target = sys.argv[1], sys.argv[2], sys.argv[3]
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'


def unpack_aars():
    main = {os.path.basename(p) for p in glob.glob(f'{target}/aar/main/*.aar')}
    done = []
    for aar in sorted(glob.glob(f'{target}/aar/all/*.aar')):
        name = os.path.basename(aar)
        kind = 'main' if name in main else 'test'
        out = f'{target}/aars/{kind}/{name[:-4]}'
        stamp = out + '.stamp'
        classes = f'{target}/classes' if kind == 'main' else f'{target}/test-classes'
        if not (os.path.exists(stamp) and os.path.isdir(classes)):
            shutil.rmtree(out, ignore_errors=True)
            zipfile.ZipFile(aar).extractall(out)
            for jar in [f'{out}/classes.jar'] + glob.glob(f'{out}/libs/*.jar'):
                if os.path.exists(jar):
                    with zipfile.ZipFile(jar) as z:
                        z.extractall(classes, [n for n in z.namelist() if not n.startswith('META-INF/')])
            if os.path.isdir(f'{out}/res'):
                rewrite_res(f'{out}/res')
            open(stamp, 'w').close()
        done.append((kind, out))
    return done


def rewrite_res(res):
    """Rewrites a library's res/ so that aapt1 accepts it."""
    macros = {}
    for path in glob.glob(f'{res}/values*/*.xml'):
        for m in re.finditer(r'<macro name="([^"]+)">(.*?)</macro>', open(path, encoding='utf-8').read(), re.S):
            macros[m.group(1)] = m.group(2).strip()
    for path in glob.glob(f'{res}/*/*.xml'):
        text = original = open(path, encoding='utf-8').read()
        text = re.sub(r'\s*<macro name="[^"]+">.*?</macro>', '', text, flags=re.S)
        text = re.sub(r'@macro/([A-Za-z0-9_.]+)', lambda m: macros[m.group(1)], text)
        text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
        text = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"\s*/>', r'<attr name="\1"/>', text)
        text = re.sub(r'<attr name="(android:[^"]+)" format="[^"]*"\s*/>', r'<attr name="\1"/>', text)
        text = re.sub(r'<dimen name="([^"]+)">([0-9.]+%)</dimen>',
                      r'<item name="\1" type="dimen" format="fraction">\2</item>', text)
        text = text.replace('"@id/', '"@+id/')
        if text != original:
            open(path, 'w', encoding='utf-8').write(text)


def framework_ext():
    """A resource package named android with the public framework resources added after API 29."""
    apk = f'{target}/framework-ext.apk'
    if os.path.exists(apk):
        return apk
    old = set()
    dump = subprocess.run(['aapt', 'dump', 'resources', FRAMEWORK], capture_output=True, text=True).stdout
    for m in re.finditer(r'spec resource (0x[0-9a-f]+) android:(\w+)/([\w.]+): flags=0x40000000', dump):
        old.add(int(m.group(1), 16))
    types = ['attr', 'id', 'style', 'string', 'dimen', 'color', 'drawable', 'integer', 'bool', 'array']
    javap = subprocess.run(['javap', '-cp', android_all, '-constants'] + [f'android.R${t}' for t in types],
                           capture_output=True, text=True).stdout
    entries, kind = [], None
    for line in javap.splitlines():
        m = re.match(r'public final class android\.R\$(\w+)', line)
        if m:
            kind = m.group(1)
            continue
        m = re.match(r'\s*public static final int (\w+) = (-?\d+);', line)
        if m and kind:
            rid = int(m.group(2)) & 0xffffffff
            if rid not in old:
                name = m.group(1).replace('_', '.') if kind == 'style' else m.group(1)
                entries.append((kind, name, rid))
    work = f'{target}/framework-ext'
    shutil.rmtree(work, ignore_errors=True)
    os.makedirs(f'{work}/res/values')
    dummy = {'attr': '<attr name="{n}" format="string"/>', 'id': '<item type="id" name="{n}"/>',
             'style': '<style name="{n}" parent=""/>', 'string': '<string name="{n}">x</string>',
             'dimen': '<dimen name="{n}">0dp</dimen>', 'color': '<color name="{n}">#000000</color>',
             'drawable': '<drawable name="{n}">#000000</drawable>', 'integer': '<integer name="{n}">0</integer>',
             'bool': '<bool name="{n}">false</bool>', 'array': '<array name="{n}"/>'}
    with open(f'{work}/res/values/public.xml', 'w') as f:
        f.write('<resources>\n' + ''.join(f'<public type="{k}" name="{n}" id="0x{i:08x}"/>\n'
                                          for k, n, i in entries) + '</resources>\n')
    with open(f'{work}/res/values/values.xml', 'w') as f:
        f.write('<resources>\n' + ''.join(dummy[k].format(n=n) + '\n' for k, n, i in entries) + '</resources>\n')
    with open(f'{work}/AndroidManifest.xml', 'w') as f:
        f.write('<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n')
    subprocess.run(['aapt', 'package', '-f', '-x', '-M', f'{work}/AndroidManifest.xml', '-S', f'{work}/res',
                    '-F', apk], check=True, stdout=subprocess.DEVNULL, stderr=subprocess.DEVNULL)
    return apk


def packages_reading_own_r(aars):
    """Manifest packages of the libraries whose classes read their own R."""
    pkgs = []
    for kind, out in aars:
        manifest = f'{out}/AndroidManifest.xml'
        if kind != 'main' or not os.path.exists(manifest) or not os.path.exists(f'{out}/classes.jar'):
            continue
        pkg = re.search(r'package="([^"]+)"', open(manifest, encoding='utf-8').read()).group(1)
        needle = (pkg.replace('.', '/') + '/R$').encode()
        with zipfile.ZipFile(f'{out}/classes.jar') as z:
            if any(needle in z.read(n) for n in z.namelist() if n.endswith('.class')):
                pkgs.append(pkg)
    return pkgs


def main():
    aars = unpack_aars()
    ext = framework_ext()
    assets = f'{target}/merged-assets'
    shutil.rmtree(assets, ignore_errors=True)
    os.makedirs(assets)
    for src in [out + '/assets' for kind, out in aars if kind == 'main'] + [f'{base}/src/main/assets']:
        if os.path.isdir(src):
            shutil.copytree(src, assets, dirs_exist_ok=True)
    gen = f'{target}/generated-sources/aapt'
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', f'{base}/src/main/AndroidManifest.xml', '-S', f'{base}/src/main/res']
    for kind, out in aars:
        if kind == 'main' and os.path.isdir(f'{out}/res'):
            cmd += ['-S', f'{out}/res']
    cmd += ['-A', assets, '-I', FRAMEWORK, '-I', ext, '-J', gen,
            '--extra-packages', ':'.join(packages_reading_own_r(aars)), '-F', f'{target}/app-resources.ap_']
    result = subprocess.run(cmd, capture_output=True, text=True)
    with open(f'{target}/aapt.log', 'w') as log:
        log.write(result.stdout + result.stderr)
    errors = [l for l in result.stderr.splitlines() if 'beyond type entryCount' not in l]
    if result.returncode != 0:
        sys.exit('aapt failed:\n' + '\n'.join(errors))


main()
