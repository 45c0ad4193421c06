#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, generate-sources) after maven-dependency-plugin copied the AARs
# into target/aar/main and target/aar/test. It makes them usable by a plain JVM build:
#  1. each AAR's classes.jar (+ libs/*.jar) is unzipped into target/classes (main) or target/test-classes (test);
#  2. Debian's aapt (v1) links the AARs' res/ against Android 10's framework-res.apk into
#     target/android/resources.ap_ (what Robolectric loads) and writes R.java for the app package and every
#     AAR package that has an R.txt; javac compiles them into target/classes.
#     The manifest given to aapt is a copy of the app manifest at target/android/AndroidManifest.xml.
set -euo pipefail
cd "$(dirname "$0")"
T=target
X=$T/aar/x
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$X" "$T/generated-sources/r" "$T/android"
mkdir -p "$X" "$T/classes" "$T/test-classes" "$T/generated-sources/r" "$T/android"

res=() pkgs=()
for scope in main test; do
  out=$T/classes; [ "$scope" = test ] && out=$T/test-classes
  for aar in "$T/aar/$scope"/*.aar; do
    d=$X/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qo "$j" -d "$out"; fi
    done
    if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
    if [ -s "$d/R.txt" ]; then   # the library's code uses its own R class
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  done
done

# Two things in current AARs that aapt v1 / Android 10's framework-res can't take:
#  - the aapt2-only <id name="x"/> tag -> the equivalent <item name="x" type="id"/>
#  - android:lStar (API 31) in androidx.core's ColorStateListItem styleable -> a local attr named
#    android_lStar, which keeps the field R.styleable.ColorStateListItem_android_lStar that core's code uses
sed -i -E -e 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
          -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#' \
          "$X"/*/res/values/values.xml

# Robolectric takes the app's components from the manifest compiled into resources.ap_.
cp src/main/AndroidManifest.xml "$T/android/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay \
  -M "$T/android/AndroidManifest.xml" "${res[@]}" \
  -I "$FW" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J "$T/generated-sources/r" -F "$T/android/resources.ap_"
javac -nowarn -d "$T/classes" $(find "$T/generated-sources/r" -name R.java)

