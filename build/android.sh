#!/usr/bin/env bash
# Unpacks the AARs (their classes into target/classes, for javac and Robolectric), then makes R.java
# (app and AAR packages) and the resources APK that Robolectric loads, with Debian's aapt.
# $1 framework-res.apk, $2 folder of the AARs, $3 target folder.
set -eu
fw=$1 aars=$2 target=$3
root=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$target/classes"
for f in "$aars"/*.aar; do
  [ -f "$f" ] || continue
  d=${f%.aar}
  [ -f "$d.done" ] && continue
  mkdir -p "$d" && (cd "$d" && unzip -q -o "$f")
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] || continue
    (cd "$target/classes" && unzip -q -o "$jar" -x 'META-INF/*') || [ $? = 11 ]  # 11: nothing but META-INF
  done
  touch "$d.done"
done
res=(-S "$root/src/main/res") packages=()
for aar in "$aars"/*/; do
  [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ] || continue
  res+=(-S "$aar/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
done
extra=$(IFS=:; echo "${packages[*]}")
mkdir -p "$target/generated-sources/r" "$target/generated-test-resources/com/android/tools"
aapt package -f -m --auto-add-overlay --no-version-vectors --extra-packages "$extra" \
  -M "$root/src/main/AndroidManifest.xml" "${res[@]}" -A "$root/src/main/assets" -I "$fw" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
cat > "$target/generated-test-resources/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/src/main/assets
android_resource_apk=$target/resources.ap_
android_custom_package=com.mivorio.dev130378.app204275
PROPS
