# usage: python3 res.py FRAMEWORK_RES_APK AAR[:AAR...]   (run from the project dir; writes only under target/)
# 1b. the apklib unpacked in target/apklib: res/ -> overlay, package name -> R list
# 1. each AAR: classes.jar (+ libs/*.jar) -> target/classes, res/ -> target/aar/NAME/res, package name -> R list
# 2. aapt: app res + AAR res (overlays) -> target/res.ap_ and R.java for every AAR package (target/r)
# 3. package id 0x7f -> 0x5e: resources.arsc and compiled XMLs -> target/resources.ap_, library R.java
# 4. check that each resource aapt packed has the id the hand-written app R (src) gives it
import io, os, re, struct, subprocess, sys, zipfile
fw, aars, T = sys.argv[1], [a for a in sys.argv[2].split(os.pathsep) if a.endswith('.aar')], 'target'
pkg = lambda xml: re.search(r'package="([^"]+)"', xml).group(1)
app = pkg(open('src/main/AndroidManifest.xml').read())
overlays, libs = [], set()
for i, aar in enumerate(aars):  # numbered: android.arch.core:runtime and android.arch.lifecycle:runtime share a file name
    d = os.path.join(T, 'aar', '%d-%s' % (i, os.path.basename(aar)[:-4]))
    with zipfile.ZipFile(aar) as z:
        for n in z.namelist():
            if n == 'classes.jar' or n.startswith('libs/') and n.endswith('.jar'):
                zipfile.ZipFile(io.BytesIO(z.read(n))).extractall(T + '/classes')
        z.extractall(d, [n for n in z.namelist() if n.startswith('res/')])
        libs.add(pkg(z.read('AndroidManifest.xml').decode()))
    if os.path.isdir(d + '/res'):
        overlays += ['-S', d + '/res']
if os.path.isfile(T + '/apklib/AndroidManifest.xml'):  # the pull-to-refresh apklib, unpacked by the pom: its res as an overlay
    overlays += ['-S', T + '/apklib/res']
    libs.add(pkg(open(T + '/apklib/AndroidManifest.xml').read()))
os.makedirs(T + '/r', exist_ok=True)
subprocess.run(['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', 'src/main/AndroidManifest.xml', '-I', fw,
                '-S', 'src/main/res', *overlays, '--extra-packages', ':'.join(sorted(libs - {app})),
                '-J', T + '/r', '-F', T + '/res.ap_'], check=True)

def ref(b, o):  # resource id at o: package byte 0x7f -> 0x5e
    if b[o + 3] == 0x7f: b[o + 3] = 0x5e
def val(b, o):  # Res_value at o: (dynamic) reference or attribute
    if b[o + 3] in (1, 2, 7, 8): ref(b, o + 4)
def walk(b, o, end):  # resources.arsc / binary XML chunks
    while o < end:
        t, hs, sz = struct.unpack_from('<HHI', b, o)
        if t in (0x0002, 0x0003): walk(b, o + hs, o + sz)          # table, xml: children
        elif t == 0x0200:                                          # package: id (u32 at o+8)
            assert struct.unpack_from('<I', b, o + 8)[0] == 0x7f; b[o + 8] = 0x5e; walk(b, o + hs, o + sz)
        elif t == 0x0201:                                          # type: entries
            assert b[o + 9] == 0, 'sparse/offset16 type chunk'
            n, start = struct.unpack_from('<II', b, o + 12)
            for i in range(n):
                e = struct.unpack_from('<I', b, o + hs + 4 * i)[0]
                if e == 0xffffffff: continue
                e += o + start
                esz, flags = struct.unpack_from('<HH', b, e)
                if flags & 1:                                      # map entry: parent, count, (name, value)*
                    ref(b, e + 8)
                    for j in range(struct.unpack_from('<I', b, e + 12)[0]):
                        ref(b, e + esz + 12 * j); val(b, e + esz + 12 * j + 4)
                else: val(b, e + esz)
        elif t == 0x0180:                                          # xml resource map
            for i in range(o + hs, o + sz, 4): ref(b, i)
        elif t == 0x0102:                                          # xml start element: attribute values
            start, size, count = struct.unpack_from('<HHH', b, o + hs + 8)
            for i in range(count): val(b, o + hs + start + size * i + 12)
        elif t == 0x0104: val(b, o + hs + 4)                       # xml cdata
        o += sz
def add_lib(b):  # + library chunk "0x5e = <package>". Without it the DynamicRefTable maps only 0x01/0x7f: bags (styles) with
    # 0x5e attr keys fail ("Failed to resolve key 0x5e..."), 0x5e XML attribute names warn "No mapping for build-time package ID 0x5e"
    p = 12 + struct.unpack_from('<I', b, 16)[0]  # the package chunk follows the table header and the global string pool
    size = struct.unpack_from('<I', b, p + 4)[0]
    assert struct.unpack_from('<H', b, p)[0] == 0x0200 and p + size == len(b), 'expected one package, last'
    b += struct.pack('<HHIII', 0x0203, 12, 272, 1, 0x5e) + b[p + 12:p + 268]  # lib header, count, id, name (char16[128])
    struct.pack_into('<I', b, 4, len(b)); struct.pack_into('<I', b, p + 4, size + 272)
with zipfile.ZipFile(T + '/res.ap_') as zi, zipfile.ZipFile(T + '/resources.ap_', 'w') as zo:
    for info in zi.infolist():
        b = bytearray(zi.read(info))
        if b[:2] in (b'\x02\x00', b'\x03\x00') and (info.filename == 'resources.arsc' or info.filename.endswith('.xml')):
            walk(b, 0, len(b))
            if info.filename == 'resources.arsc': add_lib(b)
        zo.writestr(info, bytes(b))

def fields(path):  # {class.field: value} of the int fields of an R.java (comments, array initializers dropped)
    s = re.sub(r'\{[^{}]*\};', ';', re.sub(r'/\*.*?\*/|//[^\n]*', '', open(path).read(), flags=re.S))
    return {c + '.' + f: int(v, 0) for c, body in re.findall(r'class (\w+) \{([^{}]*)\}', s)
            for f, v in re.findall(r'int (\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+)', body)}
gen = os.path.join(T, 'r', *app.split('.'), 'R.java')
want = {k: v & 0xffffff | 0x5e000000 if v >> 24 == 0x7f else v for k, v in fields(gen).items()}
bad = ['%s: R.java %s, aapt %s' % (k, hex(v), hex(want[k]) if k in want else 'none')
       for k, v in fields('src/main/java/%s/R.java' % app.replace('.', '/')).items() if k in want and want[k] != v]
assert not bad, 'hand-written R disagrees with aapt; pin ids in res/values/public.xml: %s' % bad
os.remove(gen)
for root, _, files in os.walk(T + '/r'):
    for f in files:
        p = os.path.join(root, f); s = open(p).read()
        open(p, 'w').write(re.sub(r'\b0x7f(?=[0-9a-fA-F]{6}\b)', '0x5e', s))
