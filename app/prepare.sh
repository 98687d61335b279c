#!/usr/bin/env bash
# Unpacks the AAR and apklib libraries and runs Debian's aapt over the app's and the libraries' resources:
# R for every package, the resource table for Robolectric, and Robolectric's test_config.properties.
set -euo pipefail
app=$(cd "$(dirname "$0")" && pwd)
src=$app/../src/main
t=$app/target
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r" "$t/apklib"
resargs=()
packages=org.peltevia.library:org.peltevia.handwrite
for lib in "$t"/libs/main/*.aar "$t"/libs/main/*.apklib; do
  name=$(basename "$lib")
  dir=$t/unpacked/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -q -o "$lib" -d "$dir"
  fi
  [ ! -f "$dir/classes.jar" ] || unzip -qq -o "$dir/classes.jar" -d "$t/classes" -x 'META-INF/*' || [ $? -eq 11 ]
  [ ! -d "$dir/src" ] || { mkdir -p "$t/apklib/src" && cp -r "$dir/src/." "$t/apklib/src/"; }
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    resargs+=(-S "$dir/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    packages=$packages:$pkg
  fi
done
for lib in "$t"/libs/test/*.aar; do
  [ -e "$lib" ] || continue
  [ -e "$t/libs/main/$(basename "$lib")" ] && continue
  dir=$t/unpacked/$(basename "$lib")
  [ -d "$dir" ] || { mkdir -p "$dir" && unzip -q -o "$lib" -d "$dir"; }
  [ ! -f "$dir/classes.jar" ] || unzip -qq -o "$dir/classes.jar" -d "$t/test-classes" -x 'META-INF/*' || [ $? -eq 11 ]
done
mkdir -p "$src/assets"
aapt package -f -m --auto-add-overlay -M "$src/AndroidManifest.xml" -S "$src/res" "${resargs[@]}" \
  -A "$src/assets" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$t/generated-sources/r" -F "$t/resources.ap_" --extra-packages "$packages"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/resources.ap_
android_merged_manifest=$(cd "$src" && pwd)/AndroidManifest.xml
android_merged_assets=$(cd "$src" && pwd)/assets
android_custom_package=com.solvatro.iznote
PROPS
