#!/bin/sh
# Turns the AARs that Maven copied into target/aars (and target/test-aars) into what javac, kotlinc
# and Robolectric read: their classes under target/classes (test-only ones under
# target/test-classes), and one aapt run that makes R for the app, the stories library and every
# AAR, plus the resource APK (with the assets) that Robolectric loads.
set -e
cd "$(dirname "$0")/.."
target=target

unpack() { # unpack <aar folder> <classes folder>
  dir=$1
  [ -f "$dir/classes.jar" ] || unzip -q -o "$dir"/*.aar -d "$dir"
  mkdir -p "$2"
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$2"
  done
  return 0
}

packages=com.appsamurai.peltedor
resdirs=""
for dir in "$target"/aars/*; do
  unpack "$dir" "$target/classes"
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  packages="$packages:$package"
  [ -d "$dir/res" ] && resdirs="$resdirs -S $dir/res"
done
for dir in "$target"/test-aars/*; do
  [ -d "$target/aars/$(basename "$dir")" ] || unpack "$dir" "$target/test-classes"
done
# Their Kotlin module files come from a newer Kotlin than the tests' compiler reads.
rm -f "$target"/test-classes/META-INF/*.kotlin_module

mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res $resdirs -A src/main/assets \
  --extra-packages "$packages" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_" > "$target/aapt.log" 2>&1 \
  || { cat "$target/aapt.log"; exit 1; }
