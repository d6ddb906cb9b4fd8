#!/usr/bin/env bash
# Android part of the Maven build (phase generate-sources):
#  1. puts the classes of each AAR that Maven copied to target/aar/{main,test} on the class path
#     (main AARs into target/classes, test-only ones into target/test-classes);
#  2. compiles src/main/AndroidManifest.xml and src/main/res together with the AARs' res with
#     Debian's aapt (v1) into final R classes and the resource apk Robolectric loads;
#  3. writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
mkdir -p $T/classes $T/test-classes $T/aar-res $T/generated-sources/r

# 1. classes
extract() { # aar, destination
    local aar=$1 dest=$2 stamp=$T/aar-res/.$(basename "$1").done tmp
    [ -f "$stamp" ] && return 0
    tmp=$(mktemp -d)
    unzip -q -o "$aar" 'classes.jar' 'libs/*.jar' 'res/*' 'AndroidManifest.xml' -d "$tmp" 2>/dev/null || true
    for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest"
    done
    if [ "$dest" = "$T/classes" ] && [ -d "$tmp/res" ] && [ -n "$(ls -A "$tmp/res")" ]; then
        local name=$(basename "$aar" .aar)
        rm -rf "$T/aar-res/$name"; mkdir -p "$T/aar-res/$name"
        mv "$tmp/res" "$T/aar-res/$name/res"
        sed -n 's/.*package="\([^"]*\)".*/\1/p' "$tmp/AndroidManifest.xml" | head -1 > "$T/aar-res/$name/package"
        fixup "$T/aar-res/$name/res"
    fi
    rm -rf "$tmp"; touch "$stamp"
}

# aapt v1 reads neither aapt2-only syntax nor attrs newer than Debian's framework (API 29)
fixup() {
    find "$1" -maxdepth 1 -type d -regex '.*-v[3-9][0-9].*' -exec rm -rf {} +
    python3 - "$1" <<'PY'
import os, re, sys
files = [os.path.join(d, f) for d, _, fs in os.walk(sys.argv[1]) for f in fs if f.endswith('.xml')]
macros = {}
for f in files:
    for n, v in re.findall(r'<macro name="([^"]*)">([^<]*)</macro>', open(f, encoding='utf-8').read()):
        macros[n] = v
for f in files:
    s = t = open(f, encoding='utf-8').read()
    s = re.sub(r'<macro name="[^"]*">[^<]*</macro>', '', s)
    s = re.sub(r'@macro/(\w+)', lambda m: macros[m.group(1)], s)
    s = re.sub(r'<id name="([^"]*)"\s*/>', r'<item type="id" name="\1"/>', s)
    s = re.sub(r'(<attr)\s+format="[^"]*"\s+(name="android:[^"]*")', r'\1 \2', s)
    s = re.sub(r'(<attr name="android:[^"]*")\s+format="[^"]*"', r'\1', s)
    s = s.replace('"@id/', '"@+id/')
    s = re.sub(r'<item name="android:lStar">[^<]*</item>|\s+android:lStar="[^"]*"', '', s)
    # the styleable keeps its android_lStar field (the library's classes read it) as an unset app attr
    if '<attr name="android:lStar"/>' in s:
        s = s.replace('<attr name="android:lStar"/>', '<attr name="android_lStar"/>')
        s = s.replace('<resources>', '<resources><attr name="android_lStar" format="float"/>', 1)
    s = re.sub(r'<dimen name="([^"]*)">([0-9.]+%)</dimen>', r'<item type="fraction" name="\1">\2</item>', s)
    if s != t:
        open(f, 'w', encoding='utf-8').write(s)
PY
}

for aar in $T/aar/main/*.aar; do extract "$aar" $T/classes; done
for aar in $T/aar/test/*.aar; do
    [ -f "$T/aar/main/$(basename "$aar")" ] || extract "$aar" $T/test-classes
done

# 2. resources
args=() pkgs=com.zenvira.playapod.lib
for d in $T/aar-res/*/; do
    args+=(-S "${d}res")
    p=$(cat "${d}package")
    [ -n "$p" ] && pkgs="$pkgs:$p"
done
rm -rf $T/generated-sources/r && mkdir -p $T/generated-sources/r
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
    -I "$FRAMEWORK" --extra-packages "$pkgs" \
    -J $T/generated-sources/r -F $T/app-resources.apk

# aapt v1 has no navigation resource type: the graphs live in res/xml, and R.navigation names
# the same ids as R.xml for each of them
python3 - src/main/res/xml $T/generated-sources/r/com/zenvira/playapod <<'PY'
import os, re, sys
graphs = [f[:-4] for f in sorted(os.listdir(sys.argv[1]))
          if f.endswith('.xml') and '<navigation' in open(os.path.join(sys.argv[1], f), encoding='utf-8').read()]
for r in [os.path.join(sys.argv[2], 'R.java'), os.path.join(sys.argv[2], 'lib', 'R.java')]:
    s = open(r, encoding='utf-8').read()
    xml = s[s.index('public static final class xml {'):]
    fields = ''.join('        public static final int %s=%s;\n' % (g, re.search(r'\bint %s=(0x[0-9a-f]+);' % g, xml).group(1)) for g in graphs)
    s = s.replace('public final class R {\n', 'public final class R {\n    public static final class navigation {\n' + fields + '    }\n', 1)
    open(r, 'w', encoding='utf-8').write(s)
PY

# 3. Robolectric's configuration
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_resources=$PWD/src/main/res
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$T/app-resources.apk
android_custom_package=com.zenvira.playapod
EOF
