#!/bin/sh
# Unpacks the AARs that Maven copied to target/aars (classes into target/classes, res beside them),
# then runs aapt once: R for the app and for every package with resources, and the resource apk
# that Robolectric reads. Arguments: project dir, build dir, framework-res.apk.
set -e
base=$1; target=$2; framework=$3
mkdir -p "$target/classes" "$target/generated-sources/r"
assets=; [ -d "$base/src/main/assets" ] && assets="-A $base/src/main/assets"
res="-S $base/src/main/res"; packages=com.ralnozo.sdk
for aar in "$target"/aars/*.aar; do
  [ -e "$aar" ] || continue
  dir=${aar%.aar}
  rm -rf "$dir"; mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes"
  for jar in "$dir"/libs/*.jar; do [ -e "$jar" ] && unzip -q -o "$jar" -d "$target/classes"; done
  if [ -d "$dir/res" ] && [ -n "$(ls "$dir/res")" ]; then
    res="$res -S $dir/res"
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
  fi
done
rm -rf "$target/classes/META-INF"
aapt package -f -m --auto-add-overlay -J "$target/generated-sources/r" \
  -M "$base/src/main/AndroidManifest.xml" $res $assets \
  -I "$framework" --extra-packages "$packages" -F "$target/app.ap_"
