#!/usr/bin/env python3
"""Build step run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied to
target/aar, puts their classes on the class path, rewrites their resources into the form Debian's aapt v1 reads,
and compiles app and library resources into one table (target/resources.ap_) with R classes for the libraries.
The given R.java files of the app and of androidx.recyclerview stay the R classes: their generated twins go, and a
public.xml written into a copy of the app's resources pins every resource they name to the id they hold.
It also makes the stub server's certificate and the JVM hosts file that point the app's hosts at this machine."""
import glob, os, re, shutil, subprocess, sys, zipfile

root = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
target = os.path.abspath(sys.argv[1]) if len(sys.argv) > 1 else os.path.join(root, 'target')
aars, unpacked = os.path.join(target, 'aar'), os.path.join(target, 'aar-unpacked')
TEST_ONLY = ('monitor-', 'espresso-idling-resource-')  # AARs that only the tests need (Robolectric's androidx.test:monitor)


def rewrite_values(text):
    text = re.sub(r'<id\s+name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)

    def styleable(m):
        seen = set()

        def attr(a):
            name = re.search(r'name="([^"]+)"', a.group(0)).group(1)
            if name in seen:
                return ''
            seen.add(name)
            return re.sub(r'\s+format="[^"]*"', '', a.group(0)) if name.startswith('android:') else a.group(0)
        return re.sub(r'<attr\b[^>]*?(/>|>.*?</attr>)', attr, m.group(0), flags=re.S)
    return re.sub(r'<declare-styleable.*?</declare-styleable>', styleable, text, flags=re.S)


def unpack(aar):
    name = os.path.basename(aar)[:-4]
    out = os.path.join(unpacked, name)
    if not os.path.isdir(out):
        with zipfile.ZipFile(aar) as z:
            z.extractall(out)
        for path in glob.glob(os.path.join(out, 'res', 'values*', '*.xml')):
            text = open(path, encoding='utf-8').read()
            open(path, 'w', encoding='utf-8').write(rewrite_values(text))
        for path in glob.glob(os.path.join(out, 'res', 'layout*', '*.xml')):
            text = open(path, encoding='utf-8').read()
            open(path, 'w', encoding='utf-8').write(text.replace('"@id/', '"@+id/'))
    classes = os.path.join(target, 'test-classes' if name.startswith(TEST_ONLY) else 'classes')
    for jar in [os.path.join(out, 'classes.jar')] + glob.glob(os.path.join(out, 'libs', '*.jar')):
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as z:
                z.extractall(classes, [n for n in z.namelist() if not n.startswith('META-INF/') or n.endswith('.kotlin_module')])
    return out


def given(path):
    out, kind = [], None
    for line in open(os.path.join(root, 'src/main/java', path), encoding='utf-8'):
        m = re.search(r'class (\w+) \{', line)
        if m:
            kind = m.group(1)
        m = re.search(r'public static int (\w+) = (\d+);', line)
        if m and kind != 'styleable':
            out.append((kind, m.group(1), int(m.group(2))))
    return out


def defined(res):
    names = {}
    for path in glob.glob(os.path.join(res, 'values*', '*.xml')):
        text = open(path, encoding='utf-8').read()
        for tag, name in re.findall(r'<(string|color|dimen|bool|integer|string-array|integer-array|array|style|attr)\s[^>]*?name="([^"]+)"', text):
            kind = {'string-array': 'array', 'integer-array': 'array'}.get(tag, tag)
            names.setdefault(kind, set()).add(name)
        for name in re.findall(r'<item\s+type="id"\s+name="([^"]+)"', text):
            names.setdefault('id', set()).add(name)
    for folder in os.listdir(res):
        kind = folder.split('-')[0]
        if kind in ('layout', 'drawable', 'mipmap', 'xml', 'font', 'raw', 'anim', 'menu'):
            for f in os.listdir(os.path.join(res, folder)):
                names.setdefault(kind, set()).add(f.split('.')[0])
    return names


def pin(res):
    """Writes values/public.xml and values/ids.xml into the copy [res] of the app's resources: every resource of the
    given R files that res/ (or, for androidx.recyclerview, its library) defines keeps the id the given file holds."""
    names = defined(res)
    used_ids = set()
    for path in glob.glob(os.path.join(res, '*', '*.xml')):
        used_ids |= set(re.findall(r'@\+?id/(\w+)', open(path, encoding='utf-8').read()))
    app, library = given('com/zenlanix/weatherstation/R.java'), given('androidx/recyclerview/R.java')
    ids = sorted(n for k, n, _ in app if k == 'id' and n in used_ids)
    names.setdefault('id', set()).update(ids)
    lines = [f'    <public type="{kind}" name="{name}" id="0x{value:08x}" />' for kind, name, value in library]
    for kind, name, value in app:
        xml_name = name
        if kind == 'style':
            xml_name = next((s for s in names.get('style', ()) if s.replace('.', '_') == name), None)
        if xml_name and xml_name in names.get(kind, ()):
            lines.append(f'    <public type="{kind}" name="{xml_name}" id="0x{value:08x}" />')
    with open(os.path.join(res, 'values/ids.xml'), 'w', encoding='utf-8') as f:
        f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
        f.write(''.join(f'    <item type="id" name="{n}" />\n' for n in ids))
        f.write('</resources>\n')
    with open(os.path.join(res, 'values/public.xml'), 'w', encoding='utf-8') as f:
        f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n' + '\n'.join(sorted(set(lines))) + '\n</resources>\n')


def main():
    libs = [unpack(a) for a in sorted(glob.glob(os.path.join(aars, '*.aar')))]
    res_dirs, packages = [], []
    for lib in libs:
        if os.path.basename(lib).startswith(TEST_ONLY):
            continue
        manifest = open(os.path.join(lib, 'AndroidManifest.xml'), encoding='utf-8').read()
        packages.append(re.search(r'package="([^"]+)"', manifest).group(1))
        if os.path.isdir(os.path.join(lib, 'res')) and os.listdir(os.path.join(lib, 'res')):
            res_dirs += ['-S', os.path.join(lib, 'res')]
    res = os.path.join(target, 'res')
    shutil.rmtree(res, ignore_errors=True)
    shutil.copytree(os.path.join(root, 'src/main/res'), res)
    pin(res)
    gen = os.path.join(target, 'generated-sources', 'r')
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    subprocess.run(['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
                    '-M', os.path.join(root, 'src/main/AndroidManifest.xml'), '-S', res,
                    *res_dirs, '-I', '/usr/share/android-framework-res/framework-res.apk',
                    '-F', os.path.join(target, 'resources.ap_'), '-J', gen,
                    '--extra-packages', ':'.join(sorted(set(packages)))], check=True)
    for given in ('com/zenlanix/weatherstation/R.java', 'androidx/recyclerview/R.java'):
        os.remove(os.path.join(gen, given))
    stub = os.path.join(target, 'stub-server')
    os.makedirs(stub, exist_ok=True)
    hosts = ['api.example']
    open(os.path.join(stub, 'hosts'), 'w').write(''.join(f'127.0.0.1 {h}\n' for h in hosts))
    keystore = os.path.join(stub, 'stub.p12')
    if not os.path.exists(keystore):
        subprocess.run(['keytool', '-genkeypair', '-alias', 'stub', '-keyalg', 'RSA', '-dname', 'CN=api.example',
                        '-ext', 'SAN=' + ','.join('dns:' + h for h in hosts), '-validity', '3650',
                        '-keystore', keystore, '-storetype', 'PKCS12', '-storepass', 'stubstub'], check=True)


if __name__ == '__main__':
    sys.exit(main())
