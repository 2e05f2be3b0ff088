#!/usr/bin/env bash
# Android build steps Maven lacks, run by the pom: unpack the AARs that Maven copied to
# target/aars, put their classes on the class paths (main AARs in target/classes, test-only ones
# in target/test-classes), make R.java with Debian's aapt for the app and every AAR with
# resources, pack the resources into an apk and tell Robolectric where it is.
set -euo pipefail
cd "$(dirname "$0")"
target=${1:-target}
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r" "$target/aar"

res_args=() packages=()
for aar in "$target"/aars/all/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$target/aar/$name"
  rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
  out="$target/test-classes"
  [ -f "$target/aars/main/$name.aar" ] && out="$target/classes"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$out"
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I "$framework" -J "$target/generated-sources/r" ${extra:+--extra-packages "$extra"} \
  -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$(cd "$target" && pwd)/resources.ap_
android_custom_package=com.solvodor.zrt
EOF

# the BuildConfig an Android build makes (AppInfo.isDebug reads DEBUG by reflection)
mkdir -p "$target/generated-sources/r/com/solvodor/zrt"
printf 'package com.solvodor.zrt;\n\npublic final class BuildConfig {\n    public static final boolean DEBUG = false;\n}\n' \
  > "$target/generated-sources/r/com/solvodor/zrt/BuildConfig.java"
