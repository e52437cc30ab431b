#!/usr/bin/env bash
# Unpacks each AAR (classes into the build's classes, res/ for aapt), then links the app's res/ with the unpacked AARs' res/ against Debian's framework-res.apk:
# writes target/resources.apk, R.java for the library packages, and Robolectric's test_config.properties.
set -euo pipefail
aars=$1; target=$2; classes=$3; top=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$classes"; res=(-S "$top/src/main/res"); pkgs=()
for f in "$aars"/*.aar; do
  d="${f%.aar}"; rm -rf "$d"; mkdir -p "$d"
  (cd "$d" && jar xf "$f")
  [ -f "$d/classes.jar" ] && (cd "$classes" && jar xf "$d/classes.jar")
  # Debian's aapt knows neither <id> tags nor a format given to an android: attribute.
  [ -f "$d/res/values/values.xml" ] && sed -i -e 's/<id name=/<item type="id" name=/g' \
    -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' "$d/res/values/values.xml"
  # nor an @id that a later view of the layout declares.
  ls -d "$d"/res/layout* >/dev/null 2>&1 && sed -i 's/"@id\//"@+id\//g' "$d"/res/layout*/*.xml
  [ -d "$d/res" ] && res+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && [ "$p" != androidx.viewpager ] && pkgs+=("$p")
done
gen="$target/generated-sources/r"; rm -rf "$gen"; mkdir -p "$gen"
aapt package -f -m --auto-add-overlay --non-constant-id -J "$gen" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -M "$top/src/main/AndroidManifest.xml" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$target/resources.apk"
# The project ships its own R for these packages.
rm -f "$gen/com/pelmerel/yardflow360/R.java" "$gen/androidx/viewpager/R.java"
cfg="$target/test-classes/com/android/tools"; mkdir -p "$cfg"
cat > "$cfg/test_config.properties" <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.apk
android_custom_package=com.pelmerel.yardflow360
PROPS
