#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks each AAR and its classes (androidx.test's into the test
# classes), makes R and the resource apk with Debian's aapt from the app's res and the AARs' res,
# and tells Robolectric where the manifest and resources are.
set -euo pipefail
t="$PWD/target"
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
res=(-S src/main/res); pkgs=()
for a in $(find "$t/aar" -name '*.aar' | sort); do
  d=${a%.aar}; m=$d/AndroidManifest.xml
  rm -rf "$d"; unzip -qo "$a" -d "$d"
  if [[ $d == */androidx/test/* ]]; then
    unzip -qo "$d/classes.jar" -d "$t/test-classes"
    continue
  fi
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$t/classes"
  [ -d "$d/res" ] && res+=(-S "$d/res")
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$m" | head -n 1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$t/resources.ap_"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' \
  "$PWD/src/main/AndroidManifest.xml" "$t/resources.ap_" > "$t/test-classes/com/android/tools/test_config.properties"
