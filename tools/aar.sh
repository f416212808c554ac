#!/bin/bash
# Unpacks the AARs that Maven copied into target/aars-*: their classes go to target/classes (test
# AARs to target/test-classes), their res/ with src/main/res through Debian's aapt, which writes R
# for the app and each library, and target/resources.ap_ for Robolectric.
set -e
cd "$(dirname "$0")/.."
T=$PWD/target
rm -rf "$T/aar" "$T/gen"; mkdir -p "$T/aar" "$T/gen" "$T/classes" "$T/test-classes/com/android/tools"
res=(); pkgs=()
for a in "$T"/aars-main/*.aar "$T"/aars-test/*.aar; do
  name=$(basename "$a" .aar); out=$T/classes
  if [[ $a == */aars-test/* ]]; then [ -f "$T/aars-main/$name.aar" ] && continue; out=$T/test-classes; fi
  d=$T/aar/$name; unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$out"; done
  if [ "$out" = "$T/classes" ] && [ -d "$d/res" ]; then
    # The framework-res that aapt links against is API 29: drop lStar (API 31), use aapt v1's id form.
    find "$d/res" -name '*.xml' -exec sed -i -e '/<attr name="android:lStar"/d' -e 's/ android:lStar="[^"]*"//' -e 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$d/res"); pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
[ -d src/main/res ] && res=(-S src/main/res "${res[@]}")
aapt package -f -m --auto-add-overlay --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -M src/main/AndroidManifest.xml \
  "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk -J "$T/gen" -F "$T/resources.ap_"
javac -nowarn -d "$T/classes" $(find "$T/gen" -name R.java)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=fr.midezo.stopinconnu\n' \
  "$PWD/src/main/AndroidManifest.xml" "$T/resources.ap_" > "$T/test-classes/com/android/tools/test_config.properties"
