#!/usr/bin/env bash
# Run by the pom in generate-sources, after maven-dependency-plugin copied every AAR
# to target/aars/<scope>/. Does what the Android Gradle plugin would:
#  1. classes.jar (+ libs/*.jar) of each AAR -> target/classes (test-scope AARs -> target/test-classes)
#  2. aapt: R.java for the app and every library package + resource APK with the assets
#  3. com/android/tools/test_config.properties for Robolectric
set -euo pipefail
cd "$(dirname "$0")"
APP_PKG=com.zenteren.studio
FW=/usr/share/android-framework-res/framework-res.apk
T=target

if ! command -v aapt >/dev/null || [ ! -f "$FW" ]; then
  export DEBIAN_FRONTEND=noninteractive
  apt-get install -y -q aapt android-framework-res \
    || { apt-get update -q && apt-get install -y -q aapt android-framework-res; }
fi

rm -rf $T/generated-sources/r && mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
res=() pkgs=()
for a in $T/aars/*/*.aar; do
  d=${a%.aar}; scope=$(basename "$(dirname "$a")")
  rm -rf "$d" && unzip -qo "$a" -d "$d"
  out=$T/classes; [ "$scope" = test ] && out=$T/test-classes
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d $out
  done
  [ "$scope" = test ] && continue
  if [ -d "$d/res" ]; then
    # aapt 1 knows no <id name=".."/> tag and rejects a format on a framework attr
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' {} +
    res+=(-S "$d/res")
  fi
  pkgs+=("$(sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done

aapt package -f --auto-add-overlay \
  -M src/main/AndroidManifest.xml -I "$FW" \
  -S src/main/res "${res[@]}" -A src/main/assets \
  --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)" \
  -m -J $T/generated-sources/r -F $T/resources.ap_

cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=$APP_PKG
PROPS
