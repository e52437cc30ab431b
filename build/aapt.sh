#!/usr/bin/env bash
# Links the app's res/ with the unpacked AARs' res/ against Debian's framework-res.apk:
# writes target/resources.apk, R.java for the library packages, and Robolectric's test_config.properties.
set -euo pipefail
aars=$1; target=$2; top=$(cd "$(dirname "$0")/.." && pwd)
res=(-S "$top/src/main/res"); pkgs=()
for d in "$aars"/*/; do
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
