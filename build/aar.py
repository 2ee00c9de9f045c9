"""Unpacks the AARs in target/aar for the build, links the resources with aapt v1 and writes Robolectric's test config."""
import glob, io, os, re, shutil, subprocess, sys, zipfile

pkg, t = sys.argv[1], os.path.abspath('target')


def fix(path, s):
    for m, v in macros.items():
        s = s.replace('@macro/' + m, v)
    if not path.split('/')[1].startswith('values'):
        return s.replace('"@id/', '"@+id/')
    s = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', s)
    s = re.sub(r'<id name="([^"]+)"\s*(/>|></id>)', r'<item type="id" name="\1"/>', s)
    s = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', s)
    s = re.sub(r'<attr name="android:lStar"\s*/>', '', s)
    return re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item name="\1" type="dimen" format="fraction">\2</item>', s)


res, pkgs = [], []
for aar in sorted(glob.glob(t + '/aar/*.aar')):
    z = zipfile.ZipFile(aar)
    for n in z.namelist():
        if n == 'classes.jar' or n.startswith('libs/') and n.endswith('.jar'):
            zipfile.ZipFile(io.BytesIO(z.read(n))).extractall(t + '/classes')
    files = [n for n in z.namelist() if n.startswith('res/') and not n.endswith('/')]
    files = [n for n in files if int((re.search(r'-v(\d+)$', n.split('/')[1]) or [0, 0])[1]) <= 29]
    macros = {}
    for n in files:
        if n.startswith('res/values'):
            macros.update(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', z.read(n).decode()))
    out = t + '/aar-res/' + os.path.basename(aar)[:-4]
    shutil.rmtree(out, ignore_errors=True)
    for n in files:
        data = z.read(n)
        if n.endswith('.xml'):
            data = fix(n, data.decode()).encode()
        os.makedirs(os.path.dirname(out + '/' + n), exist_ok=True)
        open(out + '/' + n, 'wb').write(data)
    if files:
        res += ['-S', out + '/res']
        pkgs.append(re.search(r'package="([^"]+)"', z.read('AndroidManifest.xml').decode()).group(1))

manifest = t + '/AndroidManifest.xml'
m = re.sub(r'\s+package="[^"]*"', '', open('src/main/AndroidManifest.xml').read())
open(manifest, 'w').write(m.replace('<manifest', '<manifest package="%s"' % pkg, 1))
r = t + '/generated-sources/r'
shutil.rmtree(r, ignore_errors=True)
os.makedirs(r)
cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', manifest, '-S', 'src/main/res'] + res
cmd += ['-I', '/usr/share/android-framework-res/framework-res.apk', '-J', r, '-F', t + '/resources.ap_']
cmd += ['--extra-packages', ':'.join(sorted(set(pkgs) - {pkg}))]
if os.path.isdir('src/main/assets'):
    cmd += ['-A', 'src/main/assets']
subprocess.run(cmd, check=True)

for f in glob.glob(r + '/**/R.java', recursive=True):
    s = re.sub(r'\s*/\*.*?\*/', '', open(f).read(), flags=re.S)
    s = re.sub(r'(\n\s*public static final int ColorStateListItem_lStar\s*=\s*(\w+);)',
               r'\1 public static final int ColorStateListItem_android_lStar = \2;', s)
    open(f, 'w').write(s)

os.makedirs(t + '/test-classes/com/android/tools', exist_ok=True)
open(t + '/test-classes/com/android/tools/test_config.properties', 'w').write(
    'android_resource_apk=%s/resources.ap_\nandroid_merged_manifest=%s\nandroid_custom_package=%s\n' % (t, manifest, pkg))

# View binding classes for the app's layouts, as the Android build would generate them.
out = r + '/' + pkg.replace('.', '/') + '/databinding'
os.makedirs(out, exist_ok=True)
for f in sorted(glob.glob('src/main/res/layout/*.xml')):
    name = ''.join(p.capitalize() for p in os.path.basename(f)[:-4].split('_')) + 'Binding'
    tags = re.findall(r'<([\w.]+)((?:\s+[\w:]+="[^"]*")*)\s*/?>', open(f).read())
    tags = [(t, a) for t, a in tags if t not in ('merge', 'requestFocus', 'tag')]
    full = lambda t: t if '.' in t else ('android.view.' if t in ('View', 'ViewStub', 'SurfaceView', 'TextureView') else 'android.webkit.' if t == 'WebView' else 'android.widget.') + t
    inc = lambda a: re.search(r'layout="@layout/(\w+)"', a)
    views = [(re.sub(r'_(\w)', lambda m: m.group(1).upper(), m.group(1)), pkg + '.databinding.' + ''.join(p.capitalize() for p in inc(a).group(1).split('_')) + 'Binding' if t == 'include' and inc(a) else 'android.view.View' if t == 'include' else full(t), m.group(1))
             for t, a in tags for m in [re.search(r'android:id="@\+?id/(\w+)"', a)] if m]
    root = full(tags[0][0])
    s = 'package %s.databinding;\n\npublic final class %s implements androidx.viewbinding.ViewBinding {\n' % (pkg, name)
    s += '    private final %s rootView;\n' % root + ''.join('    public final %s %s;\n' % (t, v) for v, t, i in views)
    s += '    private %s(android.view.View root) {\n        rootView = (%s) root;\n' % (name, root)
    s += ''.join(('        %s = %s.bind(root.findViewById(%s.R.id.%s));\n' if t.endswith('Binding') else '        %s = (%s) root.findViewById(%s.R.id.%s);\n') % (v, t, pkg, i) for v, t, i in views)
    s += '    }\n    @Override public %s getRoot() { return rootView; }\n' % root
    s += '    public static %s bind(android.view.View v) { return new %s(v); }\n' % (name, name)
    s += '    public static %s inflate(android.view.LayoutInflater i) { return inflate(i, null, false); }\n' % name
    s += '    public static %s inflate(android.view.LayoutInflater i, android.view.ViewGroup p, boolean a) {\n' % name
    if '<merge' in open(f).read():
        s += '        return new %s(i.inflate(%s.R.layout.%s, p, a));\n    }\n}\n' % (name, pkg, os.path.basename(f)[:-4])
    else:  # as the Android build does: the layout's own root, added to the parent when asked
        s += '        android.view.View root = i.inflate(%s.R.layout.%s, p, false);\n        if (a) p.addView(root);\n' % (pkg, os.path.basename(f)[:-4])
        s += '        return new %s(root);\n    }\n}\n' % name
    open('%s/%s.java' % (out, name), 'w').write(s)
