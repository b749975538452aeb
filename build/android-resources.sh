#!/usr/bin/env bash
# Unpacks the support library's AARs, runs aapt over the app's resources and writes
# Robolectric's test_config.properties. Usage: android-resources.sh <target dir> <framework-res.apk>
set -euo pipefail
target=$1; framework=$2; base=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r" "$target/aar/main" "$target/aar/test"
unpack() { # aar file, unpack folder, classes destination
  local dir="$target/aar/$2/$(basename "$1" .aar)"
  if [ ! -d "$dir" ]; then
    unzip -qo "$1" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$3" -x 'META-INF/*'
  fi
}
for aar in "$target"/aars/main/*.aar; do unpack "$aar" main "$target/classes"; done
for aar in "$target"/aars/test/*.aar; do unpack "$aar" test "$target/test-classes"; done
# aapt -f rewrites R.java every run: skip it when nothing it reads has changed
stamp="$target/resources.ap_"
if [ ! -f "$stamp" ] || [ -n "$(find "$base/src/main/res" "$base/src/main/assets" "$base/src/main/AndroidManifest.xml" -newer "$stamp" 2>/dev/null | head -1)" ]; then
  args=(-S "$base/src/main/res")
  packages=()
  for dir in "$target"/aar/main/*/; do
    [ -d "$dir/res" ] && args+=(-S "$dir/res")
    [ -f "$dir/AndroidManifest.xml" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  done
  [ -d "$base/src/main/assets" ] && args+=(-A "$base/src/main/assets")
  extra=$(IFS=:; echo "${packages[*]}")
  if ! out=$(aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" "${args[@]}" \
      -J "$target/generated-sources/r" --custom-package com.lorsalix.retinet.smile --extra-packages "$extra" -F "$stamp" 2>&1); then
    echo "$out" >&2; rm -f "$stamp"; exit 1
  fi
fi
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$stamp
android_custom_package=com.lorsalix.retinet.smile
PROPS
