#!/usr/bin/env bash
# Build step run by Maven (initialize phase), from the project root:
#  1. every AAR that Maven copied into target/aar-files is opened: its classes.jar goes into
#     target/classes (Maven puts no AAR on a class path) and its res/ stays in target/aar/NAME;
#  2. Debian's aapt packs src/main/res with the res/ of the libraries that screens need, makes R
#     for each package that the code imports, and writes the resource apk Robolectric loads, with
#     src/main/assets in it.
set -euo pipefail
target=target
framework=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
mkdir -p "$target/classes" "$target/aar" "$target/generated-sources/r" "$target/test-classes/com/android/tools"

for aar in "$target"/aar-files/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$target/aar/$name"
  if [ ! -f "$dir/.done" ] || [ "$aar" -nt "$dir/.done" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir" 'classes.jar' 'res/*' 'R.txt' 'AndroidManifest.xml' 2>/dev/null || true
    if [ -f "$dir/classes.jar" ]; then
      unzip -q -o "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*' || [ $? -eq 11 ]
    fi
    touch "$dir/.done"
  fi
done

# Libraries whose resources the screens use, each with the package of its R class.
libs=()
packages=()
while read -r name package; do
  [ -z "$name" ] && continue
  if [ -d "$target/aar/$name/res" ]; then
    libs+=(-S "$target/aar/$name/res")
  fi
  packages+=("$package")
done < build/res-libraries.txt
# The project's own packages whose R the code imports.
while read -r package; do
  [ -n "$package" ] && packages+=("$package")
done < build/r-packages.txt
extra=$(IFS=:; echo "${packages[*]}")

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${libs[@]}" -A src/main/assets \
  -I "$framework" -J "$target/generated-sources/r" \
  --custom-package com.garrobex.infrastructure --extra-packages "$extra" \
  -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$target/resources.ap_
android_custom_package=com.garrobex.infrastructure
PROPS
