#!/usr/bin/env bash
# Run by Maven (generate-sources): puts every unpacked AAR's classes on the class path (target/classes),
# then makes every R class and the resource APK with Debian's aapt from the app's res and each AAR's res,
# and writes the file through which Robolectric finds them.
set -euo pipefail
cd "$(dirname "$0")/.."
t=$PWD/target
mkdir -p "$t/classes" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
res=(-S src/main/res)
pkgs=com.meltelin.un.tool
for f in "$t"/aar/*.aar; do
    a=${f%.aar}
    [ "$f" -nt "$a" ] && rm -rf "$a" && mkdir -p "$a" && (cd "$a" && jar xf "$f")
    [ -f "$a/classes.jar" ] && (cd "$t/classes" && jar xf "$a/classes.jar")
    for l in "$a"/libs/*.jar; do [ -f "$l" ] && (cd "$t/classes" && jar xf "$l"); done
    [ -n "$(find "$a/res" -type f 2>/dev/null | head -1)" ] && res+=(-S "$a/res")
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$a/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && pkgs="$pkgs:$p"
done
aapt package -f -m --auto-add-overlay -J "$t/generated-sources/r" -M src/main/AndroidManifest.xml "${res[@]}" \
    --extra-packages "$pkgs" -I /usr/share/android-framework-res/framework-res.apk -F "$t/app.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/app.ap_
android_custom_package=com.example.administrator.dazhi_dvr
P
